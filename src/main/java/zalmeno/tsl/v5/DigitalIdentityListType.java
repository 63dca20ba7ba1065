/*
 * Binds a list of digital identities: each DigitalId child, in document order, becomes one
 * DigitalIdentityType.
 */
package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigitalIdentityListType")
public class DigitalIdentityListType {

	@XmlElement(name = "DigitalId")
	protected List<DigitalIdentityType> digitalId;

	/**
	 * The list is created on first call, so callers get an empty list instead of null. Adding to
	 * it changes this object.
	 */
	public List<DigitalIdentityType> getDigitalId() {
		if (digitalId == null) {
			digitalId = new ArrayList<DigitalIdentityType>();
		}
		return digitalId;
	}
}
