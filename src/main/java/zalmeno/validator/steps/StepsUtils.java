package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.Iterator;
import java.util.List;

public class StepsUtils {

	/**
	 * The worst level of the messages: ERROR before WARNING; INFO for a null, empty or clean list.
	 */
	public static MessageLevel retrieveWorstLevel(List<ValidatorMessage> messages) {
		MessageLevel worst = MessageLevel.INFO;
		if (messages != null) {
			for (ValidatorMessage m : messages) {
				// Worse means greater by compareTo. Null messages and null levels are skipped.
				if (m != null && m.getLevel() != null && m.getLevel().compareTo(worst) > 0) {
					worst = m.getLevel();
				}
			}
		}
		return worst;
	}

	/**
	 * Removes from the list the messages bound to a profile other than the given one; messages for
	 * all profiles, or with no profile, stay.
	 */
	public static void filterMessageByProfile(List<ValidatorMessage> messages, ValidationProfile profile) {
		// The given list is changed in place. It must support removal through its iterator and
		// must hold no null message.
		Iterator<ValidatorMessage> i = messages.iterator();
		while (i.hasNext()) {
			ValidationProfile p = i.next().getProfile();
			if (p != null && p != ValidationProfile.ALL_PROFILES && p != profile) {
				i.remove();
			}
		}
	}

	/**
	 * The error message of a step that failed unexpectedly.
	 */
	static ValidatorMessage unmanagedError(ValidationContextParameters context, ValidationStep step) {
		// Also works with a null context or config; the message is then built without a message
		// factory.
		return new ValidatorMessage(context != null && context.getConfig() != null ? context.getConfig().getMessageFactory() : null,
				MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, step.getClass().getName());
	}
}
