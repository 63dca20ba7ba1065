/*
 * Reports whether the signer certificate is qualified: INFO IC0003_CERT_IS_COMPLIANCE when
 * isCompliant() holds, otherwise ERROR EC0004_CERT_NOT_COMPLIANCE, both tagged with the qualified
 * electronic signature profile.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Verifica se il certificato è qualificato
 *
 */
public class StepX509QcQualified extends SingleValidationSubStepImpl {

	public StepX509QcQualified() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lista, ValidationContextParameters dati) {

		// Whenever the context is present the step returns exactly one message, and it returns
		// null only for a null context.
		if (dati != null) {

			// Unlike the QC information steps, a missing signer certificate is not skipped. It is
			// reported as EA0002_UNMANAGED_ERROR, naming this class so the failing step can be
			// identified.
			if (dati.getSignerCertificate() == null) {
				return new ValidatorMessage(dati.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName());
			} else {

				if (dati.getSignerCertificate().getCert().isCompliant()) {
					return new ValidatorMessage(dati.getConfig().getMessageFactory(), MessageLevel.INFO,
							ValidatorMessageEnum.IC0003_CERT_IS_COMPLIANCE,
							ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
				} else {
					return new ValidatorMessage(dati.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.EC0004_CERT_NOT_COMPLIANCE,
							ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, getClass().getName());
				}
			}
		}
		return null;
	}
}
