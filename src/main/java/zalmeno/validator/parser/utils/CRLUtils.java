/*
 * Records, in a shared list of CRL references, what one CRL says about a set of certificates.
 * Certificates the CRL can cover are picked first. The CRL is then keyed by its SHA-256 digest and
 * either reused from the list or appended to it. It is verified against a certificate whose
 * subject common name matches the CRL issuer. Finally, each covered certificate's serial is added
 * with its revocation status.
 */
package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.bean.VerifiedSerial;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.util.LinkedList;

import org.slf4j.Logger;

public class CRLUtils {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static void addRefCrl(LinkedList<RefCRL> listOfRefCRL, CRL crl, LinkedList<Certificate> listOfCert) {

		// Only certificates the CRL can be used for at their own notBefore date get revocation
		// entries; a failing check is logged and that certificate skipped.
		LinkedList<Certificate> listOfCertVerified = new LinkedList<Certificate>();
		for(Certificate c : listOfCert) {
			try {
				if(crl.canUseFor(c, c.getInternalCert().getNotBefore()))
					listOfCertVerified.add(c);
			} catch(CapiException e) {
				logger.error(e.getMessage(), e);
			}
		}

		// With no covered certificate the list is left untouched, so no entry is added for this
		// CRL.
		if(listOfCertVerified.isEmpty())
			return;

		RefCRL refCrl = null;
		boolean valid = false;

		try {
			String hashCrl = Utils.calculateDigest(new ByteArrayInputStream(crl.getInternalCRL().getEncoded()), Constants.SHA256);

			// Entries are matched by digest, so passing the same CRL twice reuses one entry and
			// accumulates serials into it.
			for(RefCRL rcrl : listOfRefCRL) {
				if(rcrl.getId().equals(hashCrl)) {
					refCrl = rcrl;
					break;
				}
			}

			if(refCrl == null) {
				refCrl = new RefCRL();
				refCrl.setId(hashCrl);
				listOfRefCRL.add(refCrl);
			}

			// Searches the whole certificate list, not only the covered ones, for the CRL issuer;
			// the first match verifies the CRL and fills the metadata, and if verify throws, valid
			// stays false.
			for(Certificate c : listOfCert) {
				if(Utils.retrieveCommonName(crl.getIssuerDN()).equals(c.getSubjectCommonName())) {
					crl.verify(c.getDerEncoded());
					refCrl.setId(hashCrl);
		    		refCrl.setIssuerDn(crl.getIssuerDN());
		    		refCrl.setIdps(crl.getIdps());
		    		refCrl.setUpdateDate(crl.getInternalCRL().getThisUpdate());
		    		refCrl.setNextUpdate(crl.getInternalCRL().getNextUpdate());
					valid = true;
					break;
				}
			}
		} catch(CapiException e) {
			logger.error(e.getMessage(), e);
		} catch(NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
		} catch(IOException e) {
			logger.error(e.getMessage(), e);
		} catch(CRLException e) {
			logger.error(e.getMessage(), e);
		}

		refCrl.setValid(valid);

		for(Certificate c : listOfCertVerified) {

			try {
				VerifiedSerial verifiedSerial = new VerifiedSerial();
				BigInteger serial = c.getSerialNumber();

				// The serial is stored as lowercase hexadecimal, so a serial of 255 becomes ff.
				verifiedSerial.setSerial(serial.toString(16));
				verifiedSerial.setRevoked(crl.isRevoked(c.getSerialNumber()));
				if(verifiedSerial.isRevoked()) {
					verifiedSerial.setReasonCode(crl.getReasonCode(serial));
					verifiedSerial.setRevocationDate(crl.getInternalCRL().getRevokedCertificate(serial).getRevocationDate());
				}
				refCrl.addVerifiedSerial(verifiedSerial);
			} catch(CapiException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
