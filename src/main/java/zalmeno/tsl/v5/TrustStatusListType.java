package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a trusted list (TrustServiceStatusList element).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrustStatusListType")
public class TrustStatusListType {

	@XmlElement(name = "SchemeInformation", required = true)
	protected TSLSchemeInformationType schemeInformation;
	/**
	 * Not marked required, unlike SchemeInformation. When the element is missing the field stays
	 * null, so callers must check it before reading providers.
	 */
	@XmlElement(name = "TrustServiceProviderList")
	protected TrustServiceProviderListType trustServiceProviderList;

	public TSLSchemeInformationType getSchemeInformation() {
		return schemeInformation;
	}

	/**
	 * Null for a list of lists, which has no providers.
	 */
	public TrustServiceProviderListType getTrustServiceProviderList() {
		return trustServiceProviderList;
	}
}
