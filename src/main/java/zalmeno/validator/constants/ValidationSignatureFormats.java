/*
 * Pairs each constant with the SignatureFormat of the same name, which getFormat returns;
 * ALL_SIGNATURE_FORMATS is the only constant whose format is null, so callers of getFormat need a
 * null check.
 */
package zalmeno.validator.constants;

public enum ValidationSignatureFormats {

	ALL_SIGNATURE_FORMATS (null),
	CADES (SignatureFormat.CADES),
	PADES (SignatureFormat.PADES),
	XADES (SignatureFormat.XADES),
	JADES (SignatureFormat.JADES), 
	TST(SignatureFormat.TST);

	private SignatureFormat format = null;

	ValidationSignatureFormats(SignatureFormat format) {
		this.format = format;
	}

	public final SignatureFormat getFormat() {
		return format;
	}

}
