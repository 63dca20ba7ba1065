/*
 * Parses an XML input into a ParsedTransientDocument by wrapping it in a SignedXMLEnvelope and
 * handing both to XadesParserHelper, which fills in signers, certificates, references and
 * timestamps. The shorter parse overloads delegate to the full one with a null group name and
 * signature XML parsing off. A CapiException with code 50001 yields a document marked unsigned
 * instead of an error; every other failure becomes a ParsingException.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class XadesParser extends SignatureParser {

	/**
	 * Formats signing and timestamp dates for the helper as day/month/year, time and zone name.
	 */
	private DateFormat dateFormat = null;

	public XadesParser(SignatureParserBuilder builder) {
		super(builder);
		dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		dateFormat.setTimeZone(Constants.DEFAULT_TIMEZONE);
	}
	
	@Override
	public ParsedTransientDocument parse(InputHandler signFile, EventHandlerSelector eventHandlerSelector, NetworkConfig networkConfig, TimeZone timezone, File localSignFolder) throws ParsingException {
		return parse(signFile, eventHandlerSelector, networkConfig, timezone, localSignFolder, null);
	}

	@Override
	public ParsedTransientDocument parse(InputHandler signFile, EventHandlerSelector eventHandlerSelector, NetworkConfig networkConfig, TimeZone timezone, File localSignFolder, String contestGroupName) throws ParsingException {
		return parse(signFile, eventHandlerSelector, networkConfig, timezone, localSignFolder, contestGroupName, false);
	}

	@Override
	public ParsedTransientDocument parse(InputHandler signFile, EventHandlerSelector eventHandlerSelector, NetworkConfig networkConfig, TimeZone timezone, File localSignFolder, String contestGroupName, boolean parseSignsXML) throws ParsingException {
		ParsedTransientDocument doc = new ParsedTransientDocument(signFile);
		// A non-null timezone overwrites the zone of this field, and it stays set for later calls
		// on the same instance that pass no timezone.
		if (timezone != null) {
			dateFormat.setTimeZone(timezone);
		}

		try {
			SignedXMLEnvelope env = new SignedXMLEnvelope(signFile, eventHandlerSelector, parseSignsXML);
			// reuseSignatureInfo is false, so each parsed signature gets a new
			// SignatureInformation, and readDocumentContent is true for every referenced document.
			XadesParserHelper.parseXadesEnvelope(doc, env, dateFormat, false, true, eventHandlerSelector, networkConfig);
		} catch (CapiException e) {
			if (e.getErrorCode() == 50001) {
				doc.setSigned(false);
			} else {
				throw new ParsingException("Unable to parse file", e);
			}
		} catch (Exception e) {
			throw new ParsingException("Unable to parse file", e);
		} finally {
			Util.closeQuietly(null);
		}
		return doc;
	}
}
