package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

/**
 * Top-level step run on the signer certificate.
 */
public abstract class CertificateValidationStep extends SingleValidationStepImpl {

	public CertificateValidationStep() {
		// Fixes the type to CERTIFICATE for every subclass.
		super(ValidationType.CERTIFICATE);
	}
}
