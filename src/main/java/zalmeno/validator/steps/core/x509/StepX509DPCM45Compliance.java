/*
 * Groups three certificate sub-steps and reports EC0010 at the worst level among the received
 * messages whenever that level is not INFO. The check is skipped when the certificate database
 * holds, for the signer certificate, a service item whose signature is valid.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.tsl.ServiceDbItem;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

public class StepX509DPCM45Compliance extends SingleValidationSubStepImpl {

	public StepX509DPCM45Compliance() {
		super(ValidationType.CERTIFICATE);
		subSteps.add(new StepX509DPCM45DigestAlgorithmCompliance());
		subSteps.add(new StepX509DPCM45SubjectDN());
		subSteps.add(new StepX509DPCM45Issuer());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> results, ValidationContextParameters parameters) {

		MessageLevel worstLevel = StepsUtils.retrieveWorstLevel(results);
        
        boolean serviceErrorFound = false;
        
        // The loop stops at the first item with a valid signature. An exception anywhere in the
        // lookup leaves the flag false, so the certificate is judged on the received levels alone.
        try {
            Certificate cert = parameters.getSignerCertificate().getCert();
            List<ServiceDbItem> ltsp = parameters.getCertDB().queryServiceItems(cert);

            for (ServiceDbItem item : ltsp) {
                boolean validity = item.isValidSignature();
                if (validity == true) {
                    serviceErrorFound = true;
                    break;
                }
            }
        } catch (Exception ex) {
        	serviceErrorFound = false;
        }

        if (serviceErrorFound)
        	return null;
        
		// Example: a WARNING worst level produces EC0010 carrying WARNING, an ERROR one produces
		// EC0010 carrying ERROR, and INFO produces nothing.
		if (worstLevel != MessageLevel.INFO) {
			return new ValidatorMessage(
					parameters.getConfig().getMessageFactory(),
					worstLevel,
					ValidatorMessageEnum.EC0010_NOCNIPA45,
					ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
		} else {
			return null;
		}
	}
}
