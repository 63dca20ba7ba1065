package zalmeno.validator.steps.core;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.utils.LevelValidationUtils;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Validation Level Step.
 * This step retrieves the timestamp if present, computes the validation level
 * and the date to be used for the validation
 *
 */
@StepOrder(order = 0)
public class StepValidationLevel extends SignatureValidationStep {


	/**
	 * Constructor of validation level
	 */
	public StepValidationLevel() {
		super();
	}

	/**
	 * Retrieve the validation date between if exists the one passed as a parameter
	 * or the one of the timestamp.
	 * The validation date is essentially the minimum between the two.
	 * 
	 * @param messages
	 * @param parameters
	 * @return
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messages, ValidationContextParameters parameters) {
		// Signature dates are parsed as text in this pattern, in the context time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		sdf.setTimeZone(parameters.getTimeZone());
		if (parameters.getSignature() == null) {
			return null;
		}

		try {
			// For a timestamp, its own date is the validation date only when both the signer
			// certificate and that date exist.
			if (parameters.getSignature().getFormat().equals(SignatureFormat.TST)) {//TIMESTAMP CASE
				//Nothing to retrieve ... it is implicit !
				if (parameters.getSignerCertificate() == null || parameters.getSignature().getSignatureDate() == null) {

					if (parameters.getValidationDate() == null) {
						parameters.setCalculatedValidationDate(new ValidationDate(new Date(), DateSource.SYSTEM));
					} else {
						parameters.setCalculatedValidationDate(parameters.getValidationDate());						
					}

				} else {
					parameters.setCalculatedValidationDate(new ValidationDate(sdf.parse(parameters.getSignature().getSignatureDate()), DateSource.TIMESTAMP)); 
				}
			} else {//SIGNATURE CASE
				
				// With no timestamp and no verified signer certificate, nothing is set here and
				// the fallback at the end applies.
				if (parameters.getSignature().getTimeStampTokens() == null || parameters.getSignature().getTimeStampTokens().isEmpty()) {
					//No timestamp: use the signature date if the signer certificate has been verified
					if (parameters.getSignerCertificate() != null && parameters.getSignerCertificate().isRsVerified()) {
						//Get the signature date
						Date signatureDate = sdf.parse(parameters.getSignature().getSignatureDate());
						//Set the signature date as the validation date
						parameters.setCalculatedValidationDate(new ValidationDate(signatureDate, DateSource.RSVERIFIED));
						//Return
						return null;
					}
					
				} else {
					//Take only the first one
					if (parameters.getSignature().getTimeStampTokens().get(0) != null) {
						// Only the first timestamp token is used; any others are ignored.
						TimeStampToken tst = new TimeStampToken(parameters.getSignature().getTimeStampTokens().get(0).getSignatureInfo());

						//Check time stamp and attached cert !
						//Retrieve issuer of tsa ... or tsa certificate
						Certificate certTsa = tst.getTSACert();
						// Without a TSA certificate, the supplied validation date or the current
						// system time is used.
						if (certTsa == null) {
							if (parameters.getValidationDate() == null) {
								parameters.setCalculatedValidationDate(new ValidationDate(new Date(), DateSource.SYSTEM));
							} else {
								parameters.setCalculatedValidationDate(parameters.getValidationDate());						
							}

							return null;
						}

						//Signer certificate, if available
						Certificate certSigner = null;
						// A missing signer certificate throws here and leaves certSigner null,
						// which is passed on as is.
						try {
							certSigner = parameters.getSignerCertificate().getCert();
						} catch (Exception e) {
							//DO NOTHING
						}

						//Retrieve the level with proper CRLs
						LevelValidation levelValidation = LevelValidationUtils.validateLevelByRefCRL(tst.getDate(), certSigner, certTsa, parameters.getLstCert(), parameters.getLstOcsp(), parameters.getDoc().getCrls(), logger, parameters.getConfig().getNetConfiguration(), parameters.getSignature().getArchiveTstTokens());
						//Timestamp is wrong
						if (levelValidation == null) {
							// A null level means the timestamp could not be validated, so the
							// fallback date applies.
							applyFallbackValidationDate(parameters);
						} else {
							//TODO: Aggiornare il validationLevel
							parameters.setLevelValidation(levelValidation); 

							//If validation level is greater or equal to T
							if (levelValidation.getLevel().compareTo(SignatureLevel.T) >= 0) {
								// The earlier date wins: a supplied date before the timestamp date
								// replaces it, otherwise the timestamp date is used.
								boolean flag = false;
								//If validation date parameter is not null, it could be used as a "minimum" between the two
								if (parameters.getValidationDate() != null) {
									try {
										Date validationDateTemp = parameters.getValidationDate().getDate();
										Date timestampDate	= tst.getDate();
										if (timestampDate.after(validationDateTemp)) {
											parameters.setCalculatedValidationDate(parameters.getValidationDate());
											flag = true;
										}
									} catch (Exception e) {
										logger.debug(e.getMessage());
									}
								}
								if (!flag) {
									//If validation date is null or timestamp date is not after validation date, use the timestamp date
									parameters.setCalculatedValidationDate(new ValidationDate(tst.getDate(), DateSource.TIMESTAMP));
								}
							}
						}
					} else {
						//If timestamp is null, it is not possible to retrieve the validation date
						applyFallbackValidationDate(parameters);
					}
				}
			}

		} catch (Throwable e) {
			// Any failure is only logged, and the fallback below still sets a date.
			logger.error(e.getMessage());
		}

		//If the calculated validation date is still null, use the validation date parameter or the current date
		applyFallbackValidationDate(parameters);

		return null;
	}

    /**
     * Sets a calculated date only when none is set yet: the supplied validation date first, else
     * the current system time.
     */
    private static void applyFallbackValidationDate(ValidationContextParameters parameters) {
        // No need to overwrite the validation date if it has already been set
         if (parameters.getCalculatedValidationDate() != null) {
             return;
         }

         if (parameters.getValidationDate() == null) {
             parameters.setCalculatedValidationDate(new ValidationDate(new Date(), DateSource.SYSTEM));
         } else {
             parameters.setCalculatedValidationDate(parameters.getValidationDate());
         }
    }
}
