/*
 * JAXB binding of one trust service provider, mapping its TSPServices child by field access. The
 * getter returns null when that element was absent from the input.
 */
package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPType")
public class TSPType {

	@XmlElement(name = "TSPServices", required = true)
	protected TSPServicesListType tspServices;

	public TSPServicesListType getTSPServices() {
		return tspServices;
	}
}
