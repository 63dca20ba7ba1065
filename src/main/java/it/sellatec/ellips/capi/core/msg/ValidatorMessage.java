/*
 * Builds one step result: the text comes from the factory's dictionary or the message's default
 * and has its placeholders filled once, at construction. Level and profile can be changed
 * afterwards, while notes nest further messages into a tree.
 */
package it.sellatec.ellips.capi.core.msg;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import zalmeno.validator.constants.ValidationProfile;

/**
 * A result of a validation step: its level, the message code and its text with the {n} arguments
 * filled in, the profile it belongs to, and nested notes. Two messages are equal when their
 * content is.
 */
public class ValidatorMessage {

	private MessageLevel level;

	private final String messageCode;

	private final String message;

	private ValidationProfile profile;

	private final LinkedList<ValidatorMessage> notes = new LinkedList<>();

	public ValidatorMessage(final MessageFactory factory, final MessageLevel level, final ZalmenoMessage zalmenoMessage,
			final Object... args) {
		// Without an explicit profile the message applies to ALL_PROFILES.
		this(factory, level, zalmenoMessage, ValidationProfile.ALL_PROFILES, args);
	}

	/**
	 * A null factory gives the message's default text.
	 */
	public ValidatorMessage(final MessageFactory factory, final MessageLevel level, final ZalmenoMessage zalmenoMessage,
			final ValidationProfile profile, final Object... args) {
		this.level = level;
		this.messageCode = zalmenoMessage.getCode();
		this.profile = profile;
		String text = factory != null ? factory.getMessage(zalmenoMessage) : zalmenoMessage.getDefaultMessage();
		// Apostrophes are doubled so MessageFormat keeps them as text instead of opening a quoted
		// part. Arguments go in through String.valueOf, so numbers are not locale-formatted:
		// "{0}'s key" with 1000 gives "1000's key", not "1,000's key". With no arguments the text
		// is kept raw, braces included.
		this.message = args == null || args.length == 0 ? text
				: new MessageFormat(text.replace("'", "''")).format(Arrays.stream(args).map(String::valueOf).toArray());
	}

	public MessageLevel getLevel() {
		return level;
	}

	public void setLevel(final MessageLevel level) {
		this.level = level;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public String getMessage() {
		return message;
	}

	public ValidationProfile getProfile() {
		return profile;
	}

	public void setProfile(final ValidationProfile profile) {
		this.profile = profile;
	}

	/**
	 * This is the live list, so changes to it go straight into this message and skip addNote's
	 * null check.
	 */
	public LinkedList<ValidatorMessage> getNotes() {
		return notes;
	}

	public void addNote(final ValidatorMessage note) {
		if (note != null)
			notes.add(note);
	}

	public void addNotes(final List<ValidatorMessage> newNotes) {
		if (newNotes != null)
			for (ValidatorMessage note : newNotes)
				addNote(note);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ValidatorMessage))
			return false;
		ValidatorMessage other = (ValidatorMessage) obj;
		// Notes count too, compared in order and element by element.
		return level == other.level && Objects.equals(messageCode, other.messageCode)
				&& Objects.equals(message, other.message) && profile == other.profile && notes.equals(other.notes);
	}

	@Override
	public int hashCode() {
		// Notes are left out, yet equal messages still get equal hashes, since they also agree on
		// these four fields.
		return Objects.hash(level, messageCode, message, profile);
	}

	@Override
	public String toString() {
		return "[" + level + "] " + messageCode + " " + message;
	}
}
