/*
 * Exercises the certificate databases through their public API, using certificates generated at
 * run time by the nested Pki helper. Each test instance builds three of them: a root, a sub CA and
 * an end entity. Memory and SQLite stores come from CertDbBuilder. The SQLite files are written,
 * closed and reopened, so later assertions see only what was persisted. Manifest tests seal a
 * store with a signer from a separate seal PKI, then read the item signature flags through a
 * validator anchored on a chosen root. The helpers atrLists and assertChain are shared, so both
 * store kinds meet the same expectations.
 */
package zalmeno.tsl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.tsl.sqllite.DefaultManifestSignatureValidator;
import zalmeno.tsl.sqllite.ManifestValidator;
import zalmeno.tsl.sqllite.SqlLiteCdb;
import zalmeno.tsl.sqllite.TokenManifestSigner;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.provider.SoftToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The certificate databases as a client uses them: built through CertDbBuilder (memory and SQLite),
 * services imported and queried, chains, ATR lists, manifest signing and checking, merge, and the
 * older signed-INI CertDB. Every certificate is made here.
 */
class CertDbTest {

	/**
	 * Organisation put into the seal certificates' subject; every other certificate gets O=Test.
	 */
	private static final String SEAL_ORG = "Aruba PEC S.p.A.";

	/**
	 * JUnit gives each test a new directory, so the SQLite files of one test never reach another.
	 */
	@TempDir
	Path dir;

	/**
	 * Field initializers give each test instance new key pairs; the three form the user, sub, root
	 * chain that assertChain walks.
	 */
	private final Pki root = new Pki("Test Root CA", null, true, false, null);
	private final Pki sub = new Pki("Test Sub CA", root, true, false, null);
	private final Pki user = new Pki("Mario Rossi", sub, false, false, null);

	/**
	 * The filter value "sub ca" matches the stored CN "Test Sub CA", so common-name matching here
	 * ignores case and accepts part of the name.
	 */
	@Test
	void memoryDbQueriesBuildsTheChainAndKeepsAtrLists() throws Exception {
		CertDb cdb = CertDbBuilder.get().setType(CertDbType.MEMORY).setNetworkConfig(new NetworkConfig()).build();
		cdb.importService(new X509ServiceDbItem(root.c(), TSLServiceTypeIdentifiers.QC));
		cdb.importService(new X509ServiceDbItem(sub.c(), TSLServiceTypeIdentifiers.QC));
		assertEquals(2, cdb.getServiceCount());
		assertEquals(1, cdb.queryServiceItems(sub.c()).size());

		CertDbItemFilter byName = new CertDbItemFilter();
		byName.commonName = "sub ca";
		assertEquals(List.of(sub.cert), cdb.queryServiceItems(byName).stream().map(i -> i.getCert().getInternalCert()).toList());

		// The user is never imported, yet its chain resolves through the stored sub and root.
		assertChain(cdb.retrieveCertificateChain(user.c()));
		assertTrue(cdb.containsCertificate(sub.c()));
		assertFalse(cdb.containsCertificate(user.c()));

		// Removing sub leaves only root, so the count drops from two to one.
		cdb.removeServiceItem(sub.c());
		assertEquals(1, cdb.getServiceCount());
		atrLists(cdb);
		cdb.close();
		// After close even a chain lookup throws CapiError, so the store cannot be used once
		// closed.
		assertThrows(CapiError.class, () -> cdb.retrieveCertificateChain(user.c()));
	}

