/*
 * Binds an AdditionalServiceInformation element, keeping only its required URI child, which JAXB
 * writes straight into the field.
 */
package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Jackson names the URI property "uri", the key ServiceDbItem reads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalServiceInformationType")
public class AdditionalServiceInformationType {

	@XmlElement(name = "URI", required = true)
	protected NonEmptyMultiLangURIType uri;

	/**
	 * Null when the element had no URI child.
	 */
	public NonEmptyMultiLangURIType getURI() {
		return uri;
	}
}
