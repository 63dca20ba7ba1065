package zalmeno.validator.steps;

import java.util.LinkedList;

/**
 * The extra steps of {@code zalmeno.validator.steps.extra}.
 */
public class ExtraCoreStepStore extends ExtraStepStore {

	@Override
	public LinkedList<ValidationStep> getSteps() {
		// Only step classes under this package name belong to the store.
		return getSteps("zalmeno.validator.steps.extra");
	}
}
