/*
 * Base for validation steps: each step carries a ValidationType, can hold a list of sub steps, and
 * is sorted by the order in its StepOrder annotation. The static helpers read the StepOrder,
 * StepContext and OnlyEndEntity annotations from the step's runtime class. checkSubSteps runs the
 * sub steps against one shared ValidationContextParameters and gathers their messages in list
 * order.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.annotations.OnlyEndEntity;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class ValidationStep implements Comparable<ValidationStep> {

	protected final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	private ValidationType type;
	
	/**
	 * checkSubSteps walks this list in insertion order, so the order in which sub steps are added
	 * is the order in which their messages appear.
	 */
	protected LinkedList<ValidationSubStep> subSteps = new LinkedList<ValidationSubStep>();

	public ValidationStep(ValidationType type) {
		this.type = type;
	}

	public ValidationType getType() {
		return type;
	}

	/**
	 * Sorts ascending by StepOrder.order() and uses 100 for an unannotated step, which matches the
	 * annotation's default. For example, order 2 against order 110 gives -108, so the order-2 step
	 * comes first. The annotations are not marked inherited, so a subclass of an annotated step
	 * that has no StepOrder of its own counts as 100.
	 */
	@Override
	public int compareTo(ValidationStep o2) {
		ValidationStep o1 = this;
		return ((retrieveAnnotationOrder(o1) == null) ? 100 : retrieveAnnotationOrder(o1).order())
				- ((retrieveAnnotationOrder(o2) == null) ? 100 : retrieveAnnotationOrder(o2).order());
	}

	/**
	 * Recover Step context
	 * 
	 * @param step
	 * @return the {@code StepContext} annotation of the step, or null
	 */
	public static StepContext retrieveAnnotationContext(ValidationStep step) {
		for (Annotation a : step.getClass().getAnnotations())
			if (a instanceof StepContext)
				return (StepContext) a;
		return null;
	}

	/**
	 * Recover Step order
	 * 
	 * @param step
	 * @return the {@code StepOrder} annotation of the step, or null
	 */
	public static StepOrder retrieveAnnotationOrder(ValidationStep step) {
		for (Annotation a : step.getClass().getAnnotations())
			if (a instanceof StepOrder)
				return (StepOrder) a;
		return null;
	}

	/**
	 * Recover Step end entity marker
	 * 
	 * @param step
	 * @return the {@code OnlyEndEntity} annotation of the step, or null
	 */
	public static OnlyEndEntity retrieveAnnotationEndEntity(ValidationStep step) {
		for (Annotation a : step.getClass().getAnnotations())
			if (a instanceof OnlyEndEntity)
				return (OnlyEndEntity) a;
		return null;
	}

	/**
	 * A sub step that is not a SingleValidationStep is cast to MultipleValidationStep, so any
	 * other kind throws ClassCastException. A null single result or a null list adds nothing, and
	 * with no sub steps the result is an empty list, not null.
	 */
	protected LinkedList<ValidatorMessage> checkSubSteps(ValidationContextParameters context) {
		LinkedList<ValidatorMessage> messages = new LinkedList<>();
		ValidatorMessage msg;
		for (ValidationSubStep s : subSteps) {
			if (s instanceof SingleValidationStep) {
				msg = ((SingleValidationStep) s).check(context);
				if (msg != null)
					messages.add(msg);
			} else {
				List<ValidatorMessage> lstResponses = ((MultipleValidationStep) s).checks(context);
				if (lstResponses != null)
					messages.addAll(lstResponses);
			}
		}
		return messages;
	}

}
