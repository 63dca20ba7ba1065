/*
 * Combines nine certificate sub-steps, registered in the constructor in the order listed, into one
 * reliability verdict marked with order 30. The verdict comes only from the worst level among the
 * received messages.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.steps.CertificateValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order = 30)
public class StepX509CertificateReliable extends CertificateValidationStep {
	
	public StepX509CertificateReliable() {
		subSteps.add(new StepX509ValidationTime());
		subSteps.add(new StepX509CertificateChain());
		subSteps.add(new StepX509DPCM45Compliance());
		subSteps.add(new StepX509DPCM189Compliance());
		subSteps.add(new StepX509ETSICompliance());
		subSteps.add(new StepX509TimeValidity());
		subSteps.add(new StepX509Status());
		subSteps.add(new StepX509KeyUsage());
		subSteps.add(new StepX509CertificateCorrupted());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> parentStepResult, ValidationContextParameters parameters) {

		// ERROR maps to EC0003 and WARNING to WC0003. Any other level, including INFO, gives
		// IC0002 carrying that same level, so a message is returned in every case.
		MessageLevel level = StepsUtils.retrieveWorstLevel(parentStepResult);
		if (level == MessageLevel.ERROR){
			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
					level,
					ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE);
		} else if (level == MessageLevel.WARNING) {
			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
					level,
					ValidatorMessageEnum.WC0003_STATUS_WARNING);
		} else {
			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
					level,
					ValidatorMessageEnum.IC0002_CERT_IS_RELIABLE);
		}
	}
}
