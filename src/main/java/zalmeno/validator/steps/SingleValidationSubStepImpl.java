package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * Sub-step with one result; it runs only inside the step that lists it.
 */
public abstract class SingleValidationSubStepImpl extends ValidationSubStep implements SingleValidationStep {

	public SingleValidationSubStepImpl(ValidationType type) {
		super(type);
	}

	/**
	 * An exception becomes the sub-step's error message.
	 */
	@Override
	public ValidatorMessage check(ValidationContextParameters context) {
		try {
			// Same flow as SingleValidationStepImpl; only the logging on failure differs.
			LinkedList<ValidatorMessage> messages = checkSubSteps(context);
			ValidatorMessage result = innerCheck(messages, context);
			if (result != null) {
				result.addNotes(messages);
			}
			return result;
		} catch (Throwable t) {
			// The failure is logged and not rethrown, so the caller gets an error message instead
			// of an exception.
			logger.error("Constraint Unexpected Error " + getClass().getName(), t);
			return StepsUtils.unmanagedError(context, this);
		}
	}

	protected abstract ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messages, ValidationContextParameters context);
}
