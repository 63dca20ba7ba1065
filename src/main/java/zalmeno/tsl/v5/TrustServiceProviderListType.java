/*
 * JAXB binding of the TrustServiceProviderList element. Field access collects every
 * TrustServiceProvider child into one list, which the getter creates on demand.
 */
package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrustServiceProviderListType")
public class TrustServiceProviderListType {

	@XmlElement(name = "TrustServiceProvider", required = true)
	protected List<TSPType> trustServiceProvider;

	public List<TSPType> getTrustServiceProvider() {
		// The list is created on first access, so a list without providers reads as an empty list,
		// never null. Items added to the returned list stay in the object.
		if (trustServiceProvider == null) {
			trustServiceProvider = new ArrayList<TSPType>();
		}
		return trustServiceProvider;
	}
}
