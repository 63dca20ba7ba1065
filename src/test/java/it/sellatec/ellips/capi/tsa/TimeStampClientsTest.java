/*
 * Starts a local TsaServer that signs with a freshly made self-signed RSA certificate, serves HTTP
 * and TCP on free loopback ports, and accepts only USER with an empty password. It then checks
 * that every time-stamp client and both TSD builders return tokens over DATA that this certificate
 * signed. The static server, tsaCert, url and tcpPort are set once in start before any test runs
 * and are read by all of them. The helpers tsaData, options and tcpClient build each client's
 * inputs, and assertCoversData is the common check. The error test pins the code each client
 * reports when the server rejects a request.
 */
package it.sellatec.ellips.capi.tsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.dts.ARSSDTSClient;
import zalmeno.dts.Client;
import zalmeno.dts.DTSClient;
import zalmeno.dts.DTSClientFactory;
import zalmeno.dts.TimeStampToken;
import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ByteOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tsaserver.TsaServer;

/**
 * Time stamps from the stand-in TSA (tsaserver.TsaServer) through every client, and TSD files.
 */
class TimeStampClientsTest {

	/**
	 * The server is built with POLICY alone, and every test that asks for OTHER_POLICY expects a
	 * rejection.
	 */
	static final String POLICY = "1.3.6.1.4.1.99999.1.1";
	static final String OTHER_POLICY = "1.3.6.1.4.1.99999.1.2";
	static final String USER = "tsauser";
	/**
	 * assertCoversData compares every token's imprint with the SHA-256 digest of these bytes.
	 */
	static final byte[] DATA = "documento da marcare".getBytes(StandardCharsets.UTF_8);

	/**
	 * Static, so one directory serves the whole class; only createTsdFromFiles writes to it.
	 */
	@TempDir
	static File dir;

	static TsaServer server;
	static X509Certificate tsaCert;
	static String url;
	static int tcpPort;

