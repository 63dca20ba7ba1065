/*
 * Parses an input into a transient document by picking a signature parser for it and turning
 * failures into flags. The shorter parseDoc overloads fill in defaults: the default time zone, no
 * temp folder, no PDF password and not detached. All of them end in the seven-argument version.
 * When no parser is found, the format is invalid or parsing fails, an unsigned
 * ParsedTransientDocument wrapping the input is returned instead of null.
 */
package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.util.TimeZone;

import org.slf4j.Logger;

public class ParserUtils {

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static TransientDocument parseDoc(InputHandler input, EventHandlerSelector eventHandlerSelector,
			NetworkConfig networkConfig) {
		return parseDoc(input, eventHandlerSelector, networkConfig, Constants.DEFAULT_TIMEZONE);
	}

	public static TransientDocument parseDoc(InputHandler input, EventHandlerSelector eventHandlerSelector,
			NetworkConfig networkConfig, TimeZone timeZone) {
		return parseDoc(input, eventHandlerSelector, networkConfig, timeZone, null);
	}

	public static TransientDocument parseDoc(InputHandler input, EventHandlerSelector eventHandlerSelector,
			NetworkConfig networkConfig, TimeZone timeZone, File tempFolder) {
		return parseDoc(input, eventHandlerSelector, networkConfig, timeZone, tempFolder, null);
	}

	public static TransientDocument parseDoc(InputHandler input, EventHandlerSelector eventHandlerSelector,
			NetworkConfig networkConfig, TimeZone timeZone, File tempFolder, String pdfPassword) {
		return parseDoc(input, eventHandlerSelector, networkConfig, timeZone, tempFolder, pdfPassword, false);
	}

	public static TransientDocument parseDoc(InputHandler input, EventHandlerSelector eventHandlerSelector,
			NetworkConfig networkConfig, TimeZone timeZone, File tempFolder, String pdfPassword, boolean detached) {
		ParsedTransientDocument result = null;
		// A null parser means no known format matched; the result is then a plain unsigned
		// document with every flag false.
		SignatureParser parser = SignatureParserBuilder.findParser(input);
		boolean invalidFormat = false, signedPdfPasswordProtected = false, detachedDataError = false;
		if (parser != null) {
			if (parser.isInvalidFormat()) {
				invalidFormat = true;
			} else {
				try {
					result = parser.parse(input, eventHandlerSelector, networkConfig, timeZone, tempFolder, pdfPassword, detached);
				} catch (ParsingException pe) {
					logger.error("some errors parsing the file:" + pe.getMessage());
					// Failure causes are checked in order. A cause message starting with Error
					// load file and ending with password) marks a password-protected signed PDF.
					// In detached mode, a CapiException cause with error code 50000 marks a
					// detached-data error. Anything else marks an invalid format.
					if (pe.getCause() != null && pe.getCause().getMessage() != null
							&& pe.getCause().getMessage().startsWith("Error load file")
							&& pe.getCause().getMessage().endsWith("password)")) {
						signedPdfPasswordProtected = true;
					} else if (detached
							&& (pe.getCause() instanceof CapiException
									&& ((CapiException) pe.getCause()).getErrorCode() == 50000)) {
						detachedDataError = true;
					} else {
						invalidFormat = true;
					}
				}
			}
		}

		// At most one flag is true here, since each failure path sets exactly one of them.
		if (result == null) {
			result = new ParsedTransientDocument(input);
			result.setSigned(false);
			result.setInvalidFormat(invalidFormat);
			result.setPdfPasswordProtected(signedPdfPasswordProtected);
			result.setDetachedDataError(detachedDataError);
		}

		return result;
	}
}
