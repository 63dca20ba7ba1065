package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Mixed content: text as String, elements declared in ObjectFactory as JAXBElement, any other
 * element as a DOM Element that keeps its prefix (e.g. ns3:MimeType).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnyType")
@XmlSeeAlso(ExtensionType.class)
public class AnyType {

	/**
	 * Mixed content keeps the whitespace between elements as String entries, so callers looking
	 * for elements must skip them.
	 */
	@XmlMixed
	@XmlAnyElement(lax = true)
	protected List<Object> content;

	public List<Object> getContent() {
		if (content == null) {
			content = new ArrayList<Object>();
		}
		return content;
	}
}
