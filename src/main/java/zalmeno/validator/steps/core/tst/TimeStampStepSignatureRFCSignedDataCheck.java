/*
 * Checks that the time-stamp signer info carries authenticated attributes. At least one of them
 * must be messageDigest, signingTime, contentType, signingCertificate or signingCertificateV2.
 * Missing params, signature or signer info give null, not an error, and both failing cases give
 * ES0026 at ERROR.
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

public class TimeStampStepSignatureRFCSignedDataCheck extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureRFCSignedDataCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousSteps,
			ValidationContextParameters params) {
		if (params != null) {
			if (params.getSignature() != null) {
				SignerInfoData signerInfoData;
				if ((signerInfoData = params.getSignature().getSignerInfoData()) != null) {
					// L'elemento authenticatedAttributes deve essere
					// presente
					if (signerInfoData.getSignerInfo().getAuthenticatedAttributes() == null) {
						return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
								ValidatorMessageEnum.ES0026_TIMESTAMP_NOSIGNEDATTRS);
					}

					// One recognised attribute is enough. The flag is never reset, so the position
					// of that attribute in the set does not matter.
					boolean hasMandatoryAttr = false;
					ASN1Set as = signerInfoData.getSignerInfo().getAuthenticatedAttributes();

					for (int i = 0; i < as.size(); i++) {
						String attr;
						// Each attribute's first element is its type OID, read from either a DER
						// or a DL sequence and compared through its dotted string form.
						if (as.getObjectAt(i) instanceof DERSequence) {

							attr = ((DERSequence) as.getObjectAt(i)).getObjectAt(0).toString();
						} else {
							attr = ((DLSequence) as.getObjectAt(i)).getObjectAt(0).toString();
						}

						if (attr.equals(CMSAttributes.messageDigest.getId())
								|| attr.equals(CMSAttributes.signingTime.getId())
								|| attr.equals(CMSAttributes.contentType.getId())
								|| attr.equals(SignedData.id_aa_signingCertificate.getId())
								|| attr.equals(SignedData.id_aa_signingCertificateV2.getId())) {
							hasMandatoryAttr = true;
						}
					}

					// An attribute set that is present but empty also ends here, since the loop
					// never sets the flag.
					if (hasMandatoryAttr == false) {

						return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR,
								ValidatorMessageEnum.ES0026_TIMESTAMP_NOSIGNEDATTRS);
					}

				}
			}
		}
		// Null means the attribute test passed or there was nothing to check.
		return null;
	}

}
