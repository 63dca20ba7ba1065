/*
 * Gathers the long-term validation material for a certificate: the issuer certificates from the
 * chain that the CertDb builds, plus an OCSP response or, failing that, a CRL for each issuer.
 * resolve walks the chain and calls requestOcspResponse, which finds the responder URL through
 * getOcspUrl. It checks the response, retrying once against an optional time stamp, and falls back
 * to a CRL-only download when no usable response arrives. Every network call reuses the
 * NetworkConfig, logger and CertDb held by the instance.
 */
package it.sellatec.ellips.capi.signature;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.ChainEntry;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.crl.CRLUtils;
import zalmeno.validator.x509status.ocsp.HttpOCSPClient;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

public class LTResourceResolver {
    /**
     * Stays the shared HTTP.defaultConfig unless the constructor receives a non-null
     * NetworkConfig; both the OCSP client and the CRL download client use it.
     */
    private NetworkConfig networkConfig = HTTP.defaultConfig;

    private Logger logger;
    private CertDb certDb;

    /**
     * A null NetworkConfig or Logger falls back to a default, but certDb is stored as given and
     * each resolve dereferences it to build chains.
     */
    public LTResourceResolver(NetworkConfig nc, Logger log, CertDb certDb) {
        if (nc != null) {
            networkConfig = nc;
        }

        if (log == null) {
            this.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
        } else {
            this.logger = log;
        }

        this.certDb = certDb;
    }

    public LTResource resolve(Certificate cert) throws CapiException, IOException,
            CertificateException {
        return resolve(cert, null); //try resolve without time stamp check for
        //ocsp response produced time
    }

