package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A software private key held by a SoftToken. It is stored as an encoded blob protected by pin;
 * SoftToken rebuilds a key of the class named in the token file through the no-argument
 * constructor and then sets alias, encoded and pin.
 */
public abstract class AbstractSWKey extends Sellatec_PrivateKey {

	/**
	 * The pin protecting the encoded form.
	 */
	protected String pin = null;

	/**
	 * The encoded (protected) key, as stored in the token file.
	 */
	protected byte[] encoded = null;

	/**
	 * For rebuilding from the token file: alias, pin and encoded stay unset until the token sets
	 * them.
	 */
	public AbstractSWKey() {
	}

	/**
	 * @param alias the key alias, which the token uses to find the key when signing
	 * @param pin the pin protecting the encoded form
	 * @param encoded the encoded key, or null when the key is built in memory
	 */
	public AbstractSWKey(String alias, String pin, byte[] encoded) {
		super(alias);
		this.pin = pin;
		this.encoded = encoded;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setEncoded(byte[] encoded) {
		this.encoded = encoded;
	}

	/**
	 * Prepares the key for doFinal.
	 * @param transformation the Cipher transformation, e.g. "RSA/ECB/PKCS1Padding"
	 * @param keyUsage Cipher.ENCRYPT_MODE to sign, Cipher.DECRYPT_MODE to decrypt
	 */
	public abstract void init(String transformation, int keyUsage);

	/**
	 * Runs the operation prepared by init on the given data.
	 */
	public abstract byte[] doFinal(byte[] data, int signMode);

	/**
	 * @return the plain JCA private key
	 */
	public abstract PrivateKey getPrivateKeySpi();

	public abstract PublicKey getPublicKey();

	/**
	 * @return the encoded form protected by the current pin
	 */
	@Override
	public abstract byte[] getEncoded();

	/**
	 * Sets a new pin and returns the encoded form protected by it.
	 */
	public abstract byte[] getForcedEncoded(String newPin);
}
