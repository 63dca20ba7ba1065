package it.sellatec.ellips.capi.http.arubautils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

/**
 * A socket that reaches its endpoint through the CONNECT tunnel of an HTTP proxy, sending the proxy
 * user and password with Basic when a user is given. The JDK's own tunnels answer no Basic
 * challenge without a JVM flag, so the HTTPS requests of UrlClient and the LDAP connections through
 * a proxy with a user open their tunnel here.
 */
class ProxyTunnelSocket extends Socket {

	private final InetSocketAddress proxy;
	private final String user;
	private final String password;

	ProxyTunnelSocket(InetSocketAddress proxy, String user, String password) {
		// NO_PROXY keeps this socket off any SOCKS proxy set for the JVM, since it must reach the
		// HTTP proxy directly.
		super(Proxy.NO_PROXY);
		this.proxy = proxy;
		this.user = user;
		this.password = password;
	}

	/**
	 * Connects to the proxy and asks it for a tunnel to the endpoint.
	 * @throws IOException when the proxy answers other than 200, e.g. 407 for wrong credentials
	 */
	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		InetSocketAddress target = (InetSocketAddress) endpoint;
		// An unresolved proxy address is rebuilt here so its host name is looked up now.
		// Socket.connect does not accept an unresolved address.
		super.connect(proxy.isUnresolved() ? new InetSocketAddress(proxy.getHostString(), proxy.getPort()) : proxy, timeout);
		// The same time out bounds the wait for the proxy's answer below. A time out of 0 waits
		// without limit.
		setSoTimeout(timeout);
		// getHostString keeps a name as given, e.g. "example.org:443", so the proxy resolves it.
		String hostPort = target.getHostString() + ":" + target.getPort();
		String request = "CONNECT " + hostPort + " HTTP/1.1\r\nHost: " + hostPort + "\r\n"
				+ (user != null && !user.isEmpty() ? "Proxy-Authorization: " + UrlClient.basic(user, password) + "\r\n" : "") + "\r\n";
		// ISO-8859-1 writes each char as one byte. The Basic value is plain ASCII.
		getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
		String status = readLine();
		// The headers are skipped up to the blank line, so TLS starts on the first byte of the
		// tunnel. At the end of the stream readLine gives "", which also stops the loop.
		while (!readLine().isEmpty())
			; // the answer's headers
		// "HTTP/1.1 200 Connection established" passes, while "HTTP/1.1 407 ..." fails. The \b
		// keeps a code such as 2000 from passing.
		if (!status.matches("HTTP/\\d\\.\\d 200\\b.*")) {
			close();
			throw new IOException("Unable to tunnel through proxy " + proxy + ": " + status);
		}
	}

	/** One line of the proxy's answer, without its end; "" at the end of the stream. */
	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		// Bytes are read one at a time, with no buffer, so no byte past the proxy's headers is
		// taken from the tunnel.
		for (int c; (c = getInputStream().read()) >= 0 && c != '\n';) {
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	/**
	 * Gives HttpsURLConnection a tunnel as its socket and lays TLS over it with the given factory.
	 */
	static class SslFactory extends SSLSocketFactory {

		private final SSLSocketFactory tls;
		private final InetSocketAddress proxy;
		private final String user;
		private final String password;

		SslFactory(SSLSocketFactory tls, InetSocketAddress proxy, String user, String password) {
			this.tls = tls;
			this.proxy = proxy;
			this.user = user;
			this.password = password;
		}

		@Override
		public Socket createSocket() {
			// HttpsURLConnection calls this and then connect(endpoint, timeout) itself, and that
			// call opens the tunnel.
			return new ProxyTunnelSocket(proxy, user, password);
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			// TLS is laid over the connected tunnel. The host and port name the server TLS is set
			// up for.
			return tls.createSocket(s, host, port, autoClose);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			Socket s = createSocket();
			// The name is left unresolved for the proxy. connect without a time out waits without
			// limit.
			s.connect(InetSocketAddress.createUnresolved(host, port));
			return createSocket(s, host, port, true);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			// The local address and port are ignored, because the socket always starts at the
			// proxy.
			return createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			// The numeric address becomes the CONNECT target.
			return createSocket(host.getHostAddress(), port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return createSocket(address.getHostAddress(), port);
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return tls.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return tls.getSupportedCipherSuites();
		}
	}
}
