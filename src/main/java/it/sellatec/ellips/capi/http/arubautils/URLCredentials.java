package it.sellatec.ellips.capi.http.arubautils;

import java.security.KeyStore;

/**
 * Credentials of a request: user and password for the server's Basic authentication, a client
 * key store and its password for TLS client authentication, and a trust store for the server.
 * Every part may be null.
 */
public class URLCredentials {

	private String user;
	private String password;
	private KeyStore keyStore;
	private String keyStorePassword;
	private KeyStore trustStore;

	public URLCredentials(String user, String password, KeyStore keyStore, String keyStorePassword) {
		this.user = user;
		this.password = password;
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
	}

	/**
	 * TLS client authentication only.
	 * @param trustStore trust store of the server's certificates, null for the JDK's
	 */
	public URLCredentials(KeyStore trustStore, KeyStore keyStore, String keyStorePassword) {
		// User and password stay null, so a server's Basic challenge gets no answer.
		this(null, null, keyStore, keyStorePassword);
		// Only this constructor sets a trust store. With the other one it stays null, and
		// UrlClient falls back to its own store.
		this.trustStore = trustStore;
	}

	public String getUser() { return user; }
	public String getPassword() { return password; }
	public KeyStore getKeyStore() { return keyStore; }
	public String getKeyStorePassword() { return keyStorePassword; }
	public KeyStore getTrustStore() { return trustStore; }
}
