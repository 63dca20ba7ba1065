/*
 * Checks the signer info digest algorithm for the qualified and graphometric profiles when the
 * calculated validation date is strictly after Constants.DPCM_AGID_121_2019. The checks run in a
 * fixed order and the first one that fails decides: missing data, unknown algorithm, forbidden
 * algorithm, then not recommended. Only the last gives an informational rather than an error
 * message.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

/**
 * Verifica se l’algoritmo digest del signerInfo è supportato e non vietato
 * (errore) e se è raccomandato (altrimenti messaggio informativo).
 *
 */
public class StepSignatureDigestAlgorithmCheck extends SingleValidationSubStepImpl {

	public StepSignatureDigestAlgorithmCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lstHistory, ValidationContextParameters context) {
		
		Date validationDate = context.getCalculatedValidationDate().getDate(); 
		// Same grouping as in the DPCM45 step but with after: the check goes on only for the two
		// named profiles and a date later than the constant.
		if ((context.getProfile()!=ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE)
				&& (context.getProfile()!=ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE)
				|| !validationDate.after(Constants.DPCM_AGID_121_2019)) {
			return null;
		}

		if (context.getSignature() == null) {
			return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.ERROR,
							ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,this.getClass().getName());
		}
		SignerInfoData signerInfoData = context.getSignature().getSignerInfoData();
		// A null signer info or a null digest id is reported as an unmanaged error here, not as a
		// digest failure.
		if(signerInfoData==null || signerInfoData.getDigestAlgo()==null) {
			return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,this.getClass().getName());
		}

		// valueFromCadesId returns null for an id it does not map, and that becomes ES0029
		// carrying the raw id.
		final DigestAlgorithm digestAlgorithm = DigestAlgorithm.valueFromCadesId(signerInfoData.getDigestAlgo());
		if (digestAlgorithm == null) {
			return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.ERROR,
					ValidatorMessageEnum.ES0029_DIGEST_ALGORITHM_NOT_SUPPORTED,signerInfoData.getDigestAlgo(), this.getClass().getName() );
		}
		
		// Forbidden is tested before recommended, so an algorithm that is both forbidden and not
		// recommended gets only the ES0030 error.
		if (digestAlgorithm.isForbidden()) {
			return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.ERROR,
					ValidatorMessageEnum.ES0030_DIGEST_ALGORITHM_FORBIDDEN,digestAlgorithm.name(),this.getClass().getName());		}
		
		// A supported, allowed but not recommended algorithm gets IS0016 at INFO level, and a
		// recommended one passes with no message.
		if(!digestAlgorithm.isRecommended()) {
			return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.INFO,
					ValidatorMessageEnum.IS0016_DIGEST_ALGORITHM_NOT_RECOMMENDED,digestAlgorithm.name(), this.getClass().getName() );		
		}

		return null;
	}
}
