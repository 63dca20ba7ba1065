/*
 * Resolves the URIs of XML signature references into Data for javax.xml.crypto validation,
 * choosing the source by the URI's shape. A '#' fragment is looked up by ID in the owner document
 * of the reference's "here" node. A URI starting with "http" is fetched through the HttpsClient
 * and parsed as XML when possible. Any other URI is read from a registered InputHandler, then from
 * a local file, then from a handler picked by the EventHandlerSelector. addDocument fills the
 * name-keyed handler map, and setDocument must run before that last fallback through an
 * EventHandlerSelectorWithMatcher, because the matcher reads the current handler's name.
 */
package it.sellatec.ellips.capi.xml;

import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.HashMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.parsers.DocumentBuilder;

import org.slf4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InternalUriDereferencer implements URIDereferencer {

	private static final Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Keyed by InputHandler name; a URI string equal to a key is served from that handler before
	 * any file lookup, and a later handler with the same name replaces the earlier one.
	 */
	private HashMap<String, InputHandler> handlers = new HashMap<String, InputHandler>();
	private EventHandlerSelector handlerSelector;
	private HttpsClient httpsClient = null;
	private DocumentBuilder documentBuilder;
	/**
	 * Set by setDocument and read only inside openFromHandler's matcher, so it must be non-null
	 * whenever the selector is an EventHandlerSelectorWithMatcher.
	 */
	private InputHandler currentHandler;

	public InternalUriDereferencer(HttpsClient httpsClient,
			EventHandlerSelector handlerSelector, DocumentBuilder documentBuilder) {
		this.handlerSelector = handlerSelector;
		this.httpsClient = httpsClient;
		this.documentBuilder = documentBuilder;
	}

	@Override
	public Data dereference(URIReference uriRef, XMLCryptoContext context) throws URIReferenceException {

		if (uriRef == null) {
            throw new NullPointerException("uriRef cannot be null");
}
		if (context == null) {
            throw new NullPointerException("context cannot be null");
}

		// Any URIReference that is not a DOMURIReference fails here with ClassCastException.
		DOMURIReference domUriRef = (DOMURIReference) uriRef;
		Node here = domUriRef.getHere();
		if ((here == null) && (domUriRef.getURI() == null)) {
            throw new URIReferenceException("Unable to resolve reference " + domUriRef.getURI());
}

		String uriStr = domUriRef.getURI().trim();

		if ((uriStr != null) && (uriStr.trim().length() != 0) && (uriStr.trim().charAt(0) == '#')) {

			// "#xpointer(/)" selects the whole owner document instead of an element.
			if ((uriStr.trim().equals("#xpointer(/)")) && (here != null)) {
				return new DOMSubTreeData(here.getOwnerDocument(), false);
			}
			// look for attribute ID in URIReference
			Element idElement = null;

			// hasBase64Transform casts here to Attr, so this path expects here to be the
			// reference's URI attribute.
			boolean base64 = hasBase64Transform(here);
			boolean secVal = false;
			if (context != null) {
				// When the context enables secure validation, duplicate IDs are rejected further
				// down.
				String secProp = "org.jcp.xml.dsig.secureValidation";
				Boolean secureValidation = (Boolean) context.getProperty(secProp);
				if (secureValidation != null && secureValidation)
					secVal = true;
			}

			String id;
			// Three fragment forms: "#xpointer(id('ref1'))" yields "ref1"; "#xmlns(a=b)%20obj"
			// keeps the text after the first ')', trims it and drops a leading "%20" to give
			// "obj"; plain "#obj" yields "obj".
			if (!uriStr.substring(1).startsWith("xmlns(")) {
				if (uriStr.substring(1).startsWith("xpointer(id(")) {
					id = uriStr.substring(1);
					// Despite its name, closeParen holds the first single quote's index, and the
					// ID is the text up to the next quote.
					int closeParen = id.indexOf('\'');
					id = id.substring(closeParen + 1, id.indexOf('\'', closeParen + 1));
				} 
				
				else {
					id = uriStr.substring(1);
				}
			} else {
				id = uriStr.substring(1);
				int closeParen = id.indexOf(')');
				id = id.substring(closeParen + 1, id.length()).trim();
				if (id.startsWith("%20")) {
                    id = id.substring(3);
}
			}

			// DOM getElementById only matches attributes registered as ID type, so an unregistered
			// Id attribute leaves idElement null.
			idElement = here.getOwnerDocument().getElementById(id);
			if (idElement == null) {
                throw new URIReferenceException("Unable to resolve reference " + uriStr);
}

			// isIdUnique scans the whole document from its root element.
			if ((secVal) && (!isIdUnique(idElement.getOwnerDocument().getDocumentElement(), idElement, id))) {
                throw new URIReferenceException("Multiple Elements with the same " + "ID " + idElement + " were detected");
}

			// With a base64 transform the element's text, encoded with the platform charset,
			// becomes raw octets and is left for the transform to decode.
			if (base64) {
                return new OctetStreamData(new ByteArrayInputStream(idElement.getTextContent().getBytes()));
			} else {
				if (uriStr.substring(1).startsWith("xpointer(id(")) {
					return new DOMSubTreeData(idElement, false);
				} else {
					return new DOMSubTreeData(idElement, true);
				}
			}

		} else if ((uriStr != null) && (uriStr.trim().length() != 0) && (uriStr.trim().startsWith("http"))) {

			// Dereference http.
			return dereferenceHttp(uriStr, uriRef);

		}

		else {

			// A blank URI (the string was trimmed) means the whole document.
			if ((uriStr != null) && (uriStr.equals("")) && (here != null)) {
				return new DOMSubTreeData(here.getOwnerDocument(), false);
			}

			InputStream in = null;

			// Lookup order: registered handler, then local file, then the handler selector.
			if ((handlers.get(uriStr)) == null) {
				try {
					in = openExternalFile(uriStr);
				} catch (Exception e) {
					// Without a selector, a file that can't be opened ends resolution with an
					// exception.
					if (handlerSelector == null) {
                        throw new URIReferenceException("Unable to find original file", null, uriRef);
}
					in = openFromHandler(uriStr);
				}
			} else {

				try {
					InputHandler inh = handlers.get(uriStr);
					in = inh.getInputAsNewStream();
				} catch (Exception e) {
                    // A failing handler stream is only logged; in stays null and the check below
                    // raises the exception.
                    logger.error(e.getMessage(),e);
				}
			}

			if (in == null) {
                throw new URIReferenceException("Unable to resolve reference " + uriStr);
}

			return new OctetStreamData(in);
		}

	}

	/**
	 * Checks only the first Transform element of the first Transforms child of the attribute's
	 * owner element; true only if its Algorithm is the xmldsig base64 URI.
	 */
	private static boolean hasBase64Transform(Node node) {

		NodeList signatureNodes = ((Attr) node).getOwnerElement().getChildNodes();
		for (int i = 0; i < signatureNodes.getLength(); i++) {
			if ("Transforms".equals(signatureNodes.item(i).getLocalName())) {
				NodeList transformNodes = signatureNodes.item(i).getChildNodes();
				for (int j = 0; j < transformNodes.getLength(); j++) {
					Node transformNode = transformNodes.item(j);
					if ("Transform".equals(transformNode.getLocalName())) {
						NamedNodeMap attributes = transformNode.getAttributes();
						if (attributes == null) {
							continue;
						}
						Node algorithmNode = attributes.getNamedItem("Algorithm");
						if ((algorithmNode != null)
								&& ("http://www.w3.org/2000/09/xmldsig#base64".equals(algorithmNode.getTextContent())))
							return true;
						// Returns at the first Transform found, so a base64 transform later in the
						// chain is not detected.
						return false;
					}
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Issues a GET with a null second argument and wraps any CapiException into
	 * URIReferenceException carrying the reference.
	 */
	private Data dereferenceHttp(String uriStr, URIReference uriRef) throws URIReferenceException {
		byte[] data = null;

		if (httpsClient == null) {
            throw new URIReferenceException("Unable to resolge reference ", new NullPointerException(), uriRef);
}
		try {
			data = this.httpsClient.doGet(uriStr, null);
		} catch (CapiException e) {
            throw new URIReferenceException("Unable to resolge reference ", e, uriRef);
		}
		return toData(data);
	}

	/**
	 * "file:/tmp/a.xml" parses to an absolute file URI; "doc.xml" parses as a relative URI,
	 * File(URI) then throws IllegalArgumentException, and it is opened as a plain path. A missing
	 * file gives CapiException code 1003.
	 */
	private static InputStream openExternalFile(String file) throws CapiException, FileNotFoundException {

		InputStream in = null;
		File fileAux;
		try {

			URI uri = new URI(file);
			fileAux = new File(uri);

		} catch (URISyntaxException | IllegalArgumentException e) {
			// not a file URI, e.g. a relative name: a plain path
			fileAux = new File(file);
		}

		if (!fileAux.exists()) {
            throw new CapiException("Unable to find external file", 1003);
}

		in = new FileInputStream(fileAux);
		return in;
	}

	/**
	 * A plain selector returns a handler without regard to fileName; a matcher selector receives a
	 * matcher that accepts handlers whose name equals fileName. Returns null if no handler is
	 * chosen or its stream fails with IOException.
	 */
	private InputStream openFromHandler(String fileName) {

		try {

			InputHandler ih = null;
			if (!(this.handlerSelector instanceof EventHandlerSelectorWithMatcher)) {
				ih = this.handlerSelector.selectHandler();

			} else {
				EventHandlerSelectorWithMatcher ehs = (EventHandlerSelectorWithMatcher) this.handlerSelector;

				ih = ehs.selectHandler(new FileSignatureMatcher() {

					@Override
					public boolean match(InputHandler handler) {
						if (handler.getName().equals(fileName))
							return true;
						else
							return false;
					}

					@Override
					public InputHandler getCurrentHandler() {
						return currentHandler;
					}

					@Override
					public byte[] getCurrentHash() {
						try {
							// The hash is SHA-256, via ProvUtils.bcProvider, over the current
							// handler's name bytes, not its content; any failure yields an empty
							// array.
							MessageDigest md = MessageDigest.getInstance("SHA-256", ProvUtils.bcProvider);
							md.update(currentHandler.getName().getBytes());
							return md.digest();
						} catch (Throwable e) {
                            logger.error(e.getMessage(),e);
                            return new byte[]{};
						}
					}
				}, this.currentHandler.getName());
			}

			if (ih == null)
				return null;
			else
				return ih.getInputAsNewStream();

		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Iterative preorder walk over docRoot's subtree; returns false as soon as an element other
	 * than idElement has an ID-typed attribute equal to id, with any leading '#' removed.
	 */
	private static boolean isIdUnique(Node docRoot, Element idElement, String id) {

		// Climbing back up to docRoot's parent means every node under docRoot has been visited.
		Node endNode = docRoot.getParentNode();
		Node curr = docRoot;

		String idLocal = id.trim();
		if (idLocal.charAt(0) == '#') {
			idLocal = idLocal.substring(1);
		}

		while (curr != null) {

			if (curr.getNodeType() == Node.ELEMENT_NODE) {

				Element currElem = (Element) curr;
				NamedNodeMap attrs = currElem.getAttributes();

				if (attrs != null) {
					for (int i = 0; i < attrs.getLength(); i++) {
						Attr attr = (Attr) attrs.item(i);
						if ((attr.isId()) && (idLocal.equals(attr.getValue())) && (currElem != idElement))
							return false;
					}
				}
			}
			Node prev = curr;
			// Step order: first child, else next sibling, else climb parents until one has a next
			// sibling.
			curr = curr.getFirstChild();

			if (curr == null) {

				curr = prev.getNextSibling();

			}

			while (curr == null) {

				prev = prev.getParentNode();

				if (prev == endNode) {
                    return true;
				}

				curr = prev.getNextSibling();
			}
		}
		return true;
	}

	/**
	 * Parses the bytes as XML and returns the root element; if parsing fails the same bytes go
	 * back as an octet stream, in a new stream because parse consumed the first. Null data throws.
	 */
	private Data toData(byte[] data) throws URIReferenceException {
		if (data != null) {

			try {
				InputStream is = new java.io.ByteArrayInputStream(data);
				Document doc = documentBuilder.parse(is);
				return new DOMSubTreeData(doc.getDocumentElement(), false);
			} catch (SAXException ex) {
                return new OctetStreamData(new ByteArrayInputStream(data));
			} catch (IOException ex) {
				return new OctetStreamData(new ByteArrayInputStream(data));
			}
		} else {
            throw new URIReferenceException("Unable to resolge reference data null");
		}
	}

	/**
	 * Registers a handler under its name for URIs equal to that name.
	 */
	public void addDocument(InputHandler ih) {
		this.handlers.put(ih.getName(), ih);
	}

	/**
	 * Sets the handler whose name and name hash the matcher reports to the selector.
	 */
	public void setDocument(InputHandler ih) {
		this.currentHandler = ih;
	}

}
