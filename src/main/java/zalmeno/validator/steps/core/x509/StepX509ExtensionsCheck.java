/*
 * Collects every extension finding on the signer certificate in one list rather than stopping at
 * the first. First, certificates behind a non-timestamp signature must have nonRepudiation in
 * their key usage. Then, for certificates starting strictly after DPCM_AGID_189_2017_DEADLINE, it
 * warns on a missing authority key identifier, on any policy mappings, name constraints or inhibit
 * anyPolicy extension, and on absent certificate policies. It raises an ERROR when there is
 * neither an OCSP URL nor a usable CRL distribution point. An empty list means no finding.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;

public class StepX509ExtensionsCheck extends MultipleValidationSubStepImpl {

	public StepX509ExtensionsCheck() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> messageHistory,
			ValidationContextParameters params) {
		List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();
		
		// Key usage: nonRepudiation is required for non-timestamp signatures
		
		if (params != null && params.getSignerCertificate() != null && (params.getSignature() == null ||
			((params.getSignature().getFormat() != null) &&
		     (!params.getSignature().getFormat().equals(SignatureFormat.TST))))
		) {
			// The empty default makes an unreadable key usage look like one without
			// nonRepudiation, so the ERROR is still added. The outer condition admits a null
			// signature, but the inner test needs one, so no key-usage message appears without a
			// signature.
			String keyUsageS = "";
			try {
				keyUsageS = params.getSignerCertificate().getCert().keyUsageToString(params.getSignerCertificate().getCert().getKeyUsage());
			}
			catch (CapiException ce) {}
			
			// This is a substring match on the text form of the key usage, so it relies on
			// keyUsageToString spelling the bit as "nonRepudiation".
			if (params.getSignature() != null && (!params.getSignature().getFormat().equals(SignatureFormat.TST)) && 
				(!keyUsageS.contains("nonRepudiation"))) {
				messages.add( new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EC0011_NODIGITALSIGNATURE,
						ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE));
			}
		}
		
		// check only if the certificate has been issued after the AGID 189/2017 deadline
		// (having in mind the dead-date for signature validation for existing signatures)
		if ((params != null && params.getSignerCertificate() != null) && 
			Constants.DPCM_AGID_189_2017_DEADLINE.before(params.getSignerCertificate().getCert().getInternalCert().getNotBefore())
		) {		
			// Authority Key Identifier
			if (params.getSignerCertificate().getCert().getAuthorityKeyIdentifier() == null) {
				messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
						ValidatorMessageEnum.WC0008_AKI_NOT_PRESENT));
			}
			
			// Policy Mappings
			try {
				// For this extension and for name constraints and inhibit anyPolicy, a read error
				// is swallowed and counts as the extension being absent, so no warning is added.
				boolean hasPolicyMappings = params.getSignerCertificate().getCert().hasExtension(Extension.policyMappings.getId());
				if (hasPolicyMappings) {
					messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
							ValidatorMessageEnum.WC0010_POLICY_MAPPINGS_NOT_ALLOWED, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE));
				}
			}
			catch (CapiException ce) {}
			
			// Certificate Policies
			try {
				String[] policies = params.getSignerCertificate().getCert().getPolicies(',');
				// A null or empty array counts as no certificate policies.
				if ((policies == null) || (policies.length <= 0)) {
					messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
							ValidatorMessageEnum.WC0011_CERTIFICATE_POLICIES_NOT_PRESENT, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE));
				}
			}
			catch (CapiException ce) {
				// Unlike the extension presence reads, a failure to read the policies is reported
				// the same way as missing policies.
				messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
						ValidatorMessageEnum.WC0011_CERTIFICATE_POLICIES_NOT_PRESENT, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE));
			}
			
			// Name constraints
			try {
				boolean hasNameConstraints = params.getSignerCertificate().getCert().hasExtension(Extension.nameConstraints.getId());
				if (hasNameConstraints) {
					messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
							ValidatorMessageEnum.WC0012_NAME_CONSTRAINTS_NOT_ALLOWED, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE));
				}
			}
			catch (CapiException ce) {}
			
			// Inhibit anyPolicy
			try {
				boolean hasInhibitAnyPolicy = params.getSignerCertificate().getCert().hasExtension(Extension.inhibitAnyPolicy.getId());
				if (hasInhibitAnyPolicy) {
					messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
							ValidatorMessageEnum.WC0013_INHIBIT_ANY_POLICY_NOT_ALLOWED, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE));
				}
			}
			catch (CapiException ce) {}
			
			String ocspURL = null;
			String[] cdpURLs = null;
			try {
				// Each URL read falls back to null on its own, so an error on one source does not
				// hide the other.
				ocspURL = params.getSignerCertificate().getCert().getOcspUrl();
			}
			catch (CapiException ce) {}
			try {
				cdpURLs = params.getSignerCertificate().getCert().getCdpURLs();
			}
			catch (CapiException ce) {}
			// Only the first distribution point is inspected. With no OCSP URL, cdpURLs {"", "x"}
			// still gives the ERROR. An empty OCSP string counts as present, because only null is
			// tested.
			if ((ocspURL == null) && (cdpURLs == null || cdpURLs.length == 0 || (cdpURLs[0] == null || cdpURLs[0].isEmpty()))) {
				messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EC0021_OCSP_AND_CRL_INFORMATION_NOT_PRESENT, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE));
			}
		}
		
		return messages;
	}

}
