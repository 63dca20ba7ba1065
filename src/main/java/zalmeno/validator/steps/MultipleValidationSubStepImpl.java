package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * Sub-step with a list of results; it runs only inside the step that lists it.
 */
public abstract class MultipleValidationSubStepImpl extends ValidationSubStep implements MultipleValidationStep {

	public MultipleValidationSubStepImpl(ValidationType type) {
		super(type);
	}

	/**
	 * An exception becomes the sub-step's only message, an error; a null result gives an empty
	 * list.
	 */
	@Override
	public List<ValidatorMessage> checks(ValidationContextParameters context) {
		// A new list on each call, so the result is never null, as the interface requires.
		List<ValidatorMessage> result = new LinkedList<ValidatorMessage>();
		try {
			// Sub-steps run inside the try, so their failure also ends in the single error
			// message. Their messages reach the result only if innerChecks returns them.
			List<ValidatorMessage> messages = innerChecks(checkSubSteps(context), context);
			if (messages != null) {
				result.addAll(messages);
			}
		} catch (Throwable t) {
			logger.error("Constraint Unexpected Error " + getClass().getName(), t);
			result.add(StepsUtils.unmanagedError(context, this));
		}
		return result;
	}

	protected abstract List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> messages, ValidationContextParameters context);
}
