package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

/**
 * Top-level step run once for each signature.
 */
public abstract class SignatureValidationStep extends SingleValidationStepImpl {

	public SignatureValidationStep() {
		super(ValidationType.SIGNATURE);
	}
}
