/*
 * Binds the current information of a trust service: its type, names, identities, status, the time
 * that status started, and optional extensions. TSPServiceType holds it beside the service's
 * history, whose instances repeat these fields except the name.
 */
package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPServiceInformationType")
public class TSPServiceInformationType {

	/**
	 * The service type URI, kept as the string written in the XML.
	 */
	@XmlElement(name = "ServiceTypeIdentifier", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String serviceTypeIdentifier;
	/**
	 * One MultiLangNormStringType for each Name child.
	 */
	@XmlElement(name = "ServiceName", required = true)
	protected InternationalNamesType serviceName;
	/**
	 * The DigitalId entries, whose certificates DigitalIdentityType holds as DER bytes.
	 */
	@XmlElement(name = "ServiceDigitalIdentity", required = true)
	protected DigitalIdentityListType serviceDigitalIdentity;
	/**
	 * The current status URI, in force from statusStartingTime onward.
	 */
	@XmlElement(name = "ServiceStatus", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String serviceStatus;
	/**
	 * Keeps the timezone and fields exactly as written in the XML.
	 */
	@XmlElement(name = "StatusStartingTime", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar statusStartingTime;
	/**
	 * Optional, so it is null when the element is absent. Its ExtensionType entries may hold
	 * AdditionalServiceInformation as JAXBElements.
	 */
	@XmlElement(name = "ServiceInformationExtensions")
	protected ExtensionsListType serviceInformationExtensions;

	public String getServiceTypeIdentifier() {
		return serviceTypeIdentifier;
	}

	public InternationalNamesType getServiceName() {
		return serviceName;
	}

	public DigitalIdentityListType getServiceDigitalIdentity() {
		return serviceDigitalIdentity;
	}

	public String getServiceStatus() {
		return serviceStatus;
	}

	public XMLGregorianCalendar getStatusStartingTime() {
		return statusStartingTime;
	}

	public ExtensionsListType getServiceInformationExtensions() {
		return serviceInformationExtensions;
	}
}
