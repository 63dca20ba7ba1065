package it.sellatec.ellips.capi.core.qc;

/**
 * A statement of {@link QcStatements}. Statements with no info (QcCompliance, QcSSCD) are plain
 * instances of this class; the value is then empty.
 */
public class QcKnown extends QcStatement {

	private final QcStatements type;

	protected QcKnown(QcStatements type) {
		this.type = type;
	}

	public QcStatements getType() {
		return type;
	}

	/**
	 * The statement info as text.
	 */
	public String getValue() {
		// Subclasses that parse info override this; statements with no info keep the empty string.
		return "";
	}
}
