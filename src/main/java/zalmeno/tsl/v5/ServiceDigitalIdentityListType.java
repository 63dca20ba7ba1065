/*
 * Binds ServiceDigitalIdentities, the identities that may sign a pointed-to list. Each
 * ServiceDigitalIdentity child becomes one DigitalIdentityListType, which holds that child's own
 * DigitalId entries.
 */
package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceDigitalIdentityListType")
public class ServiceDigitalIdentityListType {

	@XmlElement(name = "ServiceDigitalIdentity", required = true)
	protected List<DigitalIdentityListType> serviceDigitalIdentity;

	/**
	 * The list is created on first call, so callers get an empty list instead of null. Adding to
	 * it changes this object.
	 */
	public List<DigitalIdentityListType> getServiceDigitalIdentity() {
		if (serviceDigitalIdentity == null) {
			serviceDigitalIdentity = new ArrayList<DigitalIdentityListType>();
		}
		return serviceDigitalIdentity;
	}
}
