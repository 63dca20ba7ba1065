/*
 * Drives RootUpdater end to end in each update mode against local HTTP servers. Before any test
 * runs, a static initializer starts an in-process server that serves byte arrays from the shared
 * FILES map. It also points the TSL and certdb URL system properties at that server and at a port
 * reserved for the ATSL server. Tests either build the updater in-process through updater(), which
 * rewrites the sample config, or run RootUpdaterLauncher as a child JVM through launch() inside
 * the temp folder. Trusted lists come from publishLists, nationalList and sign, using self-signed
 * keys from Signer. Results are checked in the DB service count, the report file and the log.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.ManifestSigner;
import zalmeno.tsl.sqllite.TokenManifestSigner;
import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.provider.SoftToken;
import it.sellatec.ellips.capi.tsl.TSLParserFactory;
import it.sellatec.ellips.capi.tsl.TSLPointer;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.LockApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import secretstoreutils.SecretStore;
import updateserver.CertDbUpdateServer;

/**
 * Each update mode through RootUpdaterBuilder with a launcher-style config, against servers on
 * 127.0.0.1: the stand-in update server (ATSL) and a JDK HttpServer serving trusted lists that the
 * test signs with its own key (TSL).
 */
class RootUpdaterTest {

	/**
	 * Namespace given to every tsl: element in the XML built by publishLists, pointer and
	 * nationalList.
	 */
	private static final String TSL_NS = "http://uri.etsi.org/02231/v2#";
	/**
	 * URI written into the national list's AdditionalServiceInformation; the TSL tests expect it
	 * back from the stored item's getAdditionServiceInfoUris.
	 */
	private static final String FORE_SIGNATURES = "http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures";

	/** Serves FILES by path; unknown paths give 404. */
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	/**
	 * Shared by all tests and stopped only in stop(); bound to an ephemeral port, so BASE is built
	 * from the port actually assigned.
	 */
	private static final HttpServer LISTS;
	private static final String BASE;
	/** Port of the ATSL update server, fixed before ATSLUpdater reads its URLs. */
	private static final int ATSL_PORT;