	@Test
	void sqliteDbImportsQueriesBuildsChainAndKeepsAtrLists() throws Exception {
		File file = dir.resolve("cert.cdb").toFile();
		// Everything is written in one session and read in a later one on the same file, so each
		// check reads persisted rows.
		try (CertDb cdb = sqlite(file, validator(root))) {
			cdb.importService(new X509ServiceDbItem(root.c(), TSLServiceTypeIdentifiers.QC));
			cdb.importService(new X509ServiceDbItem(sub.c(), TSLServiceTypeIdentifiers.QC));
			// the same service again is an update, not a second row
			cdb.importService(new X509ServiceDbItem(sub.c(), TSLServiceTypeIdentifiers.QC));
			atrLists(cdb);
		}
		try (CertDb cdb = sqlite(file, validator(root))) {
			assertEquals(2, cdb.getServiceCount());
			CertDbItemFilter byName = new CertDbItemFilter();
			// Mixed case here and lower case in the memory test both find the stored CN.
			byName.commonName = "Sub CA";
			assertEquals(1, cdb.queryServiceItems(byName).size());
			assertChain(cdb.retrieveCertificateChain(user.c()));
			// nothing is signed yet
			assertFalse(cdb.queryServiceItems(root.c()).get(0).isValidSignature());
			// The whitelist left by atrLists holds 3B8F8001 in upper case, and the lowercase
			// lookup still finds it after reopening.
			assertTrue(cdb.isAtrInWhitelist("3b8f8001"));
			// Without a manifest, persisted ATR items also report an invalid signature.
			assertFalse(cdb.getWhiteListAtrItem("3B8F8001").isValidSignature());
		}
	}

	@Test
	void signedManifestMarksItemsValidAndATamperedDbIsDetected() throws Exception {
		Pki sealRoot = new Pki("Seal Root", null, true, false, null);
		// The seal is an end entity with a QC statement and the seal organisation; its chain ends
		// at sealRoot, which the validator trusts.
		Pki seal = new Pki("CDB Seal", sealRoot, false, true, SEAL_ORG);
		File file = dir.resolve("cert.cdb").toFile();
		try (SqlLiteCdb cdb = sqlite(file, validator(sealRoot))) {
			cdb.importService(new X509ServiceDbItem(root.c(), TSLServiceTypeIdentifiers.QC));
			cdb.importService(new X509ServiceDbItem(sub.c(), TSLServiceTypeIdentifiers.CaIssuer));
			// Before sealing, the stored sub imported as a CA issuer is not counted as an in-store
			// entry of the chain.
			assertFalse(CertChain.isEntryInCdb(cdb.retrieveCertificateChain(user.c()).getStartEntry().getParent().getCertDbItem()));
			// Both ATR lists are written before signing so the manifest covers them as well.
			cdb.replaceAtrWhitelist(List.of("3B8F8001"));
			cdb.replaceAtrBlacklist(List.of("3BFF"));
			// Sealing comes last so it covers every row written above; any write after it falls
			// outside the manifest.
			cdb.signManifest(seal.signer());
		}
		try (CertDb cdb = sqlite(file, validator(sealRoot))) {
			assertTrue(cdb.queryServiceItems(sub.c()).get(0).isValidSignature());
			assertTrue(cdb.getWhiteListAtrItem("3b8f8001").isValidSignature());
			assertTrue(cdb.getAtrBlackList().get(0).isValidSignature());
			// a CA issuer counts in the chain only once the manifest covers it
			assertTrue(CertChain.isEntryInCdb(cdb.retrieveCertificateChain(user.c()).getStartEntry().getParent().getCertDbItem()));
			// a forged CA stored under the genuine one's key
			Pki forged = new Pki("Test Sub CA", root, true, false, null, sub.cert);
			// Written after sealing, this item sits under sub's copied key identifier, and its
			// content no longer matches what the manifest recorded.
			cdb.importService(new X509ServiceDbItem(forged.c(), TSLServiceTypeIdentifiers.CaIssuer));
		}
		try (CertDb cdb = sqlite(file, validator(sealRoot))) {
			// Only the overwritten entry fails; root's untouched row still matches the manifest.
			assertFalse(cdb.queryServiceItems(sub.c()).get(0).isValidSignature());
			assertTrue(cdb.queryServiceItems(root.c()).get(0).isValidSignature());
		}
		// the same manifest is not trusted by a validator with another root
		try (CertDb cdb = sqlite(file, validator(root))) {
			// This anchor is not the seal chain's root, so even the untouched root row reads as
			// unsigned.
			assertFalse(cdb.queryServiceItems(root.c()).get(0).isValidSignature());
		}
	}

