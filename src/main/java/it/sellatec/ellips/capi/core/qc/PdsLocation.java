/*
 * Reads one entry of a QcPDS statement; QcPDS builds one of these for each element of its
 * sequence, and both fields are fixed at construction.
 */
package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

/**
 * PdsLocation ::= SEQUENCE { url IA5String, language PrintableString (SIZE(2)) }
 */
public class PdsLocation {

	private final String url;

	private final String language;

	PdsLocation(ASN1Encodable location) {
		ASN1Sequence seq = ASN1Sequence.getInstance(location);
		// An element that is not an ASN.1 string type fails here with ClassCastException.
		url = ((ASN1String) seq.getObjectAt(0)).getString();
		language = ((ASN1String) seq.getObjectAt(1)).getString();
	}

	public String getUrl() {
		return url;
	}

	public String getLanguage() {
		return language;
	}
}