	static {
		// Any failure here surfaces as ExceptionInInitializerError, so the class fails to load and
		// no test runs.
		try {
			// Port 0 lets the OS choose a free port; backlog 0 means the system default.
			LISTS = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			LISTS.createContext("/", ex -> {
				byte[] body = FILES.get(ex.getRequestURI().getPath());
				// A length of -1 sends no body: this covers a 404 and any HEAD request, which
				// still gets 200 for a known path.
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null || "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
				try (OutputStream os = ex.getResponseBody()) {
					// The HEAD check is repeated so that no bytes are written after a response
					// with no body was declared.
					if (body != null && !"HEAD".equals(ex.getRequestMethod())) {
						os.write(body);
					}
				}
			});
			LISTS.start();
			BASE = "http://127.0.0.1:" + LISTS.getAddress().getPort();
			// Reserves a port number by binding a socket and closing it at once; the ATSL tests
			// later bind their own servers to this number.
			try (ServerSocket s = new ServerSocket(0)) {
				ATSL_PORT = s.getLocalPort();
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		// Set once for in-process updaters; child JVMs from launch() receive only the two certdb
		// URLs, passed as -D flags.
		System.setProperty("capi.tsl.customurl.eu", BASE + "/lotl.xml");
		System.setProperty("capi.tsl.customurl.ita", BASE + "/IT.xml");
		System.setProperty("capi.certdb.customurl.atrlist", BASE + "/atr");
		// Nothing listens on ATSL_PORT until a test starts a server there.
		System.setProperty("capi.certdb.customurl", "http://127.0.0.1:" + ATSL_PORT + "/sqlcdb/cert.cdb");
		System.setProperty("capi.certdb.customurl.checksum", "http://127.0.0.1:" + ATSL_PORT + "/sqlcdb/checksum.txt");
	}

	/**
	 * Each test gets a fresh folder that acts as home folder, config folder and working directory
	 * of launched processes.
	 */
	@TempDir
	Path dir;

	/**
	 * Only LISTS is stopped here; each test stops its own ATSL server in a finally block.
	 */
	@AfterAll
	static void stop() {
		LISTS.stop(0);
	}

	/**
	 * Two served certificates merged into an empty DB must give exactly 2 services, and the
	 * TSL/atslLastUpd.txt file must exist afterwards.
	 */
	@Test
	void atslDownloadsTheStandInDbAndMergesIt() throws Exception {
		File certs = certFolder(2);
		// Started on ATSL_PORT so it answers the capi.certdb.customurl URLs set in the static
		// block.
		HttpServer server = CertDbUpdateServer.start(certs, ATSL_PORT);
		try {
			RootUpdater updater = updater("ATSL", null);
			assertTrue(updater.doUpdate());
			assertEquals(2, updater.getCertificateDB().getServiceCount());
			assertTrue(report().contains("Update done"));
			assertTrue(new File(dir.toFile(), "TSL/atslLastUpd.txt").exists());
		} finally {
			// Stopped in finally so ATSL_PORT is free for the next test that binds it.
			server.stop(0);
		}
	}

	@Test
	void atslChecksumMismatchLeavesTheDbAsItWas() throws Exception {
		// A DEBUG run first builds TSL/cert.cdb with one service taken from cert_debug.cdb, giving
		// a baseline to compare against.
		RootUpdater first = updater("DEBUG", null);
		writeCdb(new File(dir.toFile(), "TSL/cert_debug.cdb"), cert("Local CA"));
		first.doUpdate();
		// Closed before its bytes are read, so the snapshot is not taken from a DB still held
		// open.
		first.getCertificateDB().close();
		byte[] before = Files.readAllBytes(dir.resolve("TSL/cert.cdb"));

		File served = writeCdb(dir.resolve("served.cdb").toFile(), cert("Remote A"), cert("Remote B"));
		// A hand-made server on ATSL_PORT serves a DB with two services, next to a fixed
		// 32-character checksum unrelated to those bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", ATSL_PORT), 0);
		byte[] cdb = Files.readAllBytes(served.toPath());
		// Each handler closes the exchange itself; the declared length equals the number of bytes
		// written.
		server.createContext("/sqlcdb/cert.cdb", ex -> { ex.sendResponseHeaders(200, cdb.length); ex.getResponseBody().write(cdb); ex.close(); });
		server.createContext("/sqlcdb/checksum.txt", ex -> { ex.sendResponseHeaders(200, 32); ex.getResponseBody().write("0123456789abcdef0123456789abcdef".getBytes()); ex.close(); });
		server.start();
		try {
			RootUpdater updater = updater("ATSL", null);
			// The update must fail, leaving one service and a file identical byte for byte to the
			// snapshot.
			assertFalse(updater.doUpdate());
			assertEquals(1, updater.getCertificateDB().getServiceCount());
			updater.getCertificateDB().close();
			assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(dir.resolve("TSL/cert.cdb"))));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void debugMergesTheLocalDbAndDeletesIt() throws Exception {
		// DEBUG mode reads cert_debug.cdb from the home folder's TSL subfolder, merges its 2
		// services and then deletes the file.
		File debugCdb = new File(dir.toFile(), "TSL/cert_debug.cdb");
		debugCdb.getParentFile().mkdirs();
		writeCdb(debugCdb, cert("Debug A"), cert("Debug B"));
		RootUpdater updater = updater("DEBUG", null);
		assertTrue(updater.doUpdate());
		assertEquals(2, updater.getCertificateDB().getServiceCount());
		assertFalse(debugCdb.exists());
	}

	@Test
	void tslWithoutManifestSignerImportsServicesAndReportsTheRefusal() throws Exception {
		Signer tslSigner = new Signer("TSL Signer IT");
		X509Certificate ca = cert("Qualified CA IT");
		// Only the IT list is published, so the list of lists points to itself (EU) and to
		// /IT.xml.
		publishLists(tslSigner, Collections.singletonMap("IT", nationalList(tslSigner, ca, false)));

		// With no ManifestSigner, the services are still imported but doUpdate returns false, and
		// the report holds the general error and the European TSL line.
		RootUpdater updater = updater("TSL", null);
		assertFalse(updater.doUpdate());
		// Looked up by the CA certificate itself; the single item is the QC service from the IT
		// list.
		List<ServiceDbItem> items = updater.getCertificateDB().queryServiceItems(new Certificate(ca));
		assertEquals(1, items.size());
		// read back from the JSON the DB stores
		assertEquals(Collections.singletonList(FORE_SIGNATURES), items.get(0).getAdditionServiceInfoUris());
		String report = report();
		assertTrue(report.contains("!!! GENERAL ERROR (see log) !!!"), report);
		assertTrue(report.contains("european TSL NOT updated"), report);
	}

	@Test
	void tslWithManifestSignerCompletesAndSignsTheManifest() throws Exception {
		Signer tslSigner = new Signer("TSL Signer IT");
		X509Certificate ca = cert("Qualified CA IT");
		publishLists(tslSigner, Collections.singletonMap("IT", nationalList(tslSigner, ca, false)));
		Signer manifest = new Signer("Manifest Signer");
		// An in-memory PKCS12 keystore, using 1234 for both the store and the key; its serialized
		// bytes feed the SoftToken.
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("signer", manifest.keys.getPrivate(), "1234".toCharArray(), new java.security.cert.Certificate[] { manifest.cert });
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		p12.store(bos, "1234".toCharArray());

		// The token password is passed to both SoftToken and TokenManifestSigner.
		RootUpdater updater = updater("TSL", new TokenManifestSigner(new SoftToken(bos.toByteArray(), "1234"), "1234"));
		assertTrue(updater.doUpdate());
		assertEquals(1, updater.getCertificateDB().queryServiceItems(new Certificate(ca)).size());
		assertTrue(report().contains(">> 1 TSL processed"));
		// The DB file is opened directly through the sqlite JDBC driver to count rows whose
		// service_id is MANIFEST.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("TSL/cert.cdb"));
				java.sql.PreparedStatement q = c.prepareStatement("select count(*) from services where service_id=?")) {
			q.setString(1, "MANIFEST");
			try (ResultSet rs = q.executeQuery()) {
				assertEquals(1, rs.getInt(1));
			}
		}
	}

	@Test
	void listWhoseSignatureDoesNotVerifyIsNotImported() throws Exception {
		Signer tslSigner = new Signer("TSL Signer");
		X509Certificate it = cert("Qualified CA IT");
		X509Certificate fr = cert("Qualified CA FR");
		// LinkedHashMap keeps IT before FR in both FILES and the pointers of the list of lists.
		Map<String, byte[]> lists = new java.util.LinkedHashMap<>();
		lists.put("IT", nationalList(tslSigner, it, false));
		// The FR list is altered after signing, so its signature no longer verifies.
		lists.put("FR", nationalList(tslSigner, fr, true));
		publishLists(tslSigner, lists);

		RootUpdater updater = updater("TSL", null);
		// The return value is not asserted; only the content of the DB matters here.
		updater.doUpdate();
		assertEquals(1, updater.getCertificateDB().queryServiceItems(new Certificate(it)).size());
		assertEquals(0, updater.getCertificateDB().queryServiceItems(new Certificate(fr)).size());
		// Only the IT service is present: 1 in total, nothing from FR.
		assertEquals(1, updater.getCertificateDB().getServiceCount());
	}

	/**
	 * The README start command, run from the temp folder with relative paths: AK mode makes the
	 * folders and the default config, -defaultCdb seeds the missing DB, and the ATSL update merges
	 * the stand-in's DB into it; a second launch leaves the existing DB alone.
	 */
	@Test
	void launcherCreatesFoldersCopiesDefaultCdbAndUpdates() throws Exception {
		// One seed service in default.cdb plus 2 served certificates gives the 3 services asserted
		// at the end.
		writeCdb(dir.resolve("default.cdb").toFile(), cert("Seed CA"));
		HttpServer server = CertDbUpdateServer.start(certFolder(2), ATSL_PORT);
		File home = dir.resolve("ak").toFile();
		try {
			// Each of the two launches must exit within 60 seconds; exit codes are not checked,
			// only the files left behind.
			for (int i = 0; i < 2; i++) {
				// The relative paths resolve against the temp folder, which is the child process's
				// working directory.
				Process p = launch("-mode", "AK", "-createFolder", "-defaultCdb", "default.cdb", "-cdbConfig", "ak/conf.ini");
				assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			}
		} finally {
			server.stop(0);
		}
		assertTrue(new File(home, "log/rootUpdater.log").exists());
		String conf = Files.readString(new File(home, "conf.ini").toPath());
		// The generated config keeps the shipped defaults forcedUpdate=false and updateMode=ATSL,
		// unlike writeConfig, which turns forcedUpdate on.
		assertTrue(conf.contains("forcedUpdate=false") && conf.contains("updateMode=ATSL"), conf);
		assertTrue(Files.readString(new File(home, "TSL/LastUpdateReport.txt").toPath()).contains("Update done"));
		try (CertDb cdb = CertDbBuilder.get().setType(CertDbType.SQLLITE).setFile(new File(home, "TSL/cert.cdb"))
				.setNetworkConfig(new NetworkConfig()).setManifestValidator(new ArubaCdbManifestValidator()).build()) {
			// 1 seed service plus 2 served services.
			assertEquals(3, cdb.getServiceCount());
		}
	}

	/** A bare config file name, launched from its folder, resolves the config folder to the working directory. */
	@Test
	void launcherAcceptsABareConfigFileName() throws Exception {
		writeConfig("DEBUG");
		writeCdb(new File(dir.toFile(), "TSL/cert_debug.cdb"), cert("Debug CA"));
		// A bare file name with no folder part, resolved from the working directory.
		assertTrue(launch("-cdbConfig", "rootupdater.properties").waitFor(60, TimeUnit.SECONDS));
		// The launcher output is the failure message, so a missing report shows why.
		assertTrue(report().contains("Update done"), Files.readString(dir.resolve("launch.out")));
	}

	@Test
	void secondLaunchExitsWhileTheLockIsHeld() throws Exception {
		File config = writeConfig("ATSL");
		String lock = new File(dir.toFile(), "TSL/rootUpdater.lck").getAbsolutePath();
		// Taking the lock in this JVM makes the child find it already held.
		assertTrue(LockApplication.lockInstance(lock));
		try {
			Process p = launch("-cdbConfig", config.getPath());
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		} finally {
			LockApplication.releaseLock(lock);
		}
		// The child logs the refusal and exits before it creates any DB.
		assertTrue(Files.readString(dir.resolve("log/rootUpdater.log")).contains("RootUpdater already opened"));
		assertFalse(new File(dir.toFile(), "TSL/cert.cdb").exists());
	}

	/**
	 * A config with encrypted passwords, an HTTP proxy and DEBUG logging to the console: the
	 * launcher decrypts the proxy password (current key order) and certdb.pwd (the older, swapped
	 * order), downloads through the proxy and migrates the old-format DB, keeping its user
	 * certificate.
	 */
	@Test
	void launcherDecryptsPasswordsAndDownloadsThroughTheProxy() throws Exception {
		// Starts from the sample config in ATSL mode; the text is rewritten further down with
		// proxy, logging and password lines.
		String config = Files.readString(writeConfig("ATSL").toPath());
		X509Certificate userCa = cert("User CA");
		// Creates the old-format DB, protected by oldSecret, at the path the config uses.
		CertDB old = CertDB.getInstance(dir.resolve("TSL/cert.cdb").toString(), "oldSecret", true, false);
		old.add(old.canImport(userCa.getEncoded()));
		old.store();

		List<String> proxied = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Basic credentials for tester:proxySecret; any other header gets a 407 challenge, after
		// which the client must resend with Proxy-Authorization.
		String expected = "Basic " + Base64.getEncoder().encodeToString("tester:proxySecret".getBytes(StandardCharsets.UTF_8));
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			if (!expected.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
				ex.sendResponseHeaders(407, -1);
				ex.close();
				return;
			}
			// Records the absolute URI the client sent, which shows the request went through this
			// proxy.
			proxied.add(ex.getRequestURI().toString());
			// Forwards with NO_PROXY so the request goes straight to the target instead of through
			// a proxy again.
			HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			c.setRequestMethod(ex.getRequestMethod());
			byte[] body = c.getInputStream().readAllBytes();
			ex.getResponseHeaders().set("Last-Modified", c.getHeaderField("Last-Modified"));
			// HEAD gets no body (-1); for other methods the declared length equals the forwarded
			// body.
			ex.sendResponseHeaders(c.getResponseCode(), "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		proxy.start();
		// Relies on the sample containing proxyType=direct, level=INFO and consoleAppender=false;
		// a missing one leaves that setting unchanged.
		Files.writeString(dir.resolve("rootupdater.properties"), config
				.replace("proxyType=direct", "proxyType=http\nproxyHost=127.0.0.1\nproxyPort=" + proxy.getAddress().getPort()
						+ "\nproxyUser=tester\nproxyPassword=" + SecretStore.CryptByPassword(ConfigParameter.USER_NAME, ConfigParameter.CRYPT_SALT, "proxySecret"))
				.replace("level=INFO", "level=DEBUG").replace("consoleAppender=false", "consoleAppender=true")
				+ "\ncertdb.pwd=" + SecretStore.CryptByPassword(ConfigParameter.CRYPT_SALT, ConfigParameter.USER_NAME, "oldSecret") + "\n");
		HttpServer server = CertDbUpdateServer.start(certFolder(2), ATSL_PORT);
		try {
			assertTrue(launch("-cdbConfig", dir.resolve("rootupdater.properties").toString()).waitFor(60, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
			proxy.stop(0);
		}
		// The certdb URL must appear among the absolute URIs the proxy received.
		assertTrue(proxied.contains(System.getProperty("capi.certdb.customurl")), proxied.toString());
		String out = Files.readString(dir.resolve("launch.out"));
		// Console output must carry the start line and DEBUG-level lines, proving the level and
		// appender changes were applied.
		assertTrue(out.contains("RootUpdater - start logger") && out.contains("[DEBUG]"), out);
		assertTrue(Files.readString(dir.resolve("TSL/LastUpdateReport.txt")).contains("Update done"), out);
		try (CertDb cdb = CertDbBuilder.get().setType(CertDbType.SQLLITE).setFile(dir.resolve("TSL/cert.cdb").toFile())
				.setNetworkConfig(new NetworkConfig()).setManifestValidator(new ArubaCdbManifestValidator()).build()) {
			// 2 served services plus the migrated user certificate give 3.
			assertEquals(3, cdb.getServiceCount());
			assertEquals(1, cdb.queryServiceItems(new Certificate(userCa)).size());
		}
	}

	@Test
	void tslParserFactoryReadsTheLocationsOfASignedList() throws Exception {
		Signer tslSigner = new Signer("LoTL Signer");
		publishLists(tslSigner, Collections.singletonMap("IT", nationalList(tslSigner, cert("Qualified CA IT"), false)));
		// Only this copy of the list of lists is signed; /lotl.xml itself stays unsigned.
		FILES.put("/lotl-signed.xml", sign(FILES.get("/lotl.xml"), tslSigner));

		List<TSLPointer> locations = new TSLParserFactory().parseListOfTSL(BASE + "/lotl-signed.xml");
		// Pointers are read in document order: the EU self-pointer first, then IT.
		assertEquals(List.of(BASE + "/lotl.xml", BASE + "/IT.xml"), locations.stream().map(TSLPointer::getUrl).toList());
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Builds the updater as the launcher does from its config: RootUpdaterBuilder, then the mode,
	 * forcedUpdate and report settings.
	 */
	private RootUpdater updater(String mode, ManifestSigner signer) throws Exception {
		// writeConfig rewrites the shared rootupdater.properties on every call, so the latest mode
		// wins.
		ValidatorConfig conf = new ValidatorConfig(writeConfig(mode).getPath());
		conf.loadConfigFile();
		// homeFolder and certdb.file in the sample are relative and are resolved against the temp
		// folder.
		String home = dir.resolve(conf.getElement("homeFolder", "")).toString();
		conf.setElement("certdb.file", dir.resolve(conf.getElement("certdb.file", "")).toString());
		RootUpdater result = RootUpdaterBuilder.get(home).withConfig(conf).setLog(LoggerFactory.getLogger("RootUpdaterTest"))
				.setManifestSigner(signer).build();
		// Always true here, because writeConfig turns forcedUpdate on.
		result.setForcedUpdate(conf.getBinElement("forcedUpdate", false));
		result.setReportFileName(conf.getElement("reportFileName", "LastUpdateReport.txt"));
		// valueOf throws IllegalArgumentException for a name that is not an UpdateMode constant.
		result.setUpdateMode(UpdateMode.valueOf(conf.getElement("updateMode", UpdateMode.ATSL.name())));
		return result;
	}

	/** The shipped sample config with the given mode, forcedUpdate on, in the temp folder. */
	private File writeConfig(String mode) throws Exception {
		// Read relative to the test JVM's working directory, so the config folder must be present
		// there.
		String sample = new String(Files.readAllBytes(new File("config/rootupdater.properties").toPath()), StandardCharsets.UTF_8);
		// Plain text replacement: without updateMode=ATSL or forcedUpdate=false in the sample, the
		// mode or the flag stays as shipped.
		sample = sample.replace("updateMode=ATSL", "updateMode=" + mode).replace("forcedUpdate=false", "forcedUpdate=true");
		// The TSL subfolder must exist before DB, report and lock files are written into it.
		new File(dir.toFile(), "TSL").mkdirs();
		File f = dir.resolve("rootupdater.properties").toFile();
		Files.write(f.toPath(), sample.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String report() throws Exception {
		return Files.readString(dir.resolve("TSL/LastUpdateReport.txt"));
	}

	private Process launch(String... args) throws Exception {
		// A fresh JVM from the current java.home and classpath; only the two certdb URLs are
		// forwarded, so the TSL URLs fall back to the config.
		List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Dcapi.certdb.customurl=" + System.getProperty("capi.certdb.customurl"),
				"-Dcapi.certdb.customurl.checksum=" + System.getProperty("capi.certdb.customurl.checksum"),
				"-cp", System.getProperty("java.class.path"), RootUpdaterLauncher.class.getName()));
		cmd.addAll(List.of(args));
		// stdout and stderr both go to launch.out in the temp folder, which the tests read for
		// console output.
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("launch.out").toFile()).start();
	}

	/**
	 * Writes n self-signed DER certificates into certs/; e.g. n = 2 gives ca0.cer and ca1.cer,
	 * served as 2 services.
	 */
	private File certFolder(int n) throws Exception {
		File folder = dir.resolve("certs").toFile();
		folder.mkdirs();
		for (int i = 0; i < n; i++) {
			Files.write(new File(folder, "ca" + i + ".cer").toPath(), cert("Served CA " + i).getEncoded());
		}
		return folder;
	}

	/**
	 * Builds a SQLite CertDb holding one QC service per certificate; try-with-resources closes it
	 * before the file is used elsewhere.
	 */
	private static File writeCdb(File file, X509Certificate... certs) throws Exception {
		file.getParentFile().mkdirs();
		try (CertDb cdb = CertDbBuilder.get().setType(CertDbType.SQLLITE).setFile(file).setNetworkConfig(new NetworkConfig())
				.setManifestValidator(new ArubaCdbManifestValidator()).build()) {
			for (X509Certificate c : certs) {
				cdb.importService(new X509ServiceDbItem(new Certificate(c), TSLServiceTypeIdentifiers.QC));
			}
		}
		return file;
	}

	private static X509Certificate cert(String cn) throws Exception {
		return new Signer(cn).cert;
	}

	/** A self-signed CA key pair. */
	private static final class Signer {
		final KeyPair keys;
		final X509Certificate cert;

		Signer(String cn) throws Exception {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			keys = kpg.generateKeyPair();
			X500Name name = new X500Name("CN=" + cn + ",O=Test,C=IT");
			Date now = new Date();
			// The serial comes from System.nanoTime, so it varies between calls; validity runs
			// from one day back to 365 days ahead.
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
					new Date(now.getTime() - 86400000L), new Date(now.getTime() + 365 * 86400000L), name, keys.getPublic());
			// Critical basicConstraints with cA=true marks the certificate as a CA.
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		}
	}

	/**
	 * Publishes the signed national lists and an unsigned list of lists that points to each of them
	 * (declaring the TSL signer's certificate) and back to itself as territory EU.
	 */
	private static void publishLists(Signer tslSigner, Map<String, byte[]> lists) throws Exception {
		// The EU pointer back to /lotl.xml comes first, before any national pointer.
		StringBuilder pointers = new StringBuilder(pointer("EU", BASE + "/lotl.xml", tslSigner.cert));
		for (Map.Entry<String, byte[]> e : lists.entrySet()) {
			// Each national list is served at /<territory>.xml, e.g. /IT.xml; FILES is static, so
			// entries from earlier tests stay served.
			FILES.put("/" + e.getKey() + ".xml", e.getValue());
			pointers.append(pointer(e.getKey(), BASE + "/" + e.getKey() + ".xml", tslSigner.cert));
		}
		// Replaces any earlier /lotl.xml; it lists only this call's pointers and carries no
		// signature.
		FILES.put("/lotl.xml", ("<tsl:TrustServiceStatusList xmlns:tsl=\"" + TSL_NS + "\"><tsl:SchemeInformation>"
				+ "<tsl:TSLSequenceNumber>1</tsl:TSLSequenceNumber><tsl:SchemeTerritory>EU</tsl:SchemeTerritory>"
				+ "<tsl:ListIssueDateTime>2024-01-01T00:00:00Z</tsl:ListIssueDateTime>"
				+ "<tsl:PointersToOtherTSL>" + pointers + "</tsl:PointersToOtherTSL></tsl:SchemeInformation>"
				+ "</tsl:TrustServiceStatusList>").getBytes(StandardCharsets.UTF_8));
	}

	private static String pointer(String territory, String url, X509Certificate signer) throws Exception {
		// Each pointer carries the signer certificate as the list's digital identity, then the
		// list location, the territory and the TSL MIME type.
		return "<tsl:OtherTSLPointer><tsl:ServiceDigitalIdentities><tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>"
				+ Base64.getEncoder().encodeToString(signer.getEncoded())
				+ "</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity></tsl:ServiceDigitalIdentities>"
				+ "<tsl:TSLLocation>" + url + "</tsl:TSLLocation><tsl:AdditionalInformation>"
				+ "<tsl:OtherInformation><tsl:SchemeTerritory>" + territory + "</tsl:SchemeTerritory></tsl:OtherInformation>"
				+ "<tsl:OtherInformation><ns3:MimeType xmlns:ns3=\"http://uri.etsi.org/02231/v2/additionaltypes#\">application/vnd.etsi.tsl+xml</ns3:MimeType></tsl:OtherInformation>"
				+ "</tsl:AdditionalInformation></tsl:OtherTSLPointer>";
	}

	/**
	 * A national list with one granted CA/QC service for ca, signed by signer with an enveloped
	 * XMLDSig; tampered changes the service name after signing.
	 */
	private static byte[] nationalList(Signer signer, X509Certificate ca, boolean tampered) throws Exception {
		// One TSP with one granted CA/QC service whose digital identity is ca, plus a critical
		// extension carrying FORE_SIGNATURES.
		String xml = "<tsl:TrustServiceStatusList xmlns:tsl=\"" + TSL_NS + "\" Id=\"tsl\"><tsl:SchemeInformation>"
				+ "<tsl:TSLSequenceNumber>7</tsl:TSLSequenceNumber><tsl:ListIssueDateTime>2024-01-01T00:00:00Z</tsl:ListIssueDateTime>"
				+ "</tsl:SchemeInformation><tsl:TrustServiceProviderList><tsl:TrustServiceProvider>"
				+ "<tsl:TSPInformation><tsl:TSPName><tsl:Name xml:lang=\"en\">Test TSP</tsl:Name></tsl:TSPName></tsl:TSPInformation>"
				+ "<tsl:TSPServices><tsl:TSPService><tsl:ServiceInformation>"
				+ "<tsl:ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/CA/QC</tsl:ServiceTypeIdentifier>"
				+ "<tsl:ServiceName><tsl:Name xml:lang=\"en\">Test QC service</tsl:Name></tsl:ServiceName>"
				+ "<tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>" + Base64.getEncoder().encodeToString(ca.getEncoded())
				+ "</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity>"
				+ "<tsl:ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</tsl:ServiceStatus>"
				+ "<tsl:StatusStartingTime>2020-01-01T00:00:00Z</tsl:StatusStartingTime>"
				+ "<tsl:ServiceInformationExtensions><tsl:Extension Critical=\"true\"><tsl:AdditionalServiceInformation>"
				+ "<tsl:URI xml:lang=\"en\">" + FORE_SIGNATURES + "</tsl:URI></tsl:AdditionalServiceInformation></tsl:Extension>"
				+ "</tsl:ServiceInformationExtensions></tsl:ServiceInformation></tsl:TSPService></tsl:TSPServices>"
				+ "</tsl:TrustServiceProvider></tsl:TrustServiceProviderList></tsl:TrustServiceStatusList>";
		byte[] signed = sign(xml.getBytes(StandardCharsets.UTF_8), signer);
		// The edit is made on the serialized text after signing, so the digest no longer matches
		// the changed ServiceName.
		return tampered ? new String(signed, StandardCharsets.UTF_8).replace("Test QC service", "Changed after signing").getBytes(StandardCharsets.UTF_8) : signed;
	}

	/** Signs the document with an enveloped XMLDSig (exclusive c14n, RSA-SHA256, X509Data). */
	private static byte[] sign(byte[] xml, Signer signer) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// XMLDSig needs a namespace-aware DOM.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		Element root = doc.getDocumentElement();

		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		// URI "" covers the whole document; the enveloped transform leaves the Signature element
		// out of the digest, and exclusive c14n follows.
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
				List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		// The KeyInfo carries the signer certificate as X509Data; with root as the parent, the
		// Signature is appended as the root's last child.
		f.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(signer.cert))))).sign(new DOMSignContext(signer.keys.getPrivate(), root));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity Transformer serializes the signed DOM back to bytes.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}
}
