/*
 * Warns about a signer certificate whose notBefore falls strictly between DPCM_CNIPA_45_2009 and
 * DPCM_AGID_189_2017_STARTDATE. The warning fires when its issuer certificate has an issuer DN
 * without exactly one country and exactly one organization attribute. The attributes are read from
 * the issuer certificate's own issuer DN, which is one level further up the chain than the
 * signer's issuer. Missing params, a missing signer certificate or a missing issuer certificate
 * skip the check and return null.
 */
package zalmeno.validator.steps.core.x509;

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

public class StepX509DPCM45Issuer extends SingleValidationSubStepImpl {

	public StepX509DPCM45Issuer() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> messageHistory,
			ValidationContextParameters params) {
		
		if (params == null || params.getSignerCertificate() == null)
			return null;
		
		Date notBefore = params.getSignerCertificate().getCert().getInternalCert().getNotBefore();
		
		// Both bounds are strict, so a certificate that starts exactly on either date is not
		// checked.
		if (notBefore.after(Constants.DPCM_CNIPA_45_2009) && notBefore.before(Constants.DPCM_AGID_189_2017_STARTDATE)) {
			// should be the root certificate
			if (params.getSignerCertificate().getIssuer() == null)
				return null;
			
			boolean ok = true;
			try
			{
				String[] countryIssuer = params.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute(X509ObjectIdentifiers.countryName.getId());
				String[] organizationIssuer = params.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute(X509ObjectIdentifiers.organization.getId());
				
				// Zero values or several values for either attribute count as a failure. For
				// example, an issuer DN with two O entries produces the warning.
				if ((countryIssuer == null || countryIssuer.length != 1) || 
					(organizationIssuer == null || organizationIssuer.length != 1)) {
					ok = false;
				}
			}
			catch (CapiException ce) {
				// A failure to read the DN is not propagated. It counts as non-compliance, so it
				// also produces the warning.
				ok = false;
			}
			
			if (!ok) {
				return new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0016_INVALID_ISSUER_DPCM45);
			}
		}
		
		return null;
	}

}
