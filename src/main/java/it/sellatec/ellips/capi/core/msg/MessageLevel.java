package it.sellatec.ellips.capi.core.msg;

/**
 * Severity of a message, from the mildest to the worst.
 */
public enum MessageLevel {
	/**
	 * compareTo follows this declaration order, so a new level must go in its place by severity.
	 */
	NONE, INFO, WARNING, ERROR
}
