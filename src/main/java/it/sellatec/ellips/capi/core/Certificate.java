package it.sellatec.ellips.capi.core;

import zalmeno.tsl.CertChain;

import it.sellatec.ellips.capi.core.qc.PdsLocation;
import it.sellatec.ellips.capi.core.qc.PkixQCSyntaxv2;
import it.sellatec.ellips.capi.core.qc.QcEuLimitValue;
import it.sellatec.ellips.capi.core.qc.QcEuRetentionPeriod;
import it.sellatec.ellips.capi.core.qc.QcKnown;
import it.sellatec.ellips.capi.core.qc.QcPDS;
import it.sellatec.ellips.capi.core.qc.QcStatement;
import it.sellatec.ellips.capi.core.qc.QcStatements;
import it.sellatec.ellips.capi.core.qc.QcType;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralString;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * This class represents an X509 certificate as reported in RFC3280. Certificate objects are normally built starting from a byte array:
 * <pre>
 * byte[] encodedCertificate = ... //encoded X509 certificate
 * Certificate cert = new {@link Certificate Certificate}(encodedCertificate); //instantiate Certificate object
 * </pre>
 * This class provides a set of methods to extract simple data from the X509 certificate.
 * <p>
 * The constructors accept DER-encoded certificates.
 * <p>
 * Constructors throw {@link CapiException} exceptions in case of {@link Exception} or {@link CertificateException}.
 * <p>
 */
public class Certificate {
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static final String NO_CERT_FOUND_INSIDE_SIGNATURE = "NO_CERT_FOUND_INSIDE_SIGNATURE";

	/**key usage: Digital signature*/
	public static final int digitalSignature = 1;
	/**key usage: Non-repudiation*/
	public static final int nonRepudiation = 2;
	/**key usage: Key Encipherment*/
	public static final int keyEncipherment = 4;
	/**key usage: Data Encipherment*/
	public static final int dataEncipherment = 8;
	/**key usage: Key Agreement*/
	public static final int keyAgreement = 16;
	/**key usage: Key Cert Sign*/
	public static final int keyCertSign	= 32;
	/**key usage: CRL Sign*/
	public static final int cRLSign = 64;
	/**key usage: Encipher Only*/
	public static final int encipherOnly = 128;
	/**key usage: Decipher Only*/
	public static final int decipherOnly = 256;

	private static CertificateFactory bcCertificateFactory = null;
	private static CertificateFactory defaultCertificateFactory; //fallback factory used when verifying with the BC certificate fails
	static {
		//initialize certificateFactory
		try {
			// Factory used by the byte-array constructor. If it cannot be created it stays null,
			// and every byte-array construction then fails with 30002.
			bcCertificateFactory = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
		} catch (CertificateException e1) {
		    logger.error(e1.getMessage(), e1);
		}
		try {
            // Second factory, used only by verify when the first verification throws something
            // other than a SignatureException.
            defaultCertificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e1) {
            logger.error(e1.getMessage(), e1);
        }
	}

	private static final List<String> cnsPolicyOids = new ArrayList<String>();
	static {
		cnsPolicyOids.add("1.3.76.16.2.1");
		cnsPolicyOids.add("1.3.159.6.1.3.2.10");
		cnsPolicyOids.add("1.3.76.12.1.1.10.2.2.10");
	}

	private static final List<String> ciePolicyOids = new ArrayList<String>();
	static {
		ciePolicyOids.add("1.3.76.47.4");
	}

