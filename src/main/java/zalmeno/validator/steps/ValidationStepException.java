/*
 * Wraps an unexpected failure of a step in an exception with code 1003 and a message naming the
 * step's class, keeping the cause.
 */
package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.CapiException;

public class ValidationStepException extends CapiException {

	public ValidationStepException(SingleValidationStepImpl c, Throwable e) {
		super("Constraint Unexpected Error "+c.getClass().getName(), 1003, e );
	}

}
