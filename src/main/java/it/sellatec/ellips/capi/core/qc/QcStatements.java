package it.sellatec.ellips.capi.core.qc;

/**
 * The QCStatements this SDK reads (RFC 3739, ETSI EN 319 412-5).
 */
public enum QcStatements {
	/**
	 * fromOid returns the first match, so each OID must appear only once.
	 */
	PkixQCSyntaxv2("1.3.6.1.5.5.7.11.2"),
	QcEuCompliance("0.4.0.1862.1.1"),
	QcEuLimitValue("0.4.0.1862.1.2"),
	QcEuRetentionPeriod("0.4.0.1862.1.3"),
	QcSSCD("0.4.0.1862.1.4"),
	QcPDS("0.4.0.1862.1.5"),
	QcType("0.4.0.1862.1.6");

	private final String oid;

	private QcStatements(String oid) {
		this.oid = oid;
	}

	public String getOid() {
		return oid;
	}

	/**
	 * The constant's name, e.g. "QcSSCD".
	 */
	public String getName() {
		return name();
	}

	/**
	 * @return the statement with this OID, or null when it is not one of these
	 */
	public static QcStatements fromOid(String oid) {
		// A linear search by exact string match; a null oid gives null.
		for (QcStatements s : values()) {
			if (s.oid.equals(oid)) {
				return s;
			}
		}
		return null;
	}
}
