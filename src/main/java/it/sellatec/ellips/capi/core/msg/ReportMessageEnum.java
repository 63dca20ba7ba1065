/*
 * Fixed labels and verdicts of the HTML validation summary, each a short code with an English
 * default text; MessageFactory looks the code up in a language's dictionary and falls back to that
 * text when it is missing.
 */
package it.sellatec.ellips.capi.core.msg;

/**
 * Texts of the HTML validation summary.
 */
public enum ReportMessageEnum implements ZalmenoMessage {

	/**
	 * None of these texts holds a {n} placeholder, so they are used without arguments.
	 */
	R0043_SIGNATURE_TITLE("R0043", "Signature"),
	R0044_TIMESTAMP_TITLE("R0044", "Timestamp"),
	R0045_TIMESTAMP_DATE("R0045", "Timestamp date"),
	R0046_TIMESTAMP_VALID("R0046", "The timestamp is valid"),
	R0047_TIMESTAMP_NOT_VALID("R0047", "The timestamp is not valid"),
	R0048_TIMESTAMP_WITHOUT_CERTIFICATE("R0048", "The timestamp has no certificate"),
	R0049_SIGNATURE_VALID("R0049", "The signature is valid"),
	R0050_SIGNATURE_NOT_VALID("R0050", "The signature is not valid"),
	R0051_SIGNATURE_WITHOUT_CERTIFICATE("R0051", "The signature has no certificate"),
	R0052_CERTIFICATE_VALID("R0052", "The certificate is valid"),
	R0053_CERTIFICATE_VALID_WITH_WARNS("R0053", "The certificate is valid with warnings"),
	R0054_CERTIFICATE_NOT_VALID("R0054", "The certificate is not valid");

	private final String code;

	private final String defaultMessage;

	private ReportMessageEnum(final String code, final String defaultMessage) {
		this.code = code;
		this.defaultMessage = defaultMessage;
	}

	@Override
	public final String getCode() {
		return code;
	}

	@Override
	public final String getShortName() {
		// Enum toString is not overridden here, so this gives the constant name, e.g.
		// "R0046_TIMESTAMP_VALID", not the code "R0046".
		return this.toString();
	}

	@Override
	public final String getDefaultMessage() {
		return defaultMessage;
	}
}
