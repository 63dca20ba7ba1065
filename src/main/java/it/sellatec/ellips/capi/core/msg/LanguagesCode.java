package it.sellatec.ellips.capi.core.msg;

/**
 * Languages the messages are given in.
 */
public enum LanguagesCode {
	/**
	 * The lower-case name picks the dictionary file, so IT reads messages_it.properties.
	 */
	EN, IT, DE
}
