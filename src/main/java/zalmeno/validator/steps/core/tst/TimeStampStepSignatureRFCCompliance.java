/*
 * Turns the result of the TimeStampStepSignatureRFCSignedDataCheck sub-step into a format verdict.
 * Any level other than INFO becomes ES0009 at that same level; otherwise the result is null.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Crea una lista di steps che sono tutti ok (problemi minimi) oppure almeno un errore.
 */
public class TimeStampStepSignatureRFCCompliance extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureRFCCompliance() {
		super(ValidationType.SIGNATURE);
		subSteps.add(new TimeStampStepSignatureRFCSignedDataCheck());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousSteps,
			ValidationContextParameters params) {

		MessageLevel level;
		// There is no date gate here, unlike the DPCM and ETSI summaries, so this test applies to
		// every validation date.
		if ((level = StepsUtils.retrieveWorstLevel(previousSteps)) != MessageLevel.INFO) {
			return new ValidatorMessage(params.getConfig().getMessageFactory(), level,
					ValidatorMessageEnum.ES0009_FORMAT_NOTVALID);
		}

		return null;
	}

}
