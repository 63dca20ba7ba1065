package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

/**
 * A step that gives at most one message.
 */
public interface SingleValidationStep {

	/**
	 * @return the step's message, or null when it has nothing to report
	 */
	public ValidatorMessage check(ValidationContextParameters context);
}
