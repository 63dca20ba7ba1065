/*
 * Marks a step as a sub step, so that ValidationStepStore leaves it out of the top-level steps it
 * loads.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

public abstract class ValidationSubStep extends ValidationStep {

	public ValidationSubStep(ValidationType type) {
		super(type);
	}
	
}
