/*
 * Tests input handlers and exposes the handler and hash of the current match.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

public interface FileSignatureMatcher {
	
	boolean match(InputHandler inputHandler);
	
	InputHandler getCurrentHandler();
	
	byte[] getCurrentHash();

}
