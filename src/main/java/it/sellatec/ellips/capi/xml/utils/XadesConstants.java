/*
 * Collects, as string constants, the prefixes, namespace URIs, schema locations, algorithm and
 * transform identifiers, Id prefixes, element local names and attribute names used for XML-DSig
 * and XAdES signatures. Some values are built from others, so the prefix and qualified-name
 * strings stay consistent with their base constants. A qualified element name is the concatenation
 * of a prefix and a local name, e.g. DS_PREFIX + ELEM_NAME_SIGNEDINFO gives "ds:SignedInfo". All
 * members are compile-time constants copied into the code that uses them, so users must be rebuilt
 * after a value changes.
 */
package it.sellatec.ellips.capi.xml.utils;

public class XadesConstants {

	/**
	 * Reserved prefix for namespace declarations; the DS, XADES and XSI qualified names below are
	 * built on it, e.g. "xmlns:ds".
	 */
	public final static String XMLNS					      = "xmlns";

	/**
	 * Equals the mechanism type name that the Java XML Digital Signature API's
	 * XMLSignatureFactory.getInstance accepts.
	 */
	public final static String DOM 						      = "DOM";
	
	public final static String DS           			      = "ds";
	public final static String DS_PREFIX    			      = DS + ":";
	/**
	 * Expands to "xmlns:ds", the declaration attribute name; the namespace it binds is
	 * DS_QUALIFIED_NAME_NS, not DS_QUALIFIED_NAME_VALUE.
	 */
	public final static String DS_QUALIFIED_NAME 		      = XMLNS + ":" + DS;
	public final static String DS_QUALIFIED_NAME_NS           = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * A schema document location, not a namespace; it belongs in a schemaLocation pair after
	 * DS_QUALIFIED_NAME_NS.
	 */
	public final static String DS_QUALIFIED_NAME_VALUE        = "https://www.w3.org/TR/2002/REC-xmldsig-core-20020212/xmldsig-core-schema.xsd";
	
	/**
	 * Namespace of XML Signature 1.1, with its schema location on the next line.
	 */
	public final static String DS_QUALIFIED_NAME_11           = "http://www.w3.org/2009/xmldsig11#";
	public final static String DS_QUALIFIED_NAME_11VALUE      = "https://www.w3.org/TR/xmldsig-core1/xmldsig11-schema.xsd";
	public final static String XADES    		    	      = "xades";
	public final static String XADES_PREFIX 	    	      = XADES + ":";
	/**
	 * A literal rather than one built from XADES; it goes with XADES_TIMESTAMP_NAMESPACE_URI.
	 */
	public final static String XADES_PREFIX_141 	    	      = "xades141:";
	public final static String XADES_QUALIFIED_NAME     	  = XMLNS + ":" + XADES;
	public final static String XSI_QUALIFIED_NAME 		      = XMLNS + ":xsi";
	public final static String XSI_SCHEMA 				      = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * In XML Schema this attribute holds whitespace-separated namespace and location pairs, e.g.
	 * ADVANCED_SIGN_SPEC_NS132 followed by ADVANCED_SIGN_SPEC_NS132_VALUE.
	 */
	public final static String XSI_SCHEMA_LOCATION 		      = "xsi:schemaLocation";
	/**
	 * Its value is the W3C namespace bound to xmlns attributes, which DOM's setAttributeNS
	 * requires when adding declarations such as xmlns:ds or xmlns:xades.
	 */
	public final static String XADES_SPEC_NS			      = "http://www.w3.org/2000/xmlns/";
	public final static String ADVANCED_SIGN_SPEC_NS 	      = "http://uri.etsi.org/01903";
	/**
	 * The versioned namespaces end in '#', unlike the base above and the schema location below.
	 */
	public final static String ADVANCED_SIGN_SPEC_NS132       = "http://uri.etsi.org/01903/v1.3.2#";
	public final static String ADVANCED_SIGN_SPEC_NS122       = "http://uri.etsi.org/01903/v1.2.2#";
	public final static String ADVANCED_SIGN_SPEC_NS132_VALUE = 
	                           "http://uri.etsi.org/01903/v1.3.2/XAdES.xsd";

