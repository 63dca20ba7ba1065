/*
 * Rejects a signer certificate whose X.509 version is not 3. It returns a single EC0017 error, or
 * null when the check passes or does not apply.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * The compliance of the signer certificate to the version is checked
 */
public class StepX509VersionCompliance extends SingleValidationSubStepImpl {

	public StepX509VersionCompliance() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousMessages, ValidationContextParameters params) {

		// The check applies only with params and a signer certificate present, and then only when
		// there is no signature, or the signature's format is set and is not TST. A signature with
		// a null format skips the check.
		if (params != null && params.getSignerCertificate() != null && (params.getSignature() == null || (params.getSignature().getFormat() != null && !params.getSignature().getFormat().equals(SignatureFormat.TST)))) {

			boolean isVersion3 = false;
			try {
				if (params.getSignerCertificate().getCert().getVersion() == 3) {
					isVersion3 = true;
				}
			} catch (CapiException e) {
				isVersion3 = false;
			}
			if (!isVersion3) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0017_INVALID_CERT_VERSION);
			}
		}
		return null;
	}

}
