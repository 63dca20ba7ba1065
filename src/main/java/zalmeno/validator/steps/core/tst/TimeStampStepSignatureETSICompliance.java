/*
 * Summarises the TimeStampStepSignatureDigestAlgoCheck sub-step for validation dates after
 * Constants.DPCM_AGID_121_2019. A level other than INFO becomes a WS0010 message at that level. An
 * INFO level with a non-empty previousSteps becomes IS0017.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Crea una lista di steps che sono tutti ok (problemi minimi) oppure almeno un errore.
 * 
 */
public class TimeStampStepSignatureETSICompliance extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureETSICompliance() {
		super(ValidationType.SIGNATURE);
		subSteps.add(new TimeStampStepSignatureDigestAlgoCheck());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousSteps, ValidationContextParameters params) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        sdf.setTimeZone(params.getTimeZone());

		Date genDate = params.getCalculatedValidationDate().getDate();
	
		if (genDate.after(Constants.DPCM_AGID_121_2019)) {
			MessageLevel level;
			// Warnings and errors alike lead here, and the message is always WS0010, with its
			// severity taken from the level.
			if ((level = StepsUtils.retrieveWorstLevel(previousSteps)) != MessageLevel.INFO) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), level, 
						ValidatorMessageEnum.WS0010_TIMESTAMP_NOEIDASCOMPLIANCE);
			} else if (previousSteps.size() > 0) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), level, ValidatorMessageEnum.IS0017_ADDITIONAL_INFORMATION);
			}
		}

		// Null also covers dates on or before the constant.
		return null;

	}

}
