/*
 * Warns when a signer certificate in the same date window as the issuer check has a subject DN
 * missing required attributes. The window lies strictly between DPCM_CNIPA_45_2009 and
 * DPCM_AGID_189_2017_STARTDATE. Country, serial number, organization and DN qualifier must each
 * appear exactly once. The holder must also be named either by exactly one given name plus exactly
 * one surname, or by exactly one pseudonym. A TST-format signature, a missing issuer certificate,
 * missing params or a missing signer certificate skip the check and return null.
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
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class StepX509DPCM45SubjectDN extends SingleValidationSubStepImpl {

	public StepX509DPCM45SubjectDN() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageHistory,
			ValidationContextParameters params) {
		
		ValidatorMessage msg = null;
		
		if (params == null || params.getSignerCertificate() == null)
			return null;
		
		Date notBefore = params.getSignerCertificate().getCert().getInternalCert().getNotBefore();
		
		if (notBefore.after(Constants.DPCM_CNIPA_45_2009) && notBefore.before(Constants.DPCM_AGID_189_2017_STARTDATE)) {
			// should be the root certificate
			if (params.getSignerCertificate().getIssuer() == null)
				return null;
			
			// Only an explicit TST format exempts the certificate. A null signature or a null
			// format lets the subject check run.
			if (params.getSignature() != null && params.getSignature().getFormat() != null &&
				params.getSignature().getFormat().equals(SignatureFormat.TST))
				return null;
			
			boolean ok = true;
			try
			{
				String[] countrySubject = params.getSignerCertificate().getCert().getSubjectDNAttribute(X509ObjectIdentifiers.countryName.getId());
				String[] serialNumber = params.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.5");
				String[] organizationSubject = params.getSignerCertificate().getCert().getSubjectDNAttribute(X509ObjectIdentifiers.organization.getId());
				String[] dnQualifier = params.getSignerCertificate().getCert().getSubjectDNQ();
				String[] givenName = null;
				// Given name, surname and pseudonym are each read in their own try block. A read
				// failure then leaves only that attribute null and affects only the naming
				// alternative, instead of reaching the outer catch that fails the whole check.
				try {
					givenName = params.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.42");
				}
				catch (CapiException ce) {}
				String[] surname = null;
				try {
					surname = params.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.4");
				}
				catch (CapiException ce) {}
				String[] pseudonym = null;
				try {
					pseudonym = params.getSignerCertificate().getCert().getSubjectDNAttribute("2.5.4.65");
				}
				catch (CapiException ce) {}
				
				// Example: C, SERIALNUMBER, O and dnQualifier each present once, plus one
				// pseudonym and no given name, passes. The same DN with two surname values and no
				// pseudonym fails.
				if ((countrySubject == null || countrySubject.length != 1) || 
					(serialNumber == null || serialNumber.length != 1) || 
					(organizationSubject == null || organizationSubject.length != 1) || 
					(dnQualifier == null || dnQualifier.length != 1) || 
				    ((givenName == null || givenName.length != 1 || surname == null || surname.length != 1) && 
				     (pseudonym == null || pseudonym.length != 1))
				)
					ok = false;
			}
			catch (CapiException ce) {
				// A failure reading country, serial number, organization or DN qualifier marks the
				// subject as non-compliant.
				ok = false;
			}
			
			if (!ok) {
				msg = new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0017_INVALID_SUBJECT_DPCM45);
			}
		}
		
		return msg;
	}

}
