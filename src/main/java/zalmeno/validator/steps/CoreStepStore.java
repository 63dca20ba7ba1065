package zalmeno.validator.steps;

import java.util.LinkedList;

/**
 * The design steps of {@code zalmeno.validator.steps.core} and its sub-packages.
 */
public class CoreStepStore extends ValidationStepStore {

	@Override
	public LinkedList<ValidationStep> getSteps() {
		// Only step classes under this package name belong to the store.
		return getSteps("zalmeno.validator.steps.core");
	}
}