	@Test
	void mergeImportsTheOtherDbAndDropsWhatItsManifestNoLongerHolds() throws Exception {
		Pki sealRoot = new Pki("Seal Root", null, true, false, null);
		Pki seal = new Pki("CDB Seal", sealRoot, false, true, SEAL_ORG);
		Pki other = new Pki("Other CA", null, true, false, null);
		File local = dir.resolve("local.cdb").toFile();
		File update = dir.resolve("update.cdb").toFile();
		// local holds root and other, update holds root and sub, and the same seal signs both.
		try (SqlLiteCdb cdb = sqlite(local, validator(sealRoot))) {
			cdb.importService(new X509ServiceDbItem(root.c(), TSLServiceTypeIdentifiers.QC));
			cdb.importService(new X509ServiceDbItem(other.c(), TSLServiceTypeIdentifiers.QC));
			cdb.signManifest(seal.signer());
		}
		try (SqlLiteCdb cdb = sqlite(update, validator(sealRoot))) {
			cdb.importService(new X509ServiceDbItem(root.c(), TSLServiceTypeIdentifiers.QC));
			cdb.importService(new X509ServiceDbItem(sub.c(), TSLServiceTypeIdentifiers.QC));
			cdb.signManifest(seal.signer());
		}
		try (SqlLiteCdb cdb = sqlite(local, validator(sealRoot)); SqlLiteCdb upd = sqlite(update, validator(sealRoot))) {
			// After the merge, local follows the sealed update: other, absent from update's
			// manifest, is dropped, and sub arrives with a valid signature.
			cdb.merge(upd);
			// root and Sub CA; the manifest row is not a service
			assertEquals(2, cdb.getServiceCount());
			assertTrue(cdb.queryServiceItems(other.c()).isEmpty());
			assertTrue(cdb.queryServiceItems(sub.c()).get(0).isValidSignature());

			// A memory store has no manifest, so merging it only adds: other comes back, but
			// unsigned, since local's manifest does not cover it.
			CertDb memory = CertDbBuilder.get().setType(CertDbType.MEMORY).setNetworkConfig(new NetworkConfig()).build();
			memory.importService(new X509ServiceDbItem(other.c(), TSLServiceTypeIdentifiers.User));
			cdb.merge(memory);
			assertEquals(1, cdb.queryServiceItems(other.c()).size());
			assertFalse(cdb.queryServiceItems(other.c()).get(0).isValidSignature());
		}
	}

	@Test
	void signedIniCertDbIsCreatedSavedLoadedAndVerified() throws Exception {
		String path = dir.resolve("old.cdb").toString();
		CertDB db = CertDB.getInstance(path, "secret", true, false);
		db.add(db.canImport(root.cert.getEncoded()));
		db.add(db.canImport(sub.cert.getEncoded()));
		// canImport itself refuses the duplicate, before add is ever reached.
		CertDBException dup = assertThrows(CertDBException.class, () -> db.canImport(sub.cert.getEncoded()));
		assertEquals(80011, dup.getErrorCode());
		// an end entity not issued by the stored Sub CA
		Pki stranger = new Pki("Mario Rossi", new Pki("Test Sub CA", root, true, false, null), false, false, null);
		// The stranger's issuer has the stored sub's name but a different key, so canImport
		// refuses it.
		assertThrows(CertDBException.class, () -> db.canImport(stranger.cert.getEncoded()));
		db.store();

		CertDB loaded = CertDB.getInstance(path, "secret", false, false);
		assertEquals(2, loaded.getSize());
		assertEquals(1, loaded.list(CertDBItem.ROOT_CA).length);
		// verify returns the stored issuers only, sub then root, so the user's chain has length 2
		// with the root last.
		CertDBItem[] chain = loaded.verify(user.cert.getEncoded());
		assertEquals(2, chain.length);
		assertArrayEquals(root.cert.getEncoded(), chain[1].getCert(true));
		// A wrong password on load fails with 80001.
		assertEquals(80001, assertThrows(CertDBException.class, () -> CertDB.getInstance(path, "wrong", false, false)).getErrorCode());

		byte[] bytes = Files.readAllBytes(Path.of(path));
		// Flipping one bit ten bytes before the end also fails with 80001, the same code as a
		// wrong password.
		bytes[bytes.length - 10] ^= 1;
		Files.write(Path.of(path), bytes);
		assertEquals(80001, assertThrows(CertDBException.class, () -> CertDB.getInstance(path, "secret", false, false)).getErrorCode());
	}

