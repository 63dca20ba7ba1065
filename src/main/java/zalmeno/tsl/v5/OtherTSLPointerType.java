package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A pointer of a list of lists: the location of a national list, the certificates that may sign
 * it and its additional information (territory, MIME type...).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtherTSLPointerType")
public class OtherTSLPointerType {

	/**
	 * Null when the pointer names no signing certificates.
	 */
	@XmlElement(name = "ServiceDigitalIdentities")
	protected ServiceDigitalIdentityListType serviceDigitalIdentities;
	/**
	 * Text as written; anyURI is not checked, so relative or malformed locations pass through.
	 */
	@XmlElement(name = "TSLLocation", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String tslLocation;
	/**
	 * Null when absent. Its entries carry the territory and MIME type used to pick the list.
	 */
	@XmlElement(name = "AdditionalInformation")
	protected AdditionalInformationType additionalInformation;

	public ServiceDigitalIdentityListType getServiceDigitalIdentities() {
		return serviceDigitalIdentities;
	}

	public String getTSLLocation() {
		return tslLocation;
	}

	public AdditionalInformationType getAdditionalInformation() {
		return additionalInformation;
	}
}
