/*
 * Provides a one-level PKI for validator tests, with a self-signed root CA and end-entity
 * certificates it signs, each with its own serial. It also writes a SQLite certificate DB that
 * lists the root as a QC service. A local HTTP server answers OCSP and CRL requests, both signed
 * with the same CA key. Tests issue a certificate whose URLs point at the address
 * startRevocationServer returns, add its serial to revoked, and build a Validator from the config
 * that config writes. The server reads revoked on each request, so additions show up in the next
 * answer; stop shuts it down.
 */
package zalmeno.validator;

import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.SqlLiteCdb;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test PKI: a root CA, certificates it issues, a certificate DB trusting it and a validator over
 * that DB.
 */
class ValidatorTestPki {

	/**
	 * One day in milliseconds, the unit of every validity and revocation date here.
	 */
	static final long DAY = 86400000L;

	final KeyPair caKeys = keys();
	final X509Certificate ca;
	/**
	 * Serial counter: the root takes 1 and each issue call the next, so the certificates of one
	 * instance never share a serial, which the OCSP and CRL answers are keyed on.
	 */
	private long serial = 1;

	ValidatorTestPki() throws Exception {
		// Adding BouncyCastle again in later instances is harmless, since addProvider skips a
		// provider name already installed.
		Security.addProvider(new BouncyCastleProvider());
		X500Name name = new X500Name("CN=Test Root CA,O=Test,C=IT");
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		// The root runs from ten days back for 3650 days, wider than any issued certificate's
		// single year.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - 10 * DAY),
				new Date(System.currentTimeMillis() + 3650 * DAY), name, caKeys.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		// keyCertSign and cRLSign match what this key does: it signs the issued certificates and
		// the CRLs served below.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(caKeys.getPublic()));
		ca = sign(b, caKeys.getPrivate());
	}

