/*
 * Signer settings on top of the base options: keystore, alias, password, parameter spec, signing
 * time and two flags. SignatureGenerator requires the keystore and alias to be set and may change
 * the level and timestamp options during a call.
 */
package it.sellatec.ellips.capi.signature;

import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

public class SignatureOptions extends BaseSignatureOptions {
	private KeyStore keyStore = null;
	private String alias = null;
	/**
	 * When null, keys are read from the keystore with a null password.
	 */
	private String keyStorePassword = null;
	/**
	 * Has no explicit initializer, but like the other references it starts as null.
	 */
	private AlgorithmParameterSpec parameterSpec;
	private Date signingTime = null;
	private boolean includeCertificateChain = false;
	/**
	 * When true, SignatureGenerator skips the certificate expiry check entirely.
	 */
	private boolean signWithExpiredCertificate = false;


	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	public boolean isIncludeCertificateChain() {
		return includeCertificateChain;
	}

	public void setIncludeCertificateChain(boolean includeCertificateChain) {
		this.includeCertificateChain = includeCertificateChain;
	}

	public boolean isSignWithExpiredCertificate() {
		return signWithExpiredCertificate;
	}

	public void setSignWithExpiredCertificate(boolean signWithExpiredCertificate) {
		this.signWithExpiredCertificate = signWithExpiredCertificate;
	}

	public AlgorithmParameterSpec getParameterSpec() {
		return parameterSpec;
	}

	public void setParameterSpec(AlgorithmParameterSpec parameterSpec) {
		this.parameterSpec = parameterSpec;
	}
}
