package it.sellatec.ellips.capi.xml.parser;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The XAdES counter signatures (xades:CounterSignature) of a signature: each is an XMLDSig
 * signature of the same document, read like the signatures of a {@link SignedXMLEnvelope}; its
 * own counter signatures are again a CounterSignatureEnvelope.
 */
public class CounterSignatureEnvelope extends SignedXMLEnvelope {

	/**
	 * The counter signatures share the parent's document, builder and selector; their indices
	 * start again at 0 within this envelope.
	 */
	CounterSignatureEnvelope(SignedXMLEnvelope parent, List<Element> counterSignatures) {
		super(parent, counterSignatures);
	}
}
