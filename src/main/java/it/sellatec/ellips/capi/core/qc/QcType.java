/*
 * Reads the QcType statement info, a sequence of OIDs, into their dotted strings in encoded order.
 */
package it.sellatec.ellips.capi.core.qc;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * QcType: esign, eseal and/or web, as OIDs (0.4.0.1862.1.6.1 to .3).
 */
public class QcType extends QcKnown {

	private final List<String> types = new ArrayList<String>();

	QcType(ASN1Encodable info) {
		super(QcStatements.QcType);
		for (ASN1Encodable t : ASN1Sequence.getInstance(info)) {
			// An element that is not an OID makes getInstance throw IllegalArgumentException.
			types.add(ASN1ObjectIdentifier.getInstance(t).getId());
		}
	}

	public List<String> getTypes() {
		return types;
	}

	@Override
	public String getValue() {
		// For example, esign and web give "0.4.0.1862.1.6.1,0.4.0.1862.1.6.3"; an empty sequence
		// gives "".
		return String.join(",", types);
	}
}
