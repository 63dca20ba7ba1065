/*
 * Checks the signer certificate's revocation status at the calculated validation date and turns
 * the outcome into validator messages. innerChecks gets a status from the validator's status
 * service and writes it into the ValidatedCertificate with applyToValidate. It then reads the CRL
 * status, revocation flag, date and reason back from that object to choose info, error and warning
 * messages. When no definite status was obtained, addStatusWarnings consults the certificate
 * database before adding a pair of "status unknown" warnings.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.x509status.CertificateStatus;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.tsl.TSLStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class StepX509Status extends MultipleValidationSubStepImpl {

	/**
	 * Shared across runs; its time zone is reset to the context's before each revocation date is
	 * formatted.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

	public StepX509Status() {

		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected LinkedList<ValidatorMessage> innerChecks(final LinkedList<ValidatorMessage> internalErrorList, final ValidationContextParameters parameters) {

		final LinkedList<ValidatorMessage> results = new LinkedList<ValidatorMessage>();

		if ((parameters != null) && (parameters.getConfig() != null)) {

			if (parameters.getSignerCertificate() == null) {

				results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));

				return results;
			}

			// An exception thrown anywhere in this block becomes EA0002 below, appended after any
			// messages already collected, so a partial list plus the error is returned.
			try {

				//Status is not checked again for LT and LTA levels
				if ((parameters.getLevelValidation() == null) || ((parameters.getLevelValidation().getLevel() != SignatureLevel.LT) && (parameters.getLevelValidation().getLevel() != SignatureLevel.LTA))) {

					final ValidatedCertificate signerCertificate = parameters.getSignerCertificate();
					final ValidationDate calculatedValidationDate = parameters.getCalculatedValidationDate();
					// applyToValidate must run before the checks below, because crlStatus,
					// crlBean, the revoked flag, revocation date and reason are all read back from
					// signerCertificate, not from certStatus.
					final CertificateStatus certStatus = parameters.getValidator().getStatusService().checkStatus(signerCertificate.getCert(), calculatedValidationDate);
					certStatus.applyToValidate(signerCertificate);

					// A CRL status of "NOT FOUND" adds no source message; otherwise a missing CRL
					// bean is taken to mean the status came from OCSP.
					if (!"NOT FOUND".equals(signerCertificate.getCrlStatus())) {

						if (signerCertificate.getCrlBean() == null) {

							results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0017_OCSP_USED_FOR_CERT_VALIDATION));

						} else {

							results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0018_CRL_USED_FOR_CERT_VALIDATION));
						}
					}

					this.dateFormat.setTimeZone(parameters.getTimeZone());

					if (signerCertificate.isCertRevoked()) {

						final String dataRevoca = this.dateFormat.format(signerCertificate.getRevocationDate());

						// Revocation reason "6" is reported as a suspension (EC0006) and any other
						// reason as a revocation (EC0007); both embed the formatted revocation
						// date and add IC0014.
						if (signerCertificate.getRevocationReason().equalsIgnoreCase("6")) {

							results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0006_CERT_SUSPENDED, dataRevoca));
							results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0014_CERT_VALIDATION_TO_DATE));

						} else {

							results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0007_CERT_REVOKED, dataRevoca));
							results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0014_CERT_VALIDATION_TO_DATE));
						}
					}

					// Warnings are considered only when the issuer is known, the certificate is
					// neither valid nor revoked, and its CRL status is neither VALID nor VERIFIED
					// SIGNATURE, ignoring case.
					if ((signerCertificate.getCertIssuer() != null) && (!signerCertificate.isCertValid()) && (!signerCertificate.isCertRevoked()) && (!signerCertificate.getCrlStatus().equalsIgnoreCase("VALID")) && (!signerCertificate.getCrlStatus().equalsIgnoreCase("VERIFIED SIGNATURE"))) {

						addStatusWarnings(signerCertificate.getCert(), parameters, results);
					}
				}

				// Runs at every level, including LT and LTA where the status lookup above is
				// skipped.
				if (parameters.getSignerCertificate().getCert().isRsVerified()) {

					results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0015_CERT_VERIFIED));
				}

			} catch (final Exception e) {

				results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
			}

		} else {

			results.add(new ValidatorMessage(null, MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
		}

		return results;
	}

	/**
	 * Adds a pair of status warnings unless the certificate database lists the certificate under a
	 * service that suppresses them; a certificate absent from the database always gets them.
	 */
	private static void addStatusWarnings(final Certificate signerCertificate, final ValidationContextParameters parameters, final LinkedList<ValidatorMessage> results) {

		final CertDb certDB = parameters.getCertDB();

		if (certDB.containsCertificate(signerCertificate)) {

			// One item is enough to suppress the warnings: its type must be none of
			// SignerCertificate, Fea, User and CaIssuer, and its status outside both the UNTRUSTED
			// and REMOVED groups. A CaIssuer item never suppresses, whatever its status.
			for (final ServiceDbItem scsi : certDB.queryServiceItems(signerCertificate)) {

				// A trusted service of another type makes the warnings unnecessary
				if (!TSLServiceTypeIdentifiers.SignerCertificate.equals(scsi.getServiceType()) && !TSLServiceTypeIdentifiers.Fea.equals(scsi.getServiceType()) && !TSLServiceTypeIdentifiers.User.equals(scsi.getServiceType()) && !TSLServiceTypeIdentifiers.CaIssuer.equals(scsi.getServiceType()) && !TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, scsi.getServiceStatus()) && !TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, scsi.getServiceStatus())) {

					return;
				}
			}
		}

		// verifico status
		if ((parameters.getSignature() != null) && (parameters.getSignature().getFormat() != null) && (parameters.getSignature().getFormat().equals(SignatureFormat.TST))) {

			// Timestamp-token signatures get the TSA warnings WC0004 and WC0005; any other format,
			// or a missing signature or format, gets WC0001 and WC0002.
			results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0004_TSACERT_STATUS_UNKNOWN));
			results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0005_TSACERT_STATUS_TEMP_UNAVAIABLE));
		} else {

			results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0001_STATUS_UNKNOWN));
			results.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0002_STATUS_TEMP_UNAVAIABLE));
		}
	}
}
