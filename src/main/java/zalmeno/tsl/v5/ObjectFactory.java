package zalmeno.tsl.v5;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Global elements of the trusted list schema. The root element has no XmlRootElement on its type,
 * so unmarshalling a list gives a JAXBElement; SchemeTerritory and AdditionalServiceInformation
 * found inside "any" content come as JAXBElements too.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Every element declared here must use this namespace, or JAXB will not match it in the
	 * document.
	 */
	private static final String NS = "http://uri.etsi.org/02231/v2#";

	@XmlElementDecl(namespace = NS, name = "TrustServiceStatusList")
	public JAXBElement<TrustStatusListType> createTrustServiceStatusList(TrustStatusListType value) {
		// A null scope makes it a global element, the one a whole list unmarshals to.
		return new JAXBElement<TrustStatusListType>(new QName(NS, "TrustServiceStatusList"), TrustStatusListType.class, null, value);
	}

	/**
	 * Declared so that lax "any" content yields a JAXBElement<String> for the territory rather
	 * than a DOM Element.
	 */
	@XmlElementDecl(namespace = NS, name = "SchemeTerritory")
	public JAXBElement<String> createSchemeTerritory(String value) {
		return new JAXBElement<String>(new QName(NS, "SchemeTerritory"), String.class, null, value);
	}

	/**
	 * Likewise gives a typed AdditionalServiceInformationType inside extensions instead of a DOM
	 * Element.
	 */
	@XmlElementDecl(namespace = NS, name = "AdditionalServiceInformation")
	public JAXBElement<AdditionalServiceInformationType> createAdditionalServiceInformation(AdditionalServiceInformationType value) {
		return new JAXBElement<AdditionalServiceInformationType>(new QName(NS, "AdditionalServiceInformation"), AdditionalServiceInformationType.class, null, value);
	}
}
