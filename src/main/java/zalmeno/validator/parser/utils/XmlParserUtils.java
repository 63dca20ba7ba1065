/*
 * Detects XML input in two passes over fresh streams from the same handler. A cheap byte scan
 * first rejects input not starting with '<'; a full SAX parse then checks well-formedness.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class XmlParserUtils {

	/**
	 * True when the input, after an optional byte order mark and blanks, starts with '&lt;' and is
	 * well-formed XML. Any error gives false.
	 */
	public static boolean isXML(InputHandler input) {
		if (input == null)
			return false;

		// Two streams are opened because the byte scan consumes the first one. The parser needs
		// its own copy, unread from the start.
		try (InputStream in = new BufferedInputStream(input.getInputAsNewStream());
				InputStream xml = input.getInputAsNewStream()) {
			int c = in.read();
			if (c == 0xEF) { // UTF-8 BOM
				in.read();
				in.read();
				c = in.read();
			}
			while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				c = in.read();
			}
			if (c != '<') {
				return false;
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Secure processing and disabled external entities keep the parser from loading
			// external resources while it checks the input.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser().parse(xml, new DefaultHandler());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
