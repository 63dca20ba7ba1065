package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.List;

/**
 * A step that gives a list of messages.
 */
public interface MultipleValidationStep {

	/**
	 * @return the step's messages, never null
	 */
	public List<ValidatorMessage> checks(ValidationContextParameters context);
}