	// ---------------------------------------------------------------- helpers

	private static void atrLists(CertDb cdb) throws Exception {
		// Replaces both lists, appends one blacklist entry, then removes one entry from each list,
		// mixing hex case throughout.
		cdb.replaceAtrWhitelist(List.of("3B8F8001", "3b7f00"));
		cdb.replaceAtrBlacklist(List.of("3BFF"));
		// The added ATR joins the replaced blacklist, giving the two entries counted below.
		cdb.addAtrToBlackList("3B00");
		assertTrue(cdb.isAtrInWhitelist("3b8f8001"));
		// A blacklisted ATR is not reported as whitelisted.
		assertFalse(cdb.isAtrInWhitelist("3BFF"));
		assertTrue(cdb.isAtrInBlacklist("3b00"));
		assertEquals(2, cdb.getAtrBlackList().size());
		cdb.removeAtrWhitelist("3B7F00");
		// Looking up a removed ATR yields null rather than throwing.
		assertNull(cdb.getWhiteListAtrItem("3B7F00"));
		assertEquals(1, cdb.getAtrWhiteList().size());
		// Afterwards the whitelist holds only 3B8F8001 and the blacklist only 3BFF; the reopened
		// SQLite store is checked against these.
		cdb.removeAtrBlacklist("3B00");
		assertFalse(cdb.isAtrInBlacklist("3B00"));
	}

	/** user → Sub CA → Root CA, each entry found in the DB except the end entity. */
	private void assertChain(CertChain chain) {
		// overAllOk must hold for the whole chain before its entries are walked.
		assertTrue(chain.overAllOk());
		ChainEntry e = chain.getStartEntry();
		// The start entry is the user, and its item carries the SignerCertificate type.
		assertEquals(TSLServiceTypeIdentifiers.SignerCertificate, e.getCertDbItem().get(0).getServiceType());
		assertEquals(sub.cert, e.getParent().getCert().getInternalCert());
		assertTrue(CertChain.isEntryInCdb(e.getParent().getCertDbItem()));
		assertEquals(root.cert, e.getParent().getParent().getCert().getInternalCert());
		// Root is self-signed, so the walk stops with no parent above it.
		assertNull(e.getParent().getParent().getParent());
	}

	private SqlLiteCdb sqlite(File file, ManifestValidator validator) throws Exception {
		// Cast to SqlLiteCdb so tests can call signManifest and merge on the result.
		return (SqlLiteCdb) CertDbBuilder.get().setType(CertDbType.SQLLITE).setFile(file).setNetworkConfig(new NetworkConfig())
				.setManifestValidator(validator).build();
	}

	/** Trusts manifests sealed under the given root, as ArubaCdbManifestValidator does with its own. */
	private static ManifestValidator validator(Pki anchor) throws Exception {
		// The trust store is a memory DB with only the anchor as a QC service; the validator
		// checks manifest signers against it.
		CertDb trust = CertDbBuilder.get().setType(CertDbType.MEMORY).setNetworkConfig(new NetworkConfig()).build();
		trust.importService(new X509ServiceDbItem(anchor.c(), TSLServiceTypeIdentifiers.QC));
		return new DefaultManifestSignatureValidator(trust);
	}

