/*
 * Builds the informational message that names the signature format, adding a level suffix taken
 * from the level validation or from the PAdES sub filter. StepOrder 1 makes it sort ahead of the
 * other annotated steps shown.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Valida il formato del documento secondo la normativa vigente
 *
 */
@StepOrder(order = 1)
public class StepFormat extends SingleValidationSubStepImpl {

	public StepFormat() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lstHistory, ValidationContextParameters context) {
		
		String messageDetail = context.getSignature().getFormat().name();
		// Time-stamp formats are reported by name only with IS0002, with no level suffix.
		if (messageDetail.startsWith("TST")) {
			return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.INFO,
					ValidatorMessageEnum.IS0002_MARK_FORMAT, messageDetail);
		}

		// Without a level result, the PAdES sub filters adbe.pkcs7.detached and adbe.pkcs7.sha1
		// add "-basic" and ETSI.CAdES.detached adds "-BES". Any other sub filter adds nothing, and
		// a signature with no PAdES data gets "-BES".
		if (context.getLevelValidation() == null) {
			if (context.getSignature() != null && context.getSignature().getPadesSpecific() != null) {
				String subFilter = context.getSignature().getPadesSpecific().getSubFilter();
				if (subFilter.equalsIgnoreCase("adbe.pkcs7.detached") 
						|| subFilter.equalsIgnoreCase("adbe.pkcs7.sha1"))
					messageDetail += "-basic";
				else if (subFilter.equalsIgnoreCase("ETSI.CAdES.detached"))
					messageDetail += "-BES";
			} else {
				messageDetail += "-BES";
			}
		} else {
			// With a level result the level is appended, so a format named F at level LTA is
			// reported as F-LTA.
			messageDetail += "-" + context.getLevelValidation().getLevel().toString();
		}

		return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.INFO,
				ValidatorMessageEnum.IS0001_SIGNATURE_FORMAT, messageDetail);
	}

}
