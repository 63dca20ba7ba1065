/*
 * Wraps certificate chain validation. The constructor registers the chain-validating sub-step, and
 * the check reports an invalid chain at the worst level found among the messages it is handed.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class StepX509CertificateChain extends SingleValidationSubStepImpl {

	public StepX509CertificateChain() {
		super(ValidationType.CERTIFICATE);
		subSteps.add(new StepX509ValidateCertificateChain());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> parentStepResult,
			ValidationContextParameters parameters) {

		// An INFO worst level produces no message. WARNING or ERROR becomes the level of EC0029,
		// tagged with the current profile.
		MessageLevel level = StepsUtils.retrieveWorstLevel(parentStepResult);
		if (level == MessageLevel.INFO) {
			return null;
		}

		return new ValidatorMessage(
				parameters.getConfig().getMessageFactory(),
				level,
				ValidatorMessageEnum.EC0029_INVALID_CERTIFICATE_CHAIN,
				parameters.getProfile());

	}
}
