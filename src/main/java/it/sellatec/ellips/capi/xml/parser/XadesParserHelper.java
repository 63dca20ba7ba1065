/*
 * Turns a SignedXMLEnvelope into the validator's TransientDocument model. parseXadesEnvelope walks
 * each signer index: an unparsed signature gets a minimal entry flagged corrupted, a parsed one
 * gets a full SignatureInformation with its referenced documents parsed through ParserUtils,
 * signing time, verification result, timestamps, archive timestamps, CRLs and OCSP responses.
 * Countersignatures go through parseCounterSignature, which calls itself for each deeper level and
 * attaches entries to their parent signature rather than to the document's signer list.
 * Certificates, CRLs and OCSP responses are all collected on the shared document, certificates and
 * OCSP responses keyed by SHA-256 digests of their encodings.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.utils.CRLUtils;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.ParserUtils;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.crypto.dsig.Reference;
import javax.xml.datatype.DatatypeFactory;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class XadesParserHelper {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Linear search comparing raw signature bytes by content; returns null when no entry in doc
     * matches, and the caller then builds a new one.
     */
    private static SignatureInformation findSignatureInfo(TransientDocument doc, byte[] signature) {
        for (SignatureInformation info : doc.getSignerInfo()) {
            if (Arrays.areEqual(info.getSignatureInfo(), signature)) {
                return info;
            }
        }
        return null;
    }

    /**
     * An envelope with no signers leaves doc untouched, not even marking it unsigned. With
     * reuseSignatureInfo set, a signature already present in doc with the same raw bytes is not
     * rebuilt; only its referenced documents are parsed again. readDocumentContent is passed into
     * every ReferenceDoc created.
     */
    public static void parseXadesEnvelope(TransientDocument doc, SignedXMLEnvelope env, DateFormat dateFormat, boolean reuseSignatureInfo, boolean readDocumentContent, EventHandlerSelector eventHandlerSelector, NetworkConfig networkConfig) throws Exception {
        String[] signers;
        if ((signers = env.listSigners()) != null && signers.length > 0) {
            doc.setSigned(true);
            for (int i = 0; i < signers.length; i++) {
                SignatureInformation si = null;
                // A signature the envelope could not parse still appears in doc, flagged
                // corrupted, with whatever certificates it carried but no references, dates or
                // timestamps.
                if (!env.isSignatureParsed(i)) { // signature was not parsed
                    si = new SignatureInformation();
                    si.setSignatureInfo(env.getRawSignature(i));
                    si.setFormat(SignatureFormat.XADES);
                    si.setContainerFormat(ContainerFormat.SELF);
                    si.setCorrupted(true);

                    LinkedList certs;

                    if ((certs = env.getCertificates(i)) != null) {
                        for (Object object : certs) {
                            X509Certificate cert = (X509Certificate) object;
                            // Each embedded certificate is stored on doc under the SHA-256 digest
                            // of its DER encoding.
                            String certId = Utils.calculateDigest(new ByteArrayInputStream(cert.getEncoded()), Constants.SHA256);
                            RefCertificate refCert = new RefCertificate();
                            refCert.setId(certId);
                            refCert.setContent(cert.getEncoded());
                            refCert.setCapiCertificate(new Certificate(cert));
                            doc.addCert(refCert);
                        }
                        // getSignerCertificate returns Base64 text; the decoded bytes give the
                        // signer name and refsCertId, a digest computed the same way as the
                        // certificate ids above.
                        Certificate cert = new Certificate(Base64.decode(env.getSignerCertificate(i)));
                        si.setSignerName(cert.getName());
                        si.setRefsCertId(Utils.calculateDigest(new ByteArrayInputStream(Base64.decode(env.getSignerCertificate(i))), Constants.SHA256));
                    } else {
                        // A signature with no certificate list gets this fixed placeholder name
                        // and no refsCertId.
                        si.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
                    }

                    doc.addSignerInfo(si);
                } else {
                    if (reuseSignatureInfo) {
                        si = findSignatureInfo(doc, env.getRawSignature(i));
                    }

                    if (si == null) {
                        si = new SignatureInformation();
                        LinkedList certs = env.getCertificates(i);
                        // Collects this signature's certificates; it is later extended with the
                        // rest of doc's certificates and handed to CRL matching.
                        LinkedList capiCerts = new LinkedList();
                        if (certs != null) {
                            for (Object object : certs) {
                                X509Certificate cert = (X509Certificate) object;
                                String certId = Utils.calculateDigest(new ByteArrayInputStream(cert.getEncoded()), Constants.SHA256);
                                RefCertificate refCert = new RefCertificate();
                                refCert.setId(certId);
                                refCert.setContent(cert.getEncoded());
                                Certificate capiCert = new Certificate(cert);
                                refCert.setCapiCertificate(capiCert);
                                capiCerts.add(capiCert);
                                doc.addCert(refCert);
                            }
                            Certificate cert = new Certificate(Base64.decode(env.getSignerCertificate(i)));
                            si.setSignerName(cert.getName());
                            si.setRefsCertId(Utils.calculateDigest(new ByteArrayInputStream(Base64.decode(env.getSignerCertificate(i))), Constants.SHA256));
                        } else {
                            si.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
                        }
                        si.setSignatureInfo(env.getRawSignature(i));
                        si.setFormat(SignatureFormat.XADES);
                        si.setContainerFormat(ContainerFormat.SELF);

                        si.setContainsGraphometricInfo(false);

                        // Each reference whose digest input stream is available is parsed as its
                        // own TransientDocument, added to doc and linked from si by id; references
                        // without a stream are skipped here.
                        for (int j = 0; j < env.getNumReference(i); j++) {
                            Reference ref = env.getReferenceInfo(i, j);
                            if (ref.getDigestInputStream() == null) {
                                continue;
                            }
                            StreamInputHandler sih = new StreamInputHandler(ref.getDigestInputStream(), ref.getURI());
                            TransientDocument refDoc = ParserUtils.parseDoc(sih, eventHandlerSelector, networkConfig);
                            doc.addRefDoc(refDoc);
                            si.addRefDoc(new ReferenceDoc(refDoc.getId(), readDocumentContent));
                        }

                        if (env.getSigningTime(i) != null) {
                            try {

                                // The signing time is an xsd:dateTime: its zone, when written,
                                // applies, else the JVM default zone. A parse failure only logs an
                                // error, and no date is set.
                                Date d = DatatypeFactory.newInstance().newXMLGregorianCalendar(env.getSigningTime(i)).toGregorianCalendar().getTime();

                                // The date is stored as text in the caller's dateFormat, so its
                                // pattern and zone decide what is shown.
                                si.setSignatureDate(dateFormat.format(d));
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }

                        // A failed verify marks the signature corrupted; if any reference lacks
                        // its content stream, signedContentFound is also set false, stopping at
                        // the first such reference.
                        try {
                            env.verify(i);
                            si.setCorrupted(false);
                        } catch (Exception e) {
                            si.setCorrupted(true);
                            for (int j = 0; j < env.getNumReference(i); j++) {
                                Reference ref = env.getReferenceInfo(i, j);
                                if (ref.getDigestInputStream() == null) {
                                    si.setSignedContentFound(false);
                                    break;
                                }
                            }
                        }

                        // si is added to doc before its countersignatures and timestamps are
                        // attached to it.
                        doc.addSignerInfo(si);
                        
                        CounterSignatureEnvelope cse;
                        try {
                            // listSigners is called inside the try so that a CapiException from
                            // either call leaves cse null and the countersignature step is
                            // skipped.
                            cse = env.getCounterSignature(i);
                            cse.listSigners();
                        } catch (CapiException e) {
                            cse = null;
                        }
                        // The signer list is read again here; only a non-empty list leads to
                        // parsing.
                        if (cse != null && cse.listSigners() != null && cse.listSigners().length > 0) {
                            parseCounterSignature(doc, cse, si, dateFormat);
                        }

                        // For each signature timestamp, the token and the signature bytes it
                        // covers go to TSTUtils.tstToVol; a CapiException skips that timestamp
                        // only and the rest are still read.
                        int l = env.getNumSignatureTimeStamp(i);
                        for (int k = 0; k < l; k++) {
                            try {
                                byte[] timeStamp = env.getTimeStamp(i, k);
                                byte[] source = env.getSignature(i);

                                if (timeStamp != null) {
                                    si.addTimeStampToken(TSTUtils.tstToVol(doc, timeStamp, DataHandlerBuilder.get().setBytes(source).buildInput(), "", dateFormat));
                                }
                            } catch (CapiException e) {
                                // ignore
                            }
                        }

                        int numArchiveTimeStamp = env.getNumArchiveTimeStamp(i);
                        for (int j = 0; j < numArchiveTimeStamp; j++) {
                            byte[] archiveTimeStamp = env.getArchiveTimeStamp(i, j);
                            // Archive timestamps have no catch: a failure here propagates out of
                            // the whole parse.
                            TimeStampToken timeStampToken = new TimeStampToken(archiveTimeStamp);

                            byte[] archiveTimeStampDigest = env.getArchiveTimeStampDigest(i, j);

                            // compare hash
                            boolean validTimeStampDigest = false;
                            // The digest check only sets a flag: a token whose hashed message
                            // differs from the envelope's archive digest is still recorded, with
                            // validTimeStampDigest false.
                            if (java.util.Arrays.equals(timeStampToken.getHashedMessage(), archiveTimeStampDigest)) {
                                validTimeStampDigest = true;
                            }

                            si.addArchiveTstToken(TSTUtils.archiveTstToSignatureInformation(doc, timeStampToken.toByteArray(false, true), validTimeStampDigest, "", dateFormat));
                        }

                        // Every certificate already in doc, including those from earlier
                        // signatures, is appended once, by equals, after this signature's own, and
                        // the combined list goes with each CRL.
                        for (RefCertificate rc : doc.getCerts()) {
                            if (!capiCerts.contains(rc.getCapiCertificate())) {
                                capiCerts.add(rc.getCapiCertificate());
                            }
                        }

                        if (env.getCRLS(i) != null) {
                            for (CRL crl : env.getCRLS(i)) {
                                CRLUtils.addRefCrl(doc.getCrls(), crl, capiCerts);
                            }
                        }

                        if (env.getBasicOCSPResponses(i) != null) {
                            for (BasicOCSPResp ocsp : env.getBasicOCSPResponses(i)) {
                                // OCSP responses are stored like certificates, with the SHA-256
                                // digest of the encoded response as id.
                                String ocspId = Utils.calculateDigest(new ByteArrayInputStream(ocsp.getEncoded()), Constants.SHA256);
                                RefOcsp ref = new RefOcsp();
                                ref.setId(ocspId);
                                ref.setContent(ocsp.getEncoded());
                                doc.addOcspresp(ref);
                            }
                        }
                    } else {
                        // Reused entry: only referenced documents are parsed and appended again;
                        // its dates, verification result and timestamps are left as they were.
                        for (int j = 0; j < env.getNumReference(i); j++) {
                            Reference ref = env.getReferenceInfo(i, j);
                            if (ref.getDigestInputStream() == null) {
                                continue;
                            }
                            StreamInputHandler sih = new StreamInputHandler(ref.getDigestInputStream(), ref.getURI());
                            TransientDocument refDoc = ParserUtils.parseDoc(sih, eventHandlerSelector, networkConfig);
                            doc.addRefDoc(refDoc);
                            si.addRefDoc(new ReferenceDoc(refDoc.getId(), readDocumentContent));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one SignatureInformation per countersigner and attaches it to rel_sigInf, recursing
     * into countersignatures of countersignatures, so a chain three deep yields entries nested
     * three levels under the top signature. References are not parsed for countersignatures.
     */
    private static void parseCounterSignature(TransientDocument doc, CounterSignatureEnvelope cse, SignatureInformation rel_sigInf, DateFormat dateFormat) throws CapiException, CMSException, IOException, NoSuchAlgorithmException, FileNotFoundException, MalformedURLException, KeyStoreException, UnrecoverableKeyException, KeyManagementException, URISyntaxException, Exception {
        String[] signers;
        // A null or empty signer list adds nothing.
        if ((signers = cse.listSigners()) != null && signers.length > 0) {
            // A new SignatureInformation is created for each signer index and added once.
            for (int i = 0; i < signers.length; i++) {
                SignatureInformation si = new SignatureInformation();
                LinkedList certs = cse.getCertificates(i);
                LinkedList capiCerts = new LinkedList();
                if (certs != null) {
                    for (Object object : certs) {
                        X509Certificate cert = (X509Certificate) object;
                        String certId = Utils.calculateDigest(new ByteArrayInputStream(cert.getEncoded()), Constants.SHA256);
                        RefCertificate refCert = new RefCertificate();
                        refCert.setId(certId);
                        refCert.setContent(cert.getEncoded());
                        Certificate capiCert = new Certificate(cert);
                        refCert.setCapiCertificate(capiCert);
                        capiCerts.add(capiCert);
                        doc.addCert(refCert);
                    }
                    Certificate cert = new Certificate(Base64.decode(cse.getSignerCertificate(i)));
                    si.setSignerName(cert.getName());
                    si.setRefsCertId(Utils.calculateDigest(new ByteArrayInputStream(Base64.decode(cse.getSignerCertificate(i))), Constants.SHA256));
                } else {
                    si.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
                }
                si.setSignatureInfo(cse.getRawSignature(i));
                // Marked as a countersignature; it is never passed to doc.addSignerInfo.
                si.setCounterSignature(true);
                si.setFormat(SignatureFormat.XADES);
                si.setContainerFormat(ContainerFormat.SELF);

                si.setContainsGraphometricInfo(false);
                if (cse.getSigningTime(i) != null) {
                    try {

                        Date d = DatatypeFactory.newInstance().newXMLGregorianCalendar(cse.getSigningTime(i)).toGregorianCalendar().getTime();

                        si.setSignatureDate(dateFormat.format(d));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                // Only the corrupted flag is set on failure; signedContentFound is not touched for
                // countersignatures.
                try {
                    cse.verify(i);
                    si.setCorrupted(false);
                } catch (Exception e) {
                    si.setCorrupted(true);
                }

                rel_sigInf.addCounterSignaturesInformation(si);

                CounterSignatureEnvelope cse2;
                try {
                    // As at the top level, a CapiException from either call leaves cse2 null and
                    // stops the recursion at this level.
                    cse2 = cse.getCounterSignature(i);
                    cse2.listSigners();
                } catch (CapiException e) {
                    cse2 = null;
                }
                if (cse2 != null && cse2.listSigners().length > 0) {
                    parseCounterSignature(doc, cse2, si, dateFormat);
                }

                // Unlike the top-level loop, this loop has no per-timestamp catch, so a
                // CapiException from any timestamp propagates to the caller.
                int l = cse.getNumSignatureTimeStamp(i);
                for (int k = 0; k < l; k++) {
                    byte[] timeStamp = cse.getTimeStamp(i, k);
                    if (timeStamp != null) {
                        byte[] source = cse.getSignature(i);
                        si.addTimeStampToken(TSTUtils.tstToVol(doc, timeStamp, DataHandlerBuilder.get().setBytes(source).buildInput(), "", dateFormat));
                    }
                }

                // Same certificate merge as for top-level signatures, done before the CRLs are
                // matched.
                for (RefCertificate rc : doc.getCerts()) {
                    if (!capiCerts.contains(rc.getCapiCertificate())) {
                        capiCerts.add(rc.getCapiCertificate());
                    }
                }

                if (cse.getCRLS(i) != null) {
                    for (CRL crl : cse.getCRLS(i)) {
                        CRLUtils.addRefCrl(doc.getCrls(), crl, capiCerts);
                    }
                }

                if (cse.getBasicOCSPResponses(i) != null) {
                    for (BasicOCSPResp ocsp : cse.getBasicOCSPResponses(i)) {
                        String ocspId = Utils.calculateDigest(new ByteArrayInputStream(ocsp.getEncoded()), Constants.SHA256);
                        RefOcsp ref = new RefOcsp();
                        ref.setId(ocspId);
                        ref.setContent(ocsp.getEncoded());
                        doc.addOcspresp(ref);
                    }
                }
            }
        }
    }
}
