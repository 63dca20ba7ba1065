package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A trust service. It is also stored in the CDB as JSON written by Jackson from the getters, so
 * each field has the name of its Jackson property and is filled back through it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPServiceType")
public class TSPServiceType {

	/**
	 * Renaming this field or its getter breaks reading services already stored as JSON in the CDB.
	 */
	@XmlElement(name = "ServiceInformation", required = true)
	protected TSPServiceInformationType serviceInformation;
	/**
	 * Null for a service without history.
	 */
	@XmlElement(name = "ServiceHistory")
	protected ServiceHistoryType serviceHistory;

	public TSPServiceInformationType getServiceInformation() {
		return serviceInformation;
	}

	public ServiceHistoryType getServiceHistory() {
		return serviceHistory;
	}
}
