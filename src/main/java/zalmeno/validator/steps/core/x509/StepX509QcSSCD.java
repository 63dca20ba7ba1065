/*
 * Emits INFO message IC0006_CERT_SSCD, which takes no arguments, when isSSCD() reports true for
 * the signer certificate.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * QcSSCD
 *
 */
public class StepX509QcSSCD extends SingleValidationSubStepImpl {

	public StepX509QcSSCD() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lista, ValidationContextParameters dati) {

		if (dati != null && dati.getSignerCertificate() != null
				&& dati.getSignerCertificate().getCert() != null) {
		
			// A false result produces no message rather than a warning or error, so this step only
			// ever adds information.
			if (dati.getSignerCertificate().getCert().isSSCD()) {
				return new ValidatorMessage(dati.getConfig().getMessageFactory(),MessageLevel.INFO,ValidatorMessageEnum.IC0006_CERT_SSCD);				
			}			
		}
		return null;
	}
}
