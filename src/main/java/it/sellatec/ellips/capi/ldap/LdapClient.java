package it.sellatec.ellips.capi.ldap;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.SocketFactory;

/**
 * Reads entries of an LDAP server through JNDI, with an anonymous or a password-less bind, directly
 * or through the LDAP proxy (SOCKS or HTTP CONNECT) of a NetworkConfig.
 */
public class LdapClient {

	private final String host;
	private final int port;
	private final String bindDn;
	private final int timeout;
	private final NetworkConfig config;
	private final Proxy proxy;

	public LdapClient(String host, int port, String bindDn, int timeout) {
		this(host, port, bindDn, timeout, null);
	}

	/**
	 * @param bindDn DN to bind with, null or empty for an anonymous bind
	 * @param timeout connect and read time out in milliseconds, 0 for none
	 * @param config null for a direct connection
	 */
	public LdapClient(String host, int port, String bindDn, int timeout, NetworkConfig config) {
		this.host = host == null || host.isEmpty() ? "localhost" : host;
		this.port = port;
		this.bindDn = bindDn;
		this.timeout = timeout;
		this.config = config;
		// The proxy only decides whether JNDI gets the proxy socket factory; the sockets
		// themselves come from config.
		this.proxy = config != null ? config.getLdapProxy() : null;
	}

	/**
	 * Splits an LDAP URL, "ldap://host:port/dn?attribute?...", into { host, port, dn, attribute };
	 * the port is 389 when missing, the DN is URL-decoded, the attribute is "" when missing.
	 * @throws LdapException when the URL is not an ldap one
	 */
	public static String[] parseUrl(String url) throws LdapException {
		if (url == null || !url.toLowerCase().startsWith("ldap://"))
			throw new LdapException("Not an LDAP URL: " + url);
		String rest = url.substring(7);
		int slash = rest.indexOf('/');
		String hostPort = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "" : rest.substring(slash + 1);
		String host = hostPort;
		String port = "389";
		int colon = hostPort.lastIndexOf(':');
		// A colon inside IPv6 brackets is not a port separator: "[::1]" keeps port 389,
		// "[::1]:636" gives 636. The host keeps its brackets.
		if (colon >= 0 && hostPort.indexOf(']') < colon) {
			host = hostPort.substring(0, colon);
			port = hostPort.substring(colon + 1);
			try {
				// The port is only checked to be numeric and is returned as text.
				Integer.parseInt(port);
			} catch (NumberFormatException e) {
				throw new LdapException("Bad port in LDAP URL: " + url);
			}
		}
		int q = path.indexOf('?');
		String dn = q < 0 ? path : path.substring(0, q);
		String attribute = "";
		if (q >= 0) {
			attribute = path.substring(q + 1);
			int q2 = attribute.indexOf('?');
			if (q2 >= 0)
				attribute = attribute.substring(0, q2);
		}
		return new String[] { host, port, decode(dn), decode(attribute) };
	}

	private static String decode(String s) {
		// URLDecoder decodes form encoding, where '+' stands for a space; escaping it first keeps
		// a literal plus in a DN.
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/**
	 * Reads all attributes of the entry.
	 */
	public LdapEntry getEntry(String dn) throws LdapException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
		if (bindDn != null && !bindDn.isEmpty()) {
			// Simple bind with the DN and no credentials.
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, bindDn);
		} else {
			// Anonymous bind.
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		if (timeout > 0) {
			// JNDI reads both as milliseconds, in text form.
			env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));
			env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));
		}
		// JNDI builds the factory from the class name through its static getDefault, so the
		// configuration has to reach it through CURRENT.
		if (proxy != null)
			env.put("java.naming.ldap.factory.socket", ProxySocketFactory.class.getName());
		DirContext ctx = null;
		// Set on this thread for the getDefault calls made while connecting. It is removed in
		// finally so it does not carry over to later work on the same thread.
		ProxySocketFactory.CURRENT.set(config);
		try {
			ctx = new InitialDirContext(env);
			Attributes attributes = ctx.getAttributes(dn);
			return new LdapEntry(dn, attributes);
		} catch (NamingException e) {
			throw new LdapException("LDAP error reading " + dn + " from " + host + ":" + port + ": " + e.getMessage(), e);
		} finally {
			ProxySocketFactory.CURRENT.remove();
			if (ctx != null) {
				try {
					// A failure to close does not hide the result or the error of the read.
					ctx.close();
				} catch (NamingException e) {
				}
			}
		}
	}

	/**
	 * Socket factory that JNDI loads by name: it opens the sockets through the LDAP proxy of the
	 * configuration set for the current thread by getEntry.
	 */
	public static class ProxySocketFactory extends SocketFactory {

		static final ThreadLocal<NetworkConfig> CURRENT = new ThreadLocal<>();

		private final NetworkConfig config;

		/**
		 * Instances come only from getDefault, with the configuration of the calling thread.
		 */
		private ProxySocketFactory(NetworkConfig config) {
			this.config = config;
		}

		public static SocketFactory getDefault() {
			NetworkConfig c = CURRENT.get();
			// Without a configuration on this thread, plain direct sockets.
			return c == null ? SocketFactory.getDefault() : new ProxySocketFactory(c);
		}

		@Override
		public Socket createSocket() {
			// An unconnected socket through the LDAP proxy; the caller connects it.
			return config.createLdapProxySocket();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			Socket s = createSocket();
			// Left unresolved so the host name goes to the proxy as it is.
			s.connect(InetSocketAddress.createUnresolved(host, port));
			return s;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			// The local address and port are ignored.
			return createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			Socket s = createSocket();
			s.connect(new InetSocketAddress(host, port));
			return s;
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return createSocket(address, port);
		}
	}
}
