/*
 * Reports a missing signer certificate: when the signature names no signer and no signer
 * certificate was set, it returns an error, with a time-stamp-specific message for TST signatures.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class StepCertificatePresence extends SingleValidationSubStepImpl {

	public StepCertificatePresence() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lstHistory, ValidationContextParameters context) {
		// A null signer name produces no message. Only an empty name or the
		// NO_CERT_FOUND_INSIDE_SIGNATURE marker, together with a null signer certificate, counts
		// as missing.
		if (context.getSignature().getSignerName() != null
				&& (context.getSignature().getSignerName().isEmpty()
						|| context.getSignature().getSignerName().equals("NO_CERT_FOUND_INSIDE_SIGNATURE"))
				&& context.getSignerCertificate() == null) {

			// Time stamps get ES0024, and every other format gets ES0008.
			if (context.getSignature().getFormat() == SignatureFormat.TST) {
				return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.ERROR,
						ValidatorMessageEnum.ES0024_NOTIMESTAMPCERTIFICATE);
			} else {
				return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.ERROR,
						ValidatorMessageEnum.ES0008_NOSIGNERCERTIFICATE);
			}
		}

		return null;
	}

}
