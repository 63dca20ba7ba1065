/*
 * Reports EA0004 when the document under validation is a ParsedTransientDocument flagged as a
 * password-protected PDF. Any other document passes with null. It carries step order 1, between
 * the format step at 0 and the detached-data step at 2.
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

@StepOrder(order=1)
public class ExtraStepPdfPasswordEncrypted extends SingleValidationStepImpl {

	public ExtraStepPdfPasswordEncrypted() {
		super(ValidationType.DOCUMENT);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousMessages,ValidationContextParameters params) {
		// The instanceof test is also false for a null document, so a null document produces no
		// message.
		if(params.getDoc() instanceof ParsedTransientDocument && ((ParsedTransientDocument)params.getDoc()).isPdfPasswordProtected())
			return new ValidatorMessage(params.getConfig().getMessageFactory(),
					MessageLevel.ERROR,ValidatorMessageEnum.EA0004_PROTECTED_BY_PASSWORD);

		return null;
	}

	
}
