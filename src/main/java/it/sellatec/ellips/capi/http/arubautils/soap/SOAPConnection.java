package it.sellatec.ellips.capi.http.arubautils.soap;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;


/**
 * Posts SOAP envelopes.
 */
public class SOAPConnection {

	/**
	 * Only static methods; there are no instances.
	 */
	private SOAPConnection() {
	}

	/**
	 * Posts the envelope and returns the body of the answer; a SOAP fault (HTTP 500) is returned
	 * as well, as its body holds the fault.
	 *
	 * @param soapAction value of the SOAPAction header (SOAP 1.1) or of the action parameter (SOAP 1.2), may be null
	 * @param credentials URLCredentials for Basic authentication or a client key, or null
	 * @param trustStore trust store of the server's certificate, null for the JDK's
	 * @param soap12 true for a SOAP 1.2 envelope, false for SOAP 1.1
	 * @throws IOException when there is no answer, or an HTTP error other than a fault
	 */
	public static String sendXMLUrl2(String url, String xml, NetworkConfig config, String soapAction, Object credentials,
			KeyStore trustStore, boolean soap12) throws IOException {
		// Only URLCredentials are used; a client key or any other object is passed on as no
		// credentials.
		URLCredentials creds = credentials instanceof URLCredentials ? (URLCredentials) credentials : null;
		UrlClient client = new UrlClient(config);
		client.setTrustStore(trustStore);
		HttpURLConnection conn;
		try {
			// A failure setting up the secure connection comes out as an IOException with the same
			// message.
			conn = client.openConnection(new URL(url), creds);
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (soap12) {
				// SOAP 1.2 carries the action as a parameter of the content type rather than as a
				// header of its own.
				conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8" + (soapAction != null ? "; action=" + soapAction : ""));
			} else {
				conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				if (soapAction != null)
					conn.setRequestProperty("SOAPAction", soapAction);
			}
			// Closing the stream finishes the body before the response code is asked for.
			try (OutputStream os = conn.getOutputStream()) {
				os.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
			// A 500 answer holds the SOAP fault, so its body is returned rather than thrown. Any
			// other code from 300 up, or an answer without a body stream, fails.
			if (in == null || (code >= 300 && code != 500))
				throw new IOException("SOAP request to " + url + " failed: HTTP " + code + " " + conn.getResponseMessage());
			try (InputStream is = in) {
				// The body is read as UTF-8 whatever charset the answer declares.
				return new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}
