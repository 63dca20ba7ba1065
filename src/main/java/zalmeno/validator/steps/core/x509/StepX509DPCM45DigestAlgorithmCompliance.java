/*
 * Returns an ERROR when the signer certificate's validity starts before DPCM_AGID_121_2019 and the
 * certificate object reports it as SHA-1 invalid. Every other case returns null, meaning no
 * finding, including a missing context or signer certificate.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

public class StepX509DPCM45DigestAlgorithmCompliance extends SingleValidationSubStepImpl {

	public StepX509DPCM45DigestAlgorithmCompliance() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageHistory,
			ValidationContextParameters params) {		
		if (params == null || params.getSignerCertificate() == null)
			return null;
		
		Date notBefore = params.getSignerCertificate().getCert().getInternalCert().getNotBefore();
		
		// The comparison is strict. A notBefore equal to the constant is not before it, so that
		// certificate passes this step unchecked.
		if (notBefore.before(Constants.DPCM_AGID_121_2019)) {
			if (params.getSignerCertificate().getCert().isSha1InvalidCert()) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EC0009_NOSHA256);
			}
		}
		
		return null;
	}

}
