/*
 * Checks, for the CNS advanced signature profile on CAdES, PAdES and XAdES, that the signer
 * certificate reports CNS or CIE authentication. Either flag gives the same INFO compliance
 * message. Otherwise an ERROR non-compliance message is returned, so the step never stays silent.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.CertificateValidationStep;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * CNS oid compliance validation step
 */
@StepOrder(order = 35)
@StepContext(
		profiles = ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE,
		formats = { ValidationSignatureFormats.CADES, ValidationSignatureFormats.PADES, ValidationSignatureFormats.XADES })
public class StepX509CnsOid extends CertificateValidationStep {

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> parentStepResult,
			ValidationContextParameters parameters) {

		// Any exception while reading the certificate or its flags is swallowed. A certificate
		// that cannot be inspected therefore ends with the EC0024 error rather than an
		// unmanaged-error message.
		try {
			if (parameters.getSignerCertificate().getCert().isCNSAuthentication()) {
				logger.debug("authentication done by CNS");
				return new ValidatorMessage(parameters.getConfig().getMessageFactory(),
						MessageLevel.INFO,
						ValidatorMessageEnum.IC0020_CERT_IS_CNS_COMPLIANT,
						ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE);
			}
			// CIE is tried only when the CNS flag is false. It also reports IC0020 with the CNS
			// profile attached.
			if (parameters.getSignerCertificate().getCert().isCIEAuthentication()) {
				logger.debug("authentication done by CIE");
				return new ValidatorMessage(parameters.getConfig().getMessageFactory(),
						MessageLevel.INFO,
						ValidatorMessageEnum.IC0020_CERT_IS_CNS_COMPLIANT,
						ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE);
			}
		} catch (Exception ex) {
			// ignore
		}

		return new ValidatorMessage(parameters.getConfig().getMessageFactory(),
				MessageLevel.ERROR,
				ValidatorMessageEnum.EC0024_CERT_IS_NOT_CNS_COMPLIANT,
				ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE);
	}
}