	/**
	 * New 2048-bit RSA pair; checked exceptions become IllegalStateException so callers can use it
	 * inside expressions.
	 */
	static KeyPair keys() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An end-entity certificate; tsa makes it a time-stamping one. ocspUrl and crlUrl, when not
	 * null, go to its AIA and CDP; extra extensions are added as they are.
	 */
	X509Certificate issue(String cn, KeyPair keys, boolean tsa, String ocspUrl, String crlUrl, Extension... extra) throws Exception {
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		// Passing the CA certificate makes the builder take its subject as the issuer name.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - DAY),
				new Date(System.currentTimeMillis() + 365 * DAY), new X500Name("CN=" + cn + ",O=Test,C=IT"), keys.getPublic());
		b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(ca));
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(keys.getPublic()));
		// Time-stamping certificates get digitalSignature plus a critical timeStamping extended
		// key usage; the others get digitalSignature and nonRepudiation.
		if (tsa) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		} else {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		}
		if (ocspUrl != null) {
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
		}
		if (crlUrl != null) {
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
		}
		// Callers that supply their own CDP here pass crlUrl as null, so the extension appears
		// only once.
		for (Extension e : extra) {
			b.addExtension(e);
		}
		return sign(b, caKeys.getPrivate());
	}

	static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}

	/**
	 * A validator over a new certificate DB, in dir, that trusts the CA; extra settings as
	 * key/value pairs.
	 */
	Validator validator(File dir, String... settings) throws Exception {
		// Each call writes a new certificate DB into dir, so each validator should get its own
		// directory.
		return new Validator(config(dir, settings), null);
	}

	/** The config of {@link #validator}, with its certificate DB. */
	ValidatorConfig config(File dir, String... settings) throws Exception {
		dir.mkdirs();
		File cdb = new File(dir, "cert.cdb");
		// The DB is created, given the root as a QC service and closed before the Validator opens
		// the same file through certdb.file.
		SqlLiteCdb db = new SqlLiteCdb(new NetworkConfig(null, false), cdb, new ArubaCdbManifestValidator());
		db.importService(new X509ServiceDbItem(new Certificate(ca), TSLServiceTypeIdentifiers.QC));
		db.close();
		ValidatorConfig cfg = new ValidatorConfig();
		cfg.setElement("certdb.file", cdb.getAbsolutePath());
		cfg.setElement("x509StatusService.cacheEnabled", "false");
		// Settings are read as alternating key and value pairs, applied after the two defaults
		// above; an odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < settings.length; i += 2) {
			cfg.setElement(settings[i], settings[i + 1]);
		}
		return cfg;
	}

	static InputHandler input(byte[] data, String name) {
		try {
			// Checked exceptions from the builder become IllegalStateException.
			return DataHandlerBuilder.get().setBytes(data).setName(name).buildInput();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * OCSP (POST /ocsp) and CRL (GET /crl) of the CA on 127.0.0.1; the serials in revoked are
	 * revoked in both.
	 */
	final java.util.Set<BigInteger> revoked = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private com.sun.net.httpserver.HttpServer server;

	String startRevocationServer() throws Exception {
		// Port 0 lets the system pick a free port; the returned URL carries it.
		server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ocsp", ex -> {
			try {
				org.bouncycastle.cert.ocsp.OCSPReq req = new org.bouncycastle.cert.ocsp.OCSPReq(ex.getRequestBody().readAllBytes());
				// The responder id is built from the CA public key through a SHA-1 digest
				// calculator.
				org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder b = new org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder(caKeys.getPublic(),
						new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build().get(org.bouncycastle.cert.ocsp.CertificateID.HASH_SHA1));
				// A nonce in the request is echoed in the response extensions; without one, the
				// response carries none.
				if (req.getExtension(org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce) != null) {
					b.setResponseExtensions(new org.bouncycastle.asn1.x509.Extensions(req.getExtension(org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce)));
				}
				for (org.bouncycastle.cert.ocsp.Req r : req.getRequestList()) {
					// Any requested serial found in revoked is answered revoked one day ago for
					// keyCompromise, any other as good; this-update is now and next-update one day
					// on.
					b.addResponse(r.getCertID(), revoked.contains(r.getCertID().getSerialNumber())
							? new org.bouncycastle.cert.ocsp.RevokedStatus(new Date(System.currentTimeMillis() - DAY), org.bouncycastle.asn1.x509.CRLReason.keyCompromise)
							: org.bouncycastle.cert.ocsp.CertificateStatus.GOOD, new Date(), new Date(System.currentTimeMillis() + DAY));
				}
				// Signed with the CA key and carrying the CA certificate, so a client can check
				// the response signature.
				org.bouncycastle.cert.ocsp.BasicOCSPResp basic = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()),
						new org.bouncycastle.cert.X509CertificateHolder[] { new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(ca) }, new Date());
				reply(ex, "application/ocsp-response", new org.bouncycastle.cert.ocsp.OCSPRespBuilder().build(org.bouncycastle.cert.ocsp.OCSPRespBuilder.SUCCESSFUL, basic).getEncoded());
			} catch (Exception e) {
				// Any failure, such as an unparsable request, gives status 500 with no body.
				ex.sendResponseHeaders(500, -1);
			}
		});
		server.createContext("/crl", ex -> {
			try {
				// This-update is one second back and next-update one day on; the CRL lists every
				// serial in revoked at request time.
				org.bouncycastle.cert.X509v2CRLBuilder b = new org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder(ca, new Date(System.currentTimeMillis() - 1000));
				b.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
				for (BigInteger s : revoked) {
					b.addCRLEntry(s, new Date(System.currentTimeMillis() - DAY), org.bouncycastle.asn1.x509.CRLReason.keyCompromise);
				}
				reply(ex, "application/pkix-crl", b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	void stop() {
		// Does nothing if startRevocationServer was never called.
		if (server != null) {
			server.stop(0);
		}
	}

	private static void reply(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// Headers with the exact body length go out before the body, and close ends the exchange.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static ASN1ObjectIdentifier policy() {
		return new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1");
	}
}
