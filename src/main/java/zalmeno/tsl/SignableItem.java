/*
 * Holds a valid-signature flag that ChainEntry consults when checking chains.
 */
package zalmeno.tsl;

public abstract class SignableItem {
	public abstract void setValidSignature(final boolean valid);

	public abstract boolean isValidSignature();
}
