/*
 * Collects informational messages that describe a time stamp: its date, policy id, serial number,
 * certificate hash algorithm, eIDAS status and accuracy. It returns a list rather than one
 * message, so each field that is present adds its own entry. An empty list is returned when
 * params, the signature or its TST-specific data is missing, or when the token cannot be parsed.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Utils;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.tsp.Accuracy;

public class TimeStampStepSignatureDetailsInfo extends  MultipleValidationSubStepImpl{

	public TimeStampStepSignatureDetailsInfo() {
		super(ValidationType.SIGNATURE);
	}

	@Override
 	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousSteps,
 			ValidationContextParameters params) {

		List<ValidatorMessage> checks = new LinkedList<ValidatorMessage>();
		TimeStampToken tst;

		// The empty branches do nothing, so each missing-input case drops straight to returning
		// the empty list.
		if (params == null) {

		} else if (params.getSignature() == null) {
			
		} else if (params.getSignature().getTstSpecific() == null) {

		}
 		else {
 			try
 			{
 				tst = new TimeStampToken(params.getSignature().getSignatureInfo());
 			}
 			catch(CapiException t)
 			{
 				// A parse failure returns the still-empty list rather than an error message.
 				return checks;
 			}
					// The date comes from the signature object, not from the parsed token, and
					// this entry is always the first in a non-empty list.
					checks.add(new ValidatorMessage(params.getConfig()
 							.getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0007_MARK_DATE,
 							params.getSignature().getSignatureDate()));
 			


			if (tst.getPolicyId() != null) {

				checks.add(new ValidatorMessage(params.getConfig()
						.getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0008_MARK_POLICY_ID,
						tst.getPolicyId()));
			}

			if(tst.getSerialNumber() != null)
			{

				// The serial number is shown in hexadecimal, so 255 becomes "ff".
				checks.add(new ValidatorMessage(params.getConfig()
						.getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0009_MARK_SERIAL_NUMBER,
						tst.getSerialNumber().toString(16)));
			}

			try {
				if (tst.getSigningCertificateV2HashAlg() != null) {
					// Utils.oidToHashAlgName turns the OID into a display name. A CapiException
					// here only omits this entry, and the later checks still run.
					checks.add(new ValidatorMessage(params.getConfig().getMessageFactory(),
								MessageLevel.INFO, ValidatorMessageEnum.IS0010_MARK_HASH_ALGORITHM,
								Utils.oidToHashAlgName(tst.getSigningCertificateV2HashAlg())));
				}
			} catch (CapiException e) {

			}

			boolean eidascompliance = tst.isEIDASCompliance();
			// A non-compliant token yields two warnings, WS0010 and WS0011, and skips the accuracy
			// entry entirely.
			if (!eidascompliance) {
				checks.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
						ValidatorMessageEnum.WS0010_TIMESTAMP_NOEIDASCOMPLIANCE));

				checks.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING,
						ValidatorMessageEnum.WS0011_TIMESTAMP_VALIDITY));
			} 
			else {
				checks.add(new ValidatorMessage(params.getConfig().getMessageFactory(),
								MessageLevel.INFO, ValidatorMessageEnum.IS0011_MARK_EIDAS_COMPLIANCE));

				// Accuracy
				try {
					Accuracy acc = tst.getAccuracy();
					// Only the seconds field of Accuracy is read, so an accuracy given only in
					// millis or micros produces no entry.
					if (acc != null && acc.getSeconds() != null) {

						ASN1Integer seconds = acc.getSeconds();

						BigInteger secondsInt = seconds.getValue();

						// Seconds are shown as milliseconds, so 2 seconds is formatted as "2000".
						checks.add(new ValidatorMessage(params.getConfig().getMessageFactory(),
								MessageLevel.INFO, ValidatorMessageEnum.IS0012_MARK_ACCURACY,
								String.format("%d", (secondsInt.intValue() * 1000))));
					}
				} catch (ApiGeneralException e) {

				}
			}
		}

		return checks;

	}
	
}