	@BeforeAll
	static void start() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Test TSA,O=Test,C=IT");
		// Issuer and subject are the same name, so the certificate is self-signed. It is valid
		// from an hour ago (3600000 ms) to a day ahead (86400000 ms), so a little clock skew
		// cannot make it not yet valid.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
				new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
		// BouncyCastle's TimeStampToken.validate, called in assertCoversData, accepts a signing
		// certificate only if it carries this critical time-stamping extended key usage.
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		tsaCert = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		server = new TsaServer(keys.getPrivate(), new X509Certificate[] { tsaCert }, POLICY);
		// The password is empty, so the TSD overload that takes one credential string gets in too.
		server.setCredentials(USER, "");
		// Port 0 lets the system pick a free port, and the port that startHttp returns goes into
		// url. startTcp works the same way for the TCP listener.
		url = "http://127.0.0.1:" + server.startHttp(0) + "/tsa";
		tcpPort = server.startTcp(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * The four empty strings fill the TSAData slots that these tests do not use. setDtsClient is
	 * called only for a non-null class name, so a null leaves TSAData's own default in place.
	 */
	static TSAData tsaData(String policy, String password, String dtsClient) {
		TSAData data = new TSAData(url, "", policy, USER, password, "", "");
		if (dtsClient != null)
			data.setDtsClient(dtsClient);
		return data;
	}

	/** The token covers DATA and is signed by the stand-in's certificate. */
	static void assertCoversData(org.bouncycastle.tsp.TimeStampToken tst) throws Exception {
		// The imprint must be SHA-256 for this to match, which is why every request here that uses
		// this check asks for SHA-256. validate then throws if the signature does not verify with
		// tsaCert.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), tst.getTimeStampInfo().getMessageImprintDigest());
		tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
	}

	/**
	 * SHA256 keeps the imprint in line with assertCoversData. A null policy is passed through
	 * unchanged, as the ARSS error case does.
	 */
	static TimeStampOptions options(DTSClient client, String policy) {
		TimeStampOptions options = new TimeStampOptions();
		options.setTSAClient(client);
		options.setTSAPolicy(policy);
		options.setTSADigestAlgorithm(DigestAlgorithm.SHA256);
		options.setTSACertReq(true);
		return options;
	}

	static Client tcpClient() throws Exception {
		Client client = new Client();
		client.setServer("127.0.0.1", tcpPort);
		return client;
	}

	@Test
	void getMarkAnswersOverHttp() throws Exception {
		// The response token must cover DATA and carry POLICY back from the server.
		TimeStampResponse response = TSAUtil.getMark(new ByteArrayInputStream(DATA), true, tsaData(POLICY, "", null), new NetworkConfig());
		assertCoversData(response.getTimeStampToken());
		assertEquals(POLICY, response.getTimeStampToken().getTimeStampInfo().getPolicy().getId());
	}

	/** Every client, built directly or by DTSClientFactory, through TimeStampGenerator. */
	@Test
	void everyClientStampsThroughTimeStampGenerator() throws Exception {
		// LinkedHashMap keeps the clients in insertion order. Each key is also the failure message
		// of the compare assertion, so a failing client is named.
		Map<String, DTSClient> clients = new LinkedHashMap<>();
		// No client class is set, and the second and third arguments are null.
		clients.put("factory default (Aruba)", DTSClientFactory.createDTSClient(tsaData(POLICY, "", null), null, null));
		clients.put("InfoCert", new InfoCertDTSClient(tsaData(POLICY, "", null)));
		clients.put("TCP", tcpClient());
		clients.put("ARSS", new ARSSDTSClient(url, USER, ""));
		// The factory passes its third argument to AutomaticDTSClient as the client user.
		clients.put("factory Automatic", DTSClientFactory.createDTSClient(
				tsaData(POLICY, "", AutomaticDTSClient.class.getName()), new NetworkConfig(), USER));
		for (Map.Entry<String, DTSClient> e : clients.entrySet()) {
			byte[] token = TimeStampGenerator.timestamp(options(e.getValue(), POLICY), new ByteArrayInputStream(DATA));
			// The raw token bytes are parsed into the library's TimeStampToken. compare checks it
			// against DATA, and getInternalTst exposes the BouncyCastle token for the signature
			// check.
			TimeStampToken tst = new TimeStampToken(token);
			assertTrue(tst.compare(DATA, false), e.getKey());
			assertCoversData(tst.getInternalTst());
		}
	}

	/** The TCP client takes the Java name of the digest. */
	@Test
	void tcpClientStampsWithJavaDigestName() throws Exception {
		// Here the digest is the JCA name "SHA-256", whereas the generator path takes a
		// DigestAlgorithm.
		TimeStampToken tst = tcpClient().timeStamp(POLICY, "SHA-256", DATA);
		assertCoversData(tst.getInternalTst());
		assertEquals(POLICY, tst.getPolicyId());
	}

	@Test
	void proxyClientStampsAHash() throws Exception {
		AutomaticDTSClient client = new AutomaticDTSClient(tsaData(POLICY, "", null), new NetworkConfig(), USER);
		client.setTimeout(10000);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		// The digest is computed here, so the client only sends it. Nonce 42 must come back
		// unchanged in the token.
		TimeStampToken tst = client.timeStampHash(null, DigestAlgorithm.SHA256.getId(), hash, BigInteger.valueOf(42), true);
		assertCoversData(tst.getInternalTst());
		assertEquals(BigInteger.valueOf(42), tst.getNonce());
		// the content is hashed with the digest algorithm asked for
		TimeStampOptions sha512 = options(client, POLICY);
		// With SHA-512 the imprint is no longer SHA-256, so assertCoversData would fail. Only
		// compare is used, and it must rehash DATA with the token's own algorithm.
		sha512.setTSADigestAlgorithm(DigestAlgorithm.SHA512);
		assertTrue(new TimeStampToken(client.stampEx(new ByteArrayInputStream(DATA), sha512)).compare(DATA, false));
	}

	@Test
	void badCredentialsComeBackAsTheirCode() {
		// The server's password is the empty string set in start, so "wrong" is refused.
		TSAException e = assertThrows(TSAException.class,
				() -> new ArubaDTSClient(tsaData(POLICY, "wrong", null)).timeStamp(POLICY, "SHA-256", DATA));
		// getCodeName gives the enum constant's name, so valueOf turns it back into the constant.
		assertEquals(TSAMessageEnum.ACCOUNT_BAD_CREDENTIALS, TSAMessageEnum.valueOf(e.getCodeName()));
	}

	/** A TSA rejection (unknown policy, bad credentials, unknown user) is each client's error. */
	@Test
	void tsaErrorsAreTheClientsErrors() throws Exception {
		// The server knows only POLICY, so OTHER_POLICY is refused. InfoCert reports that as
		// INTERNAL_ERROR.
		TSAException infoCert = assertThrows(TSAException.class,
				() -> new InfoCertDTSClient(tsaData(OTHER_POLICY, "", null)).getMark(new ByteArrayInputStream(DATA), true));
		assertEquals(TSAMessageEnum.INTERNAL_ERROR, TSAMessageEnum.valueOf(infoCert.getCodeName()));

		Client tcp = tcpClient();
		// The TCP client raises a plain CapiException with code 1003 rather than a TSAException.
		CapiException onTcp = assertThrows(CapiException.class, () -> tcp.timeStamp(OTHER_POLICY, "SHA-256", DATA));
		assertEquals(1003, onTcp.getErrorCode());

		// A wrong password with no policy set; TimeStampGenerator passes the ARSS failure on as
		// INTERNAL_ERROR.
		TSAException arss = assertThrows(TSAException.class, () -> TimeStampGenerator
				.timestamp(options(new ARSSDTSClient(url, USER, "wrong"), null), new ByteArrayInputStream(DATA)));
		assertEquals(TSAMessageEnum.INTERNAL_ERROR, TSAMessageEnum.valueOf(arss.getCodeName()));

		// The AutomaticDTSClient is built with a null NetworkConfig here. Both of its failures
		// come back as AUTOMATIC_TIMESTAMP_ERROR.
		AutomaticDTSClient proxy = new AutomaticDTSClient(tsaData(OTHER_POLICY, "", null), null, USER);
		TSAException onProxy = assertThrows(TSAException.class,
				() -> proxy.timeStamp(OTHER_POLICY, "SHA-256", DATA));
		assertEquals(TSAMessageEnum.AUTOMATIC_TIMESTAMP_ERROR, TSAMessageEnum.valueOf(onProxy.getCodeName()));
		// The server has credentials only for USER, so the client user "nobody" is refused.
		TSAException unknownUser = assertThrows(TSAException.class, () -> new AutomaticDTSClient(
				tsaData(POLICY, "", null), null, "nobody").getMark(new ByteArrayInputStream(DATA), true));
		assertEquals(TSAMessageEnum.AUTOMATIC_TIMESTAMP_ERROR, TSAMessageEnum.valueOf(unknownUser.getCodeName()));
	}

	/** The overload with URL, policy and one credential puts each in its TSAData slot. */
	@Test
	void createTsdHoldsContentAndAVerifyingToken() throws Exception {
		ValidatorConfig config = new ValidatorConfig();
		config.setNetConfiguration(new NetworkConfig());
		ByteOutputHandler out = new ByteOutputHandler();
		// The digest is "SHA-256", and the file name and MIME type go into the TSD.
		TSDUtils.createTsd(new ByteInputHandler(DATA), out, url, POLICY, USER, "SHA-256", "doc.txt", "text/plain", config, true);
		CMSTimeStampedData tsd = new CMSTimeStampedData(out.getData());
		assertArrayEquals(DATA, tsd.getContent());
		assertEquals("doc.txt", tsd.getFileName());
		// Exactly one token is expected in the TSD.
		assertEquals(1, tsd.getTimeStampTokens().length);
		assertCoversData(tsd.getTimeStampTokens()[0]);
		// validate checks that the embedded token's imprint equals the SHA-256 digest of the
		// content.
		tsd.validate(new JcaDigestCalculatorProviderBuilder().build(), MessageDigest.getInstance("SHA-256").digest(DATA));
	}

	/** The file based createTsd gets its token through TSAUtil with a ConfigParameter. */
	@Test
	void createTsdFromFiles() throws Exception {
		File in = new File(dir, "in.txt");
		File out = new File(dir, "out.tsd");
		Files.write(in.toPath(), DATA);
		ConfigParameter config = new ConfigParameter(1);
		config.setTSAUrl(url);
		config.setTSAUser(USER);
		// This is the empty password the server accepts.
		config.setTSAPassword("");
		config.setTSAPolicy(POLICY);
		TSDUtils.createTsd(in.getPath(), out.getPath(), "in.txt", "text/plain", config);
		CMSTimeStampedData tsd = new CMSTimeStampedData(Files.readAllBytes(out.toPath()));
		assertArrayEquals(DATA, tsd.getContent());
		assertCoversData(tsd.getTimeStampTokens()[0]);
		// After a successful run no file with the .parted suffix may remain next to the output.
		assertTrue(!new File(dir, "out.tsd.parted").exists());
	}

	/** With the full check, a token over other data is refused. */
	@Test
	void fullCheckRefusesATokenOverOtherData() throws Exception {
		// The token covers "altro", not DATA. It is taken as raw bytes so that createTsd receives
		// a prebuilt token.
		byte[] raw = tcpClient().timeStamp(POLICY, "SHA-256", "altro".getBytes(StandardCharsets.UTF_8)).toByteArray(false, true);
		// The final true asks for the full check. The assertion accepts any exception type, but
		// its cause must be a CapiException.
		Exception e = assertThrows(Exception.class, () -> TSDUtils.createTsd(new ByteInputHandler(DATA),
				new ByteOutputHandler(), raw, "doc.txt", null, null, true));
		assertInstanceOf(CapiException.class, e.getCause());
	}
}
