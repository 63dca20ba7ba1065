/*
 * Settles the date at which certificates are validated and reports it as info messages. When
 * params have no calculated date yet, one is built from the custom validation date or, failing
 * that, from the current system time, and it is stored back into params for later steps. An
 * existing calculated date is only reported, with a message chosen by its source. All dates are
 * printed in the time zone from params.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.bean.ValidatedCertificate;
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

public class StepX509ValidationTime extends MultipleValidationSubStepImpl {

	public StepX509ValidationTime() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousstep, ValidationContextParameters params) {

		// The pattern gives day/month/year, 24-hour time and the zone abbreviation.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

		List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();

		if (params == null) {
			// Params are null here, so no message factory can be reached and null is passed
			// instead.
			messages.add(new ValidatorMessage(null, MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName()));
			return messages;
		}
		// The zone is set before any formatting, so every reported date uses the configured zone
		// rather than the JVM default.
		sdf.setTimeZone(params.getTimeZone());

		ValidatedCertificate signerCertificate = params.getSignerCertificate();

		if (signerCertificate == null) {
			messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0008_NOSIGNERCERTIFICATE));
			return messages;
		}

		ValidationDate calculatedValidationDate = null;

		if (params.getCalculatedValidationDate() == null) {
			if (params.getValidationDate() == null) {
				// There is no custom date, so the current system time is used and tagged SYSTEM.
				calculatedValidationDate = new ValidationDate(new Date(), DateSource.SYSTEM);
				params.setCalculatedValidationDate(calculatedValidationDate);

				String date = sdf.format(calculatedValidationDate.getDate());

				ValidatorMessage message = new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0011_CERT_VALIDATION_SYSTEM_DATE, date);
				messages.add(message);

			} else {
				// Only the instant is copied. The new value is tagged CUSTOM whatever source the
				// supplied date carries.
				calculatedValidationDate = new ValidationDate(params.getValidationDate().getDate(), DateSource.CUSTOM);
				params.setCalculatedValidationDate(calculatedValidationDate);

				String date = sdf.format(calculatedValidationDate.getDate());

				ValidatorMessage message = new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0012_CERT_VALIDATION_CUSTOM_DATE, date);
				messages.add(message);

			}
		} else {

			// The three source checks are independent ifs, so a source other than SYSTEM, CUSTOM
			// or TIMESTAMP adds no message. SYSTEM also adds IC0016 with the signature's date.
			if (params.getCalculatedValidationDate().getDateSource() == DateSource.SYSTEM) {

				String date = sdf.format(params.getCalculatedValidationDate().getDate());

				ValidatorMessage message = new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0011_CERT_VALIDATION_SYSTEM_DATE, date);
				messages.add(message);

				message = new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0016_CERT_VALIDATION, params.getSignature().getSignatureDate());
				messages.add(message);

			}

			if (params.getCalculatedValidationDate().getDateSource() == DateSource.CUSTOM) {

				String date = sdf.format(params.getCalculatedValidationDate().getDate());

				ValidatorMessage message = new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0012_CERT_VALIDATION_CUSTOM_DATE, date);
				messages.add(message);

			}

			// This step never creates a TIMESTAMP-sourced date itself, so such a value must
			// already be in params.
			if (params.getCalculatedValidationDate().getDateSource() == DateSource.TIMESTAMP) {

				String date = sdf.format(params.getCalculatedValidationDate().getDate());

				ValidatorMessage message = new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0013_CERT_VALIDATION_TIMESTAMP_DATE, date);
				messages.add(message);

			}

		}

		return messages;
	}

}
