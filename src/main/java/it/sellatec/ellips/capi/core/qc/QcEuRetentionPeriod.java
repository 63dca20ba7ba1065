package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * QcEuRetentionPeriod: how many years the registration information is kept.
 */
public class QcEuRetentionPeriod extends QcKnown {

	private final String value;

	QcEuRetentionPeriod(ASN1Encodable info) {
		super(QcStatements.QcEuRetentionPeriod);
		// The decimal text of the integer, e.g. "20". Info that is not an INTEGER throws
		// IllegalArgumentException.
		value = ASN1Integer.getInstance(info).getValue().toString();
	}

	/**
	 * The number of years.
	 */
	@Override
	public String getValue() {
		return value;
	}
}
