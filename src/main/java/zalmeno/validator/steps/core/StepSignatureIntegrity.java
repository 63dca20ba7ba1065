/*
 * Turns the corruption flags of a parsed signature or timestamp into report messages for the
 * signature validation type. innerChecks branches on whether the signature format is TST. An
 * ordinary signature yields an intact info or a corrupted error, plus a signed-content-not-found
 * error when the content is missing. A timestamp yields mark-intact or mark-corrupted messages,
 * plus a not-related error when its TST-specific data is not tied to the document.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

/**
 * Signature integrity Step
 *
 */
@StepOrder(order = 3)
@StepContext(formats = {ValidationSignatureFormats.TST})
public class StepSignatureIntegrity extends MultipleValidationSubStepImpl {

	/**
	 * Constructor of signature integrity
	 */
	public StepSignatureIntegrity() {
		super(ValidationType.SIGNATURE);
	}

	/**
	 * Method to check signature's integrity
	 * Verifies if signature is corrupted
	 * 
	 * @param messages
	 * @param parameters
	 * @return
	 */
	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> messages, ValidationContextParameters parameters) {
		// Always returned, so missing parameters or a missing signature give an empty list rather
		// than null.
		LinkedList<ValidatorMessage> result = new LinkedList<ValidatorMessage>();

		if (parameters != null && parameters.getSignature() != null) {
			if (parameters.getSignature().getFormat() != SignatureFormat.TST) {
				//Signature
				if (!parameters.getSignature().isCorrupted()) {
					result.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0003_SIGN_INTACT));
				} else {
					result.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0003_SIGN_CORRUPTED));
					
					// Only reached once corruption is reported, so an intact signature never gets
					// ES0034.
					if (!parameters.getSignature().isSignedContentFound()) {
						result.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0034_SIGNED_CONTENT_NOT_FOUND));						
					}
				}
			} else {
				//Timestamp
				if (!parameters.getSignature().isCorrupted()) {
					result.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0004_MARK_INTACT));
				} else {
					result.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0004_MARK_CORRUPTED));
					
					// A null TST-specific part skips the relation check, leaving only the
					// corrupted error.
					if (parameters.getSignature().getTstSpecific() != null) {
						if (!parameters.getSignature().getTstSpecific().isRelatedToDoc()) {
							// Added after ES0004, so a corrupted, unrelated timestamp gives two
							// errors in that order.
							result.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0025_NOTIMESTAMPRELATED));
						}
					}
				}
			}
		}

		return result;
	}
}
