/*
 * Runs Token against a SoftHSM2 PKCS#11 token labelled ellips, covering key generation, signing
 * with and without an installed certificate, certificate replacement, data objects, PIN handling
 * and ATR lookup. The whole class is skipped when the SoftHSM2 library file is absent. A single
 * Token is set up in initToken and shared by all tests, so the tests that use objects log in
 * first, pick an alias made unique with System.nanoTime, and delete the objects they create.
 * Signatures are produced through the project's provider and checked with the JDK's default
 * providers.
 */
package it.sellatec.ellips.capi.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenConstants;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PKCS11Token through Token against SoftHSM2, the token made by .ci/softhsm.sh (label "ellips");
 * skipped where the library is not installed. A token with that label is made when missing, in
 * the folder SOFTHSM2_CONF names (or SoftHSM's default one).
 */
public class PKCS11TokenTest {

	/**
	 * Only this fixed install path is checked; no other location is searched.
	 */
	private static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
	/**
	 * This is the user PIN given to --init-token when the token is created here; a token labelled
	 * ellips that already exists must use the same PIN.
	 */
	private static final String PIN = "12345678";
	private static final byte[] DATA = "data to be signed".getBytes(StandardCharsets.UTF_8);
	/**
	 * The ATR the virtual card presents; describeATR and the reader test compare against it.
	 */
	private static final byte[] VICC_ATR = { 0x3b, (byte) 0x95, 0x13, (byte) 0x81, 0x01, (byte) 0x80, 0x73, (byte) 0xff, 0x01, 0x00, 0x0b };

	/**
	 * Shared by all tests and created once; it stays null when the assumption skips the class,
	 * which is why destroy checks for null.
	 */
	private static Token token;

	@BeforeAll
	static void initToken() throws Exception {
		// A missing library marks the class as skipped rather than failed.
		Assumptions.assumeTrue(new File(LIB).exists(), "SoftHSM2 not installed");
		// The provider is added only if it is absent, because another test class in the same JVM
		// may already have registered it.
		if (Security.getProvider(SellatecProvider.NAME) == null) Security.addProvider(ProvUtils.sellatecProvider);
		// Merging stderr into stdout means the slot listing is read from one stream only.
		Process p = new ProcessBuilder("softhsm2-util", "--show-slots").redirectErrorStream(true).start();
		// (?s) lets .* match across newlines, so the pattern finds a "Label: ellips" line anywhere
		// in the listing, with spaces around the label allowed. Only when no such line exists is a
		// token created in a free slot, and a nonzero exit code then fails the setup.
		if (!new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).matches("(?s).*Label: *ellips *\n.*"))
			assertEquals(0, new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "ellips", "--pin", PIN,
					"--so-pin", "87654321").inheritIO().start().waitFor());
		token = new Token();
		// the library by its id in pkcs11devices.properties
		token.init(new String[] { "softhsm" });
	}

	@AfterAll
	static void destroy() throws Exception {
		if (token != null) token.destroy();
	}

	@Test
	void signsWithGeneratedKeyThenInstalledCertificate() throws Exception {
		// The test logs in again because another test may have logged the shared token out.
		token.login(PIN);
		assertEquals("ellips", token.getLabel());
		// The nanoTime suffix keeps the alias new even on a token that keeps its objects between
		// runs.
		String alias = "sign" + System.nanoTime();
		token.generateRSAKeyPair(alias, TokenConstants.USE_SIGN, 2048, TokenConstants.MODE_WARNING);
		// Straight after generation the alias holds keys but no certificate.
		assertEquals(TokenConstants.OBJ_CRED_KEYS_ONLY, token.getObjectType(alias));
		PublicKey pub = token.getPublicKey(alias);
		// a key without certificate signs through the library
		assertTrue(verify(pub, sign(token.getPrivateKey(alias))));

		// The CA key only signs the test certificate; the certificate's key is the token's public
		// key, which lets installCertificate match it to the key pair.
		KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Certificate cert = new Certificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.TEN,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name("CN=" + alias), pub)
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded());
		token.installCertificate(cert);
		assertEquals(TokenConstants.OBJ_CRED_WITH_CERT, token.getObjectType(alias));
		// Both sides are re-parsed and then compared by their DER encodings.
		assertArrayEquals(cert.getInternalCert().getEncoded(), new Certificate(token.getCertificate(alias).getBytes()).getInternalCert().getEncoded());

		// with its certificate the key is in SunPKCS11's key store and signs through the provider
		KeyStore ks = KeyStore.getInstance("SellatecKeyStore", ProvUtils.sellatecProvider);
		// other tests may have left tokens in Token's table: this one is found by the alias it holds
		TokenSpi spi = Token.getTokenSpi(alias);
		ks.load(new SellatecKeyStoreParameters(spi));
		assertTrue(Collections.list(ks.aliases()).contains(alias));
		// The private key is taken from the key store entry, not from token.getPrivateKey, so
		// signing goes through the key store path.
		byte[] signature = sign((PrivateKey) ks.getKey(alias, null));
		assertTrue(verify(cert.getPublicKey(), signature));
		// Flipping the last bit must make verification fail, which shows the check really depends
		// on the signature bytes.
		signature[signature.length - 1] ^= 1;
		assertFalse(verify(cert.getPublicKey(), signature));

		token.deleteObject(alias);
		// After deleteObject, nothing remains under the alias.
		assertFalse(spi.exist(alias));
	}

	@Test
	void replacingTheCertificateKeepsTheKeyPair() throws Exception {
		token.login(PIN);
		String alias = "repl" + System.nanoTime();
		token.generateRSAKeyPair(alias, TokenConstants.USE_SIGN, 2048, TokenConstants.MODE_WARNING);
		PublicKey pub = token.getPublicKey(alias);
		KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Certificate cert = new Certificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 3600000), new X500Name("CN=" + alias), pub)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded());
		// MODE_OVERWRITE together with the key's own object id, decoded from the hex that
		// getObjectID returns, attaches the new certificate to the existing key pair.
		token.setCert(alias, cert, TokenConstants.MODE_OVERWRITE, Hex.decode(token.getObjectID(alias)), true);
		// only the certificate objects under the label are replaced
		assertEquals(TokenConstants.OBJ_CRED_WITH_CERT, token.getObjectType(alias));
		// The key pair is unchanged, so it still signs in a way the original public key verifies.
		assertTrue(verify(pub, sign(token.getPrivateKey(alias))));
		token.deleteObject(alias);
	}

	@Test
	void refusesExistingAliasAndCertificateOfOtherKey() throws Exception {
		token.login(PIN);
		String alias = "data" + System.nanoTime();
		// The value is stored and read back; a second setData under the same alias with
		// MODE_WARNING is then expected to fail with error code 10024.
		token.setData(alias, DATA, TokenConstants.MODE_WARNING);
		assertArrayEquals(DATA, token.getData(alias));
		assertEquals(10024, assertThrows(CapiException.class, () -> token.setData(alias, DATA, TokenConstants.MODE_WARNING)).getErrorCode());
		token.deleteObject(alias);

		// This self-signed certificate is for a key pair that is not on the token, so installing
		// it is expected to fail with 10033.
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Certificate cert = new Certificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Other"), BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 3600000), new X500Name("CN=Other"), other.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(other.getPrivate())).getEncoded());
		assertEquals(10033, assertThrows(CapiException.class, () -> token.installCertificate(cert)).getErrorCode());
	}

	@Test
	void refusesWrongPin() throws Exception {
		// Logging out first means the wrong PIN is tried from a logged-out state; the later login
		// leaves the shared token logged in for the other tests.
		token.logout();
		assertEquals(CapiException.PIN_WRONG, assertThrows(CapiException.class, () -> token.login("00000000")).getErrorCode());
		assertFalse(token.isLogged());
		token.login(PIN);
		assertTrue(token.isLogged());
	}

	@Test
	void changesPin() throws Exception {
		token.login(PIN);
		// A wrong old PIN is refused with PIN_WRONG.
		assertEquals(CapiException.PIN_WRONG, assertThrows(CapiException.class, () -> token.changePIN("00000000", "87654321")).getErrorCode());
		token.changePIN(PIN, "11223344");
		// The finally block restores the original PIN even when an assertion fails, because the
		// other tests and later runs log in with PIN.
		try {
			token.logout();
			assertEquals(CapiException.PIN_WRONG, assertThrows(CapiException.class, () -> token.login(PIN)).getErrorCode());
			token.login("11223344");
			assertTrue(token.isLogged());
		} finally {
			token.changePIN("11223344", PIN);
		}
		// Logging out and back in with PIN shows the restore worked.
		token.logout();
		token.login(PIN);
	}

	@Test
	void describesAndLooksUpKnownAtr() throws Exception {
		assertEquals("Virtual smart card (vsmartcard)", Token.describeATR(VICC_ATR));
		// An unknown ATR gives null rather than an exception.
		assertNull(Token.describeATR(new byte[] { 0x3b, 0x00 }));
		// the known ATR names the library that is loaded
		assertTrue(token.verifyATRMatchTokenConfig("3B:95:13:81:01:80:73:FF:01:00:0B"));
	}

	@Test
	void initialisesFromTheCardInTheReader() throws Exception {
		// Reads the ATR of a card in a PC/SC reader; a null result skips the test.
		byte[] atr = Token.getATR();
		Assumptions.assumeTrue(atr != null, "no virtual card in a reader (pcscd and vicc of .ci/softhsm.sh)");
		assertArrayEquals(VICC_ATR, atr);
		// After destroy, init with no arguments is expected to find the token from the card in the
		// reader, and the label shows it reached the same token.
		token.destroy();
		token.init();
		assertEquals("ellips", token.getLabel());
	}

	/**
	 * Signs DATA with SHA256withRSA through the project's provider, which accepts keys held on the
	 * token.
	 */
	private static byte[] sign(PrivateKey key) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA", ProvUtils.sellatecProvider);
		s.initSign(key);
		s.update(DATA);
		return s.sign();
	}

	/**
	 * Verification uses the default providers, so it does not depend on the provider under test.
	 */
	private static boolean verify(PublicKey key, byte[] signature) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(key);
		s.update(DATA);
		return s.verify(signature);
	}
}
