package zalmeno.validator;

/**
 * Where a validation date comes from.
 */
public enum DateSource {
	/** The system clock. */
	SYSTEM,
	/** Given by the caller. */
	CUSTOM,
	/** A time stamp. */
	TIMESTAMP,
	/** A verified reference time of the signature. */
	RSVERIFIED
}
