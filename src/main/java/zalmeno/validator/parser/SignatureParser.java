/*
 * Base class for signature parsers, each created by a SignatureParserBuilder and keeping it in
 * builder. The parse overloads differ only in their optional arguments: the four-argument one
 * delegates with a null log file, and subclasses supply the rest. invalidFormat lets a built
 * parser report that the input is not really its format, and findParser uses it to decide whether
 * to keep searching.
 */
package zalmeno.validator.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.TimeZone;

public abstract class SignatureParser {
	
	protected SignatureParserBuilder builder;
	
	/**
	 * Stays false unless a subclass or caller sets it; findParser stops at the first built parser
	 * for which it is false.
	 */
	protected boolean invalidFormat = false;

	public SignatureParser(SignatureParserBuilder m){
		this.builder = m;
	}

	public ParsedTransientDocument parse(final InputHandler handler, final EventHandlerSelector selector, NetworkConfig networkConfig,
			final TimeZone tz) throws ParsingException {
		return parse(handler, selector, networkConfig, tz, null);
	}

	public abstract ParsedTransientDocument parse(final InputHandler handler, final EventHandlerSelector selector, NetworkConfig networkConfig,
			final TimeZone tz, final File logFile)throws ParsingException ;

	public abstract ParsedTransientDocument parse(final InputHandler handler, final EventHandlerSelector selector,  NetworkConfig networkConfig, final TimeZone tz, final File logFile, final String logMark)throws ParsingException;

	public abstract ParsedTransientDocument parse(final InputHandler handler, final EventHandlerSelector selector, NetworkConfig networkConfig, final TimeZone tz, final File logFile, final String logMark, boolean detached) throws ParsingException;

	public boolean isInvalidFormat() {
		return invalidFormat;
	}

	public void setInvalidFormat(boolean invalidFormat) {
		this.invalidFormat = invalidFormat;
	}

}