    /**
     * Resolve Long terms resource necessary to validate certificate.
     * Ocsp response must be produced later than passed time stamp
     */
    public LTResource resolve(Certificate cert, Date timeStamp)
            throws CapiException, IOException, CertificateException {
        LTResource ltResource = new LTResource();
        CertChain chain = this.certDb.retrieveCertificateChain(cert);

        // A start entry without a parent means the database could not link the certificate to any
        // issuer, so there is nothing to collect and the call fails with code 1003.
        if (chain.getStartEntry().getParent() == null) {
            throw new CapiException("Unable to resolve the certificate chain for cert " +
                    cert.getSubjectDN(), 1003);
        }

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        formatter.setTimeZone(Constants.DEFAULT_TIMEZONE);

        OCSPResponse ocspResponse = null;

        // The first attempt of each iteration reassigns ocspResponse, so a response obtained for
        // one issuer never carries over to the next.
        for (ChainEntry ce : chain) {
            Certificate issuer = ce.getCert();

            if (issuer.equals(cert))
                continue; //exclude End-Entity cert

            ltResource.addCert(issuer); //add cert of chain in order to perform,
            //offline validation

            for (int i = 0; i < 2; i++) {
                // At most two attempts are made, each asking about the passed certificate against
                // the current issuer. A null response or one without embedded certificates goes
                // straight to the CRL path, and a response not older than timeStamp ends the loop.
                ocspResponse = requestOcspResponse(cert, issuer); //use crl if ocsp fails

                if (ocspResponse == null)
                    break;

                if (ocspResponse.getBasicOcspResponse().getCerts() == null || //ocsp must contain certs
                        ocspResponse.getBasicOcspResponse().getCerts().length == 0) {
                    this.logger.debug("OCSP response for certificate "
                            + cert.getSubjectDN()
                            + " has not certificate itself. Try with CRL...");
                    ocspResponse = null;
                    break;
                }

                boolean validOcsp = true;
                String errorMessage = "";

                // Example: with timeStamp 10:00:00 and producedAt 09:59:58 the first attempt is
                // rejected and, after a one-second pause, a second request is made; if that
                // response is still earlier, the method throws 1003 with both formatted dates. A
                // response produced exactly at the time stamp passes, since before() is strict.
                if (timeStamp != null && ocspResponse.getProducedAt().before(timeStamp)) {
                    errorMessage = String.format("OCSP response date (%s) produced before than" +
                            " time stamp (%s)", formatter.format(ocspResponse.getProducedAt()),
                            formatter.format(timeStamp));
                    this.logger.debug("trial " + (i + 1) + ": " + errorMessage);
                    validOcsp = false;
                }

                if (validOcsp) {
                    break;
                }

                if (i == 1) {
                    throw new CapiException(errorMessage, 1003);
                }

                try {
                    // The pause lets the responder's production time move past the time stamp
                    // before the retry; an interrupt only ends the wait early.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }

            if (ocspResponse != null) {
                ltResource.addOcspResponse(ocspResponse);

                //In some case, ocsp response may contain certificate used to sign response
                //Add these certificates to ltResource in order to
                //perform offline validation
                for (X509CertificateHolder certificateHolder : ocspResponse.getBasicOcspResponse().getCerts()) {
                    // Each embedded certificate is converted through the Bouncy Castle provider
                    // and stored. If its signature does not verify with the issuer's key, its own
                    // chain is fetched and every entry added; when that chain cannot be linked,
                    // the certificate is kept alone.
                    Certificate certFromHolder = new Certificate(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(certificateHolder));
                    ltResource.addCert(certFromHolder);

                    try {
                        certFromHolder.getInternalCert().verify(issuer.getPublicKey());
                    } catch (Exception e) {
                        //cert used to sign ocsp response is not a direct child of issuer
                        //retrieve certificate chain and add on resource
                        CertChain certFromHolder_chain = this.certDb.retrieveCertificateChain(certFromHolder);

                        if (certFromHolder_chain.getStartEntry().getParent() == null) {
                            continue;
                        }

                        for (ChainEntry cex : certFromHolder_chain) {
                            ltResource.addCert(cex.getCert());
                        }
                    }
                }
            } else {
                //ocsp request fail. trying with CRL
                ValidatorConfig config = new ValidatorConfig();
                // CRLONLY limits the validator to CRLs, and the CRL is looked up for the passed
                // certificate at the current time; a null result aborts the whole resolve with
                // code 30005.
                config.setElement("verify.mode", "CRLONLY");
                CRL crl = CRLUtils.getCrlForCertificate(new UrlClient(this.networkConfig), config, cert, new Date(), this.certDb);

                if (crl == null) {
                    throw new CapiException("Unable to get revocation status for certificate " +
                            cert.getSubjectDN(), 30005);
                }

                ltResource.addCrl(crl);
            }
        }

        // LTResource.isResolved decides completeness; an incomplete resource fails with 1003
        // instead of being returned.
        if (!ltResource.isResolved()) {
            throw new CapiException("Unable to resolve LT resources for certificate " +
                    cert.getSubjectDN(), 1003);
        }

        return ltResource;
    }

    /**
     * Any error while building the client or sending the request is logged and turned into null,
     * which resolve handles exactly like a missing responder URL: it falls back to a CRL.
     * getOcspUrl runs twice, decoding the extension each time.
     */
    private OCSPResponse requestOcspResponse(Certificate cert, Certificate issuer) {
        OCSPResponse response = null;

        try {
            HttpOCSPClient ocspClient = new HttpOCSPClient(this.networkConfig, this.logger, this.certDb);

            if (getOcspUrl(cert) == null) {
                return null;
            }

            response = ocspClient.sendOCSPRequest(getOcspUrl(cert), cert, issuer);
        } catch (CapiException e) {
            this.logger.error("unable to call OCSP: " + e.getMessage() + " " +
                    e.getErrorCode(), e);
            response = null;
        } catch (OCSPException oce) {
            this.logger.error("unable to call OCSP: " + oce.getMessage(), oce);
            response = null;
        } catch (Exception e) {
            this.logger.error("unable to call OCSP: " + e.getMessage(), e);
            response = null;
        }

        return response;
    }

    /**
     * Returns the string form of the inner value of the first access location whose method is
     * OCSP. It returns null when the extension is absent or lists no OCSP entry, and also, after
     * logging, when decoding fails, including a location that is not a DERTaggedObject.
     */
    private String getOcspUrl(Certificate cert) {
        try {
            byte[] encodedOcspUrl = cert.getInternalCert().getExtensionValue(
                    Extension.authorityInfoAccess.getId());

            if (encodedOcspUrl == null)
                return null;

            AuthorityInformationAccess authorityInformationAccess = AuthorityInformationAccess.getInstance(
                    (ASN1Sequence) X509ExtensionUtil.fromExtensionValue(encodedOcspUrl));

            AccessDescription[] accessDescriptions = authorityInformationAccess.getAccessDescriptions();

            for (AccessDescription ad : accessDescriptions) {
                if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                    ASN1Primitive primitive = ad.getAccessLocation().toASN1Primitive();
                    DERTaggedObject to = (DERTaggedObject) primitive;
                    return to.getBaseObject().toASN1Primitive().toString();
                }
            }
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }

        return null;
    }
}
