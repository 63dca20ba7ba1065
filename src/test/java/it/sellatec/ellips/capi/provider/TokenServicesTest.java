/*
 * Tests the Token facade and the project's JCA provider over software tokens kept in a per-test
 * temporary folder, so no hardware is needed. The token tests get their own logged-in Token from
 * loggedInToken, which the AfterEach hook destroys, while the SoftToken tests construct SoftToken
 * directly. Certificates are issued with Bouncy Castle for the token's public keys, and CSRs and
 * signatures are checked with the Bouncy Castle provider, so the checks do not rely on the code
 * under test. PreparedToken is exercised in two phases: first it returns the bytes to sign, then
 * it returns a signature made outside the provider.
 */
package it.sellatec.ellips.capi.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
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
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

/**
 * Token facade and provider services over software tokens: CSR, certificate install and PKCS#12
 * export, data objects, the provider's RSA cipher, PSS signatures and PreparedToken's two phases.
 */
public class TokenServicesTest {

	/**
	 * Password of each software token created in the temporary folder.
	 */
	private static final String PIN = "password1";
	private static final byte[] DATA = "data to be signed".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	/**
	 * Set by loggedInToken so destroyToken can release it; tests also keep it in a local variable
	 * with the same name.
	 */
	private Token token;

	@AfterEach
	void destroyToken() throws Exception {
		if (token != null) token.destroy();
	}

	private Token loggedInToken() throws Exception {
		token = new Token();
		// Sets up a software token in this test's own folder with the "new" option, so tests never
		// share token files.
		token.init("SoftToken", new String[] { dir.toString(), "new" });
		token.login(PIN);
		return token;
	}

	@BeforeAll
	static void registerProvider() {
		// Crypto asks for the provider by name
		if (Security.getProvider(SellatecProvider.NAME) == null) Security.addProvider(ProvUtils.sellatecProvider);
	}

