/*
 * Parses a timestamp token, finds the document it covers and records the token as signer info on a
 * ParsedTransientDocument. With a matcher-aware selector, it builds the token from the input bytes
 * and lets the selector test each candidate against it; otherwise it takes whatever handler the
 * selector returns. It then parses the referenced document when one was found, and TSTUtils
 * converts the token using the shared dateFormat.
 */
package zalmeno.validator.parser.tsa;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;
import zalmeno.validator.parser.utils.ParserUtils;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.slf4j.Logger;

public class TSRParser extends SignatureParser{

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * This is an instance field, so a parse call that passes a time zone also changes formatting
	 * for later calls on the same parser.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
	
	public TSRParser(SignatureParserBuilder m){
		super(m);
		dateFormat.setTimeZone(Constants.DEFAULT_TIMEZONE);
	}

	public ParsedTransientDocument parse(final InputHandler handler, final EventHandlerSelector selector,  NetworkConfig networkConfig, final TimeZone tz, final File logFile) throws ParsingException{
		return parse(handler, selector, networkConfig, tz, logFile, null);
	}

	public ParsedTransientDocument parse(final InputHandler handler, final EventHandlerSelector selector,  NetworkConfig networkConfig, final TimeZone tz, final File logFile, final String logMark)throws ParsingException{
		return parse(handler, selector,  networkConfig, tz, logFile, logMark, false);
	}

	public ParsedTransientDocument parse(final InputHandler handler, final EventHandlerSelector selector,  NetworkConfig networkConfig, final TimeZone tz, final File logFile, final String logMark, boolean detached) throws ParsingException{
		final ParsedTransientDocument vold = new ParsedTransientDocument (handler);
		InputHandler refDocEventHandler = null;
		try{
			if (!(selector instanceof EventHandlerSelectorWithMatcher)) {
				refDocEventHandler = selector.selectHandler();
			}
			else {
				final InputHandler inputHandler = handler;
				// The whole input is read into memory as a token, and the hash it covers is kept
				// so that the selector can read it through getCurrentHash.
				final TimeStampToken timeStampToken = new TimeStampToken(Util.getBytesFromInputStream(inputHandler.getInputAsNewStream()));
				final byte[] hash = timeStampToken.getHashedMessage();
				final FileSignatureMatcher matcher = new FileSignatureMatcher () {
					public final boolean match(final InputHandler candidate) {
						try {
							// Any failure while reading or comparing a candidate is logged and
							// counts as no match, so one unreadable file does not stop the search.
							return timeStampToken.compare(candidate.getInputAsNewStream());
						} catch (final Throwable t) {
							logger.error(t.getMessage(), t);
							return false;
						}
					}
					public final InputHandler getCurrentHandler() {
						return inputHandler;
					}
					public final byte[] getCurrentHash() {
						return hash;
					}
				};
				refDocEventHandler = ((EventHandlerSelectorWithMatcher) selector).selectHandler (matcher, handler.getName());
			}
		}
		catch (final Exception e) {
			// Errors while locating the referenced document are only logged, and parsing continues
			// with a null reference handler.
			logger.error(e.getMessage(), e);
		}
		
		// A missing referenced document is fatal only when the caller marks the token as detached;
		// otherwise the token is still converted without it.
		if(refDocEventHandler==null && detached) {
			throw new ParsingException("Unable to parse file", new CapiException("Envelope is detached", 50000));
		}
		
		if(tz!=null){
			dateFormat.setTimeZone(tz);
		}
		String refDocId = null;
		try{
			// If this step throws, the result stays unsigned and refDocId stays null, but the
			// token is still converted below.
			final TransientDocument doc = ParserUtils.parseDoc(refDocEventHandler, selector, networkConfig, dateFormat.getTimeZone(), logFile);
			vold.setSigned(true);
			vold.addRefDoc(doc);
			refDocId = doc.getId();
		}
		catch(final Exception e){
		}
		try{
			vold.addSignerInfo(TSTUtils.tstToVol(vold, Util.getBytesFromInputStream(handler.getInputAsNewStream()), refDocEventHandler, refDocId, dateFormat));
			return vold;
		}
		catch(final Exception e){
			// Any failure while converting the token itself is fatal and is wrapped in
			// ParsingException.
			throw new ParsingException("Unable to parse file",e);
		}
	}
	
	
}
