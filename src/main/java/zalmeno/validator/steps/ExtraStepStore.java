package zalmeno.validator.steps;

/**
 * Store of the extra steps, run on documents that carry no signature.
 */
public abstract class ExtraStepStore extends ValidationStepStore {
}
