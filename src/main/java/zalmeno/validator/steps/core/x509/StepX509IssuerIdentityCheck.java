/*
 * Checks that the issuer named in the signer certificate carries the subject attributes demanded
 * by the issuer certificate's QC statement semantic identifier, and reports
 * EC0018_INVALID_CERT_ISSUER_SEMANTIC as an ERROR when they do not. It runs as a CERTIFICATE
 * sub-step: innerCheck reads everything from the ValidationContextParameters and ignores the list
 * of previous messages. It returns null when it has nothing to report or when the check does not
 * apply.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * 
 * 
 * Controlla che semantics.id delll'issuer sia presente e conforme agli OID previsti
 *
 */
public class StepX509IssuerIdentityCheck extends SingleValidationSubStepImpl {

	public StepX509IssuerIdentityCheck() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> previousSteps,
			ValidationContextParameters param) {

		// The check applies only with a signer certificate, an issuer whose certificate declares a
		// semantic identifier, and either no signature or one whose format is set and is not TST.
		// A signature with a null format skips the check entirely.
		if (param != null && param.getSignerCertificate() != null
				&& (param.getSignature() == null || ((param.getSignature().getFormat() != null)&&(!param.getSignature().getFormat().equals(SignatureFormat.TST))))
				&& param.getSignerCertificate().getIssuer() != null
				&& param.getSignerCertificate().getIssuer().getCert().getQcStatementSemanticIdentifier() != null) {

			// The identifier comes from the issuer certificate, while the attributes below are
			// read from the issuer DN recorded in the signer certificate. Any identifier other
			// than the two compared here yields null.
			if (param.getSignerCertificate().getIssuer().getCert().getQcStatementSemanticIdentifier()
					.equals("0.4.0.194121.1.2")) {

				boolean errore = false;

				try {

					String[] countryName = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute(X509ObjectIdentifiers.countryName.getId());
					String[] orgName = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute(X509ObjectIdentifiers.organization.getId());
					String[] org_commonName = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute(X509ObjectIdentifiers.commonName.getId());
					String[] organizationIdentifier = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute("2.5.4.97");

					if (countryName != null && countryName.length == 1) {

						if (orgName != null && orgName.length == 1) {

							if (org_commonName != null && org_commonName.length == 1) {

								if (organizationIdentifier != null && organizationIdentifier.length == 1) {

								} else {
									errore = true;
								}
							} else {
								errore = true;
							}
						} else {
							errore = true;
						}
					} else {
						errore = true;
					}

				} catch (CapiException e) {
					errore = true;
				}

				if (errore) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.EC0018_INVALID_CERT_ISSUER_SEMANTIC);
				}

			} else if (param.getSignerCertificate().getIssuer().getCert().getQcStatementSemanticIdentifier()
					.equals("0.4.0.194121.1.1")) {

				boolean errore = false;

				try {

					String[] countryName = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute(X509ObjectIdentifiers.countryName.getId());

					// serial_number
					String[] serialNumber = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute("2.5.4.5");
					String[] commonName = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute(X509ObjectIdentifiers.commonName.getId());

					// given_name - surname
					String[] given_name = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute("2.5.4.42");
					String[] surname = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute("2.5.4.4");

					// pseudonym
					String[] pseudonym = param.getSignerCertificate().getCert()
							.getIssuerDNAttribute("2.5.4.65");

					// Country, serial number and common name must each appear exactly once, and
					// the person is then named either by exactly one given name plus exactly one
					// surname, or by exactly one pseudonym. For example, a given name with no
					// surname passes if one pseudonym is present, but fails without it.
					if (countryName != null && countryName.length == 1) {

						if (serialNumber != null && serialNumber.length == 1) {

							if (commonName != null && commonName.length == 1) {

								if (given_name != null && given_name.length == 1 && surname != null
										&& surname.length == 1) {

								} else {

									if (pseudonym != null && pseudonym.length == 1) {

									} else {
										errore = true;										
									}
								}

							} else {
								errore = true;
							}
						} else {
							errore = true;
						}
					} else {
						errore = true;
					}
				} catch (CapiException e) {
					errore = true;
				}
				if (errore) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.EC0018_INVALID_CERT_ISSUER_SEMANTIC);
				}
			}
		}
		return null;
	}
}
