/*
 * Produces one INFO message IC0007_CERT_PDS for each PDS location declared in the signer
 * certificate's QC statements, with the language as the first argument and the URL as the second.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.core.qc.PdsLocation;

import java.util.LinkedList;
import java.util.List;

/**
 * QcPDS
 *
 */
public class StepX509QcPDS extends MultipleValidationSubStepImpl {

	public StepX509QcPDS() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> lista,ValidationContextParameters dati) {

		// The result list is always returned, empty when the context, certificate or location list
		// is missing, so callers never receive null from this step.
		List<ValidatorMessage> ris = new LinkedList<>();
		if (dati != null && dati.getSignerCertificate() != null && dati.getSignerCertificate().getCert() != null) {
		
			List<PdsLocation> plList = dati.getSignerCertificate().getCert().getQcPdsLocation();
			if(plList != null && plList.size() > 0) {
				for (int i = 0; i < plList.size(); i++) {
					// Locations missing either the URL or the language are skipped silently, so
					// the message count can be lower than the list size.
					if(plList.get(i).getUrl() != null && plList.get(i).getLanguage() != null) {
						ris.add(new ValidatorMessage(dati.getConfig().getMessageFactory(),MessageLevel.INFO,ValidatorMessageEnum.IC0007_CERT_PDS,plList.get(i).getLanguage(),plList.get(i).getUrl()));
					}
				}
			}
			
		}
		return ris;
	}
}
