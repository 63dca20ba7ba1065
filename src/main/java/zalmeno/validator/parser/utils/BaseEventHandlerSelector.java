/*
 * Supplies one fixed input handler, given at construction, to every caller of selectHandler
 * without choosing among alternatives.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

public class BaseEventHandlerSelector implements EventHandlerSelector {

	protected InputHandler inputHandler;

	public BaseEventHandlerSelector(InputHandler inputHandler) {
		this.inputHandler = inputHandler;
	}

	@Override
	public InputHandler selectHandler() {
		return this.inputHandler;
	}

}
