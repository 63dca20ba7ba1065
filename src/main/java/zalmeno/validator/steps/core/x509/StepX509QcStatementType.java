/*
 * Translates the QC statement types declared by the signer certificate into INFO messages. Each of
 * three recognised type OIDs maps to its own message (IC0008, IC0009, IC0010), and the messages
 * follow the order in which the types appear.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

/**
 * QCStatementType
 *
 */
public class StepX509QcStatementType extends MultipleValidationSubStepImpl {
	
	public StepX509QcStatementType() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> lista, ValidationContextParameters dati) {

		// The list is returned even when empty, so a missing context or certificate yields no
		// messages rather than null.
		List<ValidatorMessage> lst = new LinkedList<>();
		
		if (dati != null && dati.getSignerCertificate() != null
				&& dati.getSignerCertificate().getCert() != null) {
		
			List<String> qcTypes = dati.getSignerCertificate().getCert().getQcStatementType();		
			if(qcTypes != null) {
				// Types not among the three compared values are ignored. A type listed twice
				// yields its message twice, since nothing removes duplicates.
				for (String type : qcTypes) {
					if(type.equals("0.4.0.1862.1.6.1"))
						lst.add(new ValidatorMessage(dati.getConfig().getMessageFactory(),MessageLevel.INFO,ValidatorMessageEnum.IC0008_CERT_QC_TYPE_0_4_0_1862_1_6_1));
					if(type.equals("0.4.0.1862.1.6.2"))
						lst.add(new ValidatorMessage(dati.getConfig().getMessageFactory(),MessageLevel.INFO,ValidatorMessageEnum.IC0009_CERT_QC_TYPE_0_4_0_1862_1_6_2));
					if(type.equals("0.4.0.1862.1.6.3"))
						lst.add(new ValidatorMessage(dati.getConfig().getMessageFactory(),MessageLevel.INFO,ValidatorMessageEnum.IC0010_CERT_QC_TYPE_0_4_0_1862_1_6_3));
				}	
			}			
				
		}
		return lst;
	}
}
