/*
 * Contract for supplying the input handler a parser should use.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

public interface EventHandlerSelector {

	public InputHandler selectHandler();
}
