/*
 * Wraps an RFC 3161 time-stamp token parsed either from a full time-stamp response or from a bare
 * CMS ContentInfo, in DER or base64 form. The constructor does all parsing once, fixing the token,
 * the optional response, the TSA certificate matched by signer id, the list of embedded
 * certificates and the eIDAS flag. Getters read the token's TSTInfo on each call. compare checks
 * data against the message imprint, verifySignature checks the CMS signature with the TSA
 * certificate, and the signing-certificate methods match that certificate against the signed ESS
 * attributes; methods that need it throw code 50010 when none matched.
 */
package zalmeno.dts;

import com.amazonaws.util.Base64;

import zalmeno.dts.util.ApiGeneralException;
import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.DigestUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.StoreException;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class TimeStampToken 
{
	private static final Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * QC statement id whose presence in the qcStatements extension sets eidasCompliant; the flag
	 * stays false otherwise.
	 */
	private static final ASN1ObjectIdentifier eidasOid = new ASN1ObjectIdentifier("0.4.0.19422.1.1");
	private boolean eidasCompliant;
	
	// asn1 structure of a timestamped token
	// TimeStampToken ::= ContentInfo
	//	 -- contentType is id-signedData ([CMS])
	//	 -- content is SignedData ([CMS])
	
	private List<Certificate> certificates;
	/**
	 * Null when no embedded certificate matches the signer id, which makes verifySignature and the
	 * signing-certificate checks throw.
	 */
	private Certificate tsaCert;

	protected org.bouncycastle.tsp.TimeStampToken tst = null;
	/**
	 * Set only when the input parsed as a full response; it stays null for a bare ContentInfo,
	 * which changes what getStatus and toByteArray do.
	 */
	private TimeStampResponse response = null;
	
	/**
	 * Base64 decoding is tried whenever Util.isDerSequence rejects the input.
	 */
	public TimeStampToken(byte encoded[]) throws CapiException
	{
		this.tsaCert = null;
		this.certificates = new ArrayList<Certificate>();
		this.eidasCompliant = false;
		byte[] data = encoded;
		//try to parse as TimeStampResponse
		try{
			// verify if the data is in DER format
			if (!Util.isDerSequence(encoded))
				data = Util.base64Decode(encoded);
			//try to parse as TimeStampResponse

			response = new TimeStampResponse(data);
			// getTimeStampToken yields null for a response that granted no token; that case is
			// rejected before the later steps.
			this.tst = response.getTimeStampToken();
		}catch (Exception x)
		{
			//try to parse as byte encoded ContentInfo
			try{
				// The fallback reuses data, which is already decoded if decoding succeeded; if
				// this step fails too, the error thrown carries the message of the first,
				// response-parsing failure.
				ASN1Sequence seq = ASN1Sequence.getInstance(new ASN1InputStream(data).readObject());
				this.tst = new org.bouncycastle.tsp.TimeStampToken(ContentInfo.getInstance(seq));
			}catch (IOException ex)
			{
				log.error(x.getMessage(), x);
				throw new CapiException(x.getMessage(), 50040);
			} catch (TSPException | RuntimeException e) {
				log.error(x.getMessage(), x);
				throw new CapiException(x.getMessage(), 50040);
			}
		}
		
		/* 
		 * The first certificate matching the signer id becomes the TSA certificate.
		 */
		if (tst == null)
			throw new CapiException("Crypto Exception: TSResp contains no token", 50040);
		try {
			Collection <X509CertificateHolder>certsCollection = tst.toCMSSignedData().getCertificates().getMatches(tst.getSID());
            LinkedList<X509CertificateHolder> list = new LinkedList<X509CertificateHolder>(certsCollection);
            // When nothing matches, both tsaCert and the certificate list stay empty, even if the
            // token embeds other certificates.
            if (!list.isEmpty()) {
            	this.tsaCert = new Certificate (list.get(0).getEncoded());
            /*
             * All certificates in the signed data are stored as certificate list
             */
            	certsCollection = tst.toCMSSignedData().getCertificates().getMatches(null);
                for (X509CertificateHolder certHolder : certsCollection) {
                    this.certificates.add(new Certificate(certHolder.getEncoded()));
                }
            }
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CapiException(e.getMessage(), 50040);
		}
		
		
		// look for the eIDAS QC statement in the qcStatements extension
		if(tst.getTimeStampInfo().getAccuracy()!=null && tst.getTimeStampInfo().getExtensions()!=null){
			DERSequence extList = (DERSequence)tst.getTimeStampInfo().getExtensions().toASN1Primitive();
			for(int k = 0;k<extList.size();k++){
				// Each extension is a sequence whose first element is its OID and whose second is
				// an octet string holding the extension value.
				if(((ASN1ObjectIdentifier)((DERSequence)extList.getObjectAt(k).toASN1Primitive()).getObjectAt(0)).getId().equals("1.3.6.1.5.5.7.1.3")){
					try {
						// The octet string is decoded as a sequence of QC statements; only the id
						// of the first statement is compared with eidasOid, and a mismatch moves
						// on to the next extension.
						if(!((ASN1ObjectIdentifier)((DLSequence)((DLSequence)ASN1Primitive.fromByteArray(((DEROctetString)((DERSequence)extList.getObjectAt(k).toASN1Primitive()).getObjectAt(1)).getOctets())).getObjectAt(0)).getObjectAt(0).toASN1Primitive()).equals(eidasOid)){
							continue;
						}
						this.eidasCompliant=true;
						return;
					} catch (IOException e) {
						// ignored
					}
				}
			}
		}
	}

	public String getTimeStamp()
	{
		ASN1GeneralizedTime asn1Time = new ASN1GeneralizedTime(tst.getTimeStampInfo().getGenTime());
		// getTime yields the generalized-time digits followed by further text; keeping the first
		// fourteen characters (year through seconds) drops any fractional seconds and zone suffix,
		// then Z is appended, giving the yyyyMMddHHmmssZ form that getDate parses back.
		return (asn1Time.getTime().substring(0,14)+"Z");
	}

	public String getPolicyId()
	{
		return tst.getTimeStampInfo().getPolicy().getId();
	}

	public BigInteger getSerialNumber()
	{
		return tst.getTimeStampInfo().getSerialNumber();
	}

	public String  getTSAName()
	{
		return tst.getTimeStampInfo().getTsa().getName().toString();
	}

	public BigInteger getNonce()
	{
		return tst.getTimeStampInfo().getNonce();
	}

	public Accuracy getAccuracy() throws ApiGeneralException {
		return tst.getTimeStampInfo().getAccuracy();
	}

	public int getStatus()
	{
		// A token parsed from a bare ContentInfo has no response, so 0 is returned, the same value
		// as the granted PKIStatus.
		if (response!=null)
			return response.getStatus();
		else
			return 0;
	}

	/**
	 * Defaults to the response encoding, so it throws 50040 for a token parsed from a bare
	 * ContentInfo.
	 */
	public byte[] toByteArray(boolean bBase64encoded) throws CapiException, IOException 
	{
		return toByteArray(bBase64encoded, false);
	}
	
	/**
	 * bAsToken true encodes only the token and works for either input form; false encodes the
	 * whole response and needs one to exist. Base64 encoding applies after either choice.
	 */
	public byte[] toByteArray(boolean bBase64encoded, boolean bAsToken) throws CapiException, IOException
	{
		byte[] bData = null;
		if (bAsToken){
			bData = tst.getEncoded();
		}else{
			if (response!=null){
				bData = response.getEncoded();
			}else
				throw new CapiException("Crypto Exception: TSResp toByteArray from a TST", 50040);
		}
		if(bBase64encoded)
			return Base64.encode(bData);
		else
			return bData;
	}

	@Override
	public String toString()
	{
		return tst.toString();
	}
	
	/**
	 * Repeats the constructor's signer-id search on every call instead of reading tsaCert; returns
	 * null when nothing matches and maps store or encoding failures to 50040.
	 */
	public Certificate getTSACert() throws CapiException {
		try {
            Collection <X509CertificateHolder>certsCollection = tst.toCMSSignedData().getCertificates().getMatches(tst.getSID());
            LinkedList<X509CertificateHolder> list = new LinkedList<X509CertificateHolder>(certsCollection);
            if (list.isEmpty()) {
                return null;
            }
            return new Certificate(list.get(0).getEncoded());
        } catch (CapiException | IOException | StoreException e) {
            throw new CapiException(e.getMessage(), 50040);
        }
	}
	
	/**
	 * Returns the list built in the constructor itself, so changes made by a caller are seen by
	 * later calls; it is empty when no certificate matched the signer id.
	 */
	public List<Certificate> listCertificates() throws ApiGeneralException {
		return this.certificates;
	}

	/**
	 * With hashed true, data must already be the digest and is compared byte for byte with the
	 * message imprint; otherwise it is digested through compare(InputStream). Any exception gives
	 * false.
	 */
	public boolean compare(byte[] data, boolean hashed) {
		log.debug("compare...");
		try {
			if (hashed) {
				return (Arrays.equals(tst.getTimeStampInfo().getMessageImprintDigest(), data));
			} else {
				return this.compare(new ByteArrayInputStream(data));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean compare(InputStream data) {
		try {
			// The digest algorithm is taken from the token's own imprint OID, so the caller never
			// chooses it; any failure here is logged and returns false.
			byte[] recalculatedDigest = DigestUtils.calculate(DigestAlgorithm.valueFromCadesId(tst.getTimeStampInfo().getMessageImprintAlgOID().getId()), data);
			byte []digest=tst.getTimeStampInfo().getMessageImprintDigest();
			log.debug("[verify]digest: "+new String(Hex.encode(digest)));
			log.debug("[verify]recalc. digest: "+new String(Hex.encode(recalculatedDigest)));
			return org.bouncycastle.util.Arrays.areEqual(digest,recalculatedDigest);

				
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}		
	}

	/**
	 * The verifier is built from the TSA certificate with the BouncyCastle provider; builder and
	 * TSP failures are rethrown as 50010, and the boolean comes from tst.isSignatureValid.
	 */
	public boolean verifySignature() throws CapiException {
		
		if (tsaCert == null)	
			throw new CapiException("TSA certificate not present.", 50010);
		try {
			log.debug("tsaCert not null");
			SignerInformationVerifier vl = new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider).build(new Certificate(tsaCert.getInternalCert()).getInternalCert());
			return tst.isSignatureValid(vl);
		} catch (OperatorCreationException | TSPException e) {
			log.error(e.getMessage(), e);
			throw new CapiException("Crypto Exception verifying SignerInfo signature: " + e.getMessage(), 50010);
		}
	}

	public byte[] getHashedMessage () 
	{
		return tst.getTimeStampInfo().getMessageImprintDigest();
	}

	/**
	 * Reads the message imprint algorithm: SHA-1 and SHA-256 map to short names, and any other
	 * algorithm, SHA-512 for example, is returned as its dotted OID.
	 */
	public String getSignerDigestAlg() {
		if (DigestAlgorithm.SHA1.getId().equals(tst.getTimeStampInfo().getMessageImprintAlgOID().getId())) {
		    return "SHA1";
		}
		else if (DigestAlgorithm.SHA256.getId().equals(tst.getTimeStampInfo().getMessageImprintAlgOID().getId())) {
			return "SHA256";
		}
		else {
		    return tst.getTimeStampInfo().getMessageImprintAlgOID().getId();
        }
	}

	/**
	 * True only when the signed attributes hold a signing-certificate (v1) attribute whose first
	 * ESSCertID validates against the TSA certificate; a missing attribute gives false, and a
	 * failed validation throws.
	 */
	public boolean hasSigningCertificate() throws CapiException {
		if (tsaCert == null)	
			throw new CapiException("TSA certificate not present.", 50010);
		return this.validateSigningCertificate(tsaCert.getInternalCert());
	}
	
	private boolean validateSigningCertificate(X509Certificate signerCert) throws CapiException {
		AttributeTable signedAttributes = this.tst.getSignedAttributes();
		final String id_aa_signingCertificate = "1.2.840.113549.1.9.16.2.12";
		if (signedAttributes == null) {
			log.debug("No signed attribute table found.");
			return false;
		}
		Attribute attr = signedAttributes.get(new ASN1ObjectIdentifier(id_aa_signingCertificate));
		if (attr == null) {
			log.debug("No signing certificate attribute found.");
			return false;
		}
		else {
			try {
				log.debug("Found signing certificate attribute V1");
				// Only the first attribute value, and within it only the first ESSCertID, is
				// checked; later entries are ignored.
				SigningCertificate sc = SigningCertificate.getInstance(attr.getAttrValues().getObjectAt(0));
				ESSCertID [] ids = sc.getCerts();
				ESSCertID essId = ESSCertID.getInstance(ids[0]);
				log.debug("Validating the first ESSCertID ...");
				DerParserUtils.validateESSCertID(essId, signerCert);
			} catch (CapiException cae) {
				// Validation failures from DerParserUtils are rethrown with code 3010, keeping the
				// cause.
				throw new CapiException("Cannot parse ESSCertID", 3010, cae);
			}
		}
		log.debug("ESSCertID V1 successfully validated.");
		return true;
	}
	
	/**
	 * True when the v2 attribute is present and its first ESSCertIDv2 validates; a missing table
	 * or attribute gives false, and a parse or validation failure throws.
	 */
	public boolean hasSigningCertificateV2() throws CapiException {
		if (tsaCert == null)	
			throw new CapiException("TSA certificate not present.", 50010);
		if (this.validateSigningCertificateV2(tsaCert.getInternalCert()) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the dotted hash-algorithm OID of the validated ESSCertIDv2, or null when the v2
	 * attribute is missing.
	 */
	public String getSigningCertificateV2HashAlg() throws CapiException {
		if (tsaCert == null)	
			throw new CapiException("TSA certificate not present.", 50010);
		return this.validateSigningCertificateV2(tsaCert.getInternalCert());
	}
	
	/**
	 * Its non-null result both signals that the attribute is present and names the hash algorithm,
	 * which is how the two public v2 methods share it.
	 */
	private String validateSigningCertificateV2(X509Certificate signerCert) throws CapiException {
		final String id_aa_signingCertificateV2 = "1.2.840.113549.1.9.16.2.47";
		AttributeTable signedAttributes = this.tst.getSignedAttributes();
		if (signedAttributes == null) {
			log.debug("No signed attribute table found.");
			return null;
		}
		Attribute attrV2 = signedAttributes.get(new ASN1ObjectIdentifier(id_aa_signingCertificateV2));
		if (attrV2 == null) {
			log.debug("No signing certificate attribute V2 found.");
			return null;
		}
		log.debug("Found signing certificate attribute V2.");
		ASN1Sequence asn1Seq = (ASN1Sequence)attrV2.getAttrValues().getObjectAt(0);
		SigningCertificateV2 asn1SigningCert = SigningCertificateV2.getInstance(asn1Seq);
		
		ESSCertIDv2 ess =null; 
		// The normal path takes the first ESSCertIDv2; if reading the certificate list fails, the
		// catch unwraps the attribute value by hand.
		try {
			ESSCertIDv2[] essCerts = asn1SigningCert.getCerts();
			ess =essCerts[0];
		}catch (Exception e) {
			log.debug("Cannot instantiate ESSCertIDv2: Exception "+e.getMessage()+". Retrying...");
			ASN1Sequence asn1SeqWrap;
			ASN1Sequence asn1SeqInner;
			asn1SeqWrap = ASN1Sequence.getInstance(asn1Seq.getObjectAt(0));
			if (asn1SeqWrap.size() > 0) {
				asn1SeqInner = ASN1Sequence.getInstance(asn1SeqWrap.getObjectAt(0));
				// A single-element inner sequence is read as a bare hash octet string, with
				// SHA-256 assumed because no algorithm is encoded; with more elements it is parsed
				// as a regular ESSCertIDv2.
				if (asn1SeqInner.size() == 1) {
					// only one element in the sequence - assuming this is a hashvalue in a Sequence:
					log.debug("ESSCertIDv2 contains only SHA256 Hash");
					byte[] ess2Hash = ASN1OctetString.getInstance(asn1SeqInner.getObjectAt(0).toASN1Primitive()).getOctets();
					AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
					ess = new ESSCertIDv2(algorithmIdentifier, ess2Hash);
				}
				else { // try to parse normally:
					ess = ESSCertIDv2.getInstance(asn1SeqInner);
				}
			}
			else {
				// An empty wrapper sequence leaves nothing to parse, so code 3010 is thrown.
				throw new CapiException("Cannot parse ESSCertIDv2", 3010);
			}
		}
		if (ess != null) {
			log.debug("Validating the first ESSCertID ...");
			DerParserUtils.validateESSCertID(ess, signerCert);
			log.debug("ESSCertID V2 successfully validated.");
			return ess.getHashAlgorithm().getAlgorithm().getId();
		}
		else {
			throw new CapiException("Cannot parse ESSCertIDv2", 3010);
		}
	}

	/**
	 * Parses the getTimeStamp string with yyyyMMddHHmmss in GMT; the trailing Z lies past the
	 * pattern and SimpleDateFormat.parse ignores it. Any failure returns null.
	 */
	public Date getDate() 
	{
		try {
			String dateFormat = "yyyyMMddHHmmss";
			String strDate = getTimeStamp();
			TimeZone tz = TimeZone.getTimeZone("GMT");
			SimpleDateFormat sdfTime = new SimpleDateFormat(dateFormat);
			sdfTime.setTimeZone(tz);
			Date dTime = sdfTime.parse(strDate.trim());
			return dTime;
		}
		catch (Exception e) {
			return null;
		}
	}
    
    public boolean isEIDASCompliance() {
    	return eidasCompliant;
    }

	public String getSignerEncryptionAlg() {
		// Looks up the SignerInfo by the token's signer id and returns its signature algorithm OID
		// as a dotted string.
		return tst.toCMSSignedData().getSignerInfos().get(tst.getSID()).getEncryptionAlgOID();
	}
	public  org.bouncycastle.tsp.TimeStampToken getInternalTst() {
		return tst;
	}

}
