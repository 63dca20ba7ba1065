/*
 * Applies a digest rule to the qualified and graphometric signature profiles when the calculated
 * validation date falls strictly before Constants.DPCM_AGID_121_2019: the signer info digest must
 * be SHA-256 or SHA-512. Missing signature data is reported as an error instead of being skipped.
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
 * Verifica regole DPCM4-5 su algoritmo digest
 * 
 *
 */
public class StepSignatureDPCM45DigestAlgoCheck extends SingleValidationSubStepImpl {

	public StepSignatureDPCM45DigestAlgoCheck( ) {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lstHistory, ValidationContextParameters context) {

		Date validationDate = context.getCalculatedValidationDate().getDate();
		// && binds tighter than ||, so this returns early for any other profile or for a date on
		// or after the constant. Only the two named profiles with an earlier date go on.
		if ((context.getProfile() != ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE) 
				&& (context.getProfile() != ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE)
				|| !validationDate.before(Constants.DPCM_AGID_121_2019)) {
			return null;
		}

		if (context.getSignature() == null) {
			return new ValidatorMessage(
					context.getConfig().getMessageFactory(),MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		
		SignerInfoData signerInfoData = context.getSignature().getSignerInfoData();
		
		// Missing signer info is treated as a failed digest check and gets the same ES0006 as a
		// wrong algorithm.
		if(signerInfoData==null) {
			return new ValidatorMessage(
					context.getConfig().getMessageFactory(),MessageLevel.ERROR,
					ValidatorMessageEnum.ES0006_NOSHA256, this.getClass().getName());
		}
		

		// The algorithm id is compared with the SHA256 and SHA512 ids, and any other id yields
		// ES0006.
		if (!signerInfoData.getDigestAlgo().equals(DigestAlgorithm.SHA256.getId())
				&& !signerInfoData.getDigestAlgo().equals(DigestAlgorithm.SHA512.getId())) {
			return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.ERROR,
					ValidatorMessageEnum.ES0006_NOSHA256, getClass().getName());
		}
		
		return null;
	}
}
