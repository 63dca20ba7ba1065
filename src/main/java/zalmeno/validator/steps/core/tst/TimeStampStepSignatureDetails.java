/*
 * Adds a details section to time-stamp (TST format) validation, placed second by @StepOrder. Its
 * own message is a header at level NONE, while the registered TimeStampStepSignatureDetailsInfo
 * sub-step supplies the individual entries.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order = 2)
@StepContext(formats={ValidationSignatureFormats.TST})
public class TimeStampStepSignatureDetails extends SignatureValidationStep{
	
	public TimeStampStepSignatureDetails() {
		subSteps.add(new TimeStampStepSignatureDetailsInfo());
	}
	
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousSteps, ValidationContextParameters params) {
		// The message is fixed and does not depend on previousSteps or on the signature.
		return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.NONE, ValidatorMessageEnum.IS0013_MARK_DETAILS);
	}
	
}
