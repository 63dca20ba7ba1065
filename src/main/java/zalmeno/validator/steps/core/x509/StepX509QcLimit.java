/*
 * Reports the QC statement limit value of the signer certificate as INFO message
 * IC0004_CERT_LIMIT_VALUE, passing the value as the message argument.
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
 * QcLimit
 *
 */
public class StepX509QcLimit extends SingleValidationSubStepImpl {

	public StepX509QcLimit() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lista, ValidationContextParameters dati) {

		if (dati != null && dati.getSignerCertificate() != null && dati.getSignerCertificate().getCert() != null) {
		
			String qcLimit = dati.getSignerCertificate().getCert().getQcStatementLimitValue();		
			// A certificate without a limit value gets no message at all, not an error. The step
			// also returns null when the context, signer certificate or certificate object is
			// missing.
			if(qcLimit != null)
				return new ValidatorMessage(dati.getConfig().getMessageFactory(),MessageLevel.INFO,ValidatorMessageEnum.IC0004_CERT_LIMIT_VALUE,qcLimit);
		}
		return null;
	}
}