	/**
	 * Issues a certificate from CN=CA signed by caKey, valid from one minute ago for one hour,
	 * with a critical nonRepudiation key usage; passing the subject's own private key as caKey
	 * gives a self-signed certificate.
	 */
	private static X509Certificate issue(X500Name subject, PublicKey pub, PrivateKey caKey) throws Exception {
		return new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(
				new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.TEN, new Date(System.currentTimeMillis() - 60000),
						new Date(System.currentTimeMillis() + 3600000), subject, pub)
						.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation))
						.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(ProvUtils.bcProvider).build(caKey)));
	}

	/**
	 * Accepts a CSR either as PEM text or as DER bytes, because the calls under test return one
	 * form or the other. It asserts that the CSR's self-signature is valid and then returns it.
	 */
	private static PKCS10CertificationRequest verifiedCsr(Object csr) throws Exception {
		PKCS10CertificationRequest req = csr instanceof String
				? (PKCS10CertificationRequest) new PEMParser(new StringReader((String) csr)).readObject()
				: new PKCS10CertificationRequest((byte[]) csr);
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider).build(req.getSubjectPublicKeyInfo())));
		return req;
	}

	/**
	 * Verifies over DATA with the Bouncy Castle provider under the given algorithm name, including
	 * the PSS names.
	 */
	private static boolean verify(String alg, PublicKey key, byte[] signature) throws Exception {
		Signature sig = Signature.getInstance(alg, ProvUtils.bcProvider);
		sig.initVerify(key);
		sig.update(DATA);
		return sig.verify(signature);
	}

	@Test
	void csrCertificateInstallExportAndRenewal() throws Exception {
		Token token = loggedInToken();
		token.generateRSAKeyPair("key", 1, 1024, 0);
		PKCS10CertificationRequest csr = verifiedCsr(token.certificateRequest("key", null, "Mario Rossi", "Org", "U1", "U2", null,
				"Roma", null, "IT", "m@x.it", "desc"));
		// default RDN order "E,D,CN,OU3,OU2,OU1,O,L,ST,C"; blank fields left out
		assertEquals("E=m@x.it,DESCRIPTION=desc,CN=Mario Rossi,OU=U2,OU=U1,O=Org,L=Roma,C=IT", csr.getSubject().toString());
		// The CSR must carry the public key of the token key named key.
		assertArrayEquals(token.getPublicKey("key").getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());

		// the CA's certificate finds its key on the token by public key
		PublicKey pub = token.getPublicKey("key");
		// The certificate's subject differs from the CSR's, so only the public key links the
		// certificate to the token key.
		X509Certificate cert = issue(new X500Name("CN=Mario Rossi,C=IT"), pub, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		token.installCertificate(new Certificate(cert));

		KeyStore p12 = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		// The PKCS#12 export is protected with pw and is expected to hold both the certificate and
		// the private key under the alias key.
		p12.load(new ByteArrayInputStream(token.exportPKCS12("key", "pw")), "pw".toCharArray());
		assertEquals(cert, p12.getCertificate("key"));
		Signature s = Signature.getInstance("SHA256withRSA", ProvUtils.bcProvider);
		s.initSign((PrivateKey) p12.getKey("key", "pw".toCharArray()));
		s.update(DATA);
		// A signature made with the exported key verifies under the token's public key, which
		// shows the export holds the token's private key.
		assertTrue(verify("SHA256withRSA", pub, s.sign()));

		// renewal with a new key pair under "key_NEW", same subject
		PKCS10CertificationRequest renewal = verifiedCsr(token.requestRenewal("key", true, null, 0));
		// The renewal request copies the subject of the installed certificate, not the subject of
		// the first CSR.
		assertEquals("CN=Mario Rossi,C=IT", renewal.getSubject().toString());
		assertArrayEquals(token.getPublicKey("key_NEW").getEncoded(), renewal.getSubjectPublicKeyInfo().getEncoded());
	}

	@Test
	void dataObjectsAreStoredReplacedRenamedAndDeleted() throws Exception {
		Token token = loggedInToken();
		// Mode 0 stores the value because the alias is new.
		token.setData("note", "one".getBytes(), 0);
		for (int mode : new int[] { 0, 2 }) // 0: no overwrite; 2: not on a software token
			assertEquals(mode == 0 ? 10024 : 10034, assertThrows(CapiException.class, () -> token.setData("note", "two".getBytes(), mode)).getErrorCode());
		// Mode 1 overwrites the existing value, and getData later reads it back as "two".
		token.setData("note", "two".getBytes(), 1);
		token.renameObject("note", "memo", 0);
		// The listing with filter byte 1 holds only memo, so the rename left nothing under note.
		assertArrayEquals(new String[] { "memo" }, token.listObjects(null, (byte) 1));
		// Logging out and back in shows that the renamed value outlasts the session.
		token.logout();
		token.login(PIN);
		assertEquals("two", new String(token.getData("memo")));
		token.deleteObject("memo");
		// After the delete, a listing with filter byte 0xff comes back empty.
		assertEquals(0, token.listObjects(null, (byte) 0xff).length);
	}

	@Test
	void providerCipherUsesTokenKeyAndCryptoRejectsWrongHash() throws Exception {
		Token token = loggedInToken();
		token.generateRSAKeyPair("key", 3, 1024, 0);
		PublicKey pub = token.getPublicKey("key");
		PrivateKey priv = token.getPrivateKey("key");
		// Both the explicit PKCS1 transformation and plain "RSA" are run through the provider with
		// the token's keys.
		for (String alg : new String[] { "RSA/ECB/PKCS1Padding", "RSA" }) {
			Cipher enc = Cipher.getInstance(alg, ProvUtils.sellatecProvider);
			enc.init(Cipher.ENCRYPT_MODE, pub);
			Cipher dec = Cipher.getInstance(alg, ProvUtils.sellatecProvider);
			dec.init(Cipher.DECRYPT_MODE, priv);
			byte[] plain = dec.doFinal(enc.doFinal(DATA));
			// no padding: the leading zeros of the block stay
			assertArrayEquals(DATA, java.util.Arrays.copyOfRange(plain, plain.length - DATA.length, plain.length), alg);
		}

		byte[] hash = new Crypto().hash(new ByteArrayInputStream(DATA), Crypto.HASH_ALG_SHA256, 5);
		// Crypto's hash must equal the JDK's SHA-256 of the same bytes.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), hash);
		// A new Crypto signs the precomputed hash with the key named key, without being given a
		// handle to the token.
		byte[] signature = new Crypto().sign("key", hash);
		byte[] cert = issue(new X500Name("CN=Key"), pub, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()).getEncoded();
		// verify reports a mismatch by throwing, as the next check shows, so returning normally
		// means the signature matched the certificate's key.
		new Crypto().verify(hash, signature, cert);
		// Flipping one bit of the hash makes verify fail with code 3010.
		hash[0] ^= 1;
		assertEquals(3010, assertThrows(CapiException.class, () -> new Crypto().verify(hash, signature, cert)).getErrorCode());
	}

	@Test
	void softTokenCsrWithEcKeyAltNamesAndPssSignatures() throws Exception {
		// SoftToken is driven directly: initializeLib on the folder, then openSession with the
		// PIN.
		SoftToken token = new SoftToken();
		token.initializeLib(new String[] { dir.toString(), "new" });
		token.openSession(false, PIN);
		PKCS10CertificationRequest ec = verifiedCsr(token.generateCertificateRequest(KeyType.DS, KeyAlgo.EC, 256, "CN=Mario,C=IT",
				new GeneralNames[] { new GeneralNames("rfc822Name", "m@x.it") }, null));
		// The signature algorithm OID of the CSR is ecdsa-with-SHA256, matching the 256-bit EC
		// key.
		assertEquals("1.2.840.10045.4.3.2", ec.getSignatureAlgorithm().getAlgorithm().getId());
		assertEquals(new GeneralName(GeneralName.rfc822Name, "m@x.it"),
				org.bouncycastle.asn1.x509.GeneralNames.fromExtensions(ec.getRequestedExtensions(), Extension.subjectAlternativeName).getNames()[0]);

		// GenericKey0 is taken: the next request uses GenericKey1
		PKCS10CertificationRequest rsa = verifiedCsr(token.generateCertificateRequest(KeyType.DS, KeyAlgo.RSA, 1024, "CN=Mario", null, null));
		assertArrayEquals(token.getPublicKey("GenericKey1").getEncoded(), rsa.getSubjectPublicKeyInfo().getEncoded());
		// A subject that is not a distinguished name is refused with code 1003.
		assertEquals(1003, assertThrows(CapiException.class,
				() -> token.generateCertificateRequest(KeyType.DS, KeyAlgo.RSA, 1024, "no name", null, null)).getErrorCode());

		// RSASSA-PSS with parameters, and its raw form over a hash computed beforehand
		Signature pss = Signature.getInstance("RSASSA-PSS", ProvUtils.sellatecProvider);
		// The parameters are SHA-384 with MGF1 over SHA-384, a 48-byte salt equal to the hash
		// length, and trailer field 1.
		pss.setParameter(new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1));
		pss.initSign(token.getPrivateKey("GenericKey1"));
		pss.update(DATA);
		assertTrue(verify("SHA384withRSAandMGF1", token.getPublicKey("GenericKey1"), pss.sign()));
		// NONEWITHRSAPSS signs a digest that was computed beforehand, so update gets the SHA-256
		// of DATA, and the result still verifies as SHA256withRSAandMGF1 over DATA itself.
		Signature raw = Signature.getInstance("NONEWITHRSAPSS", ProvUtils.sellatecProvider);
		raw.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		raw.initSign(token.getPrivateKey("GenericKey1"));
		raw.update(MessageDigest.getInstance("SHA-256").digest(DATA));
		assertTrue(verify("SHA256withRSAandMGF1", token.getPublicKey("GenericKey1"), raw.sign()));
	}

	@Test
	void keyStoreSoftTokenExportsItsKeyAndWrongPkcs12PinIsRefused() throws Exception {
		// Builds a one-entry PKCS#12 store in memory with a self-signed certificate, protecting
		// the key with PIN.
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("a", kp.getPrivate(), PIN.toCharArray(), new X509Certificate[] { issue(new X500Name("CN=A"), kp.getPublic(), kp.getPrivate()) });
		SoftToken token = new SoftToken(ks, PIN);
		// SoftToken wraps the loaded store, and expCred hands back a key equal to the one stored
		// under alias a.
		assertEquals(kp.getPrivate(), token.expCred("a"));
		token.destroy();
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, PIN.toCharArray());
		// The same store, serialised with PIN and opened with a wrong password, must fail with
		// CapiException code 10036.
		assertEquals(10036, assertThrows(CapiException.class, () -> new SoftToken(p12.toByteArray(), "wrong")).getErrorCode());
	}

	@Test
	void preparedTokenSignsInTwoPhases() throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509Certificate cert = issue(new X500Name("CN=Signer"), kp.getPublic(), kp.getPrivate());

		// phase 1: the provider's signature hands back the DigestInfo to be signed elsewhere
		PreparedToken first = new PreparedToken(cert);
		Signature s = Signature.getInstance("SHA256withRSA", ProvUtils.sellatecProvider);
		s.initSign(first.getPrivateKey("x"));
		s.update(DATA);
		byte[] echoed = s.sign();
		// The bytes that sign returns in phase 1 are the same ones getDataToSign exposes.
		assertArrayEquals(echoed, first.getDataToSign());
		// RSA encryption with the private key and PKCS#1 padding over the DigestInfo yields a
		// standard PKCS#1 v1.5 signature.
		Cipher remote = Cipher.getInstance("RSA/ECB/PKCS1Padding", ProvUtils.bcProvider);
		remote.init(Cipher.ENCRYPT_MODE, kp.getPrivate());
		byte[] external = remote.doFinal(first.getDataToSign());

		// phase 2: the same signing run now returns the external signature
		PreparedToken second = new PreparedToken(cert, first.getDataToSign(), external);
		// The same Signature object is reused after sign; initSign with the second token's key
		// starts a fresh run.
		s.initSign(second.getPrivateKey("x"));
		s.update(DATA);
		assertTrue(verify("SHA256withRSA", cert.getPublicKey(), s.sign()));
		// Different data gives a DigestInfo that differs from phase 1, so sign fails with code
		// 50040, thrown as a CapiError that carries the CapiException.
		s.update("other data".getBytes());
		assertEquals(50040, assertThrows(CapiError.class, s::sign).getCapiException().getErrorCode());

		// A corrupted external signature is already refused by the PreparedToken constructor, with
		// the same code.
		external[5] ^= 1;
		assertEquals(50040, assertThrows(CapiException.class, () -> new PreparedToken(cert, first.getDataToSign(), external)).getErrorCode());
	}
}
