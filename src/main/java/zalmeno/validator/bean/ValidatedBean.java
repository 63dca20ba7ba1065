/*
 * Keeps a list of validator messages without duplicates and derives the bean's outcome from it:
 * any ERROR-level message makes the bean invalid, any WARNING-level one counts as a warning, and
 * messages can be looked up by their code.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * This bean contains messages and some utility methods
 * 
 *
 */
public abstract class ValidatedBean
{
	
	protected LinkedList<ValidatorMessage> messages = new LinkedList<ValidatorMessage> ();
	
	public LinkedList<ValidatorMessage> getMessages()
	{
		return messages;
	}
	
	/**
	 * Appends rather than replaces: each incoming message goes through addMessage, so messages
	 * already present (by equals) are skipped and the existing ones stay.
	 */
	public void setMessages(LinkedList<ValidatorMessage> messages)
	{
		for(int x=0; x<messages.size();x++)
			addMessage(messages.get(x));
	}
	
	@JsonIgnore
	public void addMessage(ValidatorMessage message)
	{
		if(!this.messages.contains(message))
			this.messages.add(message);
	}
	
	/**
	 * An empty list counts as valid; the scan stops at the first ERROR message found.
	 */
	public boolean isValid() {
		boolean valid = true;
		for(ValidatorMessage message: messages) {
			if(message.getLevel() == MessageLevel.ERROR) {
				valid = false;
				break;
			}
		}
		return valid;
	}
	
	public boolean hasBeanWarnings() {
		boolean found = false;
		for(ValidatorMessage message: messages) {
			if(message.getLevel() == MessageLevel.WARNING) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public boolean hasMessage(ValidatorMessageEnum messageEnum) {
		return hasMessage(messageEnum.getCode());
	}
	
	protected boolean hasMessage(String messageCode) {
		boolean found = false;
		for(ValidatorMessage message: messages) {
			if(message.getMessageCode().equals(messageCode)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Returns the text of the first message whose code matches, or null when none does.
	 */
	public String getMessageByCode(ValidatorMessageEnum messageEnum) {
		String result = null;
		for(ValidatorMessage message: messages)
			if(message.getMessageCode().equals(messageEnum.getCode())) {
				result = message.getMessage();
				break;
			}
		return result;
	}
}
