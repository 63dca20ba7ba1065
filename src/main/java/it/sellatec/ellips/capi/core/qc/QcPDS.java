/*
 * Parses the QcPDS statement info, a sequence of PdsLocation entries, and keeps them in encoded
 * order; getValue flattens them into one line.
 */
package it.sellatec.ellips.capi.core.qc;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * QcPDS: where the PKI Disclosure Statements are, in which language.
 */
public class QcPDS extends QcKnown {

	/**
	 * Filled only by the constructor.
	 */
	private final List<PdsLocation> pdsLocations = new ArrayList<PdsLocation>();

	QcPDS(ASN1Encodable info) {
		super(QcStatements.QcPDS);
		for (ASN1Encodable l : ASN1Sequence.getInstance(info)) {
			pdsLocations.add(new PdsLocation(l));
		}
	}

	public List<PdsLocation> getPdsLocations() {
		return pdsLocations;
	}

	@Override
	public String getValue() {
		StringBuilder sb = new StringBuilder();
		for (PdsLocation l : pdsLocations) {
			// The comma goes only between entries, so two locations give "EN:u1,IT:u2" and none
			// gives "".
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(l.getLanguage()).append(':').append(l.getUrl());
		}
		return sb.toString();
	}
}
