/*
 * Reports EC0011_NODIGITALSIGNATURE as an ERROR, tagged with the qualified electronic signature
 * profile, when the signer certificate's key usage lacks nonRepudiation. Signatures in TST format
 * are skipped. A certificate checked without a signature is only tested when its basic constraints
 * flag is false.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * KeyUsage
 *
 */
public class StepX509KeyUsage extends SingleValidationSubStepImpl {
	
	public StepX509KeyUsage() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lista, ValidationContextParameters dati) {

		if (dati != null && dati.getSignerCertificate() != null
				&& (dati.getSignature() == null || (dati.getSignature().getFormat() == null
						|| !dati.getSignature().getFormat().equals(SignatureFormat.TST)))) {

			String keyUsage;

			// The key usage is rendered as text and searched for the substring. If reading it
			// throws, the empty string makes the search fail, so the step reports the error rather
			// than passing.
			try {
				keyUsage = dati.getSignerCertificate().getCert()
						.keyUsageToString(dati.getSignerCertificate().getCert().getKeyUsage());
			} catch (CapiException e) {
				keyUsage = "";
			}
			
			if (dati.getSignature() != null) {

				if (!SignatureFormat.TST.equals(dati.getSignature().getFormat())
						&& !keyUsage.contains("nonRepudiation")) {

					return new ValidatorMessage(dati.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.EC0011_NODIGITALSIGNATURE,
							ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
				}
			} else {

				// With no signature present, a certificate whose getBasicConstraints() returns
				// true is accepted whatever its key usage.
				if (dati.getSignerCertificate().getCert().getBasicConstraints() == false
						&& !keyUsage.contains("nonRepudiation")) {
					return new ValidatorMessage(dati.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.EC0011_NODIGITALSIGNATURE,
							ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
				}
			}
		}
		return null;
	}
}
