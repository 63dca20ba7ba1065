/*
 * IOException subtype for parsing failures, built from a message and a cause.
 */
package it.sellatec.vol.exception;

import java.io.IOException;

public class ParsingException extends IOException {

	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}

}