	/**
	 * <b>Note</b>: verifica che NEL certificato issuerDN contenga almeno una policy oid nel formato oid;CPS URL;More Info;Display Text
	 *
	 * @param certPolicy: oid;CPS URL;More Info;Display Text
	 * @param policyOids la lista contenente le policy oid (string)
	 * @return true se nel certificato issuerDN contiene una policy in policyOids
	 */
	public static boolean isPolicyIncluded(final String certPolicy, final List<String> policyOids) {
		// Each entry is split on ';', and every field is compared exactly with every listed OID.
		// Text fields such as "CPS URI: ..." can never match, and an entry built with a different
		// separator never matches either.
		for (final String currPolicyOid : policyOids) {
			for (final String policy : certPolicy.split(";")) {
				if (currPolicyOid.equals(policy)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Explicit constructor for Certificate class. Creates a Certificate object from the specified certificate bytes.
	 * @param certificate an array containing the DER certificate bytes
	 * @throws {@link CapiException} if the certificate is not well formatted
	 * @deprecated use {@link org.bouncycastle.cert.X509CertificateHolder X509CertificateHolder} or {@link X509Certificate} hierarchy instead
	 *             <br>e.g.
	 *             <ul>
	 *             <li>X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certStr);//in case of PEM <strong>without</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = (X509CertificateHolder) new PEMParser(new StringReader(certStr)).readObject(); //in case of PEM <strong>with</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getX509Certificate(new PemReader(new StringReader(certStr)).readPemObject());//directly with certificates</li>
	 *             </ul></strong>
	 */
	public Certificate(byte[] certificate) throws CapiException {
	    // The one-argument form always has debug on.
	    this(certificate, true);
	}

	/**
	 * Explicit constructor for Certificate class  with debug parameter. Creates a Certificate object from the specified certificate bytes.
	 * @param certificate an array containing the DER certificate bytes
	 * @param debug if true prints a more detailed trace
	 * @throws {@link CapiException} if the certificate is not well formatted
	 * @deprecated use {@link org.bouncycastle.cert.X509CertificateHolder X509CertificateHolder} or {@link X509Certificate} hierarchy instead
	 *             <br>e.g.
	 *             <ul>
	 *             <li>X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certStr);//in case of PEM <strong>without</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = (X509CertificateHolder) new PEMParser(new StringReader(certStr)).readObject(); //in case of PEM <strong>with</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getX509Certificate(new PemReader(new StringReader(certStr)).readPemObject());//directly with certificates</li>
	 *             </ul></strong>
	 */
	public Certificate(byte[] certificate, boolean debug) throws CapiException {
		// The debug flag is set before anything else, so even a failure on the first line is
		// logged only when debug is on.
		this.debug = debug;
		if (debug) {
		    logger.debug("Certificate constructor");
		}
		// A null input is rejected with 1001 before any parsing, so it never gets the format error
		// 30002.
		if (certificate == null) {
			throw new CapiException("Null parameters", 1001);
		}
		try {
			// The BouncyCastle factory is tried first on the raw bytes. If the static initialiser
			// could not create it, this call throws a NullPointerException, which the generic
			// catch below reports as 30002.
			internalCert = (X509Certificate)bcCertificateFactory.generateCertificate(new ByteArrayInputStream(certificate));
			if (internalCert == null) {
				//probably this is an IBM JRE that returns null here when encountering base64-encoded certificate
				//retry as base64
			    if (debug) {
			        logger.debug("Probably this is an IMB JRE, internal cert is null, retry as base64");
			    }
				// A null result is turned into a CertificateException so that the base64 retry
				// below also handles it.
				throw new CertificateException("IBM problem");
			}
		}
		catch (CertificateException e) {
			//retry decoding the input as base64
			try {
				byte[] derCertificate = Base64.decode(certificate);
				internalCert = (X509Certificate)bcCertificateFactory.generateCertificate(new ByteArrayInputStream(derCertificate));
				if (debug) {
				    logger.debug("TEMPDEBUG certificate factory is {}", bcCertificateFactory.getClass().getName());
				}
				if (internalCert == null) {
					throw new CapiException("Certificate format unknown or not implemented", 30002);
				}
			}
			catch (CertificateException | RuntimeException e2) {
			    if (debug) {
			        logger.debug(e2.getMessage(), e2);
			    }
				throw new CapiException("Certificate format unknown or not implemented", 30002);
			}
		}
		catch (Exception e) {
		    if (debug) {
		        logger.debug(e.getMessage(), e);
		    }
			throw new CapiException("Certificate format unknown or not implemented", 30002);
		}
	}

	/**
	 * Implicit constructor for Certificate class Creates a Certificate object from the specified certificate bytes.
	 * @param combinationCert Needed for Combination constructor
	 * @deprecated use {@link org.bouncycastle.cert.X509CertificateHolder X509CertificateHolder} or {@link X509Certificate} hierarchy instead
	 *             <br>e.g.
	 *             <ul>
	 *             <li>X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certStr);//in case of PEM <strong>without</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = (X509CertificateHolder) new PEMParser(new StringReader(certStr)).readObject(); //in case of PEM <strong>with</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getX509Certificate(new PemReader(new StringReader(certStr)).readPemObject());//directly with certificates</li>
	 *             </ul></strong>
	 */
	public Certificate(final X509Certificate combinationCert) {
		// The certificate is stored without parsing or a null check, and debug keeps its default
		// of true. Every method that later reads internalCert relies on it being non-null.
		this.internalCert = combinationCert;
	}

	/**
	 * Method to get the backing Java standard certificate object.
	 * @return the internal <code>X509Certificate</code>
	 * @deprecated use {@link org.bouncycastle.cert.X509CertificateHolder X509CertificateHolder} or {@link X509Certificate} hierarchy instead
	 *             <br>e.g.
	 *             <ul>
	 *             <li>X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certStr);//in case of PEM <strong>without</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = (X509CertificateHolder) new PEMParser(new StringReader(certStr)).readObject(); //in case of PEM <strong>with</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getX509Certificate(new PemReader(new StringReader(certStr)).readPemObject());//directly with certificates</li>
	 *             </ul></strong>
	 */
	public X509Certificate getInternalCert() {
		return internalCert;
	}

	/**
	 * Returns the encoded form of this certificate, as specified by RFC 3280
	 * @return the certificate, base64 encoded
	 * @deprecated use {@link org.bouncycastle.cert.X509CertificateHolder X509CertificateHolder} or {@link X509Certificate} hierarchy instead
	 *             <br>e.g.
	 *             <ul>
	 *             <li>X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certStr);//in case of PEM <strong>without</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = (X509CertificateHolder) new PEMParser(new StringReader(certStr)).readObject(); //in case of PEM <strong>with</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getX509Certificate(new PemReader(new StringReader(certStr)).readPemObject());//directly with certificates</li>
	 *             </ul></strong>
	 */
	public String getEncoded() throws CapiException {
		try {
			if (internalCert != null) {
				byte[] encoded = internalCert.getEncoded();
				return Util.base64EncodeStr(encoded);
			}
			else {
				throw new CapiException("Internal error", 30005);
			}
		}
		catch (CertificateEncodingException ex) {
		    if (debug) {
		        logger.debug(ex.getMessage(), ex);
		    }
			throw new CapiException("Certificate format unknown or not implemented", 30002);
		}
		catch (Exception ex) {
		    if (debug) {
		        logger.debug(ex.getMessage(), ex);
		    }
			throw new CapiException("Certificate format unknown or not implemented", 30002);
		}
	}

	/**
	 * Returns the encoded form of this certificate, as specified by RFC 3280
	 * @return the certificate, der encoded
	 * @deprecated use {@link org.bouncycastle.cert.X509CertificateHolder X509CertificateHolder} or {@link X509Certificate} hierarchy instead
	 *             <br>e.g.
	 *             <ul>
	 *             <li>X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certStr);//in case of PEM <strong>without</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = (X509CertificateHolder) new PEMParser(new StringReader(certStr)).readObject(); //in case of PEM <strong>with</strong> CERITIFCATE-BEGIN/END block</li>
	 *             <li>certificate = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getX509Certificate(new PemReader(new StringReader(certStr)).readPemObject());//directly with certificates</li>
	 *             </ul></strong>
	 */
	public byte[] getDerEncoded() throws CapiException {
		try {
			if (internalCert != null) {
				byte[] derEncoded =  internalCert.getEncoded();
				return derEncoded;
			}
			else {
				throw new CapiException("Internal error", 30005);
			}
		}
		catch (CertificateEncodingException ex) {
		    if (debug) {
		        logger.debug(ex.getMessage(), ex);
		    }
			throw new CapiException("Certificate format unknown or not implemented", 30002);
		}
		catch (Exception ex) {
		    if (debug) {
		        logger.debug(ex.getMessage(), ex);
		    }
			throw new CapiException("Certificate format unknown or not implemented", 30002);
		}
	}

	/**
	 * Get the issuer entire DN
	 * @return the issuer DN of the certificate
	 * @deprecated rather use {@link #getX500IssuerName()}
	 */
	public String getIssuerDN() {
		// remove the spaces after separators that are outside quoted values
		X500Principal issuerp = internalCert.getIssuerX500Principal();
		String dun = issuerp.toString();
		// The first pattern turns ", " into "," only where an even number of double quotes
		// follows, so separators inside quoted values stay as they are. For example, CN=A, O="B,
		// C" becomes CN=A,O="B, C". The two replacements after it drop the spaces on either side
		// of '+' between the parts of a multi-valued RDN.
		dun = dun.replaceAll(", (?=(?<!\\\\, ))(?=([^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)", ",")
				.replaceAll("\\+ ", "\\+").replaceAll(" \\+", "\\+");
		return dun;
	}


	public byte[] getEncodedIssuerDN() {
		X500Principal issDN = internalCert.getIssuerX500Principal();
		byte[] issDEROctetString = issDN.getEncoded();
		return issDEROctetString;
	}

	public String[] getIssuerDNAttribute(String attributeNameOrId) throws CapiException {
		// The name is resolved before the try block, so an unknown name gives 1002, not the 30002
		// used for parse errors.
		attributeNameOrId = resolveOid(attributeNameOrId);
		try {
			X500Name isname = JcaX500NameUtil.getIssuer(internalCert);
			if (isname == null) {
				return null;
			}
			return getAttributeValues(isname, attributeNameOrId);
		} catch (Exception ex) {
            if (debug) {
                logger.debug(ex.getMessage());
            }
			throw new CapiException("Issuer name format alert", 30002);
		}
	}

	/**
	 * Get Issuer's CN
	 * @return a string (null if no common name is present inside certificate issuerDN)
	 */
	public String getIssuerCommonName() throws CapiException {
		try {
			X500Name isname = JcaX500NameUtil.getIssuer(internalCert);
			return getCommonNameValue( isname );
		} catch (Exception ex) {
            if (debug) {
                logger.debug(ex.getMessage());
            }
			throw new CapiException("Issuer name format alert", 30002);
		}
	}
	
	private static String getCommonNameValue(X500Name x500Name) {
		// Takes the first RDN that has a CN. In a multi-valued RDN, the CN part is preferred, and
		// if none is found the first pair is used. The result is null when there is no CN.
		for (RDN temp : x500Name.getRDNs(BCStyle.CN)) {
			if (!temp.isMultiValued()) {
				return IETFUtils.valueToString(temp.getFirst().getValue());
			}
			for (AttributeTypeAndValue second : temp.getTypesAndValues()) {
				if (second.getType().equals(BCStyle.CN)) {
					// return the first CN only
					return IETFUtils.valueToString(second.getValue());
				}
			}
			final AttributeTypeAndValue[] secondAttArray = temp.getTypesAndValues();
			if ((secondAttArray != null) && (secondAttArray.length > 0)) {
				return IETFUtils.valueToString(secondAttArray[0].getValue());
			}
		}
		return null;
	}

	/**
	 * Get the subject entire DN
	 *
	 * @return the subject DN of the certificate
	 * @deprecated rather use {@link #getX500SubjectName()}
	 */
	public String getSubjectDN() {
		X500Principal sDN = internalCert.getSubjectX500Principal();
		String s = sDN.toString();
		if (debug) {
		    logger.debug("Principal.toString: {}", s);
		}
		// remove the spaces after separators that are outside quoted values
		s = s.replaceAll(", (?=(?<!\\\\, ))(?=([^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)", ",");
		// Removes the spaces around '+' in multi-valued RDNs, as getIssuerDN does.
		s = s.replaceAll("\\+ ", "\\+").replaceAll(" \\+", "\\+");
		return s;
	}

	/*
	 * Get the subject entire DN encoded in DER format
	 *
	 * @return a byte array of the entire subject DN of the certificate in
	 * DER format
	 */
	public byte[] getEncodedSubjectDN() {
		X500Principal subDN = internalCert.getSubjectX500Principal();
		byte[] subDEROctetString = subDN.getEncoded();
		return subDEROctetString;
	}

	/**
	 * Get the subject attribute with the specified name If there is more than one occurrence of the same attribute inside this subject name,
	 * an array will be returned that will contain all the values.
	 * <p>
	 * <i>Examples:</i>
	 * <ul>
	 * <li>/CN=Common Name/OU=org. unit 2/</li>
	 * <li>additional:</li>
	 * <li>OU=org. unit/OU=org unit 1</li>
	 * </ul>
	 * @param name attribute name or OID. e.g.
	 *            <ul>
	 *            <li><code>country</code> : Country</li>
	 *            <li><code>locality</code> : Locality</li>
	 *            <li><code>stateOrProvince</code> : State or Province</li>
	 *            <li><code>organization</code> : Organization</li>
	 *            <li><code>organizationalUnit</code> : Organizational Unit</li>
	 *            <li><code>commonName</code> : Common Name</li>
	 *            <li><code>serialNumber</code> : serial number</li>
	 *            <li><code>emailAddress</code> : Email address</li>
	 *            <li><code>surname</code> : Surname of respective person</li>
	 *            <li><code>description</code> : Description</li>
	 *            <li><code>title</code> : Title</li>
	 *            <li><code>initials</code> : Initials of respective person</li>
	 *            <li><code>givenName</code> : Given name of respective person</li>
	 *            </ul>
	 * @return an array containing the values of the attribute; null if the attribute is not present
	 * @deprecated rather use {@link #getX500SubjectName()}
	 */
	public String[] getSubjectDNAttribute(final String name) throws CapiException {
		String attributeNameOrId = name;
		attributeNameOrId = resolveOid(attributeNameOrId);
		try {
			X500Name sName = JcaX500NameUtil.getSubject(internalCert);
			if (sName == null) {
				return null;
			}
			return getAttributeValues(sName, attributeNameOrId);
		}
		catch (Exception e) {
		    if (debug) {
		        logger.debug(e.getMessage());
		    }
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	// correct attribute name
	private static String resolveOid(String attributeNameOrId) throws CapiException {
		// A null name gives 1001. Any text that contains '.' is taken as a dotted OID without a
		// lookup, and other names are looked up in lowercase.
		if (attributeNameOrId == null) {
			throw new CapiException("Null parameters", 1001);
		}
		if (attributeNameOrId.contains(".")) {
			return attributeNameOrId;
		}
		final ASN1ObjectIdentifier oidContainer = attributeOids.get(attributeNameOrId.toLowerCase());
		if (oidContainer == null) {
			throw new CapiException("Unsupported Attribute Name", 1002);
		}
		final String idArg = oidContainer.getId();
		if (idArg == null) {
			throw new CapiException("Unsupported Attribute Name", 1002);
		}
		return idArg;
	}

	private String[] getAttributeValues(X500Name iName, String objStr) {
		// Returns null when no RDN of the type exists. It can return an empty array when the only
		// matches are multi-valued RDNs that contain nothing.
		RDN[] attrs = iName.getRDNs( new ASN1ObjectIdentifier(objStr) );
		List<String> vals = new ArrayList<String>();
		if ((attrs == null) || (attrs.length == 0)) {
			return null;
		}
		for (final RDN temp : attrs) {
			if (!temp.isMultiValued()) {
				if (debug) { logger.debug("{} is not multivalue", objStr); }
				String val = IETFUtils.valueToString( temp.getFirst().getValue() );
				vals.add( val );
			}
			else {
				if (debug) { logger.debug("{} is multivalue", objStr);}
				final AttributeTypeAndValue[] secondAttArray = temp.getTypesAndValues();
				if ((secondAttArray == null) || (secondAttArray.length == 0)) {
					continue;
				}
				else {
					for (final AttributeTypeAndValue second : secondAttArray) {
						// In a multi-valued RDN, only the values of the requested type are kept,
						// compared by OID ignoring case.
						if (second.getType().getId().compareToIgnoreCase(objStr) == 0) {
							// unico controllo : se stesso identificatore
							if (debug) { logger.debug("adding: {}", IETFUtils.valueToString( second.getValue()) ); }
							vals.add( IETFUtils.valueToString( second.getValue()) );
						}
					}
				}
			}
		}

		String[] valsString = vals.toArray( new String[0]);
		return valsString;
	}

	/**
	 * Get Subject's CN
	 * @return a string (null if no common name is present inside certificate subjectDN)
	 * @throws CapiException if any error happens inside JcaX500NameUtil.getSubject
	 */
	public String getSubjectCommonName() throws CapiException {
		try {
			X500Name isname = JcaX500NameUtil.getSubject(internalCert);
			return getCommonNameValue( isname );
		} catch (Exception ex) {
            if (debug) {
                logger.debug(ex.getMessage());
            }
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	/**
	 * Get Subject's organization
	 * @return a string array containing the organization names; or null if none is present
	 * @deprecated rather use {@link #getX500SubjectName()}
	 * @throws CapiException if any error happens inside {@link #getSubjectDNAttribute(String)} with oid = 2.5.4.10
	 */
	public String[] getSubjectOrganization() throws CapiException {
		return getSubjectDNAttribute( "2.5.4.10" );
	}

	/**
	 * Returns the country of the certificate subject
	 * @return a string array containing the countries; or null if none is present
	 * @deprecated rather use {@link #getX500SubjectName()}
	 * @throws CapiException if any error happens inside {@link #getSubjectDNAttribute(String)} with oid = 2.5.4.6
	 */
	public String[] getSubjectCountry() throws CapiException {
		return getSubjectDNAttribute( "2.5.4.6" );
	}

	/**
	 * Returns the title within the certificate subject
	 * @return a string array containing the titles; null if none is present
	 * @deprecated rather use {@link #getX500SubjectName()}
	 * @throws CapiException if any error happens inside {@link #getSubjectDNAttribute(String)} with oid = 2.5.4.12
	 */
	public String[] getSubjectTitle() throws CapiException {
		return getSubjectDNAttribute( "2.5.4.12" );
	}

	/**
	 * Returns the organizational unit within the certificate subject.
	 * @return a string array containing the organizational units; null if none is present
	 * @deprecated rather use {@link #getX500SubjectName()}
	 * @throws CapiException if any error happens inside {@link #getSubjectDNAttribute(String)} with oid = 2.5.4.11
	 */
	public String[] getSubjectOrganizationalUnit() throws CapiException {
		return getSubjectDNAttribute( "2.5.4.11" );
	}

	/**
	 * Find the serial number
	 * @return a string array containing the serialNumber; null if none is present
	 * @deprecated rather use {@link #getX500SubjectName()}
	 * @throws CapiException if any error happens inside {@link #getSubjectDNAttribute(String)} with oid = 2.5.4.5
	 */
	public String[] getSubjectSerialNumber() throws CapiException {
		return getSubjectDNAttribute( "2.5.4.5" );
	}

	/**
	 * Get subject surname
	 * @deprecated rather use {@link #getX500SubjectName()}
	 * @return a string array containing the surnames; null if none is present
	 * @throws CapiException if any error happens inside {@link #getSubjectDNAttribute(String)} with oid = 2.5.4.4
	 */
	public String[] getSubjectSurname() throws CapiException {
		return getSubjectDNAttribute( "2.5.4.4" );
	}

	/**
	 * Get subject given name
	 *
	 * @return a string array containing the given names; null if none is present
	 * @deprecated rather use {@link #getX500SubjectName()}
	 * @throws CapiException if any error happens inside {@link #getSubjectDNAttribute(String)} with oid = 2.5.4.42
	 */
	public String[] getSubjectGivenName() throws CapiException {
		return getSubjectDNAttribute( "2.5.4.42" );
	}

	/**
	 * Get qualifier
	 *
	 * @return a string array containing the qualifiers; null if none is present
	 * @deprecated rather use {@link #getX500SubjectName()}
	 * @throws CapiException if any error happens inside {@link #getSubjectDNAttribute(String)} with oid = 2.5.4.46
	 */
	public String[] getSubjectDNQ() throws CapiException {
		return getSubjectDNAttribute( "2.5.4.46" );
	}

	/**
	 * <p>
	 * Get the CA name.
	 * </p>
	 * <br>
	 * Rules for determining the CA name:
	 * <ol>
	 * <li>search for CN attribute in subject; otherwise proceed to next<br>
	 * </li>
	 * <li>if organizational unit (OU attribute) is present, take the first occurrence within subject; otherwise go to next<br>
	 * </li>
	 * <li>search for the list of organizations (O attribute), the first occurrence in subject; otherwise go to next<br>
	 * </li>
	 * <li>Finally, simply return the entire DN for the subject</li>
	 * </ol>
	 * @return CA name
	 * @deprecated use {@link #getX500SubjectName()}
	 */
	public String getName() {
		String caName = null;
		try {
			// Fallback order for the name: CN, then OU, then O, then the full subject DN. A
			// failure in the CN step is logged and the next step is tried.
			if ((caName = getSubjectCommonName()) != null) {
				return caName;
			}
		}
		catch (Exception cex) {
		    if (debug) {
		        logger.debug(cex.getMessage());
		    }
		}

		try {
			X500Name x500Name = JcaX500NameUtil.getSubject(internalCert);

			RDN[] rdns = x500Name.getRDNs(BCStyle.OU);
			for (int i = 0; i != rdns.length; i++) {
				RDN temp = rdns[i];
				if (!temp.isMultiValued()) {
					return IETFUtils.valueToString(temp.getFirst().getValue());
				}
				AttributeTypeAndValue[] typesAndValues = temp.getTypesAndValues();
				for (int j = 0; j != typesAndValues.length; j++) {
					if (typesAndValues[j].getType().equals(BCStyle.OU)) {
						return IETFUtils.valueToString(typesAndValues[j].getValue());
					}
				}
				if ((typesAndValues != null) && (typesAndValues.length > 0)) {
					return IETFUtils.valueToString(typesAndValues[0].getValue());
				}
			}

			RDN[] rdns2 = x500Name.getRDNs(BCStyle.O);
			for (int i = 0; i != rdns2.length; i++) {
				RDN temp = rdns2[i];
				if (!temp.isMultiValued()) {
					return IETFUtils.valueToString(temp.getFirst().getValue());
				}
				AttributeTypeAndValue[] typesAndValues = temp.getTypesAndValues();
				for (int j = 0; j != typesAndValues.length; j++) {
					if (typesAndValues[j].getType().equals(BCStyle.O)) {
						return IETFUtils.valueToString(typesAndValues[j].getValue());
					}
				}
				if ((typesAndValues != null) && (typesAndValues.length > 0)) {
					return IETFUtils.valueToString(typesAndValues[0].getValue());
				}
			}
			//returns the subject DN
			caName = getSubjectDN();
		}
		catch (Exception ex) {
            if (debug) {
                logger.debug(ex.getMessage());
            }
		}
		return caName;
	}

	/**
	 * Get the subjectAlternativeName list.
	 * @return a <code>String</code> array containing the list of alternative names in the form <i>"type: value"</i>
	 *         <p>
	 *         where type is one of:
	 *         <ul>
	 *         <li>rfc822Name</li>
	 *         <li>dNSName</li>
	 *         <li>ediPartyName</li>
	 *         <li>iPAddress</li>
	 *         <li>directoryName</li>
	 *         <li>uniformResourceIdentifier</li>
	 *         <li>x400Address</li>
	 *         <li>otherName</li>
	 *         <li>registeredID</li>
	 *         </ul>
	 * @throws CapiException if error occur parsing extension
	 */
	public String[] getSubjectAltName() throws CapiException {
		try {
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.subjectAlternativeName.getId());
			// A missing extension gives an empty array, never null.
			if (extensionValue == null) {
				return new String[0];
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione, come sequence di alternative names.
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			ASN1Sequence asn1Seq = ASN1Sequence.getInstance(asn1In.readObject());
			if ((asn1Seq == null) || (asn1Seq.size() == 0)) {
				return new String[0];
			}
			List<String> alts = new ArrayList<String>();
			for (int i = 0; i < asn1Seq.size(); i++) {
				GeneralName gn = GeneralName.getInstance(asn1Seq.getObjectAt(i));
				// Each entry is "type: value", using the tag names from generalNameTypes.
				alts.add(generalNameTypes.get(Integer.valueOf(gn.getTagNo())) + ": " + gn.getName().toString());
			}
			return alts.toArray(new String[0]);
		}
		catch (Exception ex) {
		    if (debug) {
		        logger.debug(ex.getMessage(), ex);
		    }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Get the serial number
	 * @return big integer with the serial number
	 * @throws CapiException if any error happen inside {@link X509Certificate#getSerialNumber()}
	 */
	public BigInteger getSerialNumber() throws CapiException {
		try {
			return internalCert.getSerialNumber();
		}
		catch (Exception ex) {
            if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Serial number format alert", 30002);
		}
	}

	/**
	 * Get the validity not after formatted
	 * @param fmtStr output string format
	 * @return valitidy not after string
	 * @throws CapiException if any error happen inside {@link X509Certificate#getNotAfter()} or {@link Util#formatDate(...)}
	 */
	public String getValidityNotAfter(final String fmtStr) throws CapiException {
		try {
			Date date = internalCert.getNotAfter();
			if (debug) {
			    logger.debug("getNotAfter date: {}", date);
			}
			return Util.formatDate(date, fmtStr);
		}
		catch (Exception e) {
		    if (debug) {
		        logger.debug(e.getMessage(), e);
		    }
			throw new CapiException("Date format alert", 30002);
		}
	}

	/**
	 * Get the validity not aftert formatted
	 * @param fmtStr output string format
	 * @param tz time zone
	 * @return validity not aftert formatted
	 * @throws CapiException if any error happen inside {@link X509Certificate#getNotAfter()} or {@link Util#formatDate(...)}
	 */
	public String getValidityNotAfter(final String fmtStr, final String tz) throws CapiException {
		try {
			Date date = internalCert.getNotAfter();
			if (debug) {
			    logger.debug("getNotAfter date: {}", date);
			}
			return Util.formatDate(date, fmtStr, tz);
		}
		catch (Exception e) {
		    if (debug) {
		        logger.debug(e.getMessage(), e);
		    }
			throw new CapiException("Date format alert", 30002);
		}
	}

	/**
	 * Get the validity not before formatted
	 * @return validity not before formatted
	 * @param fmtStr output string format
	 * @throws CapiException if any error happen inside invoked {@link #getValidityNotBefore(String, String)}
	 */
	public String getValidityNotBefore(final String fmtStr) throws CapiException {
		return getValidityNotBefore(fmtStr, null);
	}

	/**
	 * Get the validity not before formatted
	 * @param fmtStr output string format
	 * @param tz time zone
	 * @return validity not before formatted
	 * @throws CapiException if any error happen inside {@link X509Certificate#getNotBefore()} or {@link Util#formatDate(...)}
	 */
	public String getValidityNotBefore(final String fmtStr, final String tz) throws CapiException {
		try {
			final Date date = internalCert.getNotBefore();
			if (debug) {
			    logger.debug("getNotBefore date: {}", date);
			}
			return Util.formatDate(date, fmtStr, tz);
		}
		catch (Exception e) {
		    if (debug) {
		        logger.debug(e.getMessage(), e);
		    }
			throw new CapiException("Date format alert", 30002);
		}
	}

	/**
	 * Checks if certificate is valid against current date
	 * @throws CertificateExpiredException if certificate is expired
	 * @throws CertificateNotYetValidException if certificate is not yet valid
	 * @throws CapiException if other throwed exceptions appen
	 */
	public void isValid() throws CertificateExpiredException,
			CertificateNotYetValidException,
			CapiException {
		try {
			internalCert.checkValidity();
		}
		catch (java.security.cert.CertificateExpiredException ex) {
		    if (debug) {
		        logger.debug(ex.getMessage(), ex);
		    }
			throw new CertificateExpiredException();
		}
		catch (java.security.cert.CertificateNotYetValidException ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CertificateNotYetValidException();
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Checks if certificate is valid against given date
	 * @param date A string containing a date to check the validity of the certificate against
	 * @param fmtStr output string format
	 * @throws CapiException if Internal error
	 * @throws CertificateExpiredException if certificate is expired
	 * @throws CertificateNotYetValidException if certificate is not yet valid
	 */
	public void isValid(final String date, final String fmtStr) throws CapiException,
			CertificateExpiredException,
			CertificateNotYetValidException {
		if (date == null) {
			throw new CapiException("Null parameters", 1001);
		}
		try {
			Date tdate = Util.parseDate(date, fmtStr);
			if (debug) {
			    logger.debug("parsed date: {}", tdate);
			}
			internalCert.checkValidity(tdate);
		}
		catch (java.security.cert.CertificateExpiredException ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CertificateExpiredException();
		}
		catch (java.security.cert.CertificateNotYetValidException ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CertificateNotYetValidException();
		}
		catch (Exception ex) {
            if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Gets the remaining validity days of a certificate
	 * <p>
	 * The output values can be:
	 * <ul>
	 * <li>-1: Certificate expired or not yet valid
	 * <li>-2: Internal error
	 * <li>0 or greater: remaining days
	 * </ul>
	 */
	public int getRemainingValidityDays()
	{
		// check if certificate already expired or not yet valid
		try {
			// Only a CapiException leads to -1. If the certificate is valid, the code goes on to
			// count the days.
			isValid();
		}
		catch (CapiException cex) {
		    if (debug) {
		        logger.debug(cex.getMessage(), cex);
		    }
			return -1;
		}
		try {
			Date now = new Date();
			long msecDiff = internalCert.getNotAfter().getTime() - now.getTime();
			// Whole days are counted with integer division, then one is added so that a partial
			// last day counts. For example, 36 hours left gives 129600000 / 86400000 = 1, plus 1 =
			// 2. One hour left gives 0 + 1 = 1.
			return (int)((msecDiff / 86400000) + 1);
		}
		catch (Exception ex) {
		    if (debug) {
		        logger.debug(ex.getMessage(), ex);
		    }
			return -2;
		}
	}

	/**
	 * Verify if this certificate has been signed with specified certificate
	 * @param certificate the DER <code>byte[]</code> representation
	 * @throws CapiException INVALID_CA_ISSUER if IssuerDN does not match is used
	 * <ul>
	 * <li>INVALID_CA_ISSUER if IssuerDN does not match</li>
	 * <li>INVALID_SIGNATURE if the certificate has been altered</li>
	 * <li>NO_ERROR if everything went fine</li>
	 * </ul>
	 */
	public void verify(final byte[] certificate) throws CapiException {
		if (certificate == null) {
			throw new CapiException("Null parameters", 1001);
		}
		// This uses the byte-array constructor, so debug is on and the input may also be base64.
		Certificate tCert = new Certificate(certificate);
		verify(tCert);
	}

	public void verify(final Certificate certificate) throws CapiException {
		if (certificate == null) {
			throw new CapiException("Null parameters", 1001);
		}
		String tCertSdn = certificate.getSubjectDN();
		String iCertIdn = getIssuerDN();
		PublicKey pk = null;
		// The check compares the normalised DN strings ignoring case. It runs before any signature
		// check, so a mismatch always gives 30004, whatever the key.
		if (!iCertIdn.equalsIgnoreCase(tCertSdn)) {
			throw new CapiException("IssuerDN does not match", 30004);
		}
		try {
			pk = certificate.getPublicKey();
			// This is the first attempt to verify the signature with the issuer key, using the
			// provider that parsed this certificate.
			internalCert.verify(pk);
			return;
		}
		catch (SignatureException ex) {
		    if (debug) {
		        logger.debug(ex.getMessage(), ex);
		    }
		}
		catch (Exception ex) {
			try {
			    if (debug) {
			        logger.debug(ex.getMessage(), ex);
                }
				// For any other failure, the encoded certificate is parsed again with the default
				// platform factory and checked with the same key. The method returns only if that
				// check passes.
				ByteArrayInputStream l_nbais = new ByteArrayInputStream(internalCert.getEncoded());
				final X509Certificate l_nixc = (X509Certificate) defaultCertificateFactory.generateCertificate(l_nbais);
				l_nixc.verify(pk);
				return;
			}
			catch (Exception ex2)
			{
                if (debug) {
                    logger.debug(ex2.getMessage(), ex2);
                }
			}
		}
		// From here on, the signature is known to be invalid. The checks below only decide which
		// error code to raise. An empty identifier is turned into null, so "absent" and "empty"
		// are treated the same.
		byte[] authKeyId = getAuthorityKeyIdentifier();
		if (authKeyId.length == 0) {
			authKeyId = null;
		}
		byte[] subjKeyId = certificate.getSubjectKeyIdentifier();
		if (subjKeyId.length == 0) {
			subjKeyId = null;
		}
		// Check SKI presence
		if (certificate.getBasicConstraints()) {
			if (subjKeyId == null) {
				throw new CapiException("SubjectKeyIdentifier not present", 30006);
			}
			if (certificate.isCritical(X509Extension.subjectKeyIdentifier.getId())) {
				throw new CapiException("SubjectKeyIdentifier critical", 30006);
			}
		}
		// Check equality AKI and SKI
		if ((authKeyId != null) && (subjKeyId != null) &&
				Util.equalsBlock(authKeyId, subjKeyId)) {
			throw new CapiException("The signature is not valid but the AuthKeyId and the issuer SubjectKeyId are the same", 30007);
		}
		// This is the general failure code for a signature that does not verify.
		throw new CapiException("The signature is not valid", 30003);
	}

	/**
	 * Checks if this certificate has been signed with the specified certificate.
	 * <p>
	 * By comparing AuthorityKeyIdentifier and SubjectKeyIdentifier the method should detect if the certificate has been changed.
	 * @param certificate the issuer certificate to verify the signature with
	 * @return true if the signature is not valid but AuthorityKeyIdentifier and SubjectKeyIdentifier are the same
	 * @throws CapiException if any other error happen
	 */
	public boolean isAltered(final Certificate certificate) throws CapiException {
		// Returns false when verify succeeds and true only for code 30007. Every other
		// CapiException from verify, including an issuer DN mismatch, is thrown on to the caller.
		try {
			verify(certificate);
			return false;
		}
		catch (CapiException cex) {
			// it can be VERIFY_ALTERED or VERIFY_FAILED
			if (cex.getErrorCode() == 30007) {
				return true;
			}
			else {
				throw cex;
			}
		}
	}

	/**
	 * Gives the certificate fingerprint. The fingerprint can be generated with different message digest algorithms. The return String is the
	 * hexadecimal representation of the digest, separated by colons every two characters.
	 * <p>
	 * <i>return example</i>: <code>1F:9D:32:AA:61:E8:01:E1:7B:DA:E6:92:2E:B2:D6:48</code>
	 * <p>
	 * @param digestAlg the digest algorithm (e.g. SHA1)
	 * @return the fingerprint which is a substring of the hexadecimal representation of the digest of this certificate
	 */
	public String getFingerprint(String digestAlg) throws CapiException {
		if (digestAlg == null) {
			// A null algorithm falls back to SHA-1.
			digestAlg = "SHA-1";
		}
		if (internalCert == null) {
			throw new CapiException("Internal error", 30005);
		}
		if (debug) {
		    logger.debug("getFingerprint: {}", digestAlg);
		}
		try {
			// The digest comes from the provider held in ProvUtils.bcProvider. An algorithm name
			// that provider does not know gives 1002; any other failure gives 30005.
			MessageDigest dig = MessageDigest.getInstance(digestAlg, ProvUtils.bcProvider );
			dig.update(internalCert.getEncoded());
			byte[] digest = dig.digest();
			byte[] fpB = Hex.encode(digest);
			String fpS = new String( Hex.encode(digest) );
			String fp = "";

			// Each pair of hex characters is one byte, and a ':' goes between pairs but not after
			// the last one. For a 20-byte SHA-1 digest, that means 40 hex characters in 20 groups,
			// 59 characters in all.
			for (int i = 0; i < fpB.length; i += 2) {
				fp += fpS.substring(i, i + 2);
				if (i < (fpB.length - 2)) {
					fp += ":";
				}
			}
			// The hex encoder writes lowercase, so the result is converted to uppercase.
			return fp.toUpperCase();
		}
		catch (NoSuchAlgorithmException ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Wrong args", 1002);
		}
		catch (Exception ex2) {
		    if (debug) {
                logger.debug(ex2.getMessage(), ex2);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns the key usage bits when the KeyUsage extension is critical
	 *
	 * @return the value of {@link #getKeyUsage()} if KeyUsage is critical, 0 otherwise
	 * @deprecated not clear how it can be used
	 */
	public int getKeyUsageBits() {
		if (debug) {
		    logger.debug("getKeyUsageBits");
		}
		boolean isCriticalKU = isCritical(X509Extension.keyUsage.getId());
		// This returns 0 both when the KeyUsage extension is missing and when it is present but
		// not critical. guessCertificateType relies on this, so a non-critical keyCertSign bit
		// does not count there.
		if (!isCriticalKU) {
			// I keyUsage non sono critical, quindi non li tengo in considerazione
			return 0;
		}
		int ku = getKeyUsage();
		return ku;
	}

	/*
	 * Gives the string representation of the key usage: the names of the set bits
	 * ("digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
	 * "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly")
	 * joined by " | ", or "no KeyUsage".
	 * @return value of keyUsage
	 * @throws CapiException if any error happen inside {@link X509Certificate#getKeyUsage()}
	 */
	public String keyUsageToString(final int value) throws CapiException {
		// The value parameter is not read. Key usage is read again from the certificate each time.
		try {
			boolean[] keyusage = internalCert.getKeyUsage();
			if (keyusage == null) {
				return "no KeyUsage";
			}
			final String[] keyusageStr = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement",
					"keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
			String s = "";
			boolean flag = true;
			// Only the first nine bits have names. Any extra bits in the array are ignored, and so
			// is the value argument.
			for (int i = 0; (i < keyusage.length) && (i < 9); i++) {
				if (keyusage[i]) {
					if (!flag) {
						s += " | ";
					}
					s += keyusageStr[i];
					flag = false;
				}
			}
			// An empty result means no bit among the first nine was set, and it is reported the
			// same way as a missing extension.
			return (s.compareTo("") != 0) && (s.length() != 0) ? s : "no KeyUsage";
		}
		catch (Exception ex) {
            if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns if the certificate bears a BasicConstraints extension
	 * @return true if BasicConstraints is present false if not
	 * @throws CapiException if Internal error
	 */
	public boolean hasBasicConstraints() throws CapiException {
		try {
			int ret = internalCert.getBasicConstraints();
			if (debug) {
			    logger.debug("basic constraints is {}", Integer.valueOf(ret));
			}
			// X509Certificate.getBasicConstraints returns -1 when the certificate is not a CA and
			// Integer.MAX_VALUE for a CA with no path length limit.
			if (ret == -1) {
				return false;
			}
			if (debug) {
			    logger.debug("basic constraints is not null");
			}
			return true;
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Check BasicConstraints
	 * @return true if is CA
	 */
	public boolean getBasicConstraints()
	{
		int maxPathLength = internalCert.getBasicConstraints();
		if (debug) {
		    logger.debug("basic constraints is {}", Integer.valueOf(maxPathLength));
		}
		if (maxPathLength == -1) {
			return false;
		}
		// An unlimited path length still means a CA, so this returns true.
		if (maxPathLength == Integer.MAX_VALUE) {
			return true;
		}
		if (debug) {
		    logger.debug("basic constraints is not null");
		}
		return true;
	}

	/**
	 * Check ppathLen defined in BasicConstraints
	 * @return -1 if pathLen is unlimited or else pathLen specified
	 */
	public int getBasicConstraintsPathLen()
	{
		int maxPathLength = internalCert.getBasicConstraints();
		if (debug) {
		    logger.debug("basic constraints is {}", Integer.valueOf(maxPathLength));
		}
		// -1 covers both a non-CA and an unlimited CA, so callers cannot tell the two apart from
		// this value.
		if (maxPathLength == -1) {
			return -1;
		}
		if (maxPathLength == Integer.MAX_VALUE) {
			return -1;
		}
		if (debug) {
		    logger.debug("basic constraints is not null");
		}
		// se reporta un pathLen < di -1 (che non dovrebbe accadere) lo passa
		// comunque al chiamante.
		return maxPathLength;
	}

	/**
	 * Gets certificate policies policyOids together with CPSurls (if present) and UserNotice (if present) dev: policies[0] = policyOid
	 * policies[1] = anotherPolicyOid
	 * @return string array "policyOid;More Info"... where info is : CPS URI: THE URI display text: The explicitText or if null, or reference
	 * @param separator to use to separate certificate policy fields
	 * @throws CapiException if Internal error
	 */
	public String[] getPolicies(final char separator) throws CapiException {
		try {
			String[] more = null;

			byte[] extensionValue = internalCert.getExtensionValue(Extension.certificatePolicies.getId());
			if (extensionValue == null) {
				return new String[0];
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			ASN1Sequence asn1Seq = ASN1Sequence.getInstance(asn1In.readObject());
			if (asn1Seq == null) {
				return new String[0];
			}
			// The result has one entry for each PolicyInformation. Each entry looks like "oid;CPS
			// URI: <uri>;displayText: <text>;" when ';' is the separator, and the caller chooses
			// the separator.
			more = new String[asn1Seq.size()];
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < asn1Seq.size(); i++) {
				// The buffer is reused, so it is cleared at the start of each policy.
				buff.setLength(0);
				PolicyInformation pi = null;
				try {
					pi = PolicyInformation.getInstance(asn1Seq.getObjectAt(i));
				}
				catch (IllegalArgumentException e) {
					String errMsg = "Malformed policies! Expected sequences must be 1 or 2." + e.getMessage();
					// WORKAROUND
					logger.error(errMsg);
					// Recovery path for a policy that BouncyCastle will not parse. It reads the
					// first element as the OID and takes the first item of the second and third
					// elements. It returns right away with exactly two entries and drops any
					// policies that come before or after. If the sequence has fewer than three
					// elements, the array access throws and the method reports 30005.
					ASN1Sequence confused = ASN1Sequence.getInstance(asn1Seq.getObjectAt(i));
					ASN1Encodable[] elements = confused.toArray();
					buff.append(elements[0].toString());
					buff.append(separator);
					buff.append(ASN1Sequence.getInstance(elements[1]).toArray()[0].toString());
					buff.append(separator);
					String[] retorned = new String[2];
					retorned[0] = buff.toString();
					buff.setLength(0);
					buff.append(ASN1Sequence.getInstance(elements[2]).toArray()[0].toString());
					retorned[1] = buff.toString();
					logger.info("Try to recover:");
					for (String p : retorned) {
						logger.info("- policy: " + p);
					}
					return retorned;
				}
				buff.append(pi.getPolicyIdentifier().getId());
				buff.append(separator);
				// policyQualifiers are optional
				ASN1Sequence policyQualifiers = pi.getPolicyQualifiers();
				if (policyQualifiers != null) {
					for (int pqi = 0; pqi < policyQualifiers.size(); pqi++) {
						PolicyQualifierInfo pqinfo = PolicyQualifierInfo.getInstance(policyQualifiers.getObjectAt(pqi));
						ASN1ObjectIdentifier pqid = pqinfo.getPolicyQualifierId();
						if (pqid.equals(PolicyQualifierId.id_qt_cps)) {
							buff.append("CPS URI: " + pqinfo.getQualifier().toString());
							buff.append(separator);
						}
						else if (pqid.equals(PolicyQualifierId.id_qt_unotice)) {
						    // explicitText may be null
							UserNotice un = UserNotice.getInstance(pqinfo.getQualifier());
							NoticeReference nr = un.getNoticeRef();
							DisplayText dt = un.getExplicitText();
							// organization and noticeNumbers are mutually required and exclusive
							if (nr != null) {
								DisplayText organization = nr.getOrganization();
								if (organization != null) {
									buff.append("organization: " + organization.getString());
								}
								ASN1Integer[] noticeNumbers = nr.getNoticeNumbers();
								if (noticeNumbers != null) {
									for (int i2 = 0; i2 < noticeNumbers.length; i2++) {
										buff.append(" " + noticeNumbers[i2].getValue());
									}
								}
								buff.append(separator);
							}
							if (dt != null) {
								try {
								    if (debug) {
								        logger.debug("[getPolicies] displayText getString: {}", dt.getString());
                                    }
									buff.append("displayText: " + dt.getString());
									buff.append(separator);
								}
								catch (Exception ex) {
									// Fallback for explicit text that DisplayText cannot render.
									// Only an ASN1GeneralString is tried, and if that also fails
									// the text is left out.
									try {
										ASN1GeneralString agsDT = ASN1GeneralString.getInstance(dt);
										if (agsDT != null) {
											buff.append("displayText: " + agsDT.getString());
										}
									}
									catch (Exception ex2) {
										//do nothing
									}
								}
							}
						}
					}
				}
				more[i] = buff.toString();
			}
			return more;
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns if certificate has extension with specified oid
	 * @param oid the string Object IDentifier
	 * @return true if the certificate has extension with specified oid
	 * @throws CapiException if internal error
	 */
	public boolean hasExtension(String oid) throws CapiException {
		// This log message does not match the method name. Only the OID passed in is checked.
		if (debug) {
		    logger.debug("hasInhibitAnyPolicyExtension");
		}
		try {
			byte[] extensionValue = internalCert.getExtensionValue(oid);
			if (extensionValue == null) {
				return false;
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			// Returns true if the extension value can be read as an ASN.1 object of any type.
			ASN1Primitive asn1Obj = asn1In.readObject();
			if (asn1Obj == null) {
				return false;
			}
			else {
				return true;
			}
		}
		catch (Exception ex) {
            if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Gets the CRL distribution points
	 *
	 * @return the URIs, directory names or other general names of the CRL distribution points
	 */
	public String[] getCdpURLs() throws CapiException {
		try {
			String[] more = null;
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.cRLDistributionPoints.getId());
			if (extensionValue == null) {
				return new String[0];
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			CRLDistPoint crlDist = CRLDistPoint.getInstance(asn1In.readObject());

			if (crlDist == null) {
				return new String[0];
			}
			List<String> cdpsList = new ArrayList<String>();

			final DistributionPoint[] p = crlDist.getDistributionPoints();
			for (int i = 0; i != p.length; i++) {
			    org.bouncycastle.asn1.x509.DistributionPointName dpn = p[i].getDistributionPoint();
				// Only a distribution point given as a list of general names can be read here. Any
				// other form of name fails the cast, and the whole call then reports 30005.
				GeneralName[] names = ((GeneralNames)p[i].getDistributionPoint().getName()).getNames();
				// for this distribution point
				for (GeneralName gn : names) {
					// tag 6 is uniformResourceIdentifier, tag 4 is directoryName
					if (gn.getTagNo() == 6) {
						cdpsList.add(((ASN1String)gn.getName()).getString());
					}
					else if (gn.getTagNo() == 4) {
						// The cast assumes that a tag-4 general name holds an X500Name.
						cdpsList.add(((X500Name)gn.getName()).toString());
					}
					else {
						cdpsList.add(gn.toString());
					}
				}
			}
			more = cdpsList.toArray(new String[0]);
			return more;
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Set of the very basic information of the certificate, veryBasicInfo should contain: - signature algorithm - issuer - validity dates
	 * (ok) - not before (ok) - not after (ok) - subject - subject public key algorithm - subject public key - certificate fingerprint (sha1
	 * or sha2) - extensions
	 * @return concatenation of all of above info separated by the lineSeparator
	 */
	@Override
	public String toString()
	{
		try {
			// Every field uses the platform line separator. Any failure in any getter makes
			// toString return null instead of a partial text.
			String lineSeparator = System.getProperty("line.separator");

			String veryBasicInfo = "Version: " + getVersion() + lineSeparator;
			veryBasicInfo += "Serial number: " + getSerialNumber() + lineSeparator;
			veryBasicInfo += "Signature algorithm: " + getSigAlgName() + lineSeparator;
			veryBasicInfo += "Issuer: " + getIssuerDN() + lineSeparator;
			veryBasicInfo += "Valid not before: " + getValidityNotBefore("EEE, d MMM yyyy HH:mm:ss Z") + lineSeparator;
			veryBasicInfo += "Valid not after: " + getValidityNotAfter("EEE, d MMM yyyy HH:mm:ss Z") + lineSeparator;
			veryBasicInfo += "Subject: " + getSubjectDN() + lineSeparator;
			veryBasicInfo += getPublicKey().toString() + lineSeparator;
			veryBasicInfo += "Certificate Fingerprint (SHA256) " + getFingerprint("SHA-256") + lineSeparator;
			veryBasicInfo += "Certificate Fingerprint (SHA-1) " + getFingerprint("SHA-1") + lineSeparator;
			// The extension count adds up the critical and non-critical OID sets; the JDK gives null
			// for a set with no extension.
			java.util.Set<String> critical = internalCert.getCriticalExtensionOIDs(), nonCritical = internalCert.getNonCriticalExtensionOIDs();
			int extNumb = (critical == null ? 0 : critical.size()) + (nonCritical == null ? 0 : nonCritical.size());
			veryBasicInfo += "Extensions: " + extNumb + lineSeparator;
			return veryBasicInfo;
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
		}
		return null;
	}

	/**
	 * Compare two certificates for equality. Two <code>Certificate</code>s are considered equal if their internal certificates are equal.
	 * @param other the other object
	 */
	@Override
	public boolean equals(final Object other) {
		// Equality is delegated to the wrapped X509Certificate. Comparing with a Certificate whose
		// internal certificate is null works, but calling equals on one throws.
		if (other instanceof Certificate) {
			Certificate that = (Certificate)other;
			return internalCert.equals(that.internalCert);
		}
		return false;
	}

	/**
	 * Returns the signature algorithm name
	 * @return The signature algorithm name
	 * @throws CapiException if internal error
	 */
	public String getSigAlgName() throws CapiException {
		try {
			return internalCert.getSigAlgName();
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("SigAlgName format alert", 30002);
		}
	}

	/**
	 * Returns the version number of this certificate (1=v1, 2=v2 or 3=v3)
	 * @return The version number
	 * @throws CapiException if internal error
	 */
	public int getVersion() throws CapiException {
		try {
			return internalCert.getVersion();
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Version format alert", 30002);
		}
	}

	/**
	 *
	 * Get a list of additional specific purposes for using the keys contained in the certificate in addition to or in place of the basic
	 * purposes indicated in the key usage extension.
	 * @return an array containing descriptions for the IDs from the java standard list
	 */
	public String[] getExtendedKeyUsageAsString() throws CapiException {
		try {
			List eku = internalCert.getExtendedKeyUsage();
			if (eku == null) {
				return new String[0];
			}
			else if (eku.size() == 0) {
				return new String[0];
			}
			else {
				String[] oids = new String[eku.size()];
				for (int i = 0; i < eku.size(); i++) {
					// Each OID is shown with its display name from keyPurposeNames when there is
					// one, and as the bare OID otherwise. The output has the same order and length
					// as the extension.
					if (((String) eku.get(i)) != null) {
						String purposeName = keyPurposeNames.get(eku.get(i));
						if (purposeName != null) {
							oids[i] = purposeName;
						}
						else {
							oids[i] = (String)eku.get(i);
						}
					}
				}
				return oids;
			}
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 *
	 * Get a list of additional specific purposes for using the keys contained in the certificate in addition to or in place of the basic
	 * purposes indicated in the key usage extension.
	 * @return an array containing the IDs from the java standard list
	 * @throws CapiException if any error happen inside {@link X509Certificate#getExtendedKeyUsage()}
	 */
	public String[] getExtendedKeyUsage() throws CapiException {
		try {
			List eku = internalCert.getExtendedKeyUsage();
			if (eku == null) {
				return new String[0];
			}
			else if (eku.size() == 0) {
				return new String[0];
			}
			else {
				String[] oids = new String[eku.size()];
				for (int i = 0; i < eku.size(); i++) {
					oids[i] = (String)eku.get(i);
				}
				return oids;
			}
		}
		catch (Exception ex){
            if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Get the issuerAlternativeName list.
	 * @return a <code>String</code> array containing the list of alternative names in the form <i>"type: value"</i>
	 *         <p>
	 *         where type is one of:
	 *         <ul>
	 *         <li>rfc822Name</li>
	 *         <li>dNSName</li>
	 *         <li>ediPartyName</li>
	 *         <li>iPAddress</li>
	 *         <li>directoryName</li>
	 *         <li>uniformResourceIdentifier</li>
	 *         <li>x400Address</li>
	 *         <li>otherName</li>
	 *         <li>registeredID</li>
	 *         </ul>
	 * @throws CapiException if error occur parsing extension
	 */
	public String[] getIssuerAltName() throws CapiException {
		try {
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.issuerAlternativeName.getId());
			if (extensionValue == null) {
				return new String[0];
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione, come sequence di alternative names.
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			ASN1Sequence asn1Seq = ASN1Sequence.getInstance(asn1In.readObject());
			if ((asn1Seq == null) || (asn1Seq.size() == 0)) {
				return new String[0];
			}
			List<String> alts = new ArrayList<String>();
			for (int i = 0; i < asn1Seq.size(); i++) {
				GeneralName gn = GeneralName.getInstance(asn1Seq.getObjectAt(i));
				alts.add(generalNameTypes.get(Integer.valueOf(gn.getTagNo())) + ": " + gn.getName().toString());
			}
			return alts.toArray(new String[0]);
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns the list with the access description in the AuthorityInfoAccess. list format (String): "caIssuers;accessLocationType:
	 * accessLocation" list format (String): "ocsp;accessLocationType: accessLocation"
	 * @return String array with AIA info
	 * @throws CapiException if any error happen inside {@link X509Certificate#getExtensionValue(String)}
	 */
	public String[] getAuthorityInfoAccess() throws CapiException {
		try {
			AuthorityInformationAccess aia = null;
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.authorityInfoAccess.getId());
			if (extensionValue == null) {
				return new String[0];
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			aia = AuthorityInformationAccess.getInstance(asn1In.readObject());
			AccessDescription[] adArr = aia.getAccessDescriptions();
			if ((adArr == null) || (adArr.length == 0)) {
				return new String[0];
			}
			List<String> alts = new ArrayList<String>();
			for (AccessDescription ad : adArr) {
				// Each entry is "ocsp;" or "caIssuers;" followed by "type: value". Access methods
				// other than these two are skipped.
				if ((ad != null) && ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
					// If a tag number is missing from generalNameTypes, the type shows as "null".
					alts.add("ocsp;" + generalNameTypes.get(Integer.valueOf(ad.getAccessLocation().getTagNo())) + ": " +
							ad.getAccessLocation().getName().toString());
				}
				else if ((ad != null) && ad.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)) {
					alts.add("caIssuers;" + generalNameTypes.get(Integer.valueOf(ad.getAccessLocation().getTagNo())) +
							": " +
							ad.getAccessLocation().getName().toString());
				}
			}
			return alts.toArray(new String[0]);
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Get the authority key identifier
	 * @return bytes of key identifier
	 */
	public byte[] getAuthorityKeyIdentifier() {
		try {
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
			if (extensionValue == null)
				return new byte[0];
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(asn1In.readObject());
			if (aki == null) {
				return new byte[0];
			}
			// Returns only the keyIdentifier field. Issuer and serial in the AKI are not used.
			return aki.getKeyIdentifier();
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			// Any parse failure gives an empty array, the same as a missing extension, so this
			// method never returns null.
			return new byte[0];
		}
	}

	/**
	 * Get the subject key identifier
	 * @return bytes of key identifier
	 */
	public byte[] getSubjectKeyIdentifier() {
		try {
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
			if (extensionValue == null) {
				return new byte[0];
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			SubjectKeyIdentifier ski = SubjectKeyIdentifier.getInstance(asn1In.readObject());
			if (ski == null) {
				return new byte[0];
			}

			return ski.getKeyIdentifier();
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			// As with the AKI, this never returns null. Missing, empty and unreadable all give an
			// empty array.
			return new byte[0];
		}
	}

	/**
	 * Checks if the extension with specified oid is critical.
	 * @param oid the string Object IDentifier
	 */
	public boolean isCritical(String oid) {
		try {
			Set<String> criticalExts = internalCert.getCriticalExtensionOIDs();
			if ((criticalExts == null) || criticalExts.isEmpty()) {
				return false;
			}
			for (String s : criticalExts) {
				// OIDs are compared ignoring case. This method throws the unchecked CapiError
				// instead of the checked CapiException.
				if (s.compareToIgnoreCase(oid) == 0) {
					return true;
				}
			}
			return false;
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiError("Internal error", 30005);
		}
	}

	public static X509Certificate[] getX509CertificatesFromStore(Store storeCert) throws Exception {
	    Collection certificates = storeCert.getMatches(null);
	    if (certificates.isEmpty()) {
	        logger.debug("storecertificate is empty");
	        return new X509Certificate[0];
	    }
	    logger.debug("storecertificate size: {}", certificates.size());
	    X509Certificate[] x509Chain = new X509Certificate[certificates.size()];
	    // toArray into a typed array assumes that every object in the store is an
	    // X509CertificateHolder. Any other kind throws ArrayStoreException.
	    X509CertificateHolder[] myChain = (X509CertificateHolder[])certificates.toArray(new X509CertificateHolder[0]);
	    for (int i = 0; i < myChain.length; i++) {
	        // A new converter bound to the shared provider is created for each certificate.
	        x509Chain[i] = new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(myChain[i]);
	    }
	    return x509Chain;
	}
	
	public static Certificate[] getCapiCertificatesFromStore(Store storeCert) throws Exception {
	    Collection certificates = storeCert.getMatches(null);
	    if (certificates.isEmpty()) {
	        logger.debug("storecertificate is empty");
	        return new Certificate[0];
	    }
	    logger.debug("storecertificate size: {}", certificates.size());
	    Certificate[] myChain = new Certificate[certificates.size()];
	    X509CertificateHolder[] capiChain = (X509CertificateHolder[])certificates.toArray(new X509CertificateHolder[0]);
	    for (int i = 0; i < capiChain.length; i++) {
	        // Each holder is converted by re-encoding it and passing it through the byte-array
	        // constructor. That constructor has debug on and can throw 30002 for one bad entry,
	        // which fails the whole chain.
	        myChain[i] = new Certificate(capiChain[i].getEncoded());
	    }
	    return myChain;
	}

	public static Certificate[] parseP7C(InputStream is) throws CapiException {
		try {
			// The stream is read as CMS signed data. Only its certificate store is used, and
			// signers and content are ignored.
			CMSSignedData cmsSignedDataObj = new CMSSignedData(is);
			logger.debug("Chain toString:\n{}", cmsSignedDataObj.toString());

			Store storeCert = cmsSignedDataObj.getCertificates();
			return getCapiCertificatesFromStore(storeCert);
		}
		catch (CapiException ex) {
		    logger.debug(ex.getMessage(), ex);
			throw ex;
		}
		catch (Exception ex) {
		    logger.debug(ex.getMessage(), ex);
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns pubKey as hex string
	 * @throws CapiException if internal error
	 */
	public String getSubjectPublicKeyInfo() throws CapiException {
		try {
			PublicKey pkey = getPublicKey();
			String algName = pkey.getAlgorithm();
			byte[] pubKey = pkey.getEncoded();
			// The encoding is the whole SubjectPublicKeyInfo DER, not only the key value. For
			// example: "RSA: 3082...".
			return algName + ": " + new String(Hex.encode(pubKey));
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * The key usage is encoded as an array of booleans. The key usage bits are defined as following:
	 * <ul>
	 * <li>digitalSignature - (0)</li>
	 * <li>nonRepudiation - (1)</li>
	 * <li>keyEncipherment - (2)</li>
	 * <li>dataEncipherment - (3)</li>
	 * <li>keyAgreement - (4)</li>
	 * <li>keyCertSign - (5)</li>
	 * <li>cRLSign - (6)</li>
	 * <li>encipherOnly - (7)</li>
	 * <li>decipherOnly - (8)</li>
	 * </ul>
	 * @return returns an <code>integer</code> value containing the sum of the constants representing the key usage.
	 *         <p>
	 *         Constant values are 2^n, where n is the bit position.
	 */public int getKeyUsage() {
		if (debug) {
		    logger.debug("getKeyUsage as int");
        }
		boolean[] keyusage = internalCert.getKeyUsage();
		if (keyusage == null) {
			// Without the extension the value is 0, which is the same as having the extension with
			// no bits set.
			return 0;
		}
		int ret = 0;
		// All'inizio conteggio e' sotto forma di Stringa.
		String t = "1";
		// Bit i adds 2^i, built by reading "1" followed by i zeros as binary. For example, [true,
		// false, true] gives 1 + 4 = 5, which matches the digitalSignature and keyEncipherment
		// constants. Bits beyond the ninth still add higher powers of two.
		for (int i = 0; i < keyusage.length; i++) {
			if (keyusage[i]) {
				// getKeyUsage restituisce un array di boolean.
				// Quindi t, si trasforma da stringhina di '1' a int, e la sommo.
				ret += Integer.parseInt(t, 2);
			}
			// Partiro' cosi', il primo ciclo e' 1
			// Il secondo ciclo debbo avere 10
			t += "0";
		}
		// Sono dei bit
		if (debug) {
		    logger.debug("getKeyUsage");
		}
		return ret;
	}

	/**
	 * Check if certificate has unknown critical extensions
	 * @throws CapiException if Internal error
	 */
	public boolean hasUnsupportedCriticalExtension() throws CapiException {
		if (debug) {
		    logger.debug("hasUnsupportedCriticalExtension");
		}
		try {
			return internalCert.hasUnsupportedCriticalExtension();
		}
		catch (Exception ex) {
            if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Returns the content of the SubjectDirectoryAttributes extension
	 * @return an <code>Hashtable</code> that contains the directory attribute; null if SubjectDirectoryAttributes does not exist
	 * @throws CapiException if any error happen parsing extension
	 */
	public Hashtable<String, String> getSubjectDirectoryAttributes() throws CapiException {
		try {
			SubjectDirectoryAttributes sda = null;
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.subjectDirectoryAttributes.getId());
			if (extensionValue == null) {
				return null;
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			sda = SubjectDirectoryAttributes.getInstance(asn1In.readObject());
			if (sda == null) {
				return null;
			}
			Vector subDirAttrs = null;
			if ((subDirAttrs = sda.getAttributes()) == null) {
				return null;
			}
			Attribute attr = null;
			String attrType = null;
			ASN1Set attrValues = null;

			// Adding all attribute values to the map that will be returned
			Hashtable<String, String> map = new Hashtable<String, String>();

			StringBuffer strBuff = new StringBuffer();
			for (int i = 0; i < subDirAttrs.size(); i++) {
				attr = (Attribute)subDirAttrs.elementAt(i);
				attrType = attr.getAttrType().toString();

				// A single attribute with no values makes the whole method return null, and any
				// values already collected are discarded.
				if (((attrValues = attr.getAttrValues()) == null) || (attrValues.size() <= 0)) {
					return null;
				}
				strBuff.setLength(0);

				if (attr.getAttrType().equals(BCStyle.DATE_OF_BIRTH)) {
				    if (debug) {
				        logger.debug("dateOfBirth...");
				    }
					// The generalized time is formatted and appended to a StringBuffer
					Date dob = DERGeneralizedTime.getInstance(attrValues.getObjectAt(0)).getDate();
					SimpleDateFormat dateFmt = new SimpleDateFormat("dd-MM-yyyy");
					strBuff.append(dateFmt.format(dob));
					map.put("dateOfBirth", strBuff.toString());
				}
				else if (attr.getAttrType().equals(BCStyle.PLACE_OF_BIRTH)) {
				    if (debug) {
                        logger.debug("dateOfBirth...");
                    }
					strBuff.append(attrValues.getObjectAt(0));
					map.put("placeOfBirth", strBuff.toString());
				}
				else if (attr.getAttrType().equals(BCStyle.GENDER)) {
				    if (debug) {
                        logger.debug("gender...");
                    }
					strBuff.append(attrValues.getObjectAt(0));
					map.put("gender", strBuff.toString());
				}
				else if (attr.getAttrType().equals(BCStyle.COUNTRY_OF_CITIZENSHIP)) {
				    if (debug) {
                        logger.debug("countryOfCitizenship...");
                    }
					strBuff.append(attrValues.getObjectAt(0));
					map.put("countryOfCitizenship", strBuff.toString());
				}
				else if (attr.getAttrType().equals(BCStyle.COUNTRY_OF_RESIDENCE)) {
				    if (debug) {
                        logger.debug("countryOfResidence...");
                    }
					strBuff.append(attrValues.getObjectAt(0));
					map.put("countryOfResidence", strBuff.toString());
				}
				else {
					// all the values are joined with ';'
					for (int j = 0; j < attrValues.size(); j++) {
						strBuff.append(attrValues.getObjectAt(j));
						strBuff.append(';');
					}
					// A repeated attribute type overwrites the earlier map entry.
					map.put(attrType, strBuff.toString());
				}
			}
			return map;
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Return all the QCStatements
	 * @throws CapiException if any error happen parsing extension
	 */
	public List<QcStatement> getQCStatements() throws CapiException {
		try {
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.qCStatements.getId());
			if (extensionValue == null) {
				// This returns null when the extension is missing, not an empty list. Every QC
				// helper below checks for null.
				return null;
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			ASN1Sequence asn1Seq = ASN1Sequence.getInstance(asn1In.readObject());
			if (asn1Seq == null) {
				return null;
			}

			List<QcStatement> statements = new LinkedList<QcStatement>();

			// Adding all full QCStatements' info, to the list that will be returned
			for (int i = 0; i < asn1Seq.size(); i++) {
				QCStatement statement = QCStatement.getInstance(asn1Seq.getObjectAt(i));
				String id = statement.getStatementId().getId();
				if (debug) {
				    logger.debug("putting statementID: {}", id);
                }
				// A statement that QcStatement cannot parse is skipped, so the other statements
				// are still returned.
				try {
					statements.add(QcStatement.getInstance(statement.getStatementId().getId(), statement.getStatementInfo()));
				}
				catch (Exception e) {
					// otherwise the whole chain fails
				    if (debug) {
				        logger.debug("error parsing qcStatements: {}: {}", id, e.getMessage());
				    }
				}
			}

			return statements;
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException("Internal error", 30005);
		}
	}

	/**
	 * Return the RSA Public Key Length
	 * @return returns the RSA modulus length in bits, rounded up to a multiple of 256
	 * @throws CapiException if internal error
	 */
	public int getRSAPublicKeyLen() throws CapiException {
		try {
			RSAPublicKey pk = (RSAPublicKey)internalCert.getPublicKey();
			int len = pk.getModulus().bitLength();
			// Division comes before the shift, so this rounds the bit length up to a multiple of
			// 256. For example, 2047 gives 2302 / 256 = 8, shifted by 8 = 2048. 2049 gives 9,
			// shifted = 2304. A key that is not RSA fails the cast and gives error 3000.
			int alignedLen = (len + 255) / 256 << 8;
			if (debug) {
			    logger.debug("getRSAPublicKeyLen value={} ->{}", len, alignedLen);
            }
			return alignedLen;
		}
		catch (Exception ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			throw new CapiException( "Exception getting RSA PublicKey Len " + ex.getMessage(), 3000);
		}
	}

	/**
	 * Check if certificate's signature algorithm is not sha256WithRSA and the certificate is older than the expected expiration date
	 * @return true if certificate is invalid true (valid if False)
	 */
	public boolean isSha1InvalidCert() {
		boolean isSha1Cert = false;
		try {
			// Every signature algorithm whose name does not contain "sha256withrsa" is counted
			// here, SHA-384 and ECDSA included. Only SHA-256 with RSA skips the date check.
			isSha1Cert = getSigAlgName().toLowerCase().indexOf("sha256withrsa") == -1;
		}
		catch (CapiException ex) {
		    if (debug) {
                logger.debug(ex.getMessage(), ex);
            }
			// If the algorithm name cannot be read, the certificate is treated as invalid.
			return true;
		}
		if (!isSha1Cert) {// Se l'algoritmo di firma non e' sha1
			return false;
		}

		// The notBefore date is checked against a fixed date in yyyyMMdd form by
		// Util.isDateInvalid.
		boolean invalidCert = Util.isDateInvalid("20100901", "yyyyMMdd", getInternalCert().getNotBefore());
		return invalidCert;
	}

	/**
	 * Check if certificate is CNSAuthentication or not
	 * @throws CapiException if internal error
	 */
	public boolean isCNSAuthentication() throws CapiException {
		return checkCnsAuthentication(false);
	}

	/**
	 * Sometimes we know that a particular TLS certificate follow all CNSAuthentication rules except directly CNSAuthentication policy
	 * require. It works for all certificates coming from this kinds of TSP : issuerDN for those certificates must contain: <br>
	 * <ul>
	 * <li>cNSPolicyOids
	 * <li>ciePolicyOids
	 * </ul>
	 * but simply contain another policy object identifier instead of cns oid requested inside RFC.
	 * @return true if is like a valid CNS Authentication but cps policy isn't present nor valid; this does not take in count policy inside
	 *         issuerDN
	 * @throws CapiException if internal error
	 */
	public boolean isCNSLikeAuthentication() throws CapiException {
		return checkCnsAuthentication(true);
	}

	private boolean checkCnsAuthentication(boolean isCNSLike) throws CapiException {
		// The cached flag holds only the result of the strict check. The CNS-like variant always
		// runs its checks.
		if (!isCNSLike && (cnsAuthentication != null)) {
			if (debug) {
                logger.debug("isCNSAuthentication() returning: {}", Boolean.valueOf(cnsAuthentication.booleanValue()));
            }
			return cnsAuthentication.booleanValue();
		} // return it coz it's a member

		// not yet processed
		if (!isCNSLike) {
			cnsAuthentication = Boolean.FALSE;
		}
		if (debug) {
		    logger.debug("isCNSAuthentication ?");
		}

		// Siamo cercando di verificare se si sta fornendo un certificato CNSAuthentication
		// Primo punto: nella Key Usage
		// digitalSignature,
		// nonRepudiation, keyCertSign, cRLSign non saranno valorizzati

		if (!isCritical(X509Extension.keyUsage.getId())) {
			if (debug) {
			    logger.debug("Key Usage is not a critical extension");
            }
			return false;
		}
		int uk = getKeyUsage();
		if (debug) {
		    logger.debug("Key Usage: {}", Integer.valueOf(uk));
        }
		// digitalSignature is required. For example, 1 or 5 pass this test, but 3 fails the next
		// one because nonRepudiation is set.
		if ((uk & digitalSignature) <= 0) {
			if (debug) {
			    logger.debug("Key Usage has not digitalSignature set");
            }
			return false;
		}
		// none of cRLSign, keyCertSign, nonRepudiation may be set
		else if ((uk
				& (
						cRLSign |
						keyCertSign |
						nonRepudiation)
				) > 0)
		{
		    if (debug) {
                logger.debug("Key Usage has set cRLSign or keyCertSign or nonRepudiation");
            }
			return false;
		}
		else {
			if (debug) {
			    logger.debug("Key Usage is ok.");
            }
		}

		// Check extended key usage
		String[] extkey = getExtendedKeyUsage();
		// The client authentication purpose is required, so a missing or empty extended key usage
		// fails the check.
		if ((extkey == null) || (extkey.length == 0)) {
			// Non ho l'estensione di certificato "Extended Key Usage" e quindi
			// non possso dire se questo certificato sia CNSAuthentication
			// Secondo il 3.5 del documento "Specifiche tecniche Carta Nazionale
			// dei Servizi" "Nello richiedere un certificato da usare con CSP, il
			// richiedente deve indicare tra gli scopi d'uso del certificato quello
			// di autenticazione"
			if (debug) {
			    logger.debug("Extended Key Usage not found");
            }
			return false;
		}
		// For this profile the ExtendedKeyUsage extension must not be critical.
		if (isCritical(X509Extension.extendedKeyUsage.getId())) {
			// Il certificato in quanto CNSAuthentication deve avere il "Extended
			// Key Usage" non critical
			if (debug) {
			    logger.debug("Extended Key Usage is a critical extension");
            }
			return false;
		}
		boolean wwwOid = false;
		for (int i = 0; i < extkey.length; i++) {
			if (debug) {
		        logger.debug("{}:{}", Integer.valueOf(i), extkey[i]);
		    }
		}

		String CHECK_OID = "1.3.6.1.5.5.7.3.2";

		if (debug) {
		    logger.debug("Searching tsl www client authentication {}", CHECK_OID);
        }
		for (int i = 0; i < extkey.length; i++) {
			// This is the client authentication purpose, compared against the OID form returned by
			// getExtendedKeyUsage.
			if (CHECK_OID.equals(extkey[i])) {
				if (debug) { logger.debug("found tsl www client authentication  "); };
				wwwOid = true;
				break;
			}
		}
		if (!wwwOid) {
			if (debug) {
			    logger.debug("tsl www client authentication not in Extended Key Usage");
            }
			return false;
		}
		// The CNS-like variant skips every certificate policy check. Only key usage, extended key
		// usage, CRL points and key identifiers are tested.
		if (!isCNSLike) {
			// Check policy e certificate policy
			String[] pol = null;
			String cpsUri          = null;
			boolean displayTextOk  = false;
			boolean displayPolicyOk = false;
			int pos = -1;
			// User notice should have - explicit text: "Identifies X.509 authentication certificates issued for the italian National Service
			// Card (CNS) project in according to the italian regulation"
			if (!((pol = getPolicies(';')) != null && pol.length > 0)) {
				if (debug) {
				    logger.debug("Missing Certificate Policies extension");
                }
				return false;
			}
			for (int i = 0; i < pol.length; i++) {
				// Primo controllo: CPS URI
				String cps = "CPS URI: ";
				if ((pos = pol[i].indexOf(cps)) >= 0) {
					cpsUri = pol[i].substring(pos + cps.length());
					// The URI is cut at the next ';' only when that ';' is at index 4 or later. If
					// it is earlier, the rest of the entry is kept. Only a non-null cpsUri is
					// required afterwards.
					if (cpsUri.indexOf(";") >= 4) {
						cpsUri = cpsUri.substring(0, cpsUri.indexOf(";"));
					}
					if (debug) {
					    logger.debug("found CPS URI: {}", cpsUri);
                    }
				}
				// Secondo controllo:
				String displayText = "displayText: ";
				if ((pos = pol[i].indexOf(displayText)) >= 0) {
					displayText = pol[i].substring(pos + displayText.length());
					// The display text is cut at the next ';' only when that ';' is at index 2 or
					// later. It then has to start with the sentence below, compared ignoring case
					// and leading or trailing spaces.
					if (displayText.indexOf(";") >= 2) {
						displayText = displayText.substring(0, displayText.indexOf(";"));
					}
					if (debug) {
					    logger.debug("found displayText: {}", displayText);
                    }
					final String displayTxtStr = "Identifies X.509 authentication certificates issued for the italian National Service Card (CNS) project in according to the italian regulation";
					if (displayText.trim().toLowerCase().startsWith(displayTxtStr.toLowerCase())) {
						displayTextOk = true;
					}
				}

				// Terzo controllo verifico se presente una delle cns policy oid:
				if (isPolicyIncluded(pol[i], cnsPolicyOids)) {
					if (debug) {
					    logger.debug("found valid CNS Policy object id");
                    }
					displayPolicyOk = true;
				}
			}
			// All three conditions can be met by different policies. They do not have to be found
			// in the same entry.
			if (cpsUri == null) {
				if (debug) {
				    logger.debug("Missing CPS URI in Certificate Policies extension");
                }
				return false;
			}
			if (!displayTextOk) {
				if (debug) {
				    logger.debug("Missing CNS Usage in Display Text of Certificate Policies extension");
                }
				return false;
			}
			if (!displayPolicyOk) {
				if (debug) {
				    logger.debug("Missing valid OID in Certificate Policies extension");
                }
				return false;
			}
		}

		// At least one CRL distribution point entry is required. Parse errors there come through
		// as a CapiException.
		String[] cdps = getCdpURLs();

		// An unreadable CRL distribution point extension throws 30005 instead of returning false.
		if ((cdps == null) || (cdps.length == 0)) {
			if (debug) {
			    logger.debug("Missing CRL Distribution Point extension");
            }
			return false;
		}

		byte[] autKid = getAuthorityKeyIdentifier();
		if (autKid == null) {
			if (debug) {
			    logger.debug("Missing Authority Key Identifier extension");
            }
			return false;
		}

		byte[] subKid = getSubjectKeyIdentifier();
		if (subKid == null) {
			if (debug) {
			    logger.debug("Missing Subject Key Identifier extension");
            }
			return false;
		}

		if (debug) {
	        logger.debug("Certificate is CNSAuthentication.");
	    }
		if (isCNSLike) {
			return true;
		}
		// Assigns and returns TRUE in one step, so later calls take the cached branch.
		return cnsAuthentication = Boolean.TRUE;
	}

	/**
	 * Gets the certificate Public key
	 */
	public PublicKey getPublicKey() {
		return internalCert.getPublicKey();
	}

	// Start X500 analysis

	/**
	 * Get the subject entire name
	 *
	 */
	public X509Principal getSubjectName() throws CapiException {
		try {
			return PrincipalUtil.getSubjectX509Principal(internalCert);
		}
		catch (Exception e) {
		    if (debug) {
                logger.debug(e.getMessage(), e);
            }
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	/**
	 * Get the subject entire name
	 *
	 */
	public X500Name getX500SubjectName() throws CapiException {
		try {
			return JcaX500NameUtil.getSubject(internalCert);
		}
		catch (Exception e) {
		    if (debug) {
                logger.debug(e.getMessage(), e);
            }
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	/**
	 * Get the issuer entire name
	 * @return the issuer Name of the certificate
	 */
	public X509Principal getIssuerName() throws CapiException {
		try {
			return PrincipalUtil.getIssuerX509Principal(internalCert);
		}
		catch (Exception e) {
		    if (debug) {
                logger.debug(e.getMessage(), e);
            }
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	/**
	 * Get the issuer entire name
	 * @return the issuer Name of the certificate
	 */
	public X500Name getX500IssuerName() throws CapiException {
		try {
			return JcaX500NameUtil.getIssuer(internalCert);
		}
		catch (Exception e) {
		    if (debug) {
                logger.debug(e.getMessage(), e);
            }
			throw new CapiException("Subject name format alert", 30002);
		}
	}

	/**
	 * Checks whether one of the certificate policies has the OID 1.3.76.16.3
	 */
	public boolean isRsVerified() {
		boolean ret = false;
		try {
			final String[] policies = getPolicies(',');
			for (String cPolicyString : policies) {
				// The trailing ',' makes this an exact OID match on the first field. getPolicies
				// is called with ',' for this reason. A longer OID with the same prefix does not
				// match.
				if (cPolicyString.startsWith("1.3.76.16.3,")) {
					ret = true;
					break;
				}
			}
		}
		catch (CapiException e) {
			//do nothing
		}
		return ret;
	}

	/**
	 * Check for id-etsi-qcs 1 3 QcSSCD
	 * @return true if certificate is on the secure device
	 */
	public boolean isSSCD()
	{
		boolean sscd = false;
		try {
			List<QcStatement> qcStatements = getQCStatements();
			if (qcStatements != null) {
				for (QcStatement qcStatement : qcStatements) {
					if (qcStatement instanceof QcKnown) {
						QcKnown knownStatement = (QcKnown)qcStatement;
						// The statement type is compared by reference with the QcStatements
						// constants.
						if (knownStatement.getType() == QcStatements.QcSSCD) {
							sscd = true;
							break;
						}
					}
				}
			}
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
		}
		return sscd;
	}

	/**
	 * Extracts QcEuLimitValue value from QCStatements ETSI TS 101 862
	 */
	public String getQcStatementLimitValue()
	{
		String qcEuLimitValue = null;
		try {
			List<QcStatement> qcStatements = getQCStatements();
			if (qcStatements != null) {
				for (QcStatement qcStatement : qcStatements) {
					if (qcStatement instanceof QcKnown) {
						QcKnown knowStatement = (QcKnown)qcStatement;
						if (knowStatement.getType() == QcStatements.QcEuLimitValue) {
							String value = ((QcEuLimitValue)qcStatement).getValue();
							if (value != null) {
								qcEuLimitValue = value;
								break;
							}
						}
					}
				}
			}
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
		}
		return qcEuLimitValue;
	}

	/**
	 * Extracts type of certificate specified in QcStatements ETSI TS 101 862
	 */
	public List<String> getQcStatementType()
	{
		List<String> typeList = null;
		try {

			List<QcStatement> qcStatements = getQCStatements();
			if (qcStatements != null) {
				for (QcStatement qcStatement : qcStatements) {
					if (qcStatement instanceof QcKnown) {
						QcKnown knowStatement = (QcKnown)qcStatement;
						if (knowStatement.getType() == QcStatements.QcType) {
							// Only the first QcType statement is read. The three QcType checks at
							// the end of the class depend on this list.
							typeList = ((QcType)qcStatement).getTypes();
							// only the first instance
							break;
						}
					}
				}
			}
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
		}
		return typeList;
	}

	/**
	 * Extracts duration in year of the maintenance of the records according to ETSI TS 101 862
	 *
	 */
	public String getQcStatementRetention()
	{
		String retentionYears = null;
		try {
			List<QcStatement> qcStatements = getQCStatements();
			if (qcStatements != null) {
				for (QcStatement qcStatement : qcStatements) {
					if (qcStatement instanceof QcKnown) {
						QcKnown knowStatement = (QcKnown)qcStatement;
						if (knowStatement.getType() == QcStatements.QcEuRetentionPeriod) {
							String value = ((QcEuRetentionPeriod)qcStatement).getValue();
							if (value != null) {
								retentionYears = value;
								break;
							}
						}
					}
				}
			}
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
		}
		return retentionYears;
	}

	/**
	 * Gets the location and language of PKI Disclousure Statements (PDS) ETSI TS 101 456
	 */
	public List<PdsLocation> getQcPdsLocation()
	{
		List<PdsLocation> locations = null;
		try {
			List<QcStatement> qcStatements = getQCStatements();
			if (qcStatements != null) {
				for (QcStatement qcStatement : qcStatements) {
					if (qcStatement instanceof QcKnown) {
						QcKnown knowStatement = (QcKnown)qcStatement;
						if (knowStatement.getType() == QcStatements.QcPDS) {
							// Only the first PDS statement is used, even when its location list is
							// null.
							locations = ((QcPDS)qcStatement).getPdsLocations();
							break;
						}
					}
				}
			}
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
		}
		return locations;
	}

	/**
	 * Get the natural || legal person attribute
	 */
	public String getQcStatementSemanticIdentifier()
	{
		String semanticsIdentifier = null;
		try {
			List<QcStatement> qcStatements = getQCStatements();
			if (qcStatements != null) {
				for (QcStatement qcStatement : qcStatements) {
					if (qcStatement instanceof QcKnown) {
						QcKnown knowStatement = (QcKnown)qcStatement;
						if (knowStatement.getType() == QcStatements.PkixQCSyntaxv2) {
							// The first PkixQCSyntaxv2 statement with a non-null semantics
							// identifier wins.
							String value = ((PkixQCSyntaxv2)qcStatement).getSemanticsIdentifier();
							if (value != null) {
								semanticsIdentifier = value;
								break;
							}
						}
					}
				}
			}
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
		}
		return semanticsIdentifier;
	}

	/**
	 * Get the name registration authorities
	 */
	public List<String> getQcStatementNameRegistrationAuthorities()
	{
		List<String> nameRegistrationAuthorities = null;
		try {
			List<QcStatement> qcStatements = getQCStatements();
			if (qcStatements != null) {
				for (QcStatement qcStatement : qcStatements) {
					if (qcStatement instanceof QcKnown) {
						QcKnown knowStatement = (QcKnown)qcStatement;
						if (knowStatement.getType() == QcStatements.PkixQCSyntaxv2) {
							List<String> value = ((PkixQCSyntaxv2)qcStatement).getNameRegistrationAuthorities();
							if (value != null) {
								nameRegistrationAuthorities = value;
								break;
							}
						}
					}
				}
			}
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
		}
		return nameRegistrationAuthorities;
	}

	/**
	 * Checks if the CA claims that the signed certificates are QCs.
	 */
	public boolean isCompliant()
	{
		boolean isCompliant = false;
		try {
			List<QcStatement> qcStatements = getQCStatements();
			if (qcStatements != null) {
				for (QcStatement qcStatement : qcStatements) {
					if (qcStatement instanceof QcKnown) {
						QcKnown knowStatement = (QcKnown)qcStatement;
						if (knowStatement.getType() == QcStatements.QcEuCompliance) {
							isCompliant = true;
							break;
						}
					}
				}
			}
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
		}
		return isCompliant;
	}

	/**
	 * Gets the signer's CA definition
	 */
	public String getCaIssuer()
	{
		String caRef = null;

		try {
			AuthorityInformationAccess aia = null;
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.authorityInfoAccess.getId());

			if (extensionValue == null) {
				return null;
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			aia = AuthorityInformationAccess.getInstance(asn1In.readObject());
			AccessDescription[] adArr = aia.getAccessDescriptions();

			for (int i = 0; i < adArr.length; i++) {
				if ((adArr[i] != null) && adArr[i].getAccessMethod().equals(AccessDescription.id_ad_caIssuers)) {
					// The cast assumes the access location encodes as a DERTaggedObject. Any
					// failure is logged and gives null, or the value found so far.
					DERTaggedObject encodedObject = (DERTaggedObject)adArr[i].getAccessLocation().toASN1Primitive();
					// the last matching entry wins
					caRef = (encodedObject.getBaseObject().toASN1Primitive()).toString();
				}
			}
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return caRef;
	}

	/**
	 * Gets the OCSP URL
	 * @throws CapiException if any error happen parsing extension
	 */
	public String getOcspUrl() throws CapiException
	{
		String ocspReference = null;

		try {
			AuthorityInformationAccess aia = null;
			// Estraggo il value dell'estensione
			byte[] extensionValue = internalCert.getExtensionValue(Extension.authorityInfoAccess.getId());

			if (extensionValue == null) {
				return null;
			}
			// l'estensione DEVE essere una stringa di ottetti
			ASN1OctetString extOst = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extensionValue));
			// leggo i dati all'interno dell'estensione
			ASN1InputStream asn1In = new ASN1InputStream( new ByteArrayInputStream(extOst.getOctets()) );
			aia = AuthorityInformationAccess.getInstance(asn1In.readObject());
			AccessDescription[] adArr = aia.getAccessDescriptions();

			for (int i = 0; i < adArr.length; i++) {
				if ((adArr[i] != null) && adArr[i].getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
					DERTaggedObject encodedObject = (DERTaggedObject)adArr[i].getAccessLocation().toASN1Primitive();
					// the last matching entry wins
					ocspReference = (encodedObject.getBaseObject().toASN1Primitive()).toString();
				}
			}
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return ocspReference;
	}

	/**
	 * Checks if the key length is at least 2048 bits, or the certificate was issued before the
	 * {@link Constants#DPCM_AGID_189_2017_DEADLINE} deadline.
	 */
	public boolean isKeyLengthValid()
	{
		// -1 for an unknown key type and 0 for EC parameters that cannot be read both count as
		// short keys here.
		int length = getKeyLength();

		// si forza bit2048 anche per le chiavi ECC
		if (length < 2048) {
			// se non valida verifico la data di emissione
			Date validityNotYetFrom = getInternalCert().getNotBefore();
			// se la data di emissione e' successiva alla scadenza la chiave non e' valida
			if (Constants.DPCM_AGID_189_2017_DEADLINE.before(validityNotYetFrom)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The Natural person check: when the QcStatement semantics identifier is the natural person one, the issuer DN attributes are checked
	 */
	public boolean hasValidNaturalPersonSemantic()
	{
		// The check applies only when the semantics identifier equals the natural person OID.
		// Every other case, including no identifier, passes.
		if (getQcStatementSemanticIdentifier() == null) {
			return true;
		}

		if ( getQcStatementSemanticIdentifier().equals("0.4.0.194121.1.1") == false) {
			return true;
		}

		List<String> nameRegistrationAuthorities = getQcStatementNameRegistrationAuthorities();

		boolean result = false;
		try {
			String[] country = getIssuerDNAttribute(X509ObjectIdentifiers.countryName.getId());
			String[] serialNumber = getIssuerDNAttribute("2.5.4.5");
			String[] commonName = getIssuerDNAttribute(X509ObjectIdentifiers.commonName.getId());
			String[] name = null;
			String[] surName = null;
			String[] pname = null;
			// Given name, surname and pseudonym are optional individually, so a lookup failure for
			// any of them is ignored. The condition below needs either both name and surname, or a
			// pseudonym.
			try {
				name = getIssuerDNAttribute("2.5.4.42");
			}
			catch (CapiException e) {
				//do nothing
			}
			try {
				surName = getIssuerDNAttribute("2.5.4.4");
			}
			catch (CapiException e) {
				//do nothing
			}
			try {
				pname = getIssuerDNAttribute("2.5.4.65");//pseudonym
			}
			catch (CapiException e) {
				//do nothing
			}

			// Country, serialNumber and commonName must each appear exactly once in the issuer DN.
			// Failures while reading them make the result false.
			if ((country == null) || (country.length != 1)) {
				return false;
			}
			if ((serialNumber == null) || (serialNumber.length != 1)) {
				return false;
			}
			if ((commonName == null) || (commonName.length != 1)) {
				return false;
			}
			if (!((name != null) && (name.length == 1) &&
					(surName != null) && (surName.length == 1)) &&
					!((pname != null) && (pname.length == 1))) {
				return false;
			}

			String serialNumberAttr = serialNumber[0];
			// The serial must be longer than 6 characters and have '-' at index 5, as in
			// "TINIT-X1". Alternatively, ':' at index 2 is accepted when a name registration
			// authority is present, as in "IT:AB-X1".
			result = serialNumberAttr != null &&
					serialNumberAttr.length() > 6 &&
					serialNumberAttr.charAt(5) == '-' &&
					(
							serialNumberAttr.toUpperCase().startsWith("PAS") ||
							serialNumberAttr.toUpperCase().startsWith("IDC") ||
							serialNumberAttr.toUpperCase().startsWith("PNO") ||
							serialNumberAttr.toUpperCase().startsWith("VAT") ||
							serialNumberAttr.toUpperCase().startsWith("TIN") ||
							// identity code by national registration authority
							(serialNumberAttr.charAt(2) == ':' &&
							nameRegistrationAuthorities != null &&
							nameRegistrationAuthorities.size() > 0 &&
							nameRegistrationAuthorities.get(0) != null));
		}
		catch(CapiException ce) {
			result = false;
		}
		return result;
	}

	/**
	 * The legal person check: when the QcStatement semantics identifier is the legal person one, the issuer DN attributes are checked
	 */
	public boolean hasValidLegalPersonSemantic()
	{
		if (getQcStatementSemanticIdentifier() == null) {
			return true;
		}

		// The same pattern as the natural person check, applied to the legal person OID and using
		// organizationIdentifier instead of serialNumber.
		if ( getQcStatementSemanticIdentifier().equals("0.4.0.194121.1.2") == false) {
			return true;
		}

		List<String> nameRegistrationAuthorities = getQcStatementNameRegistrationAuthorities();

		boolean result = false;
		try {
			String[] country = getIssuerDNAttribute(X509ObjectIdentifiers.countryName.getId());
			String[] organization = getIssuerDNAttribute(X509ObjectIdentifiers.organization.getId());
			String[] commonName = getIssuerDNAttribute(X509ObjectIdentifiers.commonName.getId());
			String[] organizationIdentifier = getIssuerDNAttribute("2.5.4.97");

			if ((country == null) || (country.length != 1)) {
				return false;
			}
			if ((organization == null) || (organization.length != 1)) {
				return false;
			}
			if ((commonName == null) || (commonName.length != 1)) {
				return false;
			}
			if ((organizationIdentifier == null) || (organizationIdentifier.length != 1)) {
				return false;
			}

			String organizationIdentifierValue = organizationIdentifier[0];
			// For example, "VATIT-123" passes the prefix rule because '-' is at index 5.
			result = organizationIdentifierValue != null &&
					organizationIdentifierValue.length() > 6 &&
					organizationIdentifierValue.charAt(5) == '-' &&
					(
							organizationIdentifierValue.toUpperCase().startsWith("VAT") ||
							organizationIdentifierValue.toUpperCase().startsWith("NTR") ||
							(organizationIdentifierValue.charAt(2) == ':' && // identity code by national registration authority
							nameRegistrationAuthorities != null &&
							nameRegistrationAuthorities.size() > 0 &&
							nameRegistrationAuthorities.get(0) != null));
		}
		catch(CapiException ce) {
			result = false;
		}
		return result;
	}

	/**
	 * Gets the key length in bits
	 */
	public int getKeyLength()
	{
		int result = -1;
		PublicKey publicKey = getPublicKey();
		if (publicKey instanceof RSAPublicKey) {
			RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
			// RSA length is the modulus bit length, with no rounding, unlike getRSAPublicKeyLen.
			result = rsaPublicKey.getModulus().bitLength();
		}
		else if (publicKey instanceof JCEECPublicKey) {
			JCEECPublicKey ecKey = (JCEECPublicKey)publicKey;
			ECParameterSpec parameters = ecKey.getParameters();
			if (parameters != null) {
				// EC length is the bit length of the group order. A 256-bit curve therefore gives
				// 256, which is below the 2048 bar in isKeyLengthValid.
				result = parameters.getN().bitLength();
			}
			else {
				result = 0;
			}
		}
		else
		if (publicKey instanceof ECPublicKey) {
			ECPublicKey ecKey = (ECPublicKey)publicKey;
			java.security.spec.ECParameterSpec parameters = ecKey.getParams();
			if (parameters != null) {
				result = parameters.getOrder().bitLength();
			}
			else {
				result = 0;
			}
		}
		else
		if (publicKey instanceof DSAPublicKey) {
				DSAPublicKey dsaPublicKey = (DSAPublicKey)publicKey;
				//verifichiamo se abbiamo l'oggetto DSAParams come parametri
				if (dsaPublicKey.getParams() != null) {
					// DSA length is the bit length of P. Without parameters, the public value Y is
					// used instead.
					result = dsaPublicKey.getParams().getP().bitLength();
				}
				else {
					//se non li abbiamo recuperiamo la chiave che dovrebbe essere in formato big endian
					result = dsaPublicKey.getY().bitLength();
				}
		}
		return result;
	}

	/**
	 * Check if certificate has been issued after SPID Authentication is used standard id-spid-certificate-authentication         OBJECT
	 * IDENTIFIER ::= { id-spid-certificates 1 } in CertPolicyId id-spid-certificates             OBJECT IDENTIFIER ::=
	 * {iso(1) org(3) dod(6) internet(1)  private(4) enterprise(1) spid(76)  cert(16)}
	 */
	public boolean issuedAfterSPIDAuthentication() throws CapiException {
		// The result is cached as it is for CNS. FALSE is stored first and replaced only when the
		// policy OID is found.
		if (issuedAfterSpidAuthentication != null) {
			if (debug) {
			    logger.debug("issuedAfterSPIDAuthentication() returning: {}", issuedAfterSpidAuthentication);
            }
			return issuedAfterSpidAuthentication.booleanValue();
		} // return it coz it's a member

		// not yet processed
		issuedAfterSpidAuthentication = Boolean.FALSE;
		if (debug) {
		    logger.debug("issuedAfterSPIDAuthentication ?");
		}

		final String idSpidCertificateAuthentication = "1.3.76.16.5";
		String[] pol = getPolicies(';');

		// The outer loop stops as soon as an entry matches. Each field is compared exactly, so
		// only the OID field counts.
		for (int i = 0; !issuedAfterSpidAuthentication.booleanValue() && (i < pol.length); i++) {
			String[] otherPolicies = pol[i].split(";");

			for (String curPol : otherPolicies) {
				if (idSpidCertificateAuthentication.equals(curPol)) {
					if (debug) {
					    logger.debug("Certificate is issuedAfterSPIDAuthentication.");
                    }
					issuedAfterSpidAuthentication = Boolean.TRUE;
				}
			}
		}
		return issuedAfterSpidAuthentication.booleanValue();
	}

	/**
	 * Check if certificate is CIE or not
	 * @throws CapiException if internal error
	 */
	public boolean isCIEAuthentication() throws CapiException {
		// This has its own cached flag, so it is independent of the CNS cache. Any early return
		// leaves false stored.
		if (cieAuthentication != null) {
			if (debug) {
			    logger.debug("isCIEAuthentication() returning: {}", cieAuthentication.booleanValue());
            }
			return cieAuthentication.booleanValue();
		} // return it coz it's a member

		// not yet processed
		cieAuthentication = Boolean.FALSE;
		if (debug) {
		    logger.debug("isCIEAuthentication ?");
		}

		// Siamo cercando di verificare se si sta fornendo un certificato CieAuthentication
		// Primo punto: nella Key Usage
		// digitalSignature,
		// nonRepudiation, keyCertSign, cRLSign non saranno valorizzati

		if (!isCritical(X509Extension.keyUsage.getId())) {
			if (debug) {
			    logger.debug("Key Usage is not a critical extension");
            }
			return false;
		}
		int uk = getKeyUsage();
		if (debug) {
		    logger.debug("Key Usage: {}", Integer.valueOf(uk));
        }
		if ((uk & digitalSignature) <= 0) {
			if (debug) {
			    logger.debug("Key Usage has not digitalSignature set");
            }
			return false;
		}
		// none of cRLSign, keyCertSign, nonRepudiation may be set
		else if ((uk
				& (
						cRLSign |
						keyCertSign |
						nonRepudiation)
						) > 0)
		{
			if (debug) {
			    logger.debug("Key Usage has set cRLSign or keyCertSign or nonRepudiation");
            }
			return false;
		}
		else {
			if (debug) {
			    logger.debug("Key Usage is ok.");
            }
		}

		// Check extended key usage
		String[] extkey = getExtendedKeyUsage();
		if ((extkey == null) || (extkey.length == 0)) {
			// Non ho l'estensione di certificato "Extended Key Usage" e quindi
			// non possso dire se questo certificato sia CieAuthentication
			if (debug) {
			    logger.debug("Extended Key Usage not found");
            }
			return false;
		}
		if (isCritical(X509Extension.extendedKeyUsage.getId())) {
			// Il certificato deve avere il "Extended Key Usage" non critical
			if (debug) {
			    logger.debug("Extended Key Usage is a critical extension");
            }
			return false;
		}
		boolean wwwOid = false;
		for (int i = 0; i < extkey.length; i++) {
			// Each extended key usage is logged at info level, whatever the debug setting.
			logger.info(i + ":" + extkey[i]);
		}

		String CHECK_OID = "1.3.6.1.5.5.7.3.2";

		if (debug) {
		    logger.debug("Searching tsl www client authentication {}", CHECK_OID);
        }
		for (int i = 0; i < extkey.length; i++) {
			if (CHECK_OID.equals(extkey[i])) {
				if (debug) { logger.debug("found tsl www client authentication  "); };
				wwwOid = true;
				break;
			}
		}
		if (!wwwOid) {
			if (debug) {
			    logger.debug("tsl www client authentication not in Extended Key Usage");
            }
			return false;
		}
		String[] pol = null;
		String cpsUri          = null;
		boolean displayTextOk  = false;
		boolean displayPolicyOk = false;
		int pos = -1;
		if (!((pol = getPolicies(';')) != null && pol.length > 0)) {
			if (debug) {
			    logger.debug("Missing Certificate Policies extension");
            }
			return false;
		}

		for (int i = 0; i < pol.length; i++) {
			// Primo controllo: CPS URI
			String cps = "CPS URI: ";
			if ((pos = pol[i].indexOf(cps)) >= 0) {
				cpsUri = pol[i].substring(pos + cps.length());
				if (cpsUri.indexOf(";") >= 4) {
					cpsUri = cpsUri.substring(0, cpsUri.indexOf(";"));
				}
				if (debug) {
				    logger.debug("found CPS URI: {}", cpsUri);
                }
			}
			// Secondo controllo:
			String displayText = "displayText: ";
			if ((pos = pol[i].indexOf(displayText)) >= 0) {
				displayText = pol[i].substring(pos + displayText.length());
				if (displayText.indexOf(";") >= 2) {
					displayText = displayText.substring(0, displayText.indexOf(";"));
				}
				if (debug) {
				    logger.debug("found displayText: {}", displayText);
                }
				// The text comparison ignores case and only needs the display text to start with
				// this sentence.
				if (displayText.trim().toLowerCase().startsWith("X.509 authentication certificate issued by the Italian Ministry of Interior for the Electronic Identity Card".toLowerCase())) {
					displayTextOk = true;
				}
			}

			// Terzo controllo verifico se presente una delle cie policy oid:
			if (isPolicyIncluded(pol[i], ciePolicyOids)) {
				if (debug) {
				    logger.debug("found valid CNS Policy object id");
                }
				displayPolicyOk = true;
			}
		}

		if (cpsUri == null) {
			if (debug) {
			    logger.debug("Missing CPS URI in Certificate Policies extension");
            }
			return false;
		}
		if (!displayTextOk) {
			if (debug) {
			    logger.debug("Missing CIE Usage in Display Text of Certificate Policies extension");
            }
			return false;
		}
		if (!displayPolicyOk) {
			if (debug) {
			    logger.debug("Missing valid OID in Certificate Policies extension");
            }
			return false;
		}

		String[] cdps = getCdpURLs();

		if ((cdps == null) || (cdps.length == 0)) {
			if (debug) {
			    logger.debug("Missing CRL Distribution Point extension");
            }
			return false;
		}

		byte[] autKid = getAuthorityKeyIdentifier();
		if (autKid == null) {
			if (debug) {
			    logger.debug("Missing Authority Key Identifier extension");
            }
			return false;
		}

		byte[] subKid = getSubjectKeyIdentifier();
		if (subKid == null) {
			if (debug) {
			    logger.debug("Missing Subject Key Identifier extension");
            }
			return false;
		}

		if (debug) {
		    logger.debug("Certificate is CIEAuthentication.");
        }
		return cieAuthentication = Boolean.TRUE;
	}

	/**
	 * Check if the certificate is for WebSite Authentication (QcType web)
	 */
	public boolean isWebSiteAuthentication() {
		List<String> qcStatemetList = getQcStatementType();
		if (qcStatemetList != null) {
			for (int i = 0; i < qcStatemetList.size(); i++) {
				String id = qcStatemetList.get(i);
				// Matching is on the QcType OIDs from the first QcType statement only. For
				// example, a certificate whose types include the web type returns true here and
				// may also return true for seal or signature.
				if (id.equals("0.4.0.1862.1.6.3")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if it is an electronic seal (QcType eseal)
	 */
	public boolean isElectronicSeal()
	{
		List<String> qcStatemetList = getQcStatementType();
		if (qcStatemetList != null) {
			for (int i = 0; i < qcStatemetList.size(); i++) {
				String id = qcStatemetList.get(i);
				if (id.equals("0.4.0.1862.1.6.2")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check if the certificate is an electronic signature (QcType esign)
	 */
	public boolean isElectronicSignature()
	{
		List<String> qcStatemetList = getQcStatementType();
		if (qcStatemetList != null) {
			for (int i = 0; i < qcStatemetList.size(); i++) {
				String id = qcStatemetList.get(i);
				if (id.equals("0.4.0.1862.1.6.1")) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Returns the ValidatedChain
	 */
	public CertChain getValidatedChain() {
		return validatedChain;
	}

	/*
	 * Sets the ValidatedChain
	 */
	public void setValidatedChain(CertChain validatedChain) {
		this.validatedChain = validatedChain;
	}

	public boolean isSmartLogonCertificate() {
		// All three conditions must hold. Each missing one is logged at debug level, whatever the
		// debug flag.
		if (!hasUserPrincipalName()) {
			logger.debug("User Principal Name not found");
			return false;
		}
		if (!hasSmartcardLogonUsage()) {
			logger.debug("Smartcard logon extended key usage not found");
			return false;
		}
		if (!hasDigitalSignatureUsage()) {
			logger.debug("Digital signature key usage not found");
			return false;
		}
		return true;
	}

	private boolean hasUserPrincipalName() {
		try {
			String[] sans = getSubjectAltName();
			for (String san : sans) {
				// The match is a substring search in the "type: value" texts from
				// getSubjectAltName. An otherName that carries this OID is found through its
				// string form.
				if (san.contains("1.3.6.1.4.1.311.20.2.3")) {
					return true;
				}
			}
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return false;
		}
		return false;
	}

	private boolean hasSmartcardLogonUsage() {
		try {
			final String MICROSOFT_SMARCARD_LOGON_OID = "1.3.6.1.4.1.311.20.2.2";
			String[] uses = getExtendedKeyUsage();
			for (String use : uses) {
				// Only the OID form is compared, because getExtendedKeyUsage returns raw OIDs.
				if (use.equals(MICROSOFT_SMARCARD_LOGON_OID)) {
					return true;
				}
			}
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return false;
		}
		return false;
	}

	private boolean hasDigitalSignatureUsage() {
		try {
			boolean[] usageBoolArray = internalCert.getKeyUsage();
			if ((usageBoolArray == null) || (usageBoolArray.length == 0)) {
				return false;
			}
			// digitalSignature is 1, so index 0 is the digitalSignature bit in the key usage
			// array.
			return usageBoolArray[digitalSignature-1];
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * This is set by the constructors. The one taking an X509Certificate does not check for null.
	 */
	private X509Certificate internalCert = null;
	/**
	 * Defaults to true, so the X509Certificate constructor always has debug logging on.
	 */
	private boolean debug = true;
	/**
	 * These are per-instance caches for the boolean checks. null means the check has not been run
	 * yet.
	 */
	private Boolean cnsAuthentication = null;
	private Boolean issuedAfterSpidAuthentication = null;
	private Boolean cieAuthentication = null;
	private CertChain validatedChain = null;
	/**
	 * Filled lazily by getCertificateType.
	 */
	private CertificateType certificateType = null;

	private static Hashtable<String, String> oidDisplayNames		= new Hashtable<String, String>();
	/**
	 * Maps a general name tag number to the type name used in the "type: value" strings.
	 */
	private static Hashtable<Integer, String> generalNameTypes	  = new Hashtable<Integer, String>(); // General Name tag numbers
	/**
	 * Keys are lowercase, because resolveOid lowercases the name before the lookup.
	 */
	private static Hashtable<String, ASN1ObjectIdentifier> attributeOids = new Hashtable<String, ASN1ObjectIdentifier>();
	private static Hashtable<String, String> keyPurposeNames	= new Hashtable<String, String>();

	static {
		oidDisplayNames.put("2.5.4.13",		  "Description");
		oidDisplayNames.put("2.5.4.46",		  "dnQualifier");
		oidDisplayNames.put("2.5.4.12",		  "title");
		oidDisplayNames.put("2.5.4.4",		  "surname");
		attributeOids.put("country",				  BCStyle.C);
		attributeOids.put("commonname",				  BCStyle.CN);
		attributeOids.put("countryofresidence",		  BCStyle.COUNTRY_OF_RESIDENCE);
		attributeOids.put("dateofbirth",			  BCStyle.DATE_OF_BIRTH);
		attributeOids.put("description",			  new ASN1ObjectIdentifier("2.5.4.13"));
		attributeOids.put("domaincomponent",		  BCStyle.DC);
		attributeOids.put("dnqualifier",			  BCStyle.DN_QUALIFIER);
		attributeOids.put("emailaddress",			  BCStyle.EmailAddress);
		attributeOids.put("gender",					  BCStyle.GENDER);
		attributeOids.put("generationqualifier",	  BCStyle.GENERATION);
		attributeOids.put("givenname",				  BCStyle.GIVENNAME);
		attributeOids.put("initials",				  BCStyle.INITIALS);
		attributeOids.put("locality",				  BCStyle.L);
		attributeOids.put("nameatbirth",		      BCStyle.NAME_AT_BIRTH);
		attributeOids.put("organization",			  BCStyle.O);
		attributeOids.put("organizationalunit",		  BCStyle.OU);
		attributeOids.put("placeofbirth",			  BCStyle.PLACE_OF_BIRTH);
		attributeOids.put("pseudonym",				  BCStyle.PSEUDONYM);
		attributeOids.put("surname",				  BCStyle.SURNAME);
		attributeOids.put("street",					  BCStyle.STREET);
		attributeOids.put("title",					  BCStyle.T);
		attributeOids.put("serialnumber",		      BCStyle.SERIALNUMBER);
		attributeOids.put("stateorprovince",		  BCStyle.ST);
		generalNameTypes.put(Integer.valueOf(GeneralName.directoryName),				 "directoryName");
		generalNameTypes.put(Integer.valueOf(GeneralName.dNSName),					 "dNSName");
		generalNameTypes.put(Integer.valueOf(GeneralName.ediPartyName),				 "ediPartyName");
		generalNameTypes.put(Integer.valueOf(GeneralName.iPAddress),					 "iPAddress");
		generalNameTypes.put(Integer.valueOf(GeneralName.otherName),					 "otherName");
		generalNameTypes.put(Integer.valueOf(GeneralName.registeredID),				 "registeredID");
		generalNameTypes.put(Integer.valueOf(GeneralName.rfc822Name),				 "rfc822Name");
		generalNameTypes.put(Integer.valueOf(GeneralName.uniformResourceIdentifier), "uniformResourceIdentifier");
		generalNameTypes.put(Integer.valueOf(GeneralName.x400Address),				 "x400Address");
		keyPurposeNames.put(KeyPurposeId.id_kp_serverAuth.getId(),		 "TLS Web server Server authentication");
		keyPurposeNames.put(KeyPurposeId.id_kp_clientAuth.getId(),		 "TLS Web client authentication");
		keyPurposeNames.put(KeyPurposeId.id_kp_codeSigning.getId(),		 "Code signing");
		keyPurposeNames.put(KeyPurposeId.id_kp_emailProtection.getId(),	 "E-mail protection");
		keyPurposeNames.put(KeyPurposeId.id_kp_timeStamping.getId(),	 "Timestamping");
		keyPurposeNames.put(KeyPurposeId.id_kp_OCSPSigning.getId(),		 "OCSPsigning");
		keyPurposeNames.put(KeyPurposeId.id_kp_smartcardlogon.getId(),	 "SmartCardLogon");
	}

    public CertificateType getCertificateType() {
    	// The type is computed at most once per instance. The check inside the lock keeps two
    	// threads from both running guessCertificateType for the same object.
    	if (certificateType == null) {
    		synchronized(this) {
    			if (certificateType == null) {
    				certificateType = guessCertificateType();
    			}
    		}
    	}
    	return certificateType;
    }
    
    private CertificateType guessCertificateType() {
    	//is it a CA certificate?
    	boolean hasCaExtensions = false;
    	//certificate is self issued (i.e subject == issuer)?
    	boolean selfIssued = false;
    	//certificate is self signed (i.e signature on certificate verifies)?
    	boolean selfSigned = false;
    	
    	// A certificate counts as a CA when it is a CA in BasicConstraints, unlimited included, or
    	// when keyCertSign is set in a critical KeyUsage.
    	if (getBasicConstraints() || ((getKeyUsageBits() & keyCertSign) > 0)) {
    		if (logger.isDebugEnabled()) {
    			logger.debug("guessType: CA extensions found ");
    		}
    		hasCaExtensions = true;
    	}
    	// Self-issued means the normalised subject and issuer strings are equal, case included.
    	// Only then does the code try to verify the signature with the certificate's own key.
    	if (getSubjectDN().equals(getIssuerDN())) {
    		selfIssued = true;
    		try {
    			// Any verification failure, whatever its cause, leaves selfSigned false.
    			this.getInternalCert().verify(this.getInternalCert().getPublicKey());
    	   		selfSigned = true;
    		}
    		catch (Exception ex) {
    			//do nothing
    		}
    	}
    	// Result by case. A CA that is self-issued and self-signed is ROOT_CA. A CA that is not
    	// self-issued is INTERMEDIATE_CA. A non-CA that is self-signed is SELFSIGNED. Self-issued
    	// but not self-signed is UNKNOWN, with or without CA extensions. Everything else is
    	// END_ENTITY.
    	if (hasCaExtensions) {
    		if (selfIssued) {
    			if (selfSigned) {
    				if (logger.isDebugEnabled()) {
        				logger.debug("guessType: cert with CA extensions and self signed, type=ROOT_CA");
    				}
    				return CertificateType.ROOT_CA;
    			}
    			else {
    				if (logger.isDebugEnabled()) {
        				logger.debug("guessType: cert with CA extensions and same subject&issuer NOT self signed, type=UNKNOWN");
    				}
    				//curiously, this is an unusual case
    				return  CertificateType.UNKNOWN;
    			}
    		}
    		else {
    			if (logger.isDebugEnabled()) {
    				logger.debug("guessType: cert with CA extensions and NOT self signed, type=INTERMEDIATE_CA");
    			}
    			return  CertificateType.INTERMEDIATE_CA;
    		}
    	}
    	else {
    		if (selfIssued) {
    			if (selfSigned) {
    				if (logger.isDebugEnabled()) {
    					logger.debug("guessType: cert without CA extensions and self signed, type=UNKNOWN");
    				}
    				return  CertificateType.SELFSIGNED;
    			}
    			else {
    				if (logger.isDebugEnabled()) {
    					logger.debug("guessType: cert without CA extensions and same subject&issuer NOT self signed, type=UNKNOWN");
    				}
    				//curiously, this is an unusual case 
    				return  CertificateType.UNKNOWN;	
    			}
    		}
    		else {
    			//probably, a normal end entity certificate
    			if (logger.isDebugEnabled()) {
    				logger.debug("guessType: cert without CA extensions and NOT self signed, type=END_ENTITY");
    			}
    			return  CertificateType.END_ENTITY;
    		}
    	}
	}
}
