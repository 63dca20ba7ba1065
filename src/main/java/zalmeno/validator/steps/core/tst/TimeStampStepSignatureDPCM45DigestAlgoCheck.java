/*
 * Checks that a time-stamp signature uses SHA-256 or SHA-512 for its signer digest, and SHA-256
 * for both the SigningCertificateV2 hash and the message imprint. Control moves from the
 * SignerInfoData digest to a TimeStampToken parsed from the signature info. Every path that does
 * not reach the final SHA-256 imprint match ends in a message. Null means all checks passed.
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

import java.util.LinkedList;

/**
 * Controlla che gli Algoritmi di Digest usati siano almeno sha-256
 */
public class TimeStampStepSignatureDPCM45DigestAlgoCheck extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureDPCM45DigestAlgoCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousSteps, ValidationContextParameters params) {

		if (params == null) {
			return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName());
		} else if (params.getSignature() == null) {
			return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName());
		}

		// Check Signed Attributes digest algo
		SignerInfoData signerInfoData;
		// Without signer info there is no digest algorithm to read, so the result is the same
		// WS0008 warning as for a weak algorithm, not an error.
		if ((signerInfoData = params.getSignature().getSignerInfoData()) == null) {
			return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
					ValidatorMessageEnum.WS0008_TIMESTAMP_NOSHA256, this.getClass().getName());
		}

		// Controllo che il Digest Algorithm dell'SignerData non sia debole.
		if (signerInfoData.getDigestAlgo().equals(DigestAlgorithm.SHA256.getId()) ||
				signerInfoData.getDigestAlgo().equals(DigestAlgorithm.SHA512.getId())) {

			// Check Certificate hash in TimeStamp and Message Imprint digest algo

			TimeStampToken tstoken;
			try {
				// The token is rebuilt from the signature info, and a CapiException from parsing
				// it is reported as ES0027 at ERROR.
				tstoken = new TimeStampToken(params.getSignature().getSignatureInfo());
			} catch (CapiException t) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0027_INVALID_TIMESTAMP, this.getClass().getName());
			}

			try {
				// The null test comes first so that a token without a SigningCertificateV2 hash
				// falls through to the final warning. SHA-512 is accepted for the signer digest
				// but not for this hash.
				if (tstoken.getSigningCertificateV2HashAlg() != null && tstoken.getSigningCertificateV2HashAlg().equals(DigestAlgorithm.SHA256.getId())) {

					// Controllo che il Digest Algorithm nel Message Imprint sia forte.
					if (tstoken.getInternalTst().getTimeStampInfo().getMessageImprintAlgOID().getId() == null ||
							!tstoken.getInternalTst().getTimeStampInfo().getMessageImprintAlgOID().getId().equals(
									DigestAlgorithm.SHA256.getId())) {
						// A null OID and any OID other than SHA-256 both give WS0008, so a SHA-512
						// imprint is also only a warning.
						return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
								ValidatorMessageEnum.WS0008_TIMESTAMP_NOSHA256, this.getClass().getName());
					}

					// Reached only when the signer digest is SHA-256 or SHA-512, the certificate
					// hash is SHA-256 and the imprint is SHA-256.
					return null;
				}
			} catch (CapiException e) {

				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0027_INVALID_TIMESTAMP, this.getClass().getName());
			} catch (Exception e) {
				// Any other exception while reading the token is mapped to EA0002 instead of
				// propagating out of the step.
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
			}

		}

		// Reached when the signer digest is neither SHA-256 nor SHA-512, or when the token has no
		// SHA-256 SigningCertificateV2 hash.
		return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
				ValidatorMessageEnum.WS0008_TIMESTAMP_NOSHA256, this.getClass().getName());
	}
}
