package zalmeno.validator.steps.core;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.steps.core.tst.TimeStampStepSignatureDPCM45Compliance;
import zalmeno.validator.steps.core.tst.TimeStampStepSignatureDigestAlgoCheck;
import zalmeno.validator.steps.core.tst.TimeStampStepSignatureETSICompliance;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Timestamp validity Step
 *
 */
@StepOrder(order = 1)
@StepContext(formats = {ValidationSignatureFormats.TST})
public class StepTimeStampValidity extends SignatureValidationStep {

	/**
	 * Constructor of timestamp validity
	 */
	public StepTimeStampValidity() {
		// The sub-steps run in the order they are added; the validity check below reads the worst
		// level of their messages.
		super();
		//Add checks
		subSteps.add(new StepFormat());
		subSteps.add(new StepSignatureIntegrity());
		subSteps.add(new StepSignatureIntegrityRelaxedCheck());
		subSteps.add(new StepCertificatePresence());
		subSteps.add(new TimeStampStepSignatureDPCM45Compliance());
		subSteps.add(new TimeStampStepSignatureETSICompliance());
		subSteps.add(new TimeStampStepSignatureDigestAlgoCheck());
		subSteps.add(new StepValidationProfile());
	}

	/**
	 * Method to check timestamp's validity
	 * Verifies if timestamp is valid, and whether its signer certificate is present and valid
	 * 
	 * @param messages
	 * @param parameters
	 * @return
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messages, ValidationContextParameters parameters) {
		//Check timestamp validity
		MessageLevel timestampValidity = StepsUtils.retrieveWorstLevel(messages);
		//Check certificate signer
		MessageLevel certificateSigner = MessageLevel.ERROR;
		// A missing signer certificate leaves the level at ERROR, so an absent certificate always
		// yields an error result.
		if (parameters.getSignerCertificate() != null) {
			certificateSigner = StepsUtils.retrieveWorstLevel(parameters.getSignerCertificate().getMessages());
		}
		ValidatorMessage result = null;
		
		//Check whether both timestamp and certificate are correct
		if (timestampValidity == MessageLevel.ERROR || certificateSigner == MessageLevel.ERROR) {
			//Check if it is not verificable --> certificate signer can't be found (retrieved)
			if (parameters.getSignerCertificate() == null) {
				// Without a signer certificate the timestamp cannot be verified, which is reported
				// apart from an invalid one.
				result = new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0028_NOT_VERIFICABLE_TIMESTAMP);
			} else {
				result = new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0027_INVALID_TIMESTAMP);
			}
		} else {
			// The valid message keeps the worst timestamp level, so warnings carry through to it.
			result = new ValidatorMessage(parameters.getConfig().getMessageFactory(), timestampValidity, ValidatorMessageEnum.IS0006_MARK_VALID);
		}
		
		return result;
	}
}
