/*
 * Warns about a signer certificate that lacks Authority Information Access data or a CA issuer
 * entry. Time-stamp signatures, signatures without a format and certificates without an issuer are
 * skipped. An issuer found in the certificate database whose first service item has a self-signed
 * certificate also ends the check silently.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

public class StepX509AIACheck extends SingleValidationSubStepImpl {

	public StepX509AIACheck() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> parentStepResult,
			ValidationContextParameters parameters) {

		// A null signature still passes this guard, so a certificate validated on its own is
		// checked. Only a signature with a missing or TST format is skipped.
		if (parameters == null || parameters.getSignerCertificate() == null
				|| (parameters.getSignature() != null && (parameters.getSignature().getFormat() == null
						|| parameters.getSignature().getFormat().equals(SignatureFormat.TST)))) {
			return null;
		}

		if (parameters.getSignerCertificate().getIssuer() == null) {
			return null;
		}

		String[] aiaUrl;
		try {
			// An absent or empty AIA list returns the warning at once. A CapiException while
			// reading it is swallowed, and the later checks still run.
			if ((aiaUrl = parameters
					.getSignerCertificate().getCert().getAuthorityInfoAccess()) == null || aiaUrl.length == 0) {
				return new ValidatorMessage(parameters.getConfig().getMessageFactory(),
						MessageLevel.WARNING,
						ValidatorMessageEnum.WC0007_AIA_NOT_PRESENT);
			} 
		} catch (CapiException ex) {
			// ignore
		}

		ValidatedCertificate cert = parameters.getSignerCertificate();
		CertDb certDb = parameters.getCertDB();
		Certificate issuerCert = cert.getIssuer().getCert();

		// an issuer listed in the trust db with a self-signed service certificate needs no CA issuer
		boolean isAGIDCert = false;
		boolean certLocal = certDb.containsCertificate(issuerCert);
		if (certLocal) {
			List<ServiceDbItem> ltsp = certDb.queryServiceItems(issuerCert);
			if (ltsp != null && !ltsp.isEmpty()) {
				// Only the first service item returned for the issuer is inspected. Equal subject
				// and issuer DNs mark its certificate as self-signed.
				ServiceDbItem item = ltsp.get(0);
				if (item.getCert().getSubjectDN().equals(item.getCert().getIssuerDN())) {
					isAGIDCert = true;
				}
			}
		}

		if (isAGIDCert) {
			return null;
		}

		// A non-empty CA issuer value is enough to pass. Null or empty falls through to the WC0015
		// warning.
		String caIssuer = parameters.getSignerCertificate().getCert().getCaIssuer();
		if (caIssuer != null && !caIssuer.isEmpty()) {
			return null;
		}

		return new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.WARNING,
				ValidatorMessageEnum.WC0015_CAISSUER_NOT_PRESENT);
	}
}
