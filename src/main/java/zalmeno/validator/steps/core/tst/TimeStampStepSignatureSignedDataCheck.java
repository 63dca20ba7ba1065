/*
 * Warns when a signer's signed attributes lack a signingCertificateV2 entry while other recognised
 * signed attributes are present. It reads the signer info from the validation parameters, walks
 * the authenticated attribute set once to collect two flags, and turns them into either a WARNING
 * or no message.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.SignedData;

public class TimeStampStepSignatureSignedDataCheck extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureSignedDataCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> results,
			ValidationContextParameters parameters) {

		// Missing parameters, signature or signer data produce no message, not an error.
		if (parameters == null || parameters.getSignature() == null || parameters.getSignature().getSignerInfoData() == null) {
			return null;
		}

		SignerInfoData signInfoData = parameters.getSignature().getSignerInfoData();
		// A signer without authenticated attributes has no attribute to examine, so nothing is
		// reported.
		if (signInfoData.getSignerInfo().getAuthenticatedAttributes() == null) {
			return null;
		}

		ASN1Set authenticatedAttr = signInfoData.getSignerInfo().getAuthenticatedAttributes();
		boolean signedDataFound = false;
		boolean signingCertificateV2Found = false;

		for (int i = 0; i < authenticatedAttr.size(); i++) {
			String oid = "";
			// Each attribute is a sequence whose first element is the attribute OID. DER and DL
			// encodings are read the same way, and the OID's string form is compared against the
			// known ids below.
			if (authenticatedAttr.getObjectAt(i) instanceof DERSequence)
				oid = ((DERSequence) authenticatedAttr.getObjectAt(i)).getObjectAt(0).toString();
			else
				oid = ((DLSequence) authenticatedAttr.getObjectAt(i)).getObjectAt(0).toString();


			if (oid.equals(CMSAttributes.messageDigest.getId())
					|| oid.equals(CMSAttributes.signingTime.getId())
					|| oid.equals(CMSAttributes.contentType.getId()))
				signedDataFound = true;

			if (oid.equals(SignedData.id_aa_signingCertificate.getId())) {
				signedDataFound = true;
			}
			if (oid.equals(SignedData.id_aa_signingCertificateV2.getId())) {
				signedDataFound = true;
				signingCertificateV2Found = true;
			}
		}

		// Example: contentType, messageDigest and signingCertificate give signedDataFound true and
		// signingCertificateV2Found false, so the warning is returned. An empty set leaves both
		// flags false and yields no message.
		if (signedDataFound && !signingCertificateV2Found) {
			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
					MessageLevel.WARNING,
					ValidatorMessageEnum.WS0006_CADES_NOSIGNCERTV2);
		}

		return null;
	}
}
