import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.SqlLiteCdb;
import zalmeno.validator.Validator;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.provider.Crypto;
import it.sellatec.ellips.capi.provider.SellatecProvider;
import it.sellatec.ellips.capi.provider.SoftToken;
import it.sellatec.ellips.capi.tsa.TSAData;
import it.sellatec.ellips.capi.tsa.TSAUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * What a client of the SDK does: signs a file's digest with the key of a PKCS#12 (software token,
 * through the Sellatec provider), gets a time stamp for the file from a TSA and validates the
 * time-stamp response against a certificate DB that trusts the TSA's CA.
 *
 * Usage: SdkExample signer.p12 pin alias file tsaUrl tsaPolicy tsaCa.pem workDir
 */
@SuppressWarnings("deprecation") // Certificate(X509Certificate), which X509ServiceDbItem takes
public class SdkExample {

	public static void main(String[] args) throws Exception {
		// Arguments follow the usage line: 0 the PKCS#12, 1 its PIN, 2 the key alias, 3 the file,
		// 4 the TSA URL, 5 the TSA policy, 6 the CA certificate, 7 the work directory.
		File file = new File(args[3]), work = new File(args[7]);
		// The whole file is held in memory; these bytes are both the digest input and the content
		// the time stamp is validated against.
		byte[] data = Files.readAllBytes(file.toPath());

		// 1. the Sellatec provider, registered as the JCA asks it by name, and the software token
		// over the PKCS#12; its key is found by the alias
		if (Security.getProvider(SellatecProvider.NAME) == null) Security.addProvider(ProvUtils.sellatecProvider);
		// The PIN is given as a plain string; the alias used to sign is a separate argument.
		SoftToken token = new SoftToken(Files.readAllBytes(new File(args[0]).toPath()), args[1]);
		try {
			// 2. the SHA-256 digest of the file, as a DigestInfo, signed through the "Sellatec"
			// provider's RSA cipher (PKCS#1 v1.5), then checked against the signer's certificate
			Crypto crypto = new Crypto();
			// PKCS#1 v1.5 signs this DER DigestInfo, with NULL hash parameters. For SHA-256 it is
			// 51 bytes: 19 of header and 32 of hash.
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
					crypto.hash(data, Crypto.HASH_ALG_SHA256)).getEncoded(ASN1Encoding.DER);
			byte[] signature = crypto.sign(args[2], digestInfo);
			// The first certificate of the chain is taken as the signer's.
			crypto.verify(digestInfo, signature, token.getP12SignerChain()[0].getEncoded());
			System.out.println("Signed digest of " + file.getName() + ": " + signature.length + " bytes, verified with "
					+ token.getP12SignerChain()[0].getSubjectX500Principal());
		} finally {
			// The token is destroyed even when signing or verifying throws, so it is released
			// before the network steps.
			token.destroy();
		}

		// 3. a time stamp of the file from the TSA (RFC 3161 over HTTP)
		TimeStampResponse response;
		try (FileInputStream in = new FileInputStream(file)) {
			// The TSAData arguments are URL, alternative URL, policy, user, password, alternative
			// user and alternative password. Only the URL and policy are set; the rest are empty.
			response = TSAUtil.getMark(in, true, new TSAData(args[4], "", args[5], "", "", "", ""), new NetworkConfig());
		}
		byte[] tsr = response.getEncoded();
		// The .tsr is written to the work directory under the file's name, the name the validator
		// is later given.
		Files.write(new File(work, file.getName() + ".tsr").toPath(), tsr);
		System.out.println("Time stamp of " + file.getName() + ": " + response.getTimeStampToken().getTimeStampInfo().getGenTime());

		// 4. a certificate DB that trusts the TSA's CA as a time-stamping service. A DB the
		// root updater downloads carries a signed manifest; this one is built here and has none.
		X509Certificate ca;
		try (FileInputStream in = new FileInputStream(args[6])) {
			ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		File cdb = new File(work, "cert.cdb");
		// There is no logger and no automatic proxy discovery. The DB file is cert.cdb in the work
		// directory.
		SqlLiteCdb db = new SqlLiteCdb(new NetworkConfig(null, false), cdb, new ArubaCdbManifestValidator());
		db.importService(new X509ServiceDbItem(new Certificate(ca), TSLServiceTypeIdentifiers.QTST));
		// The DB is closed before the validator opens it again through its path.
		db.close();

		// 5. the validator over that DB, validating the response against the file it covers
		ValidatorConfig cfg = new ValidatorConfig();
		// Points the validator at the DB just built, by its absolute path.
		cfg.setElement("certdb.file", cdb.getAbsolutePath());
		Validator validator = new Validator(cfg, null);
		// The last argument supplies the content the time stamp covers, and a new input is built
		// on each call.
		ValidatedDocument doc = validator.validate(input(tsr, file.getName() + ".tsr"),
				ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, null, () -> input(data, file.getName()));

		// 6. the result; the exit status is 0 only for a valid time stamp
		boolean valid = !doc.getSigners().isEmpty();
		// valid starts false when there is no signer, so an empty result fails, and &= lets any
		// invalid signer fail the whole result.
		for (ValidatedSigner signer : doc.getSigners()) {
			System.out.println("Time-stamp response: " + signer.getFormat() + " by " + signer.getSignerName());
			print("  ", signer.getMessages());
			System.out.println("  TSA certificate:");
			print("    ", signer.getCert().getMessages());
			valid &= signer.isValid();
		}
		System.out.println("Validation result: " + (valid ? "VALID" : "NOT VALID"));
		// A script can test the exit status without parsing the printed report.
		System.exit(valid ? 0 : 1);
	}

	/** Each message with its notes (the steps' own results) below it. */
	static void print(String indent, java.util.List<ValidatorMessage> messages) {
		// Each level of notes is printed two spaces deeper than its parent message.
		for (ValidatorMessage m : messages) {
			System.out.println(indent + m.getLevel() + " " + m.getMessageCode() + " " + m.getMessage());
			print(indent + "  ", m.getNotes());
		}
	}

	static InputHandler input(byte[] data, String name) {
		try {
			// Checked exceptions become IllegalStateException, so callers need not handle them.
			return DataHandlerBuilder.get().setBytes(data).setName(name).buildInput();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
