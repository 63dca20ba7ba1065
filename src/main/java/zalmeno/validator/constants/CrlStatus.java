/*
 * Holds revocation-check status labels as plain string constants; some values use spaces and
 * others underscores, so each must be matched exactly as written.
 */
package zalmeno.validator.constants;

public class CrlStatus {

	static public final String NO_CHECK = "NO_CHECK";
	static public final String VERIFIED_SIGNATURE = "VERIFIED SIGNATURE";
	static public final String NOT_FOUND = "NOT FOUND";

	static public final String OCSP_CHECK = "OCSP_CHECK";
	static public final String VALID = "VALID";
	static public final String NOT_FOUND_OR_EXPIRED = "NOT FOUND OR EXPIRED";
	static public final String OFFLINE = "OFFLINE";

}
