/*
 * Decides whether the signer certificate is fit for the qualified or graphometric profile in
 * CAdES, PAdES, XAdES and JAdES, marked with order 40. The constructor registers six sub-steps.
 * The check then combines the worst level of the messages it receives with the worst level already
 * stored on the signer certificate, and produces either an invalid-certificate error or a
 * profile-specific result.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.CertificateValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.OnlyEndEntity;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order = 40)
@OnlyEndEntity
@StepContext(
		profiles = {ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE },
		formats = { ValidationSignatureFormats.CADES, ValidationSignatureFormats.PADES, ValidationSignatureFormats.XADES, ValidationSignatureFormats.JADES })
public class StepX509CertificateHasLegalValidity extends CertificateValidationStep {

	public StepX509CertificateHasLegalValidity() {
		subSteps.add(new StepX509QcQualified());
		subSteps.add(new StepX509QcLimit());
		subSteps.add(new StepX509QcRetention());
		subSteps.add(new StepX509QcSSCD());
		subSteps.add(new StepX509QcPDS());
		subSteps.add(new StepX509QcStatementType());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> parentStepResult, ValidationContextParameters parameters) {

		if(parameters == null){
			return null;
		}

		if (parameters.getSignerCertificate() == null) {
			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
				    MessageLevel.ERROR,
				    ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,
				    this.getClass().getName());
		}

		// The certificate's own messages matter only when they contain an ERROR. The received
		// messages also set the level of the positive result.
		MessageLevel level = StepsUtils.retrieveWorstLevel(parameters.getSignerCertificate().getMessages());
		MessageLevel level1 = StepsUtils.retrieveWorstLevel(parentStepResult);

		// An ERROR on either side wins and yields EC0001 without a profile argument.
		if (level1 == MessageLevel.ERROR || level == MessageLevel.ERROR) {

			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
					MessageLevel.ERROR,
					ValidatorMessageEnum.EC0001_CERT_NOT_VALID);

		}
		
		// Example: certificate messages at WARNING and received messages at INFO give IC0001 at
		// INFO under the qualified profile. Any other profile, such as graphometric, gets IC0019
		// at that same level.
		if (parameters.getProfile() == ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE) {
			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
					level1,
					ValidatorMessageEnum.IC0001_CERT_HAS_LEGAL_VALIDITY);
		} else {
			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
					level1,
					ValidatorMessageEnum.IC0019_CERT_IS_VALID_FOR_PROFILE);
		}
	
	}
}
