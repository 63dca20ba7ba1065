package it.sellatec.ellips.capi.tsl;

/**
 * <p>This class contains all the constant used by the TSL Parser functionality.</p>
 */
public class TSLConstants {
	
	/** Namespace used in the TSL XML files */
	public static final String TSLNAMESPACE = "http://uri.etsi.org/02231/v2#";
	
	/** Name of the SHA-1 hash algorithm. */
	public static final String HASH_ALG_SHA1 = "SHA-1";
	
	/** 
	 * TSL Type identifier for a TSL listing other TSL. 
	 * <p>Used in the &lt;TSLType&gt; element.</p>
	 * 
	 * @see #TSLTYPE_EU_GENERIC
	 * */
	public static final String TSLTYPE_EU_LISTOFLIST = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUlistofthelists";

	/** 
	 * TSL Type identifier for a TSL listing trusted QTSP and the services they provide. 
     * <p>Used in the &lt;TSLType&gt; element.</p>
	 * 
	 * @see #TSLTYPE_EU_LISTOFLIST
	 * */
	public static final String TSLTYPE_EU_GENERIC = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric";

	/** URL of Italian TSL. */
	public static final String TSLURL_ITA = "https://eidas.agid.gov.it/TL/TSL-IT.xml";

	/** URL of EU LoTL. */
	public static final String TSLURL_EU = "https://ec.europa.eu/tools/lotl/eu-lotl.xml";
}
