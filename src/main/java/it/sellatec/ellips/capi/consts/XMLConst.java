/*
 * Shared string constants for XML handling: the declaration version and encoding, the XML
 * Signature and XML Encryption namespace URIs, names of digest elements and the algorithm
 * attribute, and the declaration delimiters.
 */
package it.sellatec.ellips.capi.consts;

public class XMLConst {
	public static final String XML_VER = "1.0";
	public static final String XML_ENCODING = "UTF-8";
	public static final String XML_DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	public static final String XML_DIGS_DIGESTMETHOD_ELEM = "DigestMethod";
	public static final String XML_DIGS_DIGESTVALUE_ELEM = "DigestValue";
	public static final String XML_ENC_NS = "http://www.w3.org/2001/04/xmlenc#"; 
	public static final String XML_ENC_ALGORITHM_ATTR = "Algorithm";

	public static final String XML_DECLARATION_START_TAG = "<?";
	public static final String XML_DECLARATION_END_TAG = "?>";
}
