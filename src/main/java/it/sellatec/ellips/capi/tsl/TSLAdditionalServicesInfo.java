package it.sellatec.ellips.capi.tsl;

/**
 * <p>This class is used to list the values that can be added in the &lt;AdditionalServiceInformation&gt; 
 * of a &lt;ServiceInformationExtension&gt; element.</p>
 */
public class TSLAdditionalServicesInfo {
	
	/** &lt;Extension&gt; value for service providing certificates to be used to validate electronic signatures */
	public static final String ForeSignatures = "http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures";
	
	/** &lt;Extension&gt; value for service providing certificates to be used to validate electronic seals */
	public static final String ForeSeals = "http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals";
	
	/** &lt;Extension&gt; value for service providing certificates to be used for website authentication */
	public static final String ForWebSiteAuthentication = "http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForWebSiteAuthentication";
	
	/** &lt;Extension&gt; value RootCA-QC */
	public static final String RootCAQC = "http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/RootCA-QC";
}
