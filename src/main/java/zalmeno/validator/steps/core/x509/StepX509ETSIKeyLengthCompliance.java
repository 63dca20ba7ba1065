/*
 * Returns an INFO carrying the actual key length when the signer certificate starts after
 * DPCM_AGID_121_2019 and its public key is shorter than the floor. The floor is 256 bits for EC
 * keys and 2048 bits for any other algorithm. Missing inputs, older certificates and a null key
 * algorithm return null.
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

public class StepX509ETSIKeyLengthCompliance extends SingleValidationSubStepImpl
{

	public StepX509ETSIKeyLengthCompliance()
	{
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageHistory,
			ValidationContextParameters params)
	{
		if (params == null || params.getSignerCertificate() == null)
			return null;
		
		Date notBefore = params.getSignerCertificate().getCert().getInternalCert().getNotBefore();
		
		if (!notBefore.after(Constants.DPCM_AGID_121_2019))
			return null;
		
		String pubKeyAlg = params.getSignerCertificate().getCert().getPublicKey().getAlgorithm();
		if (pubKeyAlg == null)
			return null;
		
		// Every algorithm other than EC, such as RSA, falls under the 2048-bit floor. The name
		// match ignores case, so "ec" also selects 256.
		int keyLength = 2048;
		if (pubKeyAlg.equalsIgnoreCase("EC")) {
			keyLength = 256;
		}
		
		// Only lengths strictly below the floor are reported. A 1024-bit RSA key triggers the
		// INFO, while a 256-bit EC key or a 2048-bit RSA key does not.
		if (params.getSignerCertificate().getCert().getKeyLength() < keyLength) {
			return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO,
					ValidatorMessageEnum.IC0023_ETSI_KEY_LENGTH_NOT_RECOMMENDED, params.getSignerCertificate().getCert().getKeyLength());
		}
		
		return null;
	}

}
