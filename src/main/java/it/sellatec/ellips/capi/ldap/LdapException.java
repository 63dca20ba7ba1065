package it.sellatec.ellips.capi.ldap;

/**
 * Failure of an LDAP look-up: a bad URL, a connection or a search error, a missing attribute.
 */
public class LdapException extends Exception {

	/**
	 * Fixed so the serialized form stays compatible as the class changes.
	 */
	private static final long serialVersionUID = -3411640921487731554L;

	public LdapException(String message) {
		super(message);
	}

	public LdapException(String message, Throwable cause) {
		super(message, cause);
	}
}
