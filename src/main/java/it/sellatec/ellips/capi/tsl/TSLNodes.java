/*
 * Enumerates the XML element names of a trust-service status list, and each constant carries its
 * element name as a string that get() returns. In every constant the string equals the constant's
 * own name, so get() and name() give the same text.
 */
package it.sellatec.ellips.capi.tsl;

/**
 * <p>This class defines the names of the elements of a TSL document and, on defining the enum elements,
 * it immediately allows to see which nodes can be present in it.</p>
 */
public enum TSLNodes {
	SchemeInformation 			("SchemeInformation"),
	SchemeOperatorName			("SchemeOperatorName"),
	SchemeName					("SchemeName"),
	TSLType						("TSLType"),
	TSLSequenceNumber			("TSLSequenceNumber"),
	ListIssueDateTime			("ListIssueDateTime"),
	NextUpdate					("NextUpdate"),			
	dateTime					("dateTime"),
	TrustServiceStatusList		("TrustServiceStatusList"),
	TrustServiceProviderList	("TrustServiceProviderList"),
	TrustServiceProvider		("TrustServiceProvider"),
	TSPInformation				("TSPInformation"),
	TSPName						("TSPName"),
	Name						("Name"),
	TSPServices					("TSPServices"),
	TSPService					("TSPService"),
	ServiceInformation			("ServiceInformation"),
	ServiceName					("ServiceName"),
	ServiceStatus				("ServiceStatus"),
	ServiceTypeIdentifier		("ServiceTypeIdentifier"),
	ServiceDigitalIdentities	("ServiceDigitalIdentities"),
	ServiceDigitalIdentity 		("ServiceDigitalIdentity"),
	DigitalId					("DigitalId"),
	X509Certificate				("X509Certificate"),
	PointersToOtherTSL			("PointersToOtherTSL"),
	OtherTSLPointer				("OtherTSLPointer"),
	TSLLocation					("TSLLocation"),
	AdditionalInformation		("AdditionalInformation"),
	OtherInformation			("OtherInformation"),
	ServiceInformationExtensions("ServiceInformationExtensions"),
	Extension					("Extension"), 
	AdditionalServiceInformation("AdditionalServiceInformation");
	
	
	/**
	 * Holds the element name exactly as written in XML, case included; dateTime is the only entry
	 * starting in lower case.
	 */
	private String label;
	
	private TSLNodes (String _label) {
		this.label = _label;
	}
	
	/**
	 * Marked final, so constant-specific bodies cannot override it; it returns the stored label
	 * unchanged.
	 */
	public final String get() {
		return label;
	}
}
