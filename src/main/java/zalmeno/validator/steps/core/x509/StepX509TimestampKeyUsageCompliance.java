/*
 * Checks, for timestamp-token signatures only, that the TSA signer certificate has the profile
 * this step requires, returning one error message or null. It passes when its key usage includes
 * digitalSignature, it has exactly one extended key usage equal to 1.3.6.1.5.5.7.3.8, and its
 * policies, authority key identifier and subject key identifier are non-empty. A failing
 * certificate yields EC0013 only when the validation date falls strictly between
 * DPCM_CNIPA_45_2009 and DPCM_AGID_121_2019.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class StepX509TimestampKeyUsageCompliance extends SingleValidationSubStepImpl {

	public StepX509TimestampKeyUsageCompliance() {

		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(final LinkedList<ValidatorMessage> internalErrorList, final ValidationContextParameters context) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		dateFormat.setTimeZone(context.getTimeZone());
		final Date ellipsValidationDate = context.getCalculatedValidationDate().getDate();
		if ((context != null) && (context.getSignerCertificate() != null) && (context.getSignature() != null) && (context.getSignature().getFormat() != null) && (context.getSignature().getFormat().equals(SignatureFormat.TST)) && (context.getSignerCertificate().getCert() != null)) {

			final Certificate internalCert = context.getSignerCertificate().getCert();

			String keyUsageToString;

			try {

				keyUsageToString = context.getSignerCertificate().getCert().keyUsageToString(internalCert.getKeyUsage());

			} catch (final CapiException e) {

				// An unreadable key usage becomes an empty string, so the digitalSignature test
				// fails instead of aborting the step.
				keyUsageToString = "";
			}

			try {

				final String[] exKeyUsageArray = internalCert.getExtendedKeyUsage();

				if (keyUsageToString.contains("digitalSignature") && (exKeyUsageArray.length == 1) && exKeyUsageArray[0].equalsIgnoreCase("1.3.6.1.5.5.7.3.8") && (internalCert.getPolicies(';').length != 0) && (internalCert.getAuthorityKeyIdentifier().length != 0) && (internalCert.getSubjectKeyIdentifier().length != 0)) {

					return null;
				}

				// Both window ends are exclusive: a validation date equal to either deadline
				// returns null even for a non-compliant certificate.
				if (!ellipsValidationDate.after(Constants.DPCM_CNIPA_45_2009) || !ellipsValidationDate.before(Constants.DPCM_AGID_121_2019)) {

					return null;
				}

				return new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0013_CERT_TSA_NOCNIPA45, this.getClass().getName());

			} catch (final CapiException e) {

				logger.error(e.getMessage(), e);

				// A CapiException while reading the extensions is logged and handled like
				// non-compliance, giving EC0013 only inside the same exclusive date window.
				if (ellipsValidationDate.after(Constants.DPCM_CNIPA_45_2009) && (ellipsValidationDate.before(Constants.DPCM_AGID_121_2019))) {

					return new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0013_CERT_TSA_NOCNIPA45, this.getClass().getName());
				}
				return null;
			}
		}

		return null;
	}
}
