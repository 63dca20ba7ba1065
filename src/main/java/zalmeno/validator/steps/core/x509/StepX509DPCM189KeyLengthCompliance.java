/*
 * Warns, for signer certificates whose notBefore lies strictly between two dates in Constants,
 * when the public key is shorter than 2048 bits. Certificates outside that window are not
 * examined.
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

/**
 * DPCM 189/2017 Compliance of certificate key length
 */
public class StepX509DPCM189KeyLengthCompliance extends SingleValidationSubStepImpl {

	public StepX509DPCM189KeyLengthCompliance() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> parentStepResult,
			ValidationContextParameters parameters) {
		
		if (parameters == null || parameters.getSignerCertificate() == null) 
			return null;

		Date notBefore = null;
		notBefore = parameters.getSignerCertificate().getCert().getInternalCert().getNotBefore();

		//check unicamente per i certificati emessi tra le due scadenze
		if (notBefore.after(Constants.DPCM_AGID_189_2017_DEADLINE) && notBefore.before(Constants.DPCM_AGID_121_2019)) {
	
			String keyAlgorithm = parameters.getSignerCertificate().getCert().getPublicKey().getAlgorithm();
	
			int minKeyLength = 2048;
			// An unknown key algorithm gives no message. For EC keys the minimum drops to 0, so
			// only a length below zero would be flagged.
			if (keyAlgorithm == null)
				return null;

			if (keyAlgorithm.equalsIgnoreCase("EC"))
				minKeyLength = 0;
	
			// Example: an RSA key of 1024 bits fails 1024 < 2048 and returns EC0016 at WARNING
			// level, while 2048 bits passes.
			if (parameters.getSignerCertificate().getCert().getKeyLength() < minKeyLength) {
				return new ValidatorMessage(
						parameters.getConfig().getMessageFactory(),
						MessageLevel.WARNING,
						ValidatorMessageEnum.EC0016_INVALID_CERT_KEY_LENGTH);
			}
		}

		return null;
	}
}
