/*
 * Adds handler lookup by a hash string, and a list of every handler, to the basic selector.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.util.List;

public interface EventHandlerMultiSelector extends EventHandlerSelector {

	public InputHandler selectHandler(String hash);
	
	public List<InputHandler> selectAllHandler();
	
}
