package zalmeno.tsl.sqllite;

/**
 * One row of the whitelist or blacklist table of a SqlLiteCdb: an upper-case ATR and its digest.
 */
public class SqlLiteAtrEntry {

	/**
	 * Stored as given, so callers supply the upper-case form. The digest array is kept by
	 * reference.
	 */
	private String atr;
	private byte[] digest;

	public String getAtr() {
		return atr;
	}

	public void setAtr(String atr) {
		this.atr = atr;
	}

	public byte[] getDigest() {
		return digest;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}
}
