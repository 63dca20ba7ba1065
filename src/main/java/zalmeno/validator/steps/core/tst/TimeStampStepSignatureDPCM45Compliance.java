/*
 * Reports the digest-algorithm and signed-data sub-steps registered in the constructor as a single
 * summary message. It does so only for validation dates strictly between
 * Constants.DPCM_CNIPA_45_2009 and Constants.DPCM_AGID_121_2019. The result depends on the level
 * that StepsUtils.retrieveWorstLevel gives for previousSteps.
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
 */
public class TimeStampStepSignatureDPCM45Compliance extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureDPCM45Compliance() {
		super(ValidationType.SIGNATURE);
		// The order of registration here is the order the sub-steps are held in subSteps: the
		// digest check first, then the signed-data check.
		subSteps.add(new TimeStampStepSignatureDPCM45DigestAlgoCheck());
		subSteps.add(new TimeStampStepSignatureSignedDataCheck());

	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousSteps, ValidationContextParameters params) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		sdf.setTimeZone(params.getTimeZone());

		Date genDate = params.getCalculatedValidationDate().getDate();

		// Date.after and Date.before are both strict, so a validation date equal to either
		// constant skips the check and yields null.
		if (genDate.after(Constants.DPCM_CNIPA_45_2009) && genDate.before(Constants.DPCM_AGID_121_2019)) {
			MessageLevel level;
			// Any level other than INFO becomes the severity of WS0009 itself, so the summary
			// carries the same level that retrieveWorstLevel reported.
			if ((level = StepsUtils.retrieveWorstLevel(previousSteps)) != MessageLevel.INFO) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), level, ValidatorMessageEnum.WS0009_TIMESTAMP_NOCNIPAVALID);
			}
		}

		// Null means this step adds no message.
		return null;

	}

}
