/*
 * Applies a three-stage digest-algorithm check to a time-stamp signature, but only for validation
 * dates after Constants.DPCM_AGID_121_2019. The stages are the signer's digest algorithm, the hash
 * used for the signing-certificate reference, and the message imprint algorithm. Each stage maps
 * the algorithm through DigestAlgorithm and stops at the first one that is unsupported, forbidden
 * or not recommended. The first two cases return ERROR and the third returns INFO. Null is
 * returned when every stage passes or when the date is not after the cut-over.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

public class TimeStampStepSignatureDigestAlgoCheck extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureDigestAlgoCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousSteps, ValidationContextParameters params) {
		
		if (params == null) {
			return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName());
		} else if (params.getSignature() == null) {
			return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName());
		}

		// Verifica DigestAlgo
		Date genDate = params.getCalculatedValidationDate().getDate();
		// The comparison is strict, so a date equal to the constant skips all checks.
		if (genDate.after(Constants.DPCM_AGID_121_2019)) {

			SignerInfoData signerInfoData;
			if ((signerInfoData = params.getSignature().getSignerInfoData()) == null) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
						ValidatorMessageEnum.WS0008_TIMESTAMP_NOSHA256, this.getClass().getName());
			}
			
			DigestAlgorithm digalgo;
			// valueFromCadesId gives null for an OID it does not map, which is reported as ES0029
			// with the raw OID string.
			if ((digalgo = DigestAlgorithm.valueFromCadesId(signerInfoData.getDigestAlgo())) == null ) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0029_DIGEST_ALGORITHM_NOT_SUPPORTED, signerInfoData.getDigestAlgo(), getClass().getName());
			} else if (digalgo.isForbidden()) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0030_DIGEST_ALGORITHM_FORBIDDEN, digalgo.name(), getClass().getName());
			} else if ( !digalgo.isRecommended()) {
				// A not-recommended algorithm is only informational, but it still ends the method,
				// so the later stages are not examined.
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO,
						ValidatorMessageEnum.IS0016_DIGEST_ALGORITHM_NOT_RECOMMENDED, digalgo.name(), getClass().getName());
			}

			TimeStampToken tstoken;
			try {
				tstoken = new TimeStampToken(params.getSignature().getSignatureInfo());
			} catch (CapiException t) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName());
			}

			try {
				
				// SigningCertificateV2 takes precedence over SigningCertificate, and the older
				// attribute is treated as SHA1. If neither is present, digalgo keeps the signer
				// digest already accepted above, so this stage passes again.
				if (tstoken.hasSigningCertificateV2()) {
					digalgo = DigestAlgorithm.valueFromCadesId(tstoken.getSigningCertificateV2HashAlg());
				} else if (tstoken.hasSigningCertificate()) {
					digalgo = DigestAlgorithm.SHA1;
				}
				
				if (digalgo == null ) {
					// The unmapped certificate hash OID is not kept, so an empty string fills its
					// slot in the message.
					return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0029_DIGEST_ALGORITHM_NOT_SUPPORTED, "", getClass().getName());
				} else if (digalgo.isForbidden()) {
					return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0030_DIGEST_ALGORITHM_FORBIDDEN, digalgo.name(), getClass().getName());
				} else if ( !digalgo.isRecommended()) {
					return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0016_DIGEST_ALGORITHM_NOT_RECOMMENDED, digalgo.name(), getClass().getName());
				}

				// The message imprint algorithm is read from TimeStampInfo and put through the
				// same three-way test.
				digalgo = DigestAlgorithm.valueFromCadesId(tstoken.getInternalTst().getTimeStampInfo().getMessageImprintAlgOID().getId());
				if (digalgo == null ) {
					return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.ES0029_DIGEST_ALGORITHM_NOT_SUPPORTED, signerInfoData.getDigestAlgo(), getClass().getName());
				} else if (digalgo.isForbidden()) {
					return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.ES0030_DIGEST_ALGORITHM_FORBIDDEN, digalgo.name(), getClass().getName());
				} else if ( !digalgo.isRecommended()) {
					return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO,
							ValidatorMessageEnum.IS0016_DIGEST_ALGORITHM_NOT_RECOMMENDED, digalgo.name(), getClass().getName());
				}
			} catch (CapiException e) {
				// Errors while reading token attributes are logged and reported as ES0027, whereas
				// the constructor failure above gives EA0002.
				logger.error("Errore verifica Digest Algo", e);
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0027_INVALID_TIMESTAMP, this.getClass().getName());
			}
		}

		// Null means no finding, including for dates on or before the cut-over.
		return null;
	}
}
