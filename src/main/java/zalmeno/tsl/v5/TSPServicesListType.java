/*
 * JAXB binding of the TSPServices element. Field access maps each repeated TSPService child into
 * one list, which is read through a getter that creates it on first use.
 */
package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPServicesListType")
public class TSPServicesListType {

	@XmlElement(name = "TSPService", required = true)
	protected List<TSPServiceType> tspService;

	public List<TSPServiceType> getTSPService() {
		// The list is created the first time the getter runs. Callers get a live, empty list they
		// can add to even when unmarshal found no TSPService element.
		if (tspService == null) {
			tspService = new ArrayList<TSPServiceType>();
		}
		return tspService;
	}
}
