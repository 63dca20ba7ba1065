package zalmeno.validator.steps.core;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Signature validity Step: the counterpart of {@link StepTimeStampValidity} for CAdES, PAdES and
 * XAdES signatures.
 *
 */
@StepOrder(order = 1)
@StepContext(formats = {ValidationSignatureFormats.CADES, ValidationSignatureFormats.PADES, ValidationSignatureFormats.XADES})
public class StepSignatureValidity extends SignatureValidationStep {

	public StepSignatureValidity() {
		super();
		subSteps.add(new StepFormat());
		subSteps.add(new StepSignatureIntegrity());
		subSteps.add(new StepSignatureIntegrityRelaxedCheck());
		subSteps.add(new StepCertificatePresence());
		subSteps.add(new StepLTAValidation());
		subSteps.add(new StepValidationProfile());
	}

	/**
	 * Valid (IS0005, at the worst level of the sub-steps) when neither the sub-steps nor the signer
	 * certificate report an error; otherwise invalid (ES0001), or not verifiable (ES0002) without a
	 * signer certificate.
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messages, ValidationContextParameters parameters) {
		MessageLevel signatureValidity = StepsUtils.retrieveWorstLevel(messages);
		// A missing signer certificate outranks every sub-step result: ES0002 is returned even
		// when sub-steps report errors.
		if (parameters.getSignerCertificate() == null) {
			return new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0002_NOT_VALIDABLE_SIGNATURE);
		}
		// An error on the signer certificate alone makes the signature invalid, even when every
		// sub-step passed.
		if (signatureValidity == MessageLevel.ERROR || StepsUtils.retrieveWorstLevel(parameters.getSignerCertificate().getMessages()) == MessageLevel.ERROR) {
			return new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0001_INVALID_SIGNATURE);
		}
		// Carries the worst sub-step level. For example, sub-steps at INFO and WARNING give IS0005
		// at WARNING.
		return new ValidatorMessage(parameters.getConfig().getMessageFactory(), signatureValidity, ValidatorMessageEnum.IS0005_SIGN_VALID);
	}
}
