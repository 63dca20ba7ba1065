package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class StepX509SubjectDNCheck extends MultipleValidationSubStepImpl {

	public StepX509SubjectDNCheck() {

		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(final LinkedList<ValidatorMessage> internalErrorList, final ValidationContextParameters context) {

		final List<ValidatorMessage> results = new LinkedList<ValidatorMessage>();

		// A signature that is present must have a non-null format other than TST; one with a null
		// format skips the step just like a TST one.
		if ((context != null) && (context.getSignerCertificate() != null) && ((context.getSignature() == null) || ((context.getSignature().getFormat() != null) && (!context.getSignature().getFormat().equals(SignatureFormat.TST))))) {

			if (context.getSignerCertificate().getCert().getInternalCert().getNotBefore().before(Constants.DPCM_AGID_189_2017_DEADLINE)) {

				return results;
			}

			if ((context.getSignerCertificate().getCert().getQcStatementSemanticIdentifier() != null) && (context.getSignerCertificate().getCert().getQcStatementSemanticIdentifier().equals("0.4.0.194121.1.2"))) {

				boolean is_ok = true;
				final List<?> qcstatementRegistrationAuthorities = context.getSignerCertificate().getCert().getQcStatementNameRegistrationAuthorities();

				try {

					final String[] countryAtt = context.getSignerCertificate().getCert().getIssuerDNAttribute(X509ObjectIdentifiers.countryName.getId());
					final String[] organizationAtt = context.getSignerCertificate().getCert().getIssuerDNAttribute(X509ObjectIdentifiers.organization.getId());
					final String[] commonnameAtt = context.getSignerCertificate().getCert().getIssuerDNAttribute(X509ObjectIdentifiers.commonName.getId());
					final String[] organization_identifier_att = context.getSignerCertificate().getCert().getIssuerDNAttribute("2.5.4.97");

					if ((countryAtt != null) && (countryAtt.length == 1) && (organizationAtt != null) && (organizationAtt.length == 1) && (commonnameAtt != null) && (commonnameAtt.length == 1) && (organization_identifier_att != null) && (organization_identifier_att.length == 1)) {

						final String serialNumber = organization_identifier_att[0];

						// Passes with length over 6, '-' at index 5 and a VAT or NTR prefix in any
						// case, e.g. "VATIT-12345678"; any other prefix also needs ':' at index 2
						// and a non-null first registration authority, e.g. "XX:IT-123". The
						// length test keeps charAt(5) in range.
						if ((serialNumber == null) || (serialNumber.length() <= 6) || (serialNumber.charAt(5) != '-') || (!serialNumber.toUpperCase().startsWith("VAT") && !serialNumber.toUpperCase().startsWith("NTR") && ((serialNumber.charAt(2) != ':') || (qcstatementRegistrationAuthorities == null) || (qcstatementRegistrationAuthorities.size() <= 0) || (qcstatementRegistrationAuthorities.get(0) == null)))) {

							is_ok = false;
						}

					} else {

						is_ok = false;
					}

				} catch (final CapiException e) {

					is_ok = false;
				}

				if (!is_ok) {

					results.add(new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0020_INVALID_CERT_LEGAL_SEMANTIC));
				}

			} else if ((context.getSignerCertificate().getCert().getQcStatementSemanticIdentifier() != null) && (context.getSignerCertificate().getCert().getQcStatementSemanticIdentifier().equals("0.4.0.194121.1.1"))) {

				boolean is_ok = true;
				final List<?> qcstatementRegistrationAuthorities = context.getSignerCertificate().getCert().getQcStatementNameRegistrationAuthorities();

				try {

					final String[] countryAtt = context.getSignerCertificate().getCert().getSubjectDNAttribute(X509ObjectIdentifiers.countryName.getId());
					final String[] serialNumberAtt = context.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.5");
					final String[] commonnameAtt = context.getSignerCertificate().getCert().getSubjectDNAttribute(X509ObjectIdentifiers.commonName.getId());
					// The three optional reads swallow CapiException and stay null, so a failure
					// there only counts against its own alternative; a CapiException on a
					// mandatory read fails the branch.
					String[] givennameAtt = null;

					try {

						givennameAtt = context.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.42");

					} catch (final CapiException e) {

					}

					String[] surnameAtt = null;

					try {

						surnameAtt = context.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.4");

					} catch (final CapiException e) {

					}

					String[] organization_identifier_att = null;

					try {

						organization_identifier_att = context.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.65");

					} catch (final CapiException e) {

					}

					if ((countryAtt != null) && (countryAtt.length == 1) && (serialNumberAtt != null) && (serialNumberAtt.length == 1) && (commonnameAtt != null) && (commonnameAtt.length == 1) && (((givennameAtt != null) && (givennameAtt.length == 1) && (surnameAtt != null) && (surnameAtt.length == 1)) || ((organization_identifier_att != null) && (organization_identifier_att.length == 1)))) {

						final String serialNumber = serialNumberAtt[0];

						// Same shape rule as the issuer branch, with PAS, IDC, PNO, VAT and TIN
						// accepted without the ':' and registration authority test, e.g.
						// "TINIT-ABC123" passes on its own.
						if ((serialNumber == null) || (serialNumber.length() <= 6) || (serialNumber.charAt(5) != '-') || (!serialNumber.toUpperCase().startsWith("PAS") && !serialNumber.toUpperCase().startsWith("IDC") && !serialNumber.toUpperCase().startsWith("PNO") && !serialNumber.toUpperCase().startsWith("VAT") && !serialNumber.toUpperCase().startsWith("TIN") && ((serialNumber.charAt(2) != ':') || (qcstatementRegistrationAuthorities == null) || (qcstatementRegistrationAuthorities.size() <= 0) || (qcstatementRegistrationAuthorities.get(0) == null)))) {

							is_ok = false;
						}

					} else {

						is_ok = false;
					}

				} catch (final CapiException e) {

					is_ok = false;
				}

				if (!is_ok) {

					results.add(new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0019_INVALID_CERT_NATURAL_SEMANTIC));
				}

			} else if ((context.getSignerCertificate().getCert().getQcStatementSemanticIdentifier() == null) && (context.getSignerCertificate().getCert().getInternalCert().getNotBefore().before(Constants.DPCM_AGID_121_2019))) {

				// Reached only with no semantics identifier and notBefore before
				// DPCM_AGID_121_2019; an unrecognised identifier skips every serial check. Both
				// flags start true, so an absent or repeated attribute passes, and one WC0006
				// covers either or both failures.
				boolean is_ok1 = true;
				boolean is_ok2 = true;

				try {
					final String[] serialNumberAtt = context.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.5");

					if ((serialNumberAtt != null) && (serialNumberAtt.length == 1)) {

						is_ok1 = false;

						final String serialNumber = serialNumberAtt[0];

						// Here ':' at index 2 is enough with no registration authority, and VAT is
						// not an accepted subject prefix.
						if ((serialNumber != null) && (serialNumber.length() > 6) && (serialNumber.charAt(5) == '-') && (serialNumber.toUpperCase().startsWith("PAS") || serialNumber.toUpperCase().startsWith("IDC") || serialNumber.toUpperCase().startsWith("PNO") || serialNumber.toUpperCase().startsWith("TIN") || (serialNumber.charAt(2) == ':'))) {

							is_ok1 = true;
						}
					}

				} catch (final CapiException e) {

					is_ok1 = false;
				}

				try {

					final String[] organization_identifier_att = context.getSignerCertificate().getCert().getIssuerDNAttribute("2.5.4.97");

					if ((organization_identifier_att != null) && (organization_identifier_att.length == 1)) {

						is_ok2 = false;

						final String serialNumber = organization_identifier_att[0];

						if ((serialNumber != null) && (serialNumber.length() > 6) && (serialNumber.charAt(5) == '-') && (serialNumber.toUpperCase().startsWith("VAT") || serialNumber.toUpperCase().startsWith("NTR") || (serialNumber.charAt(2) == ':'))) {

							is_ok2 = true;
						}
					}

				} catch (final CapiException e) {

					is_ok2 = false;
				}

				if ((!is_ok1) || (!is_ok2)) {

					results.add(new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0006_SERIALNUMBER_NOT_COMPLIANT));
				}
			}

			boolean is_ok = false;

			try {

				if ((context.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.46") != null) && (context.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.46").length > 0)) {

					is_ok = true;
				}

			} catch (final CapiException e) {

			}

			if (!is_ok) {

				results.add(new ValidatorMessage(context.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0009_DNQUALIFIER_NOT_PRESENT));
			}
		}

		return results;
	}
}
