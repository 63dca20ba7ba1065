/*
 * Registers the ETSI certificate sub-steps and builds a single summary message for the qualified
 * electronic signature profile. innerCheck takes the worst level found in messageHistory. An ERROR
 * becomes a non-compliance message whose code depends on the signer certificate's notBefore date.
 * Any other non-empty history becomes an additional-information message, but only for certificates
 * that start after DPCM_AGID_121_2019. Otherwise the result is null.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

public class StepX509ETSICompliance extends SingleValidationSubStepImpl
{

	public StepX509ETSICompliance()
	{
		super(ValidationType.CERTIFICATE);
		
		// Several of the shown sub-steps apply their own date window and return nothing for
		// certificates outside it.
		subSteps.add(new StepX509ETSIDigestAlgorithmCompliance());
		subSteps.add(new StepX509TimestampKeyUsageCompliance());
		subSteps.add(new StepX509ETSIKeyLengthCompliance());
		subSteps.add(new StepX509VersionCompliance());
		subSteps.add(new StepX509IssuerIdentityCheck());
		subSteps.add(new StepX509SubjectDNCheck());
		subSteps.add(new StepX509AIACheck());
		subSteps.add(new StepX509ExtensionsCheck());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageHistory,
			ValidationContextParameters params)
	{
		ValidatorMessage msg = null;
		
		// retrieve worst level from history
		MessageLevel worstLevel = StepsUtils.retrieveWorstLevel(messageHistory);
		
		Date notBefore = params.getSignerCertificate().getCert().getInternalCert().getNotBefore();
		
		if (worstLevel.equals(MessageLevel.ERROR)) {
			// Certificates dated strictly between DPCM_CNIPA_45_2009 and DPCM_AGID_121_2019 get
			// the CNIPA 45 code. Earlier dates, later dates and dates exactly on a boundary get
			// the eIDAS code.
			if ((notBefore.after(Constants.DPCM_CNIPA_45_2009)) && (notBefore.before(Constants.DPCM_AGID_121_2019)))
				msg = new ValidatorMessage(params.getConfig().getMessageFactory(), worstLevel,
					ValidatorMessageEnum.EC0010_NOCNIPA45,
					ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
			else
				msg = new ValidatorMessage(params.getConfig().getMessageFactory(), worstLevel,
						ValidatorMessageEnum.EC0027_NOEIDAS_COMPLIANT,
						ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
		}
		else if (messageHistory.size() > 0) {
			// The summary carries the worst level, not a fixed one. A history with one WARNING and
			// two INFO messages yields a WARNING-level message. An older certificate with only
			// warnings gets no summary.
			if (notBefore.after(Constants.DPCM_AGID_121_2019)) {
				msg = new ValidatorMessage(params.getConfig().getMessageFactory(), worstLevel,
						ValidatorMessageEnum.IS0017_ADDITIONAL_INFORMATION,
						ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
			}
		}
				
		return msg;
	}

}
