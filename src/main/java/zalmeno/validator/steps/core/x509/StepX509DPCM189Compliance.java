/*
 * Groups six certificate sub-steps and reports their outcome only for signer certificates whose
 * notBefore date lies strictly between two dates held in Constants. A certificate for which the
 * certificate database holds a service item with a valid signature is exempt and produces no
 * message. Otherwise the worst received level chooses between an ERROR and a WARNING message, and
 * INFO produces nothing.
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
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class StepX509DPCM189Compliance extends SingleValidationSubStepImpl {

	public StepX509DPCM189Compliance() {
		super(ValidationType.CERTIFICATE);
		subSteps.add(new StepX509DPCM189KeyLengthCompliance());
		subSteps.add(new StepX509VersionCompliance());
		subSteps.add(new StepX509IssuerIdentityCheck());
		subSteps.add(new StepX509SubjectDNCheck());
		subSteps.add(new StepX509AIACheck());
		subSteps.add(new StepX509ExtensionsCheck());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> results, ValidationContextParameters parameters) {

		// The worst level is taken from the received messages; the database lookup below does not
		// change it.
		MessageLevel worstLevel = StepsUtils.retrieveWorstLevel(results);
        
        boolean serviceErrorFound = false;
        
        // The flag becomes true as soon as one item reports a valid signature, and the loop stops
        // there. Any exception, including the one the loop would throw on a null list, leaves the
        // flag false so the date-window check still runs.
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

        Date notBefore = null;
        notBefore = parameters.getSignerCertificate().getCert().getInternalCert().getNotBefore();

        //check unicamente per i certificati emessi in un determinato arco di tempo prima dell'entrata in vigore di agid
        if (notBefore.after(Constants.DPCM_AGID_189_2017_DEADLINE) && notBefore.before(Constants.DPCM_AGID_121_2019)) {
        	// Example: a certificate issued inside the window whose sub-steps left a WARNING gets
        	// WC0014 at WARNING. The same certificate issued after the second date gets no
        	// message.
        	if (worstLevel == MessageLevel.ERROR) {
        		return new ValidatorMessage(parameters.getConfig().getMessageFactory(),
        				worstLevel,
        				ValidatorMessageEnum.EC0022_NOAGID189,
        				ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
        	} else if (worstLevel == MessageLevel.WARNING) {
        		return new ValidatorMessage(parameters.getConfig().getMessageFactory(),
        				worstLevel,
        				ValidatorMessageEnum.WC0014_CERT_NOT_COMPLIANT_AGID189,
        				ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
        	} else {
        		return null;
        	}
        }

        return null;
	}
}
