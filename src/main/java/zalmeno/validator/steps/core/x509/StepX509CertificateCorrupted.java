/*
 * Reports an altered signer certificate as an ERROR, using a time-stamp authority message for TST
 * signatures and a general one otherwise. A failure while reading the certificate becomes an
 * unmanaged-error message carrying this class name. An intact certificate yields no message.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class StepX509CertificateCorrupted extends SingleValidationSubStepImpl {

	public StepX509CertificateCorrupted() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> parentStepResult,
			ValidationContextParameters parameters) {

		ValidatorMessage result = null;

		// A missing signer certificate is treated as an unmanaged error, not as a pass.
		if (parameters == null || parameters.getSignerCertificate() == null) {
			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
				    MessageLevel.ERROR,
				    ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,
				    this.getClass().getName());
		}

		ValidatedCertificate cert = parameters.getSignerCertificate();

		boolean isTimeStamp = false;
		// The TST format only selects which message is used; the corruption test itself is the
		// same in both cases.
		if (parameters.getSignature() != null && parameters.getSignature().getFormat() != null
				&& parameters.getSignature().getFormat().equals(SignatureFormat.TST)) {
			isTimeStamp = true;
		}

		try {
			if (cert.isCertCorrupted()) {
				if (isTimeStamp) {
					result = new ValidatorMessage(
						parameters.getConfig().getMessageFactory(),
						MessageLevel.ERROR,
						ValidatorMessageEnum.EC0012_CERT_TSA_ALTERED,
						this.getClass().getName());
				} else {
					result = new ValidatorMessage(
						parameters.getConfig().getMessageFactory(),
						MessageLevel.ERROR,
						ValidatorMessageEnum.EC0008_CERT_ALTERED,
						this.getClass().getName());
				}
			}
		} catch (CapiException e) {
			// The exception is logged with its stack trace before being replaced by EA0002,
			// because the returned message keeps only the class name.
			logger.error(e.getMessage(), e);
			result = new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
					MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,
					this.getClass().getName());
		}

		return result;

	}


}
