/*
 * Maps each certification level to an integer through getLevelValue, with NOT_CERTIFIED as 0 and
 * the certified levels numbered 1 to 3.
 */
package zalmeno.validator.constants;

public enum PadesCertificationLevel {

	CERTIFIED_NO_CHANGES_ALLOWED(1),
	CERTIFIED_SIGN_FORM_FILLING(2),
	CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS(3),
	NOT_CERTIFIED(0);

	private int levelValue;

	PadesCertificationLevel(int levelValue) {
		this.levelValue = levelValue;
	}

	public final int getLevelValue() {
		return levelValue;
	}
}