	/**
	 * Digest identifiers come from two namespaces, SHA-1 from xmldsig and SHA-256 from xmlenc; the
	 * two signature methods pair SHA-256 with RSA or ECDSA.
	 */
	public final static String XML_SHA1					      = "http://www.w3.org/2000/09/xmldsig#sha1";
	public final static String XML_SHA256                     = "http://www.w3.org/2001/04/xmlenc#sha256";
	public final static String XML_RSA_SHA256                 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	public final static String XML_ECDSA_SHA256               = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
	public final static String XADES_SIGNED_ATTRIBUTE         = ADVANCED_SIGN_SPEC_NS + "#SignedProperties";
	/**
	 * Plain prefixes ending in a hyphen; an Id built from one is the prefix followed by whatever
	 * suffix is appended to it.
	 */
	public final static String KEYINFO_PREFIX 	              = "KeyInfo-";
	public final static String LABELPREFIX_SIGNER             = "Signer-N-";
	public final static String LABELPREFIX_OBJECT             = "SignedObject-";
	public final static String LABELPREFIX_SIGNER_RND         = "Signer-T-";
	public final static String LABELPREFIX_SIGNER_PROPS       = "SignedProperties-";
	public final static String LABELPREFIX_COUNTER_SIGNER     = "Countersignature-";
	public final static String LABELPREFIX_SIGN_VALUE         = "SignatureValue-";
	public final static String LABELPREFIX_REFERENCE_DOC      = "r-doc-";
	public final static String LABELPREFIX_REFERENCE_STYLESHEET = "r-stylesheet-";
	public final static String LABELPREFIX_REFERENCE_KEYINFO  = "r-keyinfo-";
	/**
	 * Three canonicalization pairs, inclusive 1.1, inclusive 1.0 and exclusive; each WithComments
	 * URI is its counterpart plus "WithComments" after a '#', and the exclusive omit-comments URI
	 * keeps a bare trailing '#'.
	 */
	public final static String ALGO_ID_C14N11_WITH_COMMENTS   = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
	public final static String ALGO_ID_C14N11_OMIT_COMMENTS   = "http://www.w3.org/2006/12/xml-c14n11";
	public final static String ALGO_ID_C14N_WITH_COMMENTS     = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
	public final static String ALGO_ID_C14N_OMIT_COMMENTS     = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	public final static String ALGO_ID_C14N_EXCL_WITH_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
	public final static String ALGO_ID_C14N_EXCL_OMIT_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#";
	/**
	 * Transform algorithm identifiers for the Algorithm attribute of a Transform element.
	 */
	public final static String TRANSFORMER_BASE64 		  = "http://www.w3.org/2000/09/xmldsig#base64";
	public final static String TRANSFORMER_XPATH 		  = "http://www.w3.org/TR/1999/REC-xpath-19991116";
	public final static String TRANSFORMER_XPATH2 		  = "http://www.w3.org/2002/06/xmldsig-filter2";
	public final static String TRANSFORMER_ENVELOPEDSIGNATURE = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
	public final static String TRANSFORMER_XSLT               = "http://www.w3.org/TR/1999/REC-xslt-19991116";
	/**
	 * Values of the Filter attribute in XPath Filter 2.0, the transform named by
	 * TRANSFORMER_XPATH2.
	 */
	public final static String FILTER_SUBTRACT 			= "subtract";
	public final static String FILTER_INTERSECT 		= "intersect";
	public final static String FILTER_UNION 			= "union";
	/**
	 * Unprefixed local names; they carry no namespace, so the matching DS_PREFIX, XADES_PREFIX or
	 * namespace URI must be added, e.g. XADES_PREFIX + ELEM_NAME_SIGNED_PROPS gives
	 * "xades:SignedProperties".
	 */
	public final static String ELEM_NAME_COUNTERSIGNATURE 		   = "CounterSignature";
	public final static String ELEM_NAME_UNSIGNED_PROPS			   = "UnsignedProperties";
	public final static String ELEM_NAME_QUALIFYING_PROPS          = "QualifyingProperties";
	public final static String ELEM_NAME_UNSIGNED_SIGNATURE_PROPS  = "UnsignedSignatureProperties";
	public final static String ELEM_NAME_SIGNATURE 		= "Signature";
	public final static String ELEM_NAME_SIGNEDINFO 	= "SignedInfo";
	public final static String ELEM_NAME_SIGNATUREVALUE = "SignatureValue";
	public final static String ELEM_NAME_REFERENCE 		= "Reference";
	public final static String ELEM_NAME_TRANSFORMS		= "Transforms";
	public final static String ELEM_NAME_TRANSFORM 		= "Transform";
	public final static String ELEM_NAME_XPATH			= "XPath";
	public final static String ELEM_NAME_FILTER 		= "Filter";
	public final static String ELEM_NAME_ENVELOPE 		= "Envelope";
	public final static String ELEM_NAME_OBJECT 		= "Object";
	public final static String ELEM_NAME_REVOCATIONVALS = "RevocationValues";
	public final static String ELEM_NAME_SIGNEDDATAOBJECT_PROPS = "SignedDataObjectProperties";
	public final static String ELEM_NAME_DATAOBJFORMAT = "DataObjectFormat";
	public final static String ELEM_NAME_MIMETYPE = "MimeType";
	public final static String ELEM_NAME_CERT_VALUES = "CertificateValues";
	public final static String ELEM_NAME_ENC_X509 = "EncapsulatedX509Certificate";
	public final static String ELEM_NAME_CRL_VALUES = "CRLValues";
	public final static String ELEM_NAME_ENC_CRL_VALUES = "EncapsulatedCRLValue";
	public final static String ELEM_NAME_OCSP_VALUES = "OCSPValues";
	public final static String ELEM_NAME_ENC_OCSP_VALUES = "EncapsulatedOCSPValue";
	public final static String ELEM_NAME_SIGNATURETIMESTAMP     = "SignatureTimeStamp";
	public final static String ELEM_NAME_ARCHIVETIMESTAMP       = "ArchiveTimeStamp";
	public final static String ELEM_NAME_ENC_TIMESTAMP          = "EncapsulatedTimeStamp";
	public final static String ELEM_NAME_SIGNED_SIGNATURE_PROPS = "SignedSignatureProperties";
	public final static String ELEM_NAME_SIGNINGTIME 	= "SigningTime";
	public final static String ELEM_NAME_SIGNING_CERT   = "SigningCertificate";
	public final static String ELEM_NAME_SIGNING_CERT_V2 = "SigningCertificateV2";
	public final static String ELEM_NAME_CERT			= "Cert";
	public final static String ELEM_NAME_CERT_DIGEST	= "CertDigest";
	public final static String ELEM_NAME_ISSUER_SERIAL = "IssuerSerial";
	public final static String ELEM_NAME_ISSUER_SERIAL_V2 = "IssuerSerialV2";
	public final static String ELEM_NAME_SIGNED_PROPS    	  = "SignedProperties";
	public final static String ELEM_NAME_CANON_METHOD    	  = "CanonicalizationMethod";
	public final static String ELEM_NAME_DIGEST_METHOD 	      = "DigestMethod";
	public final static String ELEM_NAME_DIGEST_VALUE    	  = "DigestValue";
	public final static String ELEM_NAME_X509ISSUERNAME   	  = "X509IssuerName";
	public final static String ELEM_NAME_X509SERIAL       	  = "X509SerialNumber";
	public final static String ELEM_NAME_KEYINFO 			  = "KeyInfo";
	/**
	 * Attribute names without a prefix, as these attributes stay unqualified in XML-DSig and XAdES
	 * elements.
	 */
	public final static String ATTRIBUTE_ID               	  = "Id";
	public final static String ATTRIBUTE_URI              	  = "URI";
	public final static String ATTRIBUTE_TYPE             	  = "Type";
	public final static String ATTRIBUTE_ALGORITHM        	  = "Algorithm";
	public final static String ATTRIBUTE_ENCTYPE 		  	  = "EncodingType";
	public final static String ATTRIBUTE_ENCODING         	  = "Encoding";
	public final static String ATTRIBUTE_VALTYPE          	  = "ValueType";
	/**
	 * The value is "MimeType", spelled the same as ELEM_NAME_MIMETYPE.
	 */
	public final static String ATTRIBUTE_MIMETYPE 		  	  = "MimeType";
	
	/**
	 * In XAdES this attribute of DataObjectFormat points, by '#' and an Id, at the Reference it
	 * describes.
	 */
	public final static String ATTRIBUTE_OBJREF    = "ObjectReference";
	
	/**
	 * XAdES 1.4.1 namespace, used with XADES_PREFIX_141.
	 */
	public final static String XADES_TIMESTAMP_NAMESPACE_URI = "http://uri.etsi.org/01903/v1.4.1#";


}
