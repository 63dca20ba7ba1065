package it.sellatec.ellips.capi.core.msg;

/**
 * A message of the SDK: a short code, a constant name and a default text that may hold {n}
 * placeholders.
 */
public interface ZalmenoMessage {

	/**
	 * The key looked up in the dictionary files, e.g. "R0043".
	 */
	String getCode();

	String getShortName();

	String getDefaultMessage();
}
