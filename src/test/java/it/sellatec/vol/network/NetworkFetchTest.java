/*
 * Everything here runs against servers built in start. A throwaway CA key signs every certificate
 * and one CRL. That CRL is both served by an in-memory LDAP entry, which also holds the CA
 * certificate, and returned at /ca.crl by an HTTPS server whose certificate the CA issued. The
 * client SSLContext trusts only that CA, and tests that use it as the default HttpsURLConnection
 * factory restore the old one in finally. proxy runs one handler per connection, and socks and
 * connectProxy build on it. relay opens the tunnel and counts it in an AtomicInteger, so each test
 * can prove its traffic went through the proxy.
 */
package it.sellatec.vol.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.vol.exception.NetworkException;
import it.sellatec.vol.utils.ConfigFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * LDAP and HTTPS fetches against an in-memory LDAP server and a JDK HttpsServer on 127.0.0.1:
 * a CRL and a CA certificate read from an LDAP entry, as the CRL download and the on-line chain
 * building do, and a CRL read over TLS from a server whose CA the client is given.
 */
class NetworkFetchTest {

	/**
	 * All of these are set once in start and only read afterwards, except serial, which cert
	 * advances.
	 */
	private static InMemoryDirectoryServer ldap;
	private static HttpsServer https;
	private static KeyPair caKeys, keys;
	private static X509Certificate ca, leaf;
	private static byte[] crl;
	private static String ldapCrlUrl, ldapCaUrl, httpsBase;
	private static SSLContext clientTls;
	/**
	 * cert takes a serial and then increments it, so the CA, leaf, TLS server and HTTP leaf get
	 * serials 1 to 4.
	 */
	private static long serial = 1;

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		// caKeys signs every certificate and the CRL. keys is the one subject key shared by the
		// leaf and TLS server certificates.
		caKeys = g.generateKeyPair();
		keys = g.generateKeyPair();
		X500Name caName = new X500Name("CN=Test CA,O=Test");
		// cert always uses CN=Test CA,O=Test as issuer, so called with that name it makes the
		// self-signed root.
		ca = cert(caName, caKeys.getPublic(), true, null);
		Date now = new Date();
		// thisUpdate is an hour ago and nextUpdate a day ahead. The only revoked serial, 99, is
		// none of the serials 1 to 4 issued here.
		X509v2CRLBuilder cb = new X509v2CRLBuilder(caName, new Date(now.getTime() - 3600_000L));
		cb.setNextUpdate(new Date(now.getTime() + 86400_000L));
		cb.addCRLEntry(BigInteger.valueOf(99), now, CRLReason.keyCompromise);
		crl = cb.build(signer()).getEncoded();

		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=Test");
		// A null schema turns off UnboundID's schema checks, so the certificationAuthority entry
		// and ;binary attributes need no schema definitions.
		cfg.setSchema(null);
		// Port 0 on loopback lets the system pick a free port, which is read back with
		// getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add(new Entry("o=Test", new Attribute("objectClass", "top", "organization"), new Attribute("o", "Test")));
		ldap.add(new Entry("cn=Test CA,o=Test", new Attribute("objectClass", "top", "certificationAuthority"),
				new Attribute("cn", "Test CA"), new Attribute("cACertificate;binary", ca.getEncoded()),
				new Attribute("certificateRevocationList;binary", crl)));
		ldap.startListening();
		// LDAP URL form host:port/DN?attribute, with the space in the DN written as %20. The two
		// URLs differ only in the attribute they ask for.
		String base = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=Test%20CA,o=Test?";
		ldapCrlUrl = base + "certificateRevocationList;binary";
		ldapCaUrl = base + "cACertificate;binary";
		// The leaf's AIA caIssuers points at the LDAP CA attribute, which
		// onlineChainTakesTheCaCertificateFromLdap follows.
		leaf = cert(new X500Name("CN=Leaf,O=Test"), keys.getPublic(), false, new Extension(Extension.authorityInfoAccess, false,
				new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_caIssuers,
						new GeneralName(GeneralName.uniformResourceIdentifier, ldapCaUrl))).getEncoded()));

		// TLS server certificate for 127.0.0.1, issued by the CA
		X509Certificate server = cert(new X500Name("CN=127.0.0.1"), keys.getPublic(), false, new Extension(Extension.subjectAlternativeName,
				false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")).getEncoded()));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty in-memory store.
		ks.load(null, null);
		// The chain sent to clients is the server certificate followed by the CA.
		ks.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { server, ca });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Only /ca.crl gets a 200 with the CRL. Any other path gets a 404, where length -1 means
		// no body.
		https.createContext("/", ex -> {
			boolean found = ex.getRequestURI().getPath().equals("/ca.crl");
			ex.sendResponseHeaders(found ? 200 : 404, found ? crl.length : -1);
			try (OutputStream os = ex.getResponseBody()) {
				if (found)
					os.write(crl);
			}
		});
		https.start();
		httpsBase = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("ca", ca);
		// The trust store holds only the CA, so this context accepts the HTTPS server and nothing
		// else.
		clientTls = UrlClient.sslContext(ts, null, null);
	}

	@AfterAll
	static void stop() {
		// true also closes open client connections.
		ldap.shutDown(true);
		https.stop(0);
	}

	private static ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
	}

	/**
	 * Each certificate is valid from an hour ago to a day ahead. basicConstraints and keyUsage are
	 * critical: keyCertSign and cRLSign for a CA, digitalSignature and keyEncipherment otherwise.
	 * A non-null ext is added as given.
	 */
	private static X509Certificate cert(X500Name subject, PublicKey key, boolean isCa, Extension ext) throws Exception {
		Date now = new Date();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA,O=Test"), BigInteger.valueOf(serial++),
				new Date(now.getTime() - 3600_000L), new Date(now.getTime() + 86400_000L), subject, key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(isCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		if (ext != null)
			b.addExtension(ext);
		return new JcaX509CertificateConverter().getCertificate(b.build(signer()));
	}

	@Test
	void ldapHelperReadsTheCrlAttributeAtTheUrlsPort() throws Exception {
		LDAPhelper helper = new LDAPhelper(new ConfigFile("unused.properties"));
		// After setUrl, retrieveData with no argument reads that URL.
		helper.setUrl(ldapCrlUrl);
		assertArrayEquals(crl, helper.retrieveData());
		// cn=Other,o=Test does not exist, so the lookup fails with NetworkException.
		assertThrows(NetworkException.class, () -> helper.retrieveData(ldapCrlUrl.replace("Test%20CA", "Other")));
	}

	@Test
	void ldapHelperGoesThroughTheSocksProxyOfTheValidatorConfig() throws Exception {
		// The counter rises only when the proxy has opened a tunnel, which proves the LDAP traffic
		// passed through it.
		AtomicInteger tunnels = new AtomicInteger();
		try (ServerSocket proxy = socks(tunnels)) {
			zalmeno.validator.ValidatorConfig cfg = new zalmeno.validator.ValidatorConfig();
			cfg.setElement("ldap.proxy", "true");
			cfg.setElement("ldap.proxy.host", "127.0.0.1");
			cfg.setElement("ldap.proxy.port", String.valueOf(proxy.getLocalPort()));
			cfg.setElement("ldap.proxy.type", "socks");
			assertArrayEquals(ca.getEncoded(), new LDAPhelper(cfg).retrieveData(ldapCaUrl));
			assertEquals(1, tunnels.get());
			// a plain ConfigFile with the same settings
			assertArrayEquals(ca.getEncoded(), new LDAPhelper(new ConfigFile(cfg, null)).retrieveData(ldapCaUrl));
			assertEquals(2, tunnels.get());
		}
	}

	/**
	 * A SOCKS5 proxy without authentication that counts the tunnels it opens.
	 */
	private static ServerSocket socks(AtomicInteger tunnels) throws IOException {
		return proxy((stream, out) -> {
			DataInputStream in = new DataInputStream(stream);
			// The SOCKS version byte is read and ignored. Then come the count and the list of
			// offered methods, which are skipped, and the answer 5,0 picks no authentication.
			in.readUnsignedByte();
			in.readFully(new byte[in.readUnsignedByte()]); // offered methods
			out.write(new byte[] { 5, 0 });
			byte[] head = new byte[4];
			// head is VER, CMD, RSV, ATYP; the command is not checked, and every request is
			// relayed as a connect.
			in.readFully(head);
			// ATYP 1 is 4 IPv4 bytes, 4 is 16 IPv6 bytes, and any other type reads a length byte
			// and then a host name.
			byte[] addr = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte()];
			in.readFully(addr);
			String host = head[3] == 3 ? new String(addr, StandardCharsets.US_ASCII) : InetAddress.getByAddress(addr).getHostAddress();
			relay(in, out, host, in.readUnsignedShort(), new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 }, tunnels);
		});
	}

	/** Serves a connection of a proxy: reads the client's request from in and answers on out. */
	private interface ProxyHandler {
		void serve(InputStream in, OutputStream out) throws IOException;
	}

	/** A proxy on 127.0.0.1 that serves each connection on a thread of its own. */
	private static ServerSocket proxy(ProxyHandler handler) throws IOException {
		// Port 0 and backlog 5, bound to loopback only.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// Closing the ServerSocket makes accept throw, and isClosed then ends the loop.
			while (!ss.isClosed()) {
				try {
					Socket c = ss.accept();
					// Each connection gets its own thread, so a long relay never stops accept.
					new Thread(() -> {
						try (c) {
							handler.serve(c.getInputStream(), c.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
				} catch (IOException e) {
				}
			}
		});
		// A daemon thread cannot keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return ss;
	}

	/**
	 * Opens the tunnel to host:port, counts it, sends the proxy's answer and copies the bytes both
	 * ways until the client closes.
	 */
	private static void relay(InputStream in, OutputStream out, String host, int port, byte[] answer, AtomicInteger tunnels) throws IOException {
		// The target is connected before anything is counted or answered. If that fails, the
		// IOException ends the handler and try (c) closes the client without an answer.
		try (Socket s = new Socket(host, port)) {
			tunnels.incrementAndGet();
			out.write(answer);
			// Target-to-client bytes are copied on a second thread while this one copies client to
			// target. When the client closes, transferTo returns and the try closes s, which ends
			// the other copy.
			new Thread(() -> {
				try {
					s.getInputStream().transferTo(out);
				} catch (IOException e) {
				}
			}).start();
			in.transferTo(s.getOutputStream());
		}
	}

	/**
	 * HTTPS (HttpsClient, HTTP.doGet) and LDAP (LDAPhelper) through an HTTP proxy that opens a
	 * CONNECT tunnel only for the Basic credentials user:pwd.
	 */
	@Test
	void httpsAndLdapTunnelThroughAProxyThatAsksForCredentials() throws Exception {
		AtomicInteger tunnels = new AtomicInteger();
		try (ServerSocket proxy = connectProxy(tunnels)) {
			NetworkConfig config = new NetworkConfig();
			config.setProxy("127.0.0.1");
			config.setProxyPort(String.valueOf(proxy.getLocalPort()));
			config.setUserProxy("user");
			config.setPasswordProxy("pwd");
			SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
			// HttpsClient goes through HttpsURLConnection here, so the default factory is swapped
			// to trust the CA and restored in finally.
			HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
			try {
				assertArrayEquals(crl, new HttpsClient(config, null).doGet(httpsBase + "ca.crl", null));
				assertEquals(1, tunnels.get());
				config.setPasswordProxy("wrong");
				// A wrong proxy password gets a 407 before any tunnel opens, so the count stays at
				// 1, and HttpsClient reports code 91008.
				assertEquals(91008, assertThrows(CapiException.class, () -> new HttpsClient(config, null).doGet(httpsBase + "ca.crl", null)).getErrorCode());
			} finally {
				HttpsURLConnection.setDefaultSSLSocketFactory(before);
			}

			zalmeno.validator.ValidatorConfig cfg = new zalmeno.validator.ValidatorConfig();
			cfg.setElement("ldap.proxy", "true");
			cfg.setElement("ldap.proxy.host", "127.0.0.1");
			cfg.setElement("ldap.proxy.port", String.valueOf(proxy.getLocalPort()));
			// The same proxy now tunnels LDAP, with type http and the proxy credentials.
			cfg.setElement("ldap.proxy.type", "http");
			cfg.setElement("ldap.proxy.user", "user");
			cfg.setElement("ldap.proxy.pass", "pwd");
			assertArrayEquals(crl, new LDAPhelper(cfg).retrieveData(ldapCrlUrl));
			assertEquals(2, tunnels.get());
			// The password is changed through the config's NetworkConfig, and the next helper
			// built from cfg must then fail.
			cfg.getNetConfiguration().setLdapPasswordProxy("wrong");
			assertThrows(NetworkException.class, () -> new LDAPhelper(cfg).retrieveData(ldapCrlUrl));
		}
	}

	/**
	 * An HTTP proxy that answers a CONNECT without the credentials user:pwd with 407, and else
	 * opens the tunnel and counts it.
	 */
	private static ServerSocket connectProxy(AtomicInteger tunnels) throws IOException {
		return proxy((in, out) -> {
			StringBuilder head = new StringBuilder();
			// The head is read one byte at a time until the blank line, or until end of stream.
			for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0;)
				head.append((char) b);
			// The header must match byte for byte, including case and CRLFs. Otherwise the proxy
			// sends 407 and returns, which closes the connection.
			if (!head.toString().contains("\r\nProxy-Authorization: Basic dXNlcjpwd2Q=\r\n")) {
				out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\nContent-Length: 0\r\n\r\n".getBytes());
				return;
			}
			// The request line "CONNECT host:port HTTP/1.1" gives host and port from its second
			// token.
			String[] target = head.toString().split(" ")[1].split(":");
			relay(in, out, target[0], Integer.parseInt(target[1]), "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(), tunnels);
		});
	}

	@Test
	void crlDownloadFallsBackFromHttpToLdap() throws Exception {
		UrlClient client = new UrlClient(new NetworkConfig(null, false));
		CRL got = zalmeno.validator.x509status.crl.CRLFilesystemCache.getInstance(new zalmeno.validator.ValidatorConfig())
				.fileSystemDownload(client, new String[] { "http://127.0.0.1:1/ca.crl", ldapCrlUrl }, 0);
		assertNotNull(got);
		// getDownloadedUrl must name the URL that actually succeeded.
		assertEquals(ldapCrlUrl, got.getDownloadedUrl());
		assertArrayEquals(crl, got.getDEREncoded());
	}

	@Test
	void onlineChainTakesTheCaCertificateFromLdap() throws Exception {
		// A CertDB with no roots, stored in the temp directory under password "pwd".
		CertDB cdb = CertDB.instanceFromList(null, dir.resolve("chain.cdb").toString(), "pwd");
		LinkedList<CertDBItem> chain = new LinkedList<>();
		// The leaf's AIA leads to the LDAP CA attribute. The chain gets just that CA, as DER equal
		// to its encoding.
		assertTrue(cdb.resolveChainOnLine(new NetworkConfig(null, false), leaf.getEncoded(), chain));
		assertEquals(1, chain.size());
		assertArrayEquals(ca.getEncoded(), chain.get(0).getCert(true));
	}

	@Test
	void onlineChainTakesTheCaCertificateFromAnUppercaseHttpPath() throws Exception {
		byte[] der = ca.getEncoded();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only the upper-case path /CA.cer is served, so the fetch must keep the case of the AIA
		// URL.
		http.createContext("/CA.cer", ex -> {
			ex.sendResponseHeaders(200, der.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(der);
			}
		});
		http.start();
		try {
			// This leaf's AIA points at the HTTP server above instead of LDAP.
			X509Certificate httpLeaf = cert(new X500Name("CN=Http Leaf,O=Test"), keys.getPublic(), false, new Extension(Extension.authorityInfoAccess, false,
					new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier,
							"http://127.0.0.1:" + http.getAddress().getPort() + "/CA.cer"))).getEncoded()));
			CertDB cdb = CertDB.instanceFromList(null, dir.resolve("http-chain.cdb").toString(), "pwd");
			LinkedList<CertDBItem> chain = new LinkedList<>();
			assertTrue(cdb.resolveChainOnLine(new NetworkConfig(null, false), httpLeaf.getEncoded(), chain));
			assertEquals(1, chain.size());
			assertArrayEquals(der, chain.get(0).getCert(true));
		} finally {
			// The server is stopped in finally even when an assertion fails.
			http.stop(0);
		}
	}

	@Test
	void httpsClientTrustsTheCasOfItsCertDb() throws Exception {
		LinkedList<X509Certificate> roots = new LinkedList<>(Arrays.asList(ca));
		// The CA is handed in through the CertDB roots, and the default SSL factory is left alone,
		// so only those roots make the HTTPS fetch work.
		HttpsClient client = new HttpsClient(CertDB.instanceFromList(roots, dir.resolve("tls.cdb").toString(), "pwd"));
		assertArrayEquals(crl, client.doGet(httpsBase + "ca.crl", null));
	}

	@Test
	void httpsHelperIgnoresTheSharedProxyWhenAskedForAPrivateOne() throws Exception {
		ConfigFile cfg = new ConfigFile(new File(dir.toFile(), "net.properties").getPath());
		// The shared proxy points at port 1, where nothing listens, so any fetch that used it
		// would fail.
		cfg.setElement("http.proxy", "true");
		cfg.setElement("http.proxy.host", "127.0.0.1");
		cfg.setElement("http.proxy.port", "1");
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
		try {
			// With true the fetch succeeds, so the shared proxy was not used. A 404 path gives
			// null.
			HTTPShelper helper = new HTTPShelper(cfg, null, true);
			assertArrayEquals(crl, helper.retrieveData(httpsBase + "ca.crl"));
			assertNull(helper.retrieveData(httpsBase + "missing.crl"));
			// With false the same URL gives null, which is the expected result when the configured
			// proxy at port 1 is used.
			assertNull(new HTTPShelper(cfg, null, false).retrieveData(httpsBase + "ca.crl"));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
		}
	}
}
