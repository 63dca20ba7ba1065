/*
 * A SignableItem holding an atr string and its own signature-validity flag, which starts false
 * until set.
 */
package zalmeno.tsl;

public class AtrDbItem extends SignableItem {

	private String atr;
	private boolean validSignature = false;

	@Override
	public void setValidSignature(boolean validSignature) {
		this.validSignature = validSignature;
	}
	
	@Override
	public boolean isValidSignature() {
		return validSignature;
	}
	
	public String getAtr() {
		return atr;
	}

	public void setAtr(String atr) {
		this.atr = atr;
	}
}
