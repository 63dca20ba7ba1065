/*
 * Reports EA0003 invalid data when the document under validation is a ParsedTransientDocument
 * flagged as having an invalid format. Any other document passes with null. It carries step order
 * 0, the lowest of the three document steps.
 */
package zalmeno.validator.steps.extra;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order=0)
public class ExtraStepDocumentFormat extends SingleValidationStepImpl {

	public ExtraStepDocumentFormat() {
		super(ValidationType.DOCUMENT);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousMessages,ValidationContextParameters params) {
		// The instanceof test is also false for a null document, so a null document produces no
		// message.
		if(params.getDoc() instanceof ParsedTransientDocument && ((ParsedTransientDocument)params.getDoc()).isInvalidFormat())
			return new ValidatorMessage(params.getConfig().getMessageFactory(),
					MessageLevel.ERROR, ValidatorMessageEnum.EA0003_INVALID_DATA);
		
		return null;
	}

	
}
