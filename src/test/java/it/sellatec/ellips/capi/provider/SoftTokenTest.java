/*
 * Builds RSA and EC keys and self-signed certificates with BouncyCastle and loads them into
 * SoftTokens, either from in-memory PKCS#12 or from a temporary folder. It then signs through the
 * Sellatec provider and checks each result with BouncyCastle or JDK verifiers. Covered are the
 * provider's Signature and KeyStore services, Crypto's DigestInfo signing, deterministic ECDSA,
 * software keys, PIN changes that persist, CSR building and ISO 9796-2 PSS signing with message
 * recovery. registerProvider runs before any test. Tests that build a token from PKCS#12 destroy
 * it in a finally block.
 */
package it.sellatec.ellips.capi.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmeno.enroll.CSRUtils;
import zalmeno.enroll.bean.CertificateFields;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

/**
 * Software tokens, the Sellatec provider's services and CSRs.
 */
public class SoftTokenTest {

	/**
	 * Protects both the PKCS#12 store and its key entry, and is the first PIN of every folder
	 * token.
	 */
	private static final String PIN = "password1";

	/**
	 * The 17 bytes that every signer and verifier here processes, so a signature made on one side
	 * can be checked on the other.
	 */
	private static final byte[] DATA = "data to be signed".getBytes(StandardCharsets.UTF_8);

	/**
	 * JUnit gives each test a fresh empty directory, so a folder token opened with "new" starts
	 * with no keys.
	 */
	@TempDir
	Path dir;

	/**
	 * The guard keeps a second run in the same JVM from adding the provider again.
	 */
	@BeforeAll
	static void registerProvider() {
		// Crypto asks for the provider by name
		if (Security.getProvider(SellatecProvider.NAME) == null) Security.addProvider(ProvUtils.sellatecProvider);
	}

