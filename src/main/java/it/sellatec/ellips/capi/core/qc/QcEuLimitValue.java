package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;

/**
 * QcEuLimitValue: the limit of the transactions the certificate may be used for.
 */
public class QcEuLimitValue extends QcKnown {

	private final String value;

	QcEuLimitValue(ASN1Encodable info) {
		super(QcStatements.QcEuLimitValue);
		MonetaryValue mv = MonetaryValue.getInstance(info);
		// The ISO 4217 code in letters, or as its number when the currency is given numerically.
		String currency = mv.getCurrency().isAlphabetic() ? mv.getCurrency().getAlphabetic()
				: Integer.toString(mv.getCurrency().getNumeric());
		// value = amount * 10^exponent
		value = new java.math.BigDecimal(mv.getAmount()).scaleByPowerOfTen(mv.getExponent().intValue()).toPlainString() + " " + currency;
	}

	/**
	 * The limit with its currency, e.g. "10000 EUR".
	 */
	@Override
	public String getValue() {
		return value;
	}
}
