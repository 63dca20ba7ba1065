/*
 * Adds a selection variant that takes a file signature matcher and a suggested name.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

public interface EventHandlerSelectorWithMatcher extends EventHandlerSelector {

	public InputHandler selectHandler(FileSignatureMatcher fileSignatureMatcher,String suggestedName);
	
}
