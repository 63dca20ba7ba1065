package it.sellatec.ellips.capi.http.arubautils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

import com.github.markusbernhardt.proxy.ProxySearch;

/**
 * Network settings shared by UrlClient and LdapClient: HTTP and LDAP proxies, time outs and
 * redirect handling. Numbers are kept as strings, as the configuration files give them.
 */
public class NetworkConfig {

	private Logger logger;

	/**
	 * Settings default to empty strings rather than null, so trimming and parsing need no null
	 * checks.
	 */
	private String proxyType = "";
	private String proxy = "";
	private String proxyPort = "";
	private String userProxy = "";
	private String passwordProxy = "";
	/**
	 * Null means no host bypasses the proxy.
	 */
	private String[] proxynohosts = null;
	private boolean automaticProxyDiscovery = false;
	private ProxyAutenticator proxyauthenticator = null;

	private String ldapProxyType = "";
	private String ldapProxy = "";
	private String ldapProxyPort = "";
	private String ldapUserProxy = "";
	private String ldapPasswordProxy = "";

	private String connectionTimeOut = "";
	private String readTimeOut = "";
	private boolean followRedirect = false;
	private boolean preferBasic = false;

	/* proxy selector found by automatic discovery, looked up once */
	private ProxySelector discoveredSelector = null;

	public NetworkConfig() {
		this(null, false);
	}

	/**
	 * @param logger logger of the clients using this configuration, may be null
	 * @param automaticProxyDiscovery initial value of the automatic proxy discovery
	 */
	public NetworkConfig(Logger logger, boolean automaticProxyDiscovery) {
		this(logger, automaticProxyDiscovery, null);
	}

	/**
	 * @param provider name of the connection provider, not kept: only HttpURLConnection is available
	 */
	public NetworkConfig(Logger logger, boolean automaticProxyDiscovery, String provider) {
		// The provider argument is dropped.
		this.logger = logger;
		this.automaticProxyDiscovery = automaticProxyDiscovery;
	}

	public Logger getLogger() { return logger; }

	/**
	 * "direct" turns the proxy off, "socks" selects a SOCKS proxy, anything else an HTTP proxy.
	 */
	public void setProxyType(String proxyType) { this.proxyType = proxyType; }
	public String getProxyType() { return proxyType; }
	public void setProxy(String proxy) { this.proxy = proxy; }
	public String getProxy() { return proxy; }
	public void setProxyPort(String proxyPort) { this.proxyPort = proxyPort; }
	public String getProxyPort() { return proxyPort; }
	public void setUserProxy(String userProxy) { this.userProxy = userProxy; }
	public String getUserProxy() { return userProxy; }
	public void setPasswordProxy(String passwordProxy) { this.passwordProxy = passwordProxy; }
	public String getPasswordProxy() { return passwordProxy; }
	/**
	 * Hosts reached without the proxy; an entry "*.domain" matches every host ending in ".domain".
	 */
	public void setProxynohosts(String[] proxynohosts) { this.proxynohosts = proxynohosts; }
	public String[] getProxynohosts() { return proxynohosts; }
	public void setAutomaticProxyDiscovery(boolean automaticProxyDiscovery) { this.automaticProxyDiscovery = automaticProxyDiscovery; }
	/**
	 * Replaces the authenticator built from the proxy user and password.
	 */
	public void setProxyauthenticator(ProxyAutenticator proxyauthenticator) { this.proxyauthenticator = proxyauthenticator; }

	public void setLdapProxyType(String ldapProxyType) { this.ldapProxyType = ldapProxyType; }
	public void setLdapProxy(String ldapProxy) { this.ldapProxy = ldapProxy; }
	public void setLdapProxyPort(String ldapProxyPort) { this.ldapProxyPort = ldapProxyPort; }
	public void setLdapUserProxy(String ldapUserProxy) { this.ldapUserProxy = ldapUserProxy; }
	public void setLdapPasswordProxy(String ldapPasswordProxy) { this.ldapPasswordProxy = ldapPasswordProxy; }

	/**
	 * @param connectionTimeOut milliseconds; empty or not a number leaves the default
	 */
	public void setConnectionTimeOut(String connectionTimeOut) { this.connectionTimeOut = connectionTimeOut; }
	public String getConnectionTimeOut() { return connectionTimeOut; }
	/**
	 * @param readTimeOut milliseconds; when not set the connection time out is used
	 */
	public void setReadTimeOut(String readTimeOut) { this.readTimeOut = readTimeOut; }
	/**
	 * When true, redirects are followed, also from http to https; when false a 3xx answer is returned as it is.
	 */
	public void setFollowRedirect(boolean followRedirect) { this.followRedirect = followRedirect; }
	public boolean isFollowRedirect() { return followRedirect; }
	/**
	 * When true, the proxy credentials are sent with Basic at once, without waiting for the challenge.
	 */
	public void setPreferBasic(boolean preferBasic) { this.preferBasic = preferBasic; }
	public boolean isPreferBasic() { return preferBasic; }

	/**
	 * 60 seconds, used for both connect and read when neither is set.
	 */
	static final int DEFAULT_TIMEOUT = 60000;

	int connectTimeoutMillis() {
		return toInt(connectionTimeOut, DEFAULT_TIMEOUT);
	}

