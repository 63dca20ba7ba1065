package it.sellatec.ellips.capi.core;

import zalmeno.validator.bean.ValidatedCertificate;

/**
 * Oggetto che associa a una chiave un suo certificato
 * mantenendo un riferimento al token a cui la chiave appartiene.
 *
 */
public class KeyHandler {
	/**
	 * Riferimento al token
	 */
	private TokenSpi token;
	/**
	 * Riferimento al certificato che contiene la chiave associata 
	 */
	private ValidatedCertificate cert;
	/**
	 * Alias della chiave
	 */
	private String alias;
	
	
	/**
	 * Binds an alias on a token to its certificate. No argument is checked for null, and all three
	 * can be replaced later through the setters.
	 */
	public KeyHandler(TokenSpi tk, String  alias, ValidatedCertificate cert) {
		this.token = tk;
		this.alias = alias;
		this.cert = cert;
	}
	public TokenSpi getTk() {
		return token;
	}
	public void setTk(TokenSpi tk) {
		this.token = tk;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public ValidatedCertificate getCert() {
		return cert;
	}
	public void setCert(ValidatedCertificate cert) {
		this.cert = cert;
	}

	
	
}
