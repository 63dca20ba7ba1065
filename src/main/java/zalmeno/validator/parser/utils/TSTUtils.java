package zalmeno.validator.parser.utils;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.TstSpecific;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.InputStream;
import java.text.DateFormat;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.slf4j.Logger;

/**
 * Turns time-stamp tokens into {@link SignatureInformation}: the TSA is the signer, its
 * certificates go to the document, the token itself is the signature info.
 */
public class TSTUtils {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * A time stamp over a document or a signature value.
	 *
	 * @param doc the document that receives the TSA certificates
	 * @param tstData the time-stamp token or response, DER or Base64
	 * @param refDoc the time-stamped data, or null when it is not at hand
	 * @param refDocId the id of the time-stamped document; null or empty adds no reference
	 * @param dateFormat the format of the signature date
	 * @return the token as a TST signature, corrupted when its signature does not verify or its
	 *         imprint does not match the given data
	 * @throws CapiException when the bytes are not a time-stamp token
	 */
	public static SignatureInformation tstToVol(TransientDocument doc, byte[] tstData, InputHandler refDoc, String refDocId, DateFormat dateFormat) throws CapiException {
		// Bytes that are not a token throw CapiException here, before anything is added to doc.
		TimeStampToken tst = new TimeStampToken(tstData);
		boolean related = false;
		if (refDoc != null) {
			// A new stream is taken on each call, so the handler can be read again. A read or
			// compare error is only logged and leaves related false, which marks the token
			// corrupted below.
			try (InputStream in = refDoc.getInputAsNewStream()) {
				related = tst.compare(in);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		SignatureInformation si = toSignatureInformation(doc, tst, dateFormat);
		si.getTstSpecific().setRelatedToDoc(related);
		// Without refDoc nothing is compared, so corruption is not set for that reason, though
		// relatedToDoc is still false.
		if (refDoc != null && !related) {
			si.setCorrupted(true);
		}
		if (refDocId != null && !refDocId.isEmpty()) {
			si.addRefDoc(new ReferenceDoc(refDocId, related));
		}
		return si;
	}

	/**
	 * An archive time stamp, whose imprint the caller has already compared.
	 *
	 * @param validDigest whether the imprint matches the archived data
	 */
	public static SignatureInformation archiveTstToSignatureInformation(TransientDocument doc, byte[] tstData, boolean validDigest, String refDocId, DateFormat dateFormat) throws CapiException {
		// Unlike tstToVol, the imprint is compared by the caller and only the outcome comes in.
		SignatureInformation si = toSignatureInformation(doc, new TimeStampToken(tstData), dateFormat);
		si.getTstSpecific().setArchiveTst(true);
		si.getTstSpecific().setRelatedToDoc(validDigest);
		// This only sets the flag. It never clears corruption already set by a failed signature
		// check.
		if (!validDigest) {
			si.setCorrupted(true);
		}
		if (refDocId != null && !refDocId.isEmpty()) {
			si.addRefDoc(new ReferenceDoc(refDocId, validDigest));
		}
		return si;
	}

	private static SignatureInformation toSignatureInformation(TransientDocument doc, TimeStampToken tst, DateFormat dateFormat) throws CapiException {
		SignatureInformation si = new SignatureInformation();
		si.setFormat(SignatureFormat.TST);
		si.setContainerFormat(ContainerFormat.SELF);
		si.setContentType(PKCSObjectIdentifiers.id_ct_TSTInfo);
		si.setTstSpecific(new TstSpecific());
		try {
			si.setSignatureInfo(tst.toByteArray(false, true));
		} catch (Exception e) {
			// Any encoding failure becomes error code 50040.
			throw new CapiException(e.getMessage(), 50040);
		}
		si.setSignatureDate(dateFormat.format(tst.getDate()));

		// Certificates are best effort. An error is logged and the info is still returned,
		// possibly without a signer name or certificate id.
		try {
			for (Certificate c : tst.listCertificates()) {
				doc.addCert(new RefCertificate(c));
			}
			Certificate tsa = tst.getTSACert();
			if (tsa != null) {
				// The TSA certificate is added on its own so its id can become refsCertId, even
				// when the list above already held it.
				RefCertificate ref = new RefCertificate(tsa);
				doc.addCert(ref);
				si.setRefsCertId(ref.getId());
				si.setSignerName(tsa.getName());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// A check that throws counts the same as one that fails: the info is marked corrupted.
		// Later code here only ever sets corrupted, never clears it.
		boolean verified = false;
		try {
			verified = tst.verifySignature();
		} catch (CapiException e) {
			logger.debug(e.getMessage());
		}
		si.setCorrupted(!verified);
		return si;
	}
}
