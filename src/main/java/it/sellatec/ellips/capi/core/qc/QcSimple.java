package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * A statement this SDK does not interpret: its OID and its info as text.
 */
public class QcSimple extends QcStatement {

	private final String oid;

	private final String value;

	QcSimple(String oid, ASN1Encodable info) {
		this.oid = oid;
		// Absent info gives an empty value; otherwise the value is Bouncy Castle's text of the
		// ASN.1 object.
		this.value = info != null ? info.toString() : "";
	}

	public String getOid() {
		return oid;
	}

	public String getValue() {
		return value;
	}
}
