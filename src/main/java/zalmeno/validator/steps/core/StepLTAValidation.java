/*
 * Checks archive time stamps for signatures whose level validation says LTA: it is an error when
 * there are none, and also when a corrupted archive token is found. Other levels and a missing
 * level result give no message. StepOrder 110 places it after steps left at the default of 100.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.util.LinkedList;

/**
 * Verifica la presenza e la validità delle marche temporali d'archivio
 * per le firme di livello LTA
 *
 */
@StepOrder(order = 110)
@StepContext(formats = ValidationSignatureFormats.ALL_SIGNATURE_FORMATS)
public class StepLTAValidation extends SingleValidationSubStepImpl {

	public StepLTAValidation() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> lstHistory, ValidationContextParameters context) {
		if (context.getLevelValidation() != null) {
			SignatureLevel level = context.getLevelValidation().getLevel();
			if (SignatureLevel.LTA.equals(level)) {
				// A null token list and an empty one are treated alike as missing.
				if (context.getSignature().getArchiveTstTokens() == null || context.getSignature().getArchiveTstTokens().isEmpty()) {
					return new ValidatorMessage(context.getConfig().getMessageFactory(),MessageLevel.ERROR,
							ValidatorMessageEnum.ES0040_NO_ARC_TST);
				} else {
					// Controlla che tutti i token di marche temporali siano
					// valide
					for (SignatureInformation tst : context.getSignature().getArchiveTstTokens()) {
						// Stops at the first token that is both flagged as an archive time stamp
						// and corrupted. Tokens not flagged as archive are passed over even when
						// corrupted.
						if (tst.getTstSpecific().isArchiveTst() && tst.isCorrupted()) {
							return new ValidatorMessage(context.getConfig().getMessageFactory(),
									MessageLevel.ERROR, ValidatorMessageEnum.ES0039_INVALID_ARC_TST);
						}
					}

				}
				// Reached when every archive token is intact, or when the only corrupted tokens
				// are not flagged as archive.
				return null;
			}
		}
		return null;
	}
}
