/*
 * Checks the XML signature of a TSL stored in a local file and records who signed it and when.
 * verifySignedXMLDocument reads the file into a SignedXMLEnvelope, verifies only the first
 * signature and every reference of it, then checks the signer certificate against the TSLPointer's
 * CA certificates when there are any. Along the way it fills the signDate and tslSignerCertificate
 * fields, which the two getters expose, so they hold values only after a call that got past those
 * steps. Failures surface as CapiException; the codes set here are 50040 for an unreadable file,
 * 50001 for no signers and 3010 for a bad signature, reference or certificate.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.dts.TimeStampToken;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.tsl.TSLPointer;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class TSLVerifier {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Signing time found by the last verification: from the first signature timestamp when it
     * decodes, else from the SigningTime property, else null.
     */
    private Date signDate = null;
    /**
     * Signer certificate of the first signature, set as soon as verify(0) succeeds; a failure in a
     * later step does not clear it.
     */
    private X509Certificate tslSignerCertificate = null;

    /**
     * Steps run in a fixed order: read the file, list signers, verify signature 0, derive the sign
     * date, require every reference to verify, then check the CA set. Only index 0 is examined
     * even when the envelope lists several signers.
     */
    public void verifySignedXMLDocument(TSLPointer ptr, File tslTemporaryFileName) throws CapiException {
        InputHandler ih = null;
        try {
            ih = DataHandlerBuilder.get().setFile(tslTemporaryFileName).buildInput();
        } catch (IOException e) {
            throw new CapiException("tslTemporaryFileName not found", 50040);
        } catch (Exception e) {
            throw new CapiException("Unable to read tslTemporaryFileName", 50040, e);
        }
        String[] signerlist;
        SignedXMLEnvelope sxe;
        try {
            sxe = new SignedXMLEnvelope(ih);
            signerlist = sxe.listSigners();
        } finally {
            // The input handler is closed right after the signers are listed, before any
            // verification call on sxe.
            Util.closeQuietly(ih);
        }
        // A null and an empty array both count as an unsigned TSL.
        if (signerlist == null || signerlist.length <= 0) {
            logger.debug("No signers found. TSL is not signed");
            throw new CapiException("TSL is not signed", 50001);
        }
        logger.debug("Checking first TSL signature");
        try {
            // verify(0) returns the signer certificate, whose bytes are handed to Certificate to
            // get the X509 form.
            String signedCertificate = sxe.verify(0);
            Certificate cert = new Certificate(signedCertificate.getBytes());
            tslSignerCertificate = cert.getInternalCert();
            logger.debug("TSL signature verified successfully.");
            logger.debug("Signed TSL. TSL signer: " + tslSignerCertificate.getSubjectX500Principal());

            // Reset so a date from an earlier call never survives into this one.
            signDate = null;

            ByteArrayInputStream bais = null;
            try {
                // Only the first signature timestamp is used; its token is re-encoded and read
                // back as a BouncyCastle TimeStampResponse to get the time. Any exception here
                // only drops to the SigningTime fallback below.
                final int signtstokens = sxe.getNumSignatureTimeStamp(0);
                if (signtstokens > 0) {
                    TimeStampToken signTimeTSTToken = sxe.getSignatureTimeStamp(0, 0);
                    if (signTimeTSTToken != null) {
                        bais = new ByteArrayInputStream(signTimeTSTToken.toByteArray(true));
                        TimeStampResponse signTimeTSTRes = new TimeStampResponse(bais);
                        org.bouncycastle.tsp.TimeStampToken signTimeToken = signTimeTSTRes.getTimeStampToken();
                        signDate = Util.getDateFromTStamp(signTimeToken);
                        logger.debug("TSL TimeStamped signTime: " + signDate.toString());
                    }
                }
            } catch (Exception e) {
                signDate = null;
            } finally {
                Util.closeQuietly(bais);
            }

            // Fallback to the SigningTime string, parsed by parseSignDate; when parsing fails,
            // only a debug message is written and signDate ends up null.
            if (signDate == null) {
                final String parsedSignTime = sxe.getSigningTime(0);
                if (parsedSignTime != null) {
                    try {
                        logger.debug("[verifyXMLSignature] parse TSL signTime: " + parsedSignTime);
                        signDate = parseSignDate(parsedSignTime);
                        logger.debug("TSL signTime: " + signDate.toString());
                    } catch (Exception e) {
                        logger.debug("Unable to parse SignTime: " + e.getMessage());
                    }
                }
            }

            final int refs = sxe.getNumReference(0);
            boolean refver = false;
            logger.debug("TSL signature has " + refs + " Reference items...");
            // A single unverified reference aborts with code 3010; with zero references this loop
            // passes.
            for (int ii = 0; ii < refs; ii++) {
                refver = sxe.getReferenceIsVerified(0, ii);
                logger.debug("" + ii + " Reference verification is " + refver);
                if (!refver) {
                    logger.debug("reference item " + ii + " verification failed");
                    throw new CapiException("reference item " + ii + " verification failed ", 3010);
                }
            }
            // Without CA certificates on the pointer this check is skipped and the signature
            // checks above decide alone.
            if (ptr.getCacerts() != null) {
                try {
                    ptr.getCacerts().verify(signedCertificate.getBytes());
                } catch (CapiException e) {
                    // After a failed chain check, the Base64 form of the signer's subject key
                    // identifier is looked up in the pointer's not-importable list; a match ends
                    // the method normally with both fields already set, otherwise code 3010 is
                    // thrown.
                    String ski = new String(Base64.encode(new Certificate(signedCertificate.getBytes()).getSubjectKeyIdentifier()));
                    if (ptr.getNot_importable_ski() != null && ptr.getNot_importable_ski().contains(ski)) {
                        return;
                    } else {
                        throw new CapiException("Invalid certificate ", 3010);
                    }
                }
            }
        } catch (CapiException ce) {
            // CapiExceptions keep their own code and message; any other exception is wrapped below
            // with code 3010.
            logger.debug(ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            logger.debug("TSL has an invalid signature");
            logger.debug(e.getMessage(), e);
            throw new CapiException("Exception verifying TSL signature " + e.getMessage(), 3010);
        }

    }

    public Date getSignDate() {
        return signDate;
    }

    public X509Certificate getTslSignerCertificate() {
        return tslSignerCertificate;
    }

    /**
     * Tries three layouts in turn: seconds with a literal Z, milliseconds with a literal Z, then a
     * numeric offset; the literal Z forms are read in the Zulu zone. For the offset form the colon
     * is removed first, so a suffix +01:00 becomes +0100, which the Z pattern letter accepts.
     * Returns null when all three fail.
     */
    private static Date parseSignDate(final String data) throws Exception {
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(TimeZone.getTimeZone("Zulu"));
            return df.parse(data);
        } catch (Exception e) {
            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df.setTimeZone(TimeZone.getTimeZone("Zulu"));
                return df.parse(data);
            } catch (Exception e2) {
                try {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    df.setTimeZone(TimeZone.getTimeZone("Zulu"));
                    String strData = data.replaceAll("([\\+\\-]\\d\\d):(\\d\\d)", "$1$2");
                    return df.parse(strData);
                } catch (Exception e3) {
                    logger.debug("Exception parsing TSL issue date: " + e3.getMessage());
                }
            }
        }
        return null;
    }

}
