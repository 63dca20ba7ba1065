package it.sellatec.ellips.capi.http.arubautils;

import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;

/**
 * HTTP(S) and LDAP client over the JDK's HttpURLConnection and JNDI, set up by a NetworkConfig
 * (proxy, time outs, redirects) and by the URLCredentials of each request.
 */
public class UrlClient {

	private static final int MAX_REDIRECTS = 5;

	private final NetworkConfig config;
	private final Logger logger;
	private KeyStore trustStore = null;

	public UrlClient(NetworkConfig config) {
		this(config, null);
	}

	/**
	 * @param config network settings; null for the defaults
	 * @param logger null for the configuration's logger, or the library's one
	 */
	public UrlClient(NetworkConfig config, Logger logger) {
		this.config = config != null ? config : new NetworkConfig();
		if (logger == null)
			logger = this.config.getLogger();
		this.logger = logger != null ? logger : EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	}

	/**
	 * Trust store for https servers, used when the credentials of a request carry none; null
	 * for the JDK's trusted roots.
	 */
	public void setTrustStore(KeyStore trustStore) {
		this.trustStore = trustStore;
	}

	/**
	 * Performs the request and reads the whole answer. Never throws: a failure comes back as a
	 * "KO" UrlReturn, with the HTTP code or -1 when there was no answer.
	 *
	 * @param url http(s) or ldap URL
	 * @param requestData what to send; null for a plain GET
	 * @param credentials null when none
	 */
	public UrlReturn downloadUrl(String url, RequestData requestData, URLCredentials credentials) {
		if (url == null)
			return UrlReturn.failure("Null URL");
		try {
			if (url.toLowerCase().startsWith("ldap"))
				return downloadLdap(url);
			RequestData rd = requestData != null ? requestData : new RequestData();
			logger.debug("[UrlClient] " + rd.getMethod() + " " + url);
			HttpURLConnection conn = connect(new URL(url), rd.getMethod(), rd.getPostdata(), rd.getContentType(), rd.getAcceptHeader(), credentials);
			try {
				int code = conn.getResponseCode();
				String message = conn.getResponseMessage();
				if (code >= 200 && code < 300) {
					try (InputStream in = conn.getInputStream()) {
						return new UrlReturn(UrlReturn.OK, code, message, in.readAllBytes(), null, conn.getContentType());
					}
				}
				logger.debug("[UrlClient] " + url + " answered " + code + " " + message);
				byte[] errordata = null;
				InputStream es = conn.getErrorStream();
				if (es != null) {
					try (InputStream in = es) {
						errordata = in.readAllBytes();
					}
				}
				return new UrlReturn(UrlReturn.KO, code, message, null, errordata, conn.getContentType());
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			logger.debug("[UrlClient] " + url + " failed: " + e, e);
			return UrlReturn.failure(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	/**
	 * Opens a GET and returns the body's stream, to be closed by the caller.
	 * @throws IOException also for an answer other than 2xx
	 */
	public InputStream getInputStream(URL url, URLCredentials credentials)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		HttpURLConnection conn = connect(url, "GET", null, null, null, credentials);
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + " from " + url);
		}
		return conn.getInputStream();
	}

	/**
	 * The Content-Length of the resource, asked with a HEAD; -1 when unknown.
	 */
	public long getContentLengthLong(URL url, URLCredentials credentials)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		HttpURLConnection conn = connect(url, "HEAD", null, null, null, credentials);
		try {
			int code = conn.getResponseCode();
			return code >= 200 && code < 300 ? conn.getContentLengthLong() : -1;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The Last-Modified date of the resource, asked with a HEAD; the epoch (new Date(0)) when the
	 * server gives none or cannot be reached.
	 */
	public Date getLastModifiedDate(String url, URLCredentials credentials) {
		try {
			HttpURLConnection conn = connect(new URL(url), "HEAD", null, null, null, credentials);
			try {
				int code = conn.getResponseCode();
				return new Date(code >= 200 && code < 300 ? conn.getLastModified() : 0);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			logger.debug("[UrlClient] last modified date of " + url + " failed: " + e, e);
			return new Date(0);
		}
	}

	/**
	 * Opens a connection to an http(s) URL with the proxy, time outs, authentication and TLS
	 * settings applied; redirects are left to the caller.
	 */
	public HttpURLConnection openConnection(URL url, URLCredentials credentials)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		String protocol = url.getProtocol().toLowerCase();
		if (!protocol.equals("http") && !protocol.equals("https"))
			throw new IOException("Unsupported protocol: " + url);
		Proxy proxy;
		try {
			proxy = config.getHttpProxy(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException("Invalid URL: " + url, e);
		}
		ProxyAutenticator proxyAuthenticator = config.getProxyAuthenticator();
		boolean proxyUser = proxy != null && proxy.type() == Proxy.Type.HTTP && proxyAuthenticator != null && proxyAuthenticator.getUser() != null;
		// an https request through a proxy with a user opens its own tunnel (ProxyTunnelSocket)
		boolean tunnel = proxyUser && protocol.equals("https");
		HttpURLConnection conn = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(tunnel ? Proxy.NO_PROXY : proxy));
		conn.setConnectTimeout(config.connectTimeoutMillis());
		conn.setReadTimeout(config.readTimeoutMillis());
		conn.setInstanceFollowRedirects(false);
		conn.setUseCaches(false);
		conn.setAuthenticator(new RequestAuthenticator(proxyAuthenticator, credentials));
		if (config.isPreferBasic() && proxyUser && protocol.equals("http"))
			conn.setRequestProperty("Proxy-Authorization", basic(proxyAuthenticator.getUser(), proxyAuthenticator.getPassword()));
		if (conn instanceof HttpsURLConnection) {
			KeyStore ts = credentials != null && credentials.getTrustStore() != null ? credentials.getTrustStore() : trustStore;
			KeyStore ks = credentials != null ? credentials.getKeyStore() : null;
			SSLSocketFactory factory = ts != null || ks != null
					? sslContext(ts, ks, credentials != null ? credentials.getKeyStorePassword() : null).getSocketFactory()
					: ((HttpsURLConnection) conn).getSSLSocketFactory();
			if (tunnel)
				factory = new ProxyTunnelSocket.SslFactory(factory, (InetSocketAddress) proxy.address(), proxyAuthenticator.getUser(), proxyAuthenticator.getPassword());
			((HttpsURLConnection) conn).setSSLSocketFactory(factory);
		}
		return conn;
	}

	/**
	 * Sends the request, following redirects when the configuration asks for it.
	 */
	private HttpURLConnection connect(URL url, String method, byte[] body, String contentType, String accept, URLCredentials credentials)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		for (int hop = 0;; hop++) {
			HttpURLConnection conn = openConnection(url, credentials);
			conn.setRequestMethod(method);
			if (accept != null)
				conn.setRequestProperty("Accept", accept);
			if (contentType != null)
				conn.setRequestProperty("Content-Type", contentType);
			if (body != null) {
				conn.setDoOutput(true);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body);
				}
			}
			if (!config.isFollowRedirect() || hop >= MAX_REDIRECTS)
				return conn;
			int code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			if (location == null || !(code == 301 || code == 302 || code == 303 || code == 307 || code == 308))
				return conn;
			conn.disconnect();
			url = new URL(url, location);
			logger.debug("[UrlClient] redirected (" + code + ") to " + url);
			if (code != 307 && code != 308 && !method.equals("HEAD")) {
				method = "GET";
				body = null;
				contentType = null;
			}
		}
	}

	private UrlReturn downloadLdap(String url) throws Exception {
		String[] parts = LdapClient.parseUrl(url);
		LdapClient client = new LdapClient(parts[0], Integer.parseInt(parts[1]), "", config.connectTimeoutMillis(), config);
		byte[] data = client.getEntry(parts[2]).getBinAttribute(0, parts[3]);
		return new UrlReturn(UrlReturn.OK, 0, "OK", data, null, null);
	}

	/**
	 * The value of an Authorization header for Basic authentication.
	 */
	public static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * SSL context trusting the given store (the JDK's roots when null) and presenting the key of
	 * the given client store, when there is one.
	 */
	public static SSLContext sslContext(KeyStore trustStore, KeyStore keyStore, String keyStorePassword)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		KeyManagerFactory kmf = null;
		if (keyStore != null) {
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray());
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	/**
	 * Answers the proxy's challenge through the proxy authenticator and the server's one with the
	 * request's user and password.
	 */
	private static class RequestAuthenticator extends Authenticator {

		private final ProxyAutenticator proxyAuthenticator;
		private final URLCredentials credentials;

		RequestAuthenticator(ProxyAutenticator proxyAuthenticator, URLCredentials credentials) {
			this.proxyAuthenticator = proxyAuthenticator;
			this.credentials = credentials;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			if (getRequestorType() == RequestorType.PROXY) {
				if (proxyAuthenticator == null)
					return null;
				return proxyAuthenticator.requestPasswordAuthenticationInstance(getRequestingHost(), getRequestingSite(),
						getRequestingPort(), getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
						getRequestingURL(), getRequestorType());
			}
			if (credentials == null || credentials.getUser() == null || credentials.getUser().isEmpty())
				return null;
			String password = credentials.getPassword();
			return new PasswordAuthentication(credentials.getUser(), password == null ? new char[0] : password.toCharArray());
		}
	}
}
