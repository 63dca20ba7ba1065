/*
 * Reports ES0034 when the document under validation is a ParsedTransientDocument flagged with a
 * detached-data error, meaning its signed content was not found. Any other document passes with
 * null. It carries step order 2, against 0 for the format step and 1 for the password step.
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

@StepOrder(order=2)
public class ExtraStepDetachedDocument extends SingleValidationStepImpl {

		public ExtraStepDetachedDocument() {
			super(ValidationType.DOCUMENT);
		}

		@Override
		protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousMessages,ValidationContextParameters params) {
			// The instanceof test is also false for a null document, so a null document produces
			// no message.
			if(params.getDoc() instanceof ParsedTransientDocument && ((ParsedTransientDocument)params.getDoc()).isDetachedDataError())
				return new ValidatorMessage(params.getConfig().getMessageFactory(),
						MessageLevel.ERROR, ValidatorMessageEnum.ES0034_SIGNED_CONTENT_NOT_FOUND);

			return null;
		}

	
}
