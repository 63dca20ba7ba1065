/*
 * Reports the QC statement retention period of the signer certificate as INFO message
 * IC0005_CERT_RETENTION_PERIOD, with the retention value as its argument.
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
 * QcRetention
 *
 */
public class StepX509QcRetention extends SingleValidationSubStepImpl {
	
	public StepX509QcRetention() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lista, ValidationContextParameters dati) {

		if (dati != null && dati.getSignerCertificate() != null
				&& dati.getSignerCertificate().getCert() != null) {
		
			String qcRetention = dati.getSignerCertificate().getCert().getQcStatementRetention();		
			// No retention value means no message. Null is also returned when the context, signer
			// certificate or certificate object is absent.
			if(qcRetention != null)
				return new ValidatorMessage(dati.getConfig().getMessageFactory(),MessageLevel.INFO,ValidatorMessageEnum.IC0005_CERT_RETENTION_PERIOD,qcRetention);		
		}
		return null;
	}
}
