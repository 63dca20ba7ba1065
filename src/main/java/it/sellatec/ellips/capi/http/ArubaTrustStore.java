package it.sellatec.ellips.capi.http;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Trust stores of the remote signature and time stamp services.
 */
public class ArubaTrustStore {

	/** System property naming the trust store file (PKCS12 or JKS) of the time stamp service. */
	public static final String TSRS_PROPERTY = "capi.tsrs.truststore";
	/** System property holding its password, empty when missing. */
	public static final String TSRS_PASSWORD_PROPERTY = "capi.tsrs.truststore.password";

	private ArubaTrustStore() {
	}

	/**
	 * The trust store for the TLS connection to the remote time stamp service: the file named by
	 * the system property capi.tsrs.truststore, or null, meaning the JDK's trusted roots, when
	 * the property is not set.
	 * @throws IOException when the file named cannot be read as a key store
	 */
	public static KeyStore getTSRS() throws IOException {
		String path = System.getProperty(TSRS_PROPERTY);
		if (path == null || path.isEmpty())
			return null;
		try {
			return KeyStore.getInstance(new File(path), System.getProperty(TSRS_PASSWORD_PROPERTY, "").toCharArray());
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot read the trust store " + path + ": " + e.getMessage(), e);
		}
	}
}
