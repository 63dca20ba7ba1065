package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * One QCStatement of a certificate: a {@link QcKnown} for the statements of
 * {@link QcStatements}, a {@link QcSimple} for any other.
 */
public abstract class QcStatement {

	/**
	 * Parses the statement info of the given statement id.
	 *
	 * @param oid the statementId
	 * @param info the statementInfo, null when absent
	 * @throws IllegalArgumentException when the info does not have the statement's syntax
	 */
	public static QcStatement getInstance(String oid, ASN1Encodable info) {
		QcStatements type = QcStatements.fromOid(oid);
		// Unknown statement ids are kept as QcSimple and never rejected.
		if (type == null) {
			return new QcSimple(oid, info);
		}
		switch (type) {
		case PkixQCSyntaxv2:
			return new PkixQCSyntaxv2(info);
		case QcEuLimitValue:
			return new QcEuLimitValue(info);
		case QcEuRetentionPeriod:
			return new QcEuRetentionPeriod(info);
		case QcPDS:
			return new QcPDS(info);
		case QcType:
			return new QcType(info);
		// QcEuCompliance and QcSSCD carry no info, so any info given for them is ignored.
		default:
			return new QcKnown(type);
		}
	}
}