	/** A key pair and its certificate, issued by parent (self-signed when null). */
	private static final class Pki {
		final KeyPair keys;
		final X509Certificate cert;

		Pki(String cn, Pki parent, boolean ca, boolean seal, String org) {
			// No key identifier is copied: each certificate gets one derived from its own public
			// key.
			this(cn, parent, ca, seal, org, null);
		}

		/** sameKeyIdAs: a certificate whose subject key identifier this one copies. */
		Pki(String cn, Pki parent, boolean ca, boolean seal, String org, X509Certificate sameKeyIdAs) {
			// Checked exceptions become IllegalStateException so Pki can be created in field
			// initializers.
			try {
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
				kpg.initialize(2048);
				keys = kpg.generateKeyPair();
				// Subject is CN, O (Test unless org is given) and C=IT; with no parent the issuer
				// equals it and the certificate is self-signed.
				X500Name name = new X500Name("CN=" + cn + ",O=" + (org == null ? "Test" : org) + ",C=IT");
				// The issuer is copied from the parent certificate's encoded subject rather than
				// rebuilt from a string.
				X500Name issuer = parent == null ? name : X500Name.getInstance(parent.cert.getSubjectX500Principal().getEncoded());
				Date now = new Date();
				// The serial comes from System.nanoTime; validity starts one day (86400000 ms)
				// back and runs 365 days ahead.
				JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()),
						new Date(now.getTime() - 86400000L), new Date(now.getTime() + 365 * 86400000L), name, keys.getPublic());
				JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
				// With sameKeyIdAs, its extension value is unwrapped from the outer OCTET STRING
				// and reused, so two certificates share one subject key identifier; this is how
				// the forged CA collides with sub.
				b.addExtension(Extension.subjectKeyIdentifier, false, sameKeyIdAs == null ? u.createSubjectKeyIdentifier(keys.getPublic())
						: SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(sameKeyIdAs.getExtensionValue(Extension.subjectKeyIdentifier.getId())).getOctets()));
				// The authority key identifier is derived from the parent's public key, or from
				// this key for a root.
				b.addExtension(Extension.authorityKeyIdentifier, false,
						u.createAuthorityKeyIdentifier(parent == null ? keys.getPublic() : parent.keys.getPublic()));
				// Only CAs get basic constraints, and it is marked critical.
				if (ca) {
					b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
				}
				// Seal certificates get a QC statements extension holding one statement with the
				// given identifiers.
				if (seal) {
					b.addExtension(Extension.qCStatements, false, new DERSequence(new QCStatement(new ASN1ObjectIdentifier("0.4.0.1862.1.6"),
							new DERSequence(new ASN1ObjectIdentifier("0.4.0.1862.1.6.2")))));
				}
				// Signed with the parent's private key, or with its own key when there is no
				// parent.
				cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA")
						.build(parent == null ? keys.getPrivate() : parent.keys.getPrivate())));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		Certificate c() {
			return new Certificate(cert);
		}

		/** A TokenManifestSigner over a SoftToken from a PKCS#12 holding this key. */
		TokenManifestSigner signer() throws Exception {
			// Key and certificate go into an in-memory PKCS#12 under alias seal with password
			// 1234, and its bytes feed a SoftToken; the same password opens the token and the
			// signer.
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			p12.load(null, null);
			p12.setKeyEntry("seal", keys.getPrivate(), "1234".toCharArray(), new java.security.cert.Certificate[] { cert });
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			p12.store(bos, "1234".toCharArray());
			return new TokenManifestSigner(new SoftToken(bos.toByteArray(), "1234"), "1234");
		}
	}
}
