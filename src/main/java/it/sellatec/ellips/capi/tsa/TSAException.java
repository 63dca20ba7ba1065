package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.vol.exception.VolException;

/**
 * <p>
 * CAPI's exception for TSA operations.
 * 
 */
public class TSAException extends CapiException {

	private TSAMessageEnum errorType = null;

	public TSAException(TSAMessageEnum msgEnum) {
		// Every TSAException carries the same numeric code 93000; the specific cause is told apart
		// by errorType.
		super(msgEnum.getDefaultMessage(), 93000);
		this.errorType = msgEnum;
	}

	public TSAException(TSAMessageEnum msgEnum, Exception ex2) {
		super(msgEnum.getDefaultMessage(), 93000, ex2);
		this.errorType = msgEnum;
	}

	/**
	 * Getter of exception code.
	 * 
	 * @return error code as string.
	 */
	public String getCode() {
		// errorType is set by both constructors from the enum passed in; a null enum fails earlier
		// in getDefaultMessage.
		return errorType.getErrCode();
	}

	/**
	 * Getter of exception code name.
	 * 
	 * @return error short name as string.
	 */
	public String getCodeName() {
		return errorType.getShortName();
	}

	/**
	 * Getter of exception description.
	 * 
	 * @return error description already formatted in a string.
	 */
	public String getMessage(LanguagesCode lang) {
		// When the message factory cannot be built for the language, the enum's default message is
		// returned instead.
		try {

			MessageFactory msgFactory = new MessageFactory(lang);

			return getMessage(msgFactory);

		} catch (VolException e) {
			return errorType.getDefaultMessage();
		}
	}

	/**
	 * Getter of exception description.
	 * 
	 * @return error description already formatted in a string.
	 */
	public String getMessage(MessageFactory messageFactory) {
		// Getting a localized string
		return messageFactory.getMessage(errorType);
	}

}
