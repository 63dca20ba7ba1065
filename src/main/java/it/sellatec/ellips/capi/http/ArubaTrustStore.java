package it.sellatec.ellips.capi.http;

import java.io.IOException;
import java.security.KeyStore;

/**
 * Stand-in for the vendor's own trust store of its remote signature and time stamp services,
 * which cannot be had: it holds no certificate, so their TLS connections trust the JDK's roots.
 */
public class ArubaTrustStore {

	private ArubaTrustStore() {
	}

	/**
	 * The trust store for the TLS connection to the remote time stamp service: null, meaning the
	 * JDK's trusted roots.
	 */
	public static KeyStore getTSRS() throws IOException {
		// Given to TrustManagerFactory.init, a null KeyStore selects the JDK's default trusted
		// roots.
		return null;
	}
}
