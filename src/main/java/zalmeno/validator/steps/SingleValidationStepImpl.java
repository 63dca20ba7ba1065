package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * Top-level step with one result: the sub-steps run first, their messages are handed to
 * {@link #innerCheck} and become the notes of its result.
 */
public abstract class SingleValidationStepImpl extends ValidationStep implements SingleValidationStep {

	public SingleValidationStepImpl(ValidationType type) {
		super(type);
	}

	/**
	 * An exception in the step or in one of its sub-steps becomes the step's error message.
	 */
	@Override
	public ValidatorMessage check(ValidationContextParameters context) {
		try {
			LinkedList<ValidatorMessage> messages = checkSubSteps(context);
			// innerCheck gets the same list that becomes the notes, so anything it adds or removes
			// shows in the notes.
			ValidatorMessage result = innerCheck(messages, context);
			// A null result drops the sub-step messages as well: nothing is reported for the step.
			if (result != null) {
				result.addNotes(messages);
			}
			return result;
		} catch (Throwable t) {
			// Unlike in sub-steps, the failure is logged wrapped in ValidationStepException.
			ValidationStepException e = new ValidationStepException(this, t);
			logger.error(e.getMessage(), e);
			return StepsUtils.unmanagedError(context, this);
		}
	}

	protected abstract ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messages, ValidationContextParameters context);
}
