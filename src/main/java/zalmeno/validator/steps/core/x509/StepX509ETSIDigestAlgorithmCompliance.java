/*
 * Classifies the digest used in the signer certificate's own signature, for certificates starting
 * after DPCM_AGID_121_2019. The signature algorithm OID is first mapped to a digest name. When the
 * OID alone does not fix the digest, the name is instead read from the algorithm parameters. The
 * name is then looked up as a DigestAlgorithm. An unknown or forbidden digest gives an ERROR, an
 * allowed but not recommended digest gives an INFO, and a recommended digest gives null.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.util.MessageDigestUtils;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

public class StepX509ETSIDigestAlgorithmCompliance extends SingleValidationSubStepImpl {

	public StepX509ETSIDigestAlgorithmCompliance() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageHistory,
			ValidationContextParameters params) {		
		if (params == null || params.getSignerCertificate() == null)
			return null;
		
		Date notBefore = params.getSignerCertificate().getCert().getInternalCert().getNotBefore();
		
		// A certificate starting exactly on the date is skipped, the same as earlier ones.
		if (!notBefore.after(Constants.DPCM_AGID_121_2019))
			return null;
		
		String algOID = params.getSignerCertificate().getCert().getInternalCert().getSigAlgOID();
		String digestName = getDigestAlgName(new ASN1ObjectIdentifier(algOID));
		
		// A dotted name means getDigestAlgName returned a bare OID, for RSASSA-PSS or
		// ecdsa-with-SHA2, whose digest sits in the signature algorithm parameters.
		if (digestName.contains(".")) {
			// Digest algorithm identifier is included within certificate's signature algorithm params
			Certificate cert = params.getSignerCertificate().getCert();
			
			byte[] sigAlgParams = cert.getInternalCert().getSigAlgParams();
			// With no parameters, the OID string stays in digestName, and that string is what the
			// lookup below receives and what any message reports.
			if (sigAlgParams == null || sigAlgParams.length == 0) {
				// nothing to do (the identifier is kept as it is)
			}
			else if (digestName.equals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId())) {
				// RSASSA-PSS parameters carry the hash AlgorithmIdentifier directly. Its OID is
				// normalized the same way as for algorithms with a fixed digest.
				RSASSAPSSparams params1 = RSASSAPSSparams.getInstance(sigAlgParams);
				ASN1ObjectIdentifier oid = params1.getHashAlgorithm().getAlgorithm();
				digestName = getNormalizedDigestName(oid);
			}
			else if (digestName.equals(X9ObjectIdentifiers.ecdsa_with_SHA2.getId())) {
				// The ecdsa-with-SHA2 parameters are read as a sequence whose first element is
				// cast to the hash OID.
				ASN1Sequence sequence = ASN1Sequence.getInstance(sigAlgParams);
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)sequence.getObjectAt(0);
				digestName = getNormalizedDigestName(oid);
			}
		}
		
		// The lookup takes the normalized name, for example "SHA256", not an OID.
		DigestAlgorithm digestAlgo = DigestAlgorithm.valueFromJavaName(digestName);
		
		// The name or OID that was found is passed into each message so the report shows it.
		if (digestAlgo == null) {
			return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EC0025_DIGEST_ALGORITHM_NOT_SUPPORTED, digestName);
		}
		else if (digestAlgo.isForbidden()) {
			return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN, digestName);
		}
		else if (!digestAlgo.isRecommended()) {
			// The checks run in order, so a forbidden digest yields only the forbidden ERROR and
			// never this INFO.
			return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO,
					ValidatorMessageEnum.IC0021_ETSI_DIGEST_ALGORITHM_NOT_RECOMMENDED, digestName);
		}
		
		return null;
	}
	
	/**
	 * The digest name of a signature algorithm, e.g. "SHA256" for sha256WithRSAEncryption; the OID
	 * itself when the algorithm does not fix its digest (RSASSA-PSS, ecdsa-with-SHA2) or is unknown.
	 */
	private static String getDigestAlgName(ASN1ObjectIdentifier sigOid) {
		// These two algorithms are answered with their own OID so that the caller knows to read
		// the digest from the parameters.
		if (sigOid.equals(PKCSObjectIdentifiers.id_RSASSA_PSS) || sigOid.equals(X9ObjectIdentifiers.ecdsa_with_SHA2))
			return sigOid.getId();
		try {
			// Bouncy Castle's finder maps a signature OID such as sha256WithRSAEncryption to its
			// digest identifier. Any RuntimeException from the lookup or the naming falls back to
			// the OID string. That string contains dots but matches neither parameter case above,
			// so it stays as the name.
			return getNormalizedDigestName(new DefaultDigestAlgorithmIdentifierFinder().find(new AlgorithmIdentifier(sigOid)).getAlgorithm());
		} catch (RuntimeException e) {
			return sigOid.getId();
		}
	}

	private static String getNormalizedDigestName(ASN1ObjectIdentifier oid) {
		String result = MessageDigestUtils.getDigestName(oid);
		// Removes only the first hyphen, and only outside the SHA3 family. "SHA-256" becomes
		// "SHA256", "SHA3-256" is kept, and a name with a leading hyphen or no hyphen is
		// unchanged.
		int idx = result.indexOf('-');
		if ((idx > 0) && !result.startsWith("SHA3"))
			result = result.substring(0, idx) + result.substring(idx + 1);
		return result;
	}

}
