/*
 * Checks that the calculated validation date lies within the signer certificate's validity period,
 * stores the outcome in the certificate's time-valid flag and reports EC0005 with IC0014 when it
 * does not.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class StepX509TimeValidity extends MultipleValidationSubStepImpl {

	public StepX509TimeValidity() {

		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(final LinkedList<ValidatorMessage> internalErrorList, final ValidationContextParameters context) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		final List<ValidatorMessage> results = new LinkedList<ValidatorMessage>();
		// A null context gets EA0002 with a null message factory; a missing signer certificate
		// gets EA0002 from the configured one.
		if ((context != null)) {
			dateFormat.setTimeZone(context.getTimeZone());

			if ((context.getSignerCertificate() != null)) {

				final ValidationDate calculatedValidationDate = context.getCalculatedValidationDate();

				// The flag is set to true on every run before the comparison, so it reflects only
				// this validation date; an exception after that point, such as a null validation
				// date, leaves it true and adds EA0002.
				try {

					//default
					context.getSignerCertificate().setCertTimeValid(true);

					final Date ellipsValidationDate = calculatedValidationDate.getDate();
					// Both bounds are inclusive: a date equal to notBefore or notAfter is still
					// valid, while one second after notAfter sets the flag false.
					if (ellipsValidationDate.before(context.getSignerCertificate().getCert().getInternalCert().getNotBefore()) || ellipsValidationDate.after(context.getSignerCertificate().getCert().getInternalCert().getNotAfter())) {

						context.getSignerCertificate().setCertTimeValid(false);

						results.add(new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID));
						results.add(new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0014_CERT_VALIDATION_TO_DATE));
					}

				} catch (final Exception e) {

					results.add(new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
				}

			} else {

				results.add(new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
			}

		} else {

			results.add(new ValidatorMessage(null, MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
		}

		return results;
	}
}
