/*
 * Base for parsers of DER input that adds a filter step around the abstract parse methods.
 * addFilter asks DerParserUtils for a filter that fits the handler, attaches it and remembers it
 * in inputFilter. removeFilter detaches that same instance, so subclasses call the two as a pair
 * on one handler. A second addFilter before removeFilter overwrites the remembered reference.
 */
package zalmeno.validator.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.utils.DerParserUtils;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.InputFilter;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.TimeZone;

public abstract class DerParser extends SignatureParser {

	private InputFilter inputFilter = null;

	public DerParser(SignatureParserBuilder m) {
		super(m);
	}

	public abstract ParsedTransientDocument parse(final InputHandler handler, final EventHandlerSelector selector, NetworkConfig networkConfig,
			final TimeZone tz, final File logFile) throws ParsingException ;

	public abstract ParsedTransientDocument parse(final InputHandler handler, final EventHandlerSelector selector, NetworkConfig networkConfig,
			final TimeZone tz, final File logFile, final String logMark) throws ParsingException;

	protected InputHandler addFilter(final InputHandler handler) {
		if (handler != null) {
			// A null result means no filter applies, so the handler is returned unchanged and a
			// later removeFilter does nothing.
			inputFilter = DerParserUtils.checkDerFilter(handler);
			if (inputFilter != null) {
				handler.addFilter(inputFilter);
			}
		}
		return handler;
	}

	protected InputHandler removeFilter(InputHandler handler) {
		if (handler != null) {
			if (inputFilter != null) {
				handler.removeFilter(inputFilter);
			}
		}
		return handler;
	}

}
