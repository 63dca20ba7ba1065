/*
 * Binds a name element, keeping only its text content in value; no other part of the element is
 * mapped.
 */
package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MultiLangNormStringType")
public class MultiLangNormStringType {

	@XmlValue
	protected String value;

	public String getValue() {
		return value;
	}
}