	int readTimeoutMillis() {
		// Read falls back to connect, then to 60000: connect "30000" with read "" gives 30000 for
		// both.
		return toInt(readTimeOut, connectTimeoutMillis());
	}

	static int toInt(String s, int def) {
		try {
			// The text is trimmed first. Null, blank, non-numeric or negative text gives def,
			// while "0" is kept, which HttpURLConnection takes as no time out.
			int v = Integer.parseInt(s.trim());
			return v >= 0 ? v : def;
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * The authenticator for the HTTP proxy: the one given, else one built from the proxy user, else null.
	 */
	ProxyAutenticator getProxyAuthenticator() {
		// An authenticator that was given wins even when a proxy user is also set.
		if (proxyauthenticator != null)
			return proxyauthenticator;
		// An empty user means no authenticator; the password may be null.
		if (userProxy != null && userProxy.length() > 0)
			return new ProxyAutenticator(userProxy, passwordProxy);
		return null;
	}

	/**
	 * The proxy to reach the given URI over HTTP: the configured one unless the type is "direct" or
	 * the host is in the no-proxy list; else the discovered one, when discovery is on; else null,
	 * meaning the JDK's own choice.
	 */
	Proxy getHttpProxy(URI uri) {
		// NO_PROXY forces a direct connection, whereas null leaves the choice to the JDK. A URI
		// with no host never matches the no-proxy list.
		if ("direct".equalsIgnoreCase(trim(proxyType)) || isNoProxyHost(uri.getHost()))
			return Proxy.NO_PROXY;
		// A configured host wins over discovery, and an empty type with a host gives an HTTP
		// proxy.
		Proxy p = buildProxy(proxyType, proxy, proxyPort);
		if (p != null)
			return p;
		if (automaticProxyDiscovery) {
			ProxySelector selector = discoverSelector();
			if (selector != null) {
				List<Proxy> list = selector.select(uri);
				// Only the selector's first choice is used.
				if (list != null && !list.isEmpty())
					return list.get(0);
			}
		}
		return null;
	}

	/**
	 * The proxy for LDAP connections, or null for a direct connection.
	 */
	public Proxy getLdapProxy() {
		// Unlike HTTP, "direct" gives null here, and LDAP never uses proxy discovery or the
		// no-proxy list.
		if ("direct".equalsIgnoreCase(trim(ldapProxyType)))
			return null;
		return buildProxy(ldapProxyType, ldapProxy, ldapProxyPort);
	}

	/**
	 * An unconnected socket through the LDAP proxy, or null for a direct connection: an HTTP
	 * proxy's CONNECT tunnel sends the LDAP proxy user and password with Basic; a SOCKS socket
	 * takes them from the JDK's default authenticator.
	 */
	public Socket createLdapProxySocket() {
		Proxy p = getLdapProxy();
		if (p == null)
			return null;
		// An unconnected SOCKS socket; the caller connects it to the LDAP server.
		if (p.type() == Proxy.Type.SOCKS)
			return new Socket(p);
		// The address is always the unresolved InetSocketAddress built by buildProxy.
		return new ProxyTunnelSocket((InetSocketAddress) p.address(), ldapUserProxy, ldapPasswordProxy);
	}

	private static Proxy buildProxy(String type, String host, String port) {
		if (host == null || host.trim().isEmpty())
			return null;
		host = host.trim();
		// an URL form like http://proxy.domain.it is accepted as well
		int i = host.indexOf("://");
		if (i >= 0)
			host = host.substring(i + 3);
		if (host.endsWith("/"))
			host = host.substring(0, host.length() - 1);
		// Any type starting with "socks", in any case, selects SOCKS. A missing or invalid port
		// then defaults to 1080 for SOCKS and 8080 for HTTP.
		boolean socks = trim(type).toLowerCase().startsWith("socks");
		// The address is left unresolved, so no DNS lookup is made here.
		return new Proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
				InetSocketAddress.createUnresolved(host, toInt(port, socks ? 1080 : 8080)));
	}

	private boolean isNoProxyHost(String host) {
		if (proxynohosts == null || host == null)
			return false;
		for (String h : proxynohosts) {
			if (h == null)
				continue;
			h = h.trim();
			// Matching ignores case. "*.domain.it" matches "a.domain.it" but not "domain.it"; an
			// entry without a star must equal the host.
			if (h.equalsIgnoreCase(host) || (h.startsWith("*") && host.toLowerCase().endsWith(h.substring(1).toLowerCase())))
				return true;
		}
		return false;
	}

	/**
	 * Synchronized so the search runs once across threads. A failed search falls back to the JVM
	 * default selector, which is kept so the search is not retried.
	 */
	private synchronized ProxySelector discoverSelector() {
		if (discoveredSelector == null) {
			try {
				discoveredSelector = ProxySearch.getDefaultProxySearch().getProxySelector();
			} catch (Exception e) {
				// The logger may be null, as with the default constructor.
				if (logger != null)
					logger.debug("proxy discovery failed: " + e.getMessage(), e);
			}
			if (discoveredSelector == null)
				discoveredSelector = ProxySelector.getDefault();
		}
		return discoveredSelector;
	}

	private static String trim(String s) {
		// Null becomes "", so equalsIgnoreCase and startsWith need no null check.
		return s == null ? "" : s.trim();
	}
}
