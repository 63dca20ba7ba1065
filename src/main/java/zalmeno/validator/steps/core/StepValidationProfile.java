/*
 * Adds an info message naming the validation profile in use, for CAdES, PAdES and XAdES
 * signatures, ordered at 100 among the steps. innerCheck returns null when the profile is
 * all-profiles or the qualified profile. For any other profile it looks up a localized label
 * through the message factory, starting from the all-profiles label as the default. It then wraps
 * that label in an IS0014 message.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Check the profile specified to the report
 *
 */
@StepOrder(order = 100)
@StepContext(formats = {ValidationSignatureFormats.CADES, ValidationSignatureFormats.PADES, ValidationSignatureFormats.XADES})
public class StepValidationProfile extends SingleValidationSubStepImpl {

	public StepValidationProfile() {
		super(ValidationType.SIGNATURE);
	}
	
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messages, ValidationContextParameters parameters) {
		// For these two profiles the method returns null instead of building a message.
		if (parameters.getProfile() == ValidationProfile.ALL_PROFILES || parameters.getProfile() == ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE) {
			//Do nothing !
			return null;
		}
		
		// Default label, kept for any profile value that none of the branches below matches.
		String profileString = parameters.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0005_VALIDATION_PROFILE_ALL);
		
		if (parameters.getProfile() == ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE) {
			profileString = parameters.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0001_VALIDATION_PROFILE_QUALIFIED);
			
		} else if (parameters.getProfile() == ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE) {
			profileString = parameters.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0002_VALIDATION_PROFILE_CNS);
			
		} else if (parameters.getProfile() == ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE) {
			profileString = parameters.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0003_VALIDATION_PROFILE_FEA);
			
		} else if (parameters.getProfile() == ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE) {
			profileString = parameters.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0004_VALIDATION_PROFILE_GRAPHOMETRIC);
		}
		
		// The label is passed as an extra constructor argument after the message code, so the
		// IS0014 message carries the profile name.
		return new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0014_VALIDATION_PROFILE, profileString);
	}
}
