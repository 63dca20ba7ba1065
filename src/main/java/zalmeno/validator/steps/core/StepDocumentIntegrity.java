/*
 * Checks the digest result recorded for the document being validated and returns an error when
 * that reference's digest did not match. Its StepOrder of 2 puts it before unannotated steps.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Verifica l’integrità del documento firmato.
 *
 */
@StepContext(formats = ValidationSignatureFormats.ALL_SIGNATURE_FORMATS, profiles = ValidationProfile.ALL_PROFILES, priority = 0)
@StepOrder(order = 2)
public class StepDocumentIntegrity extends SingleValidationStepImpl {

	public StepDocumentIntegrity() {
		super(ValidationType.DOCUMENT);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lstHistory, ValidationContextParameters context) {
		// Any Throwable, such as one from a missing document or signature, ends the check with no
		// message, so no failure here propagates out of this step.
		try {
			boolean digestNotMatch = false;
			// Only the first reference whose id equals the document id decides. For example, with
			// references A (match) and B (no match) and document B, the result is ED0001. If no
			// reference has the document's id, no message is returned.
			for(ReferenceDoc refDoc : context.getSignature().getRefDocs()) {
				if(refDoc.getId().equals(context.getDoc().getId())) {
					digestNotMatch = !refDoc.isMessageDigestMatch();
					break;
				}
			}
			
			if(digestNotMatch) {
				return new ValidatorMessage(context.getConfig().getMessageFactory(),
						MessageLevel.ERROR, ValidatorMessageEnum.ED0001_INVALID_DIGEST);
			}


		} catch (Throwable t) {
			// Qualsiasi errore (es. documento non impostato) non produce alcun messaggio
			return null;
		}

		return null;

	}

}
