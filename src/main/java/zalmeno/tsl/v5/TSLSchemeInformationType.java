/*
 * Binds the scheme information of a list, mapping only PointersToOtherTSL, which JAXB sets through
 * the field.
 */
package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSLSchemeInformationType")
public class TSLSchemeInformationType {

	@XmlElement(name = "PointersToOtherTSL")
	protected OtherTSLPointersType pointersToOtherTSL;

	/**
	 * Null when the list has no PointersToOtherTSL element.
	 */
	public OtherTSLPointersType getPointersToOtherTSL() {
		return pointersToOtherTSL;
	}
}
