/*
 * Factory that returns a XadesParser for inputs XmlParserUtils.isXML accepts and null for any
 * other input; the annotation gives it order 5 among parser builders.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.XmlParserUtils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

@ParserBuilderOrder(order=5)
public class XadesParserBuilder extends SignatureParserBuilder {

	@Override
	public SignatureParser build(InputHandler ih) {
		
		boolean isXML = XmlParserUtils.isXML(ih);
		
		if (isXML)
			return new XadesParser(this);
		else
		    return null;
	}

}