	/**
	 * Always generated by BouncyCastle; size is the modulus length for RSA and the field size for
	 * EC.
	 */
	private static KeyPair keyPair(String algo, int size) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(algo, ProvUtils.bcProvider);
		kpg.initialize(size);
		return kpg.generateKeyPair();
	}

	/**
	 * Issuer and subject are the same name and the key signs its own certificate. Validity runs
	 * from 60000 ms before now to 3600000 ms after, so a clock a little behind does not make it
	 * not yet valid.
	 */
	private static X509Certificate selfSigned(KeyPair kp, String sigAlg) throws Exception {
		X500Name name = new X500Name("CN=Test");
		return new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(
				new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
						new Date(System.currentTimeMillis() + 3600000), name, kp.getPublic())
						.build(new JcaContentSignerBuilder(sigAlg).setProvider(ProvUtils.bcProvider).build(kp.getPrivate())));
	}

	/**
	 * load(null, null) creates an empty store, which setKeyEntry needs. The single entry is under
	 * alias "signer", which the tests later ask tokens and Crypto for.
	 */
	private static byte[] pkcs12(KeyPair kp, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("signer", kp.getPrivate(), PIN.toCharArray(), new X509Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, PIN.toCharArray());
		return out.toByteArray();
	}

	/**
	 * Signing always goes through the Sellatec provider and verify always through BouncyCastle, so
	 * each check compares the provider under test with an independent implementation.
	 */
	private static byte[] sign(String alg, PrivateKey key) throws Exception {
		Signature sig = Signature.getInstance(alg, ProvUtils.sellatecProvider);
		sig.initSign(key);
		sig.update(DATA);
		return sig.sign();
	}

	private static boolean verify(String alg, PublicKey key, byte[] signature) throws Exception {
		Signature sig = Signature.getInstance(alg, ProvUtils.bcProvider);
		sig.initVerify(key);
		sig.update(DATA);
		return sig.verify(signature);
	}

	@Test
	void pkcs12RsaKeySignsThroughProviderServices() throws Exception {
		KeyPair kp = keyPair("RSA", 2048);
		X509Certificate cert = selfSigned(kp, "SHA256withRSA");
		SoftToken token = new SoftToken(pkcs12(kp, cert), PIN);
		try {
			PrivateKey key = token.getPrivateKey("signer");
			assertTrue(verify("SHA256withRSA", cert.getPublicKey(), sign("SHA256withRSA", key)));
			// Algorithm names are given in different cases on each side; JCA lookups ignore case,
			// so both name the same RSA-PSS with MGF1 scheme.
			assertTrue(verify("SHA256withRSAandMGF1", cert.getPublicKey(), sign("SHA256WITHRSAANDMGF1", key)));
			assertTrue(verify("SHA3-224withRSAandMGF1", cert.getPublicKey(), sign("SHA3-224WITHRSAANDMGF1", key)));

			// the provider's own verifiers accept them too
			Signature v = Signature.getInstance("SHA256withRSA", ProvUtils.sellatecProvider);
			v.initVerify(cert.getPublicKey());
			v.update(DATA);
			assertTrue(v.verify(sign("SHA256withRSA", key)));

			// Crypto signs a DigestInfo through the "Sellatec" Cipher and verifies it back
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
					MessageDigest.getInstance("SHA-256").digest(DATA)).getEncoded(ASN1Encoding.DER);
			Crypto crypto = new Crypto();
			byte[] pkcs1 = crypto.sign("signer", digestInfo);
			crypto.verify(digestInfo, pkcs1, cert.getEncoded());
			assertTrue(verify("SHA256withRSA", cert.getPublicKey(), pkcs1));

			// KeyStore service over the token
			KeyStore ks = KeyStore.getInstance("SellatecKeyStore", ProvUtils.sellatecProvider);
			ks.load(new SellatecKeyStoreParameters(token));
			assertEquals(cert, ks.getCertificate("signer"));
			assertTrue(verify("SHA256withRSA", cert.getPublicKey(), sign("SHA256withRSA", (PrivateKey) ks.getKey("signer", null))));
		} finally {
			token.destroy();
		}
	}

	@Test
	void pkcs12EcKeySignsWithEcdsa() throws Exception {
		KeyPair kp = keyPair("EC", 256);
		X509Certificate cert = selfSigned(kp, "SHA256withECDSA");
		SoftToken token = new SoftToken(pkcs12(kp, cert), PIN);
		try {
			assertTrue(verify("SHA256withECDSA", cert.getPublicKey(), sign("SHA256withECDSA", token.getPrivateKey("signer"))));
			// deterministic ECDSA (SHA-1): on the token for its key, in software for a plain key
			Signature jdk = Signature.getInstance("SHA1withECDSA", "SunEC");
			for (byte[] det : new byte[][] { sign("ECDDSA", token.getPrivateKey("signer")), sign("ECDDSA", kp.getPrivate()) }) {
				jdk.initVerify(cert.getPublicKey());
				jdk.update(DATA);
				assertTrue(jdk.verify(det));
			}
			assertArrayEquals(sign("ECDDSA", kp.getPrivate()), sign("ECDDSA", kp.getPrivate()));
		} finally {
			token.destroy();
		}
	}

	@Test
	void ecSoftwareKeyGivesItsPublicKey() throws Exception {
		// The key is built once by generation and once from the other's encoding; each must sign
		// with its SPI key and verify with its own public key.
		PureSWKey generated = new PureSWKey("ec", KeyAlgo.EC, PIN, 256);
		// as generated, and loaded back from its PKCS#8 encoding
		for (PureSWKey key : new PureSWKey[] { generated, new PureSWKey("ec", PIN, generated.getEncoded()) }) {
			Signature sig = Signature.getInstance("SHA256withECDSA", ProvUtils.bcProvider);
			sig.initSign(key.getPrivateKeySpi());
			sig.update(DATA);
			assertTrue(verify("SHA256withECDSA", key.getPublicKey(), sig.sign()));
		}
	}

	@Test
	void folderTokenKeysSurviveChangePinAndWrongPinIsRefused() throws Exception {
		// The first token writes two keys to the folder, one generated and one imported, then
		// changes the PIN. The second token reopens the folder without "new" and must find both
		// keys under the new PIN only.
		SoftToken token = new SoftToken();
		token.initializeLib(new String[] { dir.toString(), "new" });
		token.openSession(false, PIN);
		token.genKeyPair("generated", KeyAlgo.RSA, 1, 1024, 0);
		KeyPair imported = keyPair("RSA", 1024);
		token.impCred("imported", imported.getPrivate(), 1, 0);
		token.changePIN(PIN, "newpassword");
		token.closeSession();

		SoftToken reopened = new SoftToken();
		reopened.initializeLib(new String[] { dir.toString() });
		CapiException wrong = assertThrows(CapiException.class, () -> reopened.openSession(false, PIN));
		// The old PIN no longer opens the folder after changePIN.
		assertEquals(2000, wrong.getErrorCode());

		reopened.openSession(false, "newpassword");
		for (String alias : new String[] { "generated", "imported" }) {
			assertTrue(verify("SHA256withRSA", reopened.getPublicKey(alias), sign("SHA256withRSA", reopened.getPrivateKey(alias))), alias);
		}
		// The imported key keeps its public part unchanged through storage and the PIN change.
		assertEquals(imported.getPublic(), reopened.getPublicKey("imported"));
	}

	@Test
	void certificateRequestsVerify() throws Exception {
		KeyPair kp = keyPair("RSA", 1024);
		// CSRUtils signs through the Sellatec provider; the checks cover the signature, the
		// challengePassword encoding and RDN order.
		CertificateFields fields = new CertificateFields("CN=Mario Rossi,O=Org,C=IT");
		fields.setChallengePassword("secret");
		PKCS10CertificationRequest csr = CSRUtils.generateCertificateRequest(ProvUtils.sellatecProvider, kp, fields, null);
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider).build(csr.getSubjectPublicKeyInfo())));
		// the attribute's set holds the password itself, not a set within the set
		assertEquals(new DERPrintableString("secret"), csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)[0].getAttrValues().getObjectAt(0));
		// the subject keeps the order it was written in
		assertEquals(BCStyle.CN, csr.getSubject().getRDNs()[0].getFirst().getType());

		SoftToken token = new SoftToken();
		token.initializeLib(new String[] { dir.toString(), "new" });
		token.openSession(false, PIN);
		// The token generates a fresh key for this request. In the fresh folder it is found under
		// "GenericKey0", whose public key must match the one inside the CSR.
		csr = new PKCS10CertificationRequest(token.generateCertificateRequest(KeyType.DS, KeyAlgo.RSA, 1024, "CN=Mario Rossi,C=IT", null, null));
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider).build(csr.getSubjectPublicKeyInfo())));
		assertEquals(token.getPublicKey("GenericKey0"), new org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyFactorySpi()
				.generatePublic(csr.getSubjectPublicKeyInfo()));

		// certReq returns PEM text, which PEMParser reads back as a PKCS#10 request.
		String pem = token.certReq("GenericKey0", new X500Name("CN=Renewal"));
		PKCS10CertificationRequest renewal = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
		assertTrue(renewal.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider).build(renewal.getSubjectPublicKeyInfo())));

		// the token's own PKCS#10 builder carries the key's SubjectPublicKeyInfo as it is
		PKCS10CertificationRequest direct = new PKCS10CertificationRequest(token.generatePKCS10CertificationRequest(
				new X500Name("CN=Direct"), token.getPublicKey("GenericKey0"), token.getPrivateKey("GenericKey0")));
		assertTrue(direct.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider).build(direct.getSubjectPublicKeyInfo())));
	}

	@Test
	void iso9796d2SignatureVerifiesAndRecoversMessage() throws Exception {
		KeyPair kp = keyPair("RSA", 2048);
		X509Certificate cert = selfSigned(kp, "SHA256withRSA");
		SoftToken token = new SoftToken(pkcs12(kp, cert), PIN);
		try {
			// Separate signer and verifier instances, so nothing from signing is reused in
			// verification.
			Crypto_ISO9796d2PSSSigner signer = new Crypto_ISO9796d2PSSSigner(Crypto_ISO9796d2PSSSigner.HASH_ALG_SHA256);
			byte[] signature = signer.sign("signer", new ByteArrayInputStream(DATA), 8);

			Crypto_ISO9796d2PSSSigner verifier = new Crypto_ISO9796d2PSSSigner(Crypto_ISO9796d2PSSSigner.HASH_ALG_SHA256);
			verifier.verify(new ByteArrayInputStream(DATA), signature, cert.getEncoded(), 8);
			// With a 2048-bit key the 17 bytes of DATA fit wholly in the recoverable part, so the
			// full message comes back from the signature.
			assertTrue(verifier.hasFullMessage());
			assertArrayEquals(DATA, verifier.getRecoveredMessage());

			// a change inside the recoverable part fails as any other change does
			byte[] changed = DATA.clone();
			// Flipping the lowest bit of the first byte changes only the data.
			changed[0] ^= 1;
			assertEquals(3010, assertThrows(CapiException.class,
					() -> verifier.verify(new ByteArrayInputStream(changed), signature, cert.getEncoded(), 8)).getErrorCode());

			// The signature array is changed in place, so this must follow the data-change check,
			// which needs it intact.
			signature[10] ^= 1;
			CapiException bad = assertThrows(CapiException.class,
					() -> verifier.verify(new ByteArrayInputStream(DATA), signature, cert.getEncoded(), 8));
			assertEquals(3010, bad.getErrorCode());
		} finally {
			token.destroy();
		}
	}

	@Test
	void tokenFacadeOpensASoftToken() throws Exception {
		// The facade selects the soft token by name and forwards the same folder arguments; the
		// key it generates under "key" must then be usable by Crypto.
		Token token = new Token();
		token.init("SoftToken", new String[] { dir.toString(), "new" });
		try {
			token.login(PIN);
			token.generateRSAKeyPair("key", 1, 1024, 0);
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
					MessageDigest.getInstance("SHA-256").digest(DATA)).getEncoded(ASN1Encoding.DER);
			assertTrue(verify("SHA256withRSA", token.getPublicKey("key"), new Crypto().sign("key", digestInfo)));
		} finally {
			token.destroy();
		}
	}
}
