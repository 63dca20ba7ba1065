/*
 * Binds ServiceHistory: each ServiceHistoryInstance child, in document order, becomes one
 * ServiceHistoryInstanceType. Order is as written in the XML, with no sorting by starting time.
 */
package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceHistoryType")
public class ServiceHistoryType {

	@XmlElement(name = "ServiceHistoryInstance")
	protected List<ServiceHistoryInstanceType> serviceHistoryInstance;

	/**
	 * The list is created on first call, so a service without history instances yields an empty
	 * list, not null.
	 */
	public List<ServiceHistoryInstanceType> getServiceHistoryInstance() {
		if (serviceHistoryInstance == null) {
			serviceHistoryInstance = new ArrayList<ServiceHistoryInstanceType>();
		}
		return serviceHistoryInstance;
	}
}
