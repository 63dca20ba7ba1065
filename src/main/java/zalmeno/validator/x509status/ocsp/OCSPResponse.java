/*
 * Wraps a parsed OCSP reply and picks out the single response that matches one certificate ID,
 * then answers status, revocation, time and extension queries against that entry. The constructor
 * must succeed first: it unwraps the basic response, records the responder ID and compares each
 * single response's CertID with the requested one through certificateIDToASN1Primitive, throwing
 * when the reply has no basic response or no entry matches. The getters then read the stored
 * singleResp, basicOCSPResp or responderID rather than parsing the raw reply again.
 * warningArchiveCutoff combines the certificate status, the certificate's own validity and the
 * archive cutoff extension into one warning code.
 */
package zalmeno.validator.x509status.ocsp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CrlID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.slf4j.Logger;

/**
 * Uno wrapper della risposta OCSP.
 * Contiene la singleResponse e l'oggetto
 * rappresentante tutta la risposta, nel caso in cui possa servire.</br>
 *
 */
public class OCSPResponse
{
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    
    /**
     * The whole reply, set once in the constructor and kept so callers can reach its response
     * status.
     */
    private OCSPResp oCSPResp;
    /**
     * The entry whose CertID matched the requested one; the constructor throws rather than leave
     * it null, so the status and extension getters use it directly.
     */
    private SingleResp singleResp;
    private BasicOCSPResp basicOCSPResp;
    /**
     * Taken from the basic response; getResponderIDtoString, getName and getKeyHash all decode it.
     */
    private RespID responderID;
    
    /**
     * Values returned by getCertStatus and compared against it by OCSPX509StatusValidator.
     */
    public static int GOOD = 0;
    public static int REVOKED = 1;
    public static int UNKNOWN = 2;
    
    /**
     * Warning codes returned by warningArchiveCutoff, numbered after the status codes; there 0
     * means no warning.
     */
    public static int OCSP_WITHOUT_ARCHIVE_CUTOFF = 3;
    public static int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 4;
    
    /* Prende la singleResp corrispondente al CertificateID passato */
    public OCSPResponse(OCSPResp ocspResp, CertificateID certId) throws CapiException, Exception
    {
            this.oCSPResp = ocspResp;
            // getResponseObject yields null when the reply carries no response bytes, which is how
            // a non-successful responder status is caught in the else branch.
            this.basicOCSPResp = (BasicOCSPResp) this.oCSPResp.getResponseObject();
            
            if (this.basicOCSPResp != null)
            {
                    responderID = basicOCSPResp.getResponderId();
                    SingleResp[] singleResps = basicOCSPResp.getResponses();
                    this.singleResp = null;
                    // Both sides are normalised the same way, so a NULL hash-algorithm parameter
                    // on one side and an absent one on the other still compare equal.
                    ASN1Primitive certificateID = certificateIDToASN1Primitive(certId);
                    // The loop does not stop at the first hit, so if several entries match, the
                    // last one is kept.
                    for(SingleResp resp: singleResps)
                    {
                        ASN1Primitive obj = certificateIDToASN1Primitive(resp.getCertID());
                        if(obj.equals(certificateID))
                        {
                            this.singleResp = resp;
                        }
                    }
                    if(this.singleResp == null)
                    {
                    	throw new CapiException("Not found SingleResp for the specified CertID", 31008);
                    }
            }
            else
            {
                    // The status appears as both name and number, for example tryLater (3).
                    throw new CapiException("OCSP responder error: status " + getResponseStatusName(this.oCSPResp.getStatus()) + " (" + this.oCSPResp.getStatus() + ")", 31008);
            }
    }
    
    public String getResponseStatusName()
    {
            return getResponseStatusName(oCSPResp.getStatus());
    }
    /**
     * Maps the OCSPResponseStatus codes to their protocol names; any code outside the listed cases
     * is also reported as unauthorized.
     */
    public static String getResponseStatusName(int oCSPResponseStatus)
    {
        String tipoRispostaOCSP;
        switch (oCSPResponseStatus)
        {
                case OCSPResponseStatus.SUCCESSFUL: tipoRispostaOCSP = "successful"; break;
                case OCSPResponseStatus.MALFORMED_REQUEST: tipoRispostaOCSP = "malformedRequest"; break;
                case OCSPResponseStatus.INTERNAL_ERROR: tipoRispostaOCSP = "internalError"; break;
                case OCSPResponseStatus.TRY_LATER: tipoRispostaOCSP = "tryLater"; break;
                case OCSPResponseStatus.SIG_REQUIRED: tipoRispostaOCSP = "sigRequired"; break;
                case OCSPResponseStatus.UNAUTHORIZED: tipoRispostaOCSP = "unauthorized"; break;
                default: tipoRispostaOCSP = "unauthorized";
        }
        return tipoRispostaOCSP;
    }
    public int getResponseStatus()
    {
            return oCSPResp.getStatus();
    }
    public BasicOCSPResp getBasicOcspResponse()
    {
            return this.basicOCSPResp;
    }
    public OCSPResp getFullOcspResponse()
    {
        return this.oCSPResp;
    }
    public RespID getResponderID()
    {
            return responderID;
    }
    
    public String getResponderIDtoString()
    {
    	if (responderID == null)
		{
            return null;
        }
    	// ResponderID is a tagged choice: tag 1 holds the responder's distinguished name, the
    	// other case holds the key hash, shown through the octet string's toString.
    	if(((ASN1TaggedObject)responderID.toASN1Primitive().toASN1Primitive()).getTagNo() == 1)
        {
    		return X500Name.getInstance(((ASN1TaggedObject)responderID.toASN1Primitive().toASN1Primitive()).getBaseObject()).toString();
        }
        else
        {
        	return ASN1OctetString.getInstance(((ASN1TaggedObject)responderID.toASN1Primitive().toASN1Primitive()).getBaseObject()).toString();
        }
    }
    public Date getProducedAt()
    {
            return this.basicOCSPResp.getProducedAt();
    }
    
    /**
     * Returns the ASN.1 text of the whole tagged responder ID, whichever choice it holds.
     */
    public String getName()
    {
            return this.responderID.toASN1Primitive().toASN1Primitive().toString();
    }
    
    /**
     * Returns the DER encoding of the whole tagged responder ID, not only the inner key hash
     * octets.
     */
    public byte[] getKeyHash() throws IOException
    {
    	return responderID.toASN1Primitive().toASN1Primitive().getEncoded();
    }
    
    public SingleResp getSingleResponse()
    {
            return this.singleResp;
    }
    
    /**
     * In a requested certificate revocationdata response if the Archive Cutoff extension is 
     * present its value shall indicate the earliest time after which the revocationdata 
     * provider keeps revocation information in its records.
     * This date is inserted by the revocation data provider into the corresponding single OCSP
     * response of a target certificate as a X.509 extension. The revocationDate element shall 
     * not be contained in the Validation Data type.
     * Otherwise the revocation data response considered as unknown about whether the indexed
     * signed entities are revoked at the signature creation time.
     * @return la data di archive cutoff, o null se assente o non leggibile
     */
    public Date getArchiveCutoff()
    {
    	try {
    	    // The extension is read from the matched single response, not from the basic response.
    	    Extension extension = singleResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
    	    if (extension == null) {
    	        return null;
    	    }
    	    // The encoding keeps the OCTET STRING tag and length, so it is parsed back to an octet
    	    // string and its contents are then read as a GeneralizedTime.
    	    byte[] oct = extension.getExtnValue().getEncoded();
    	    if (oct == null) {
    	        return null;
    	    }
    	    ASN1OctetString dos = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(oct));
    	    Date d = null;
    	    ASN1GeneralizedTime x = ASN1GeneralizedTime.getInstance(new ASN1InputStream(new ByteArrayInputStream(dos.getOctets())).readObject());
    	    if (null == x) {
    	        return null;
    	    }
    	    d = x.getDate();
    	   
    	    return d;
        
    	} catch (Exception e) {
			// Any decoding failure is logged and ends in a null return, the same result as an
			// absent extension.
			logger.error(e.getMessage(), e);
    	}
    	
    	return null;
    }
    
    /**
     * Verifies if the validity infomation of a validation data response is available and 
     *  trustworthy for a certificate expired and when the revocation data is available up to the signature creation time
     *  DIFFERENZA :  EXPIRED CRT TOO OLD
     * @param certificateToCheck
     * @return int 
     * @throws CapiException 
     */

    public int warningArchiveCutoff(Certificate certificateToCheck) throws CapiException
    {
   		// Only a good status can carry this warning; revoked or unknown entries return 0 without
   		// looking at the certificate.
   		if(singleResp.getCertStatus() != CertificateStatus.GOOD)
    	{
    		return 0;
    	}
        
        try
        {
        	// controllo validità
        	certificateToCheck.isValid();
        	// Reaching this line means isValid found the certificate inside its validity period,
        	// so no cutoff check is needed.
        	return 0;
        }
        catch(CertificateExpiredException e)
        {
        	// The same pattern formats notAfter and parses it back, so both uses must stay
        	// identical.
        	String pattern = "yyyyMMddHHmmss";
          // Tratta il caso in cui il certificato è scaduto
   			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    		Date archivioCutoff = getArchiveCutoff();
    		// An expired certificate whose response has no archive cutoff gives warning 3.
    		if(archivioCutoff == null)
    			return OCSP_WITHOUT_ARCHIVE_CUTOFF;
    		Date veroDateTo = null;
	
    		String veroDate = certificateToCheck.getValidityNotAfter(pattern);
    		try {
    			veroDateTo = sdf.parse(veroDate);
    		} catch (ParseException e1) {
    			throw new CapiException("Certificate expiry date parsing exception", 30002);
    		}
	
    		// Example: notAfter one day after the cutoff gives compareTo 1 and no warning;
    		// notAfter one day before the cutoff gives -1 and warning 4.
    		if(veroDateTo.compareTo(archivioCutoff) >= 0)
    		{
    			return 0;
    		}
    		else
    			return OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD;
        	
        }
    	catch(CertificateNotYetValidException e)
    	{
    		// A not-yet-valid certificate gets no cutoff warning; any other CapiException from
    		// isValid is rethrown unchanged.
    		return 0;
    	}
    	catch(CapiException e)
    	{
    		throw e;
    	}
    }
    
    /**
     * Ritorna lo stato del certificato
     * 
     * @return 0 se il certificato è valido, 1 se il certificato è revocato, 2 se gliocsp status è unknown
     */
    public int getCertStatus()
    {
    	
    	// The initial -1 is never returned, because every branch below assigns 0, 1 or 2.
    	int resut=-1;
		CertificateStatus cstatus = singleResp.getCertStatus();
    	// BouncyCastle represents a good status as null, so this is a reference check and the
    	// getClass call below runs only for non-null statuses.
    	if (cstatus ==  CertificateStatus.GOOD)
            resut=0;
    	       	
		else{
			logger.debug("OCSP certificate status: " + cstatus.getClass().getName());
			// A status type that is neither revoked nor unknown is also reported as 2.
			if (cstatus instanceof RevokedStatus ){
			            logger.info("OCSP certificate status: OCSP status revoked");
			            logger.info("OCSP Revocation time:" + ((RevokedStatus) cstatus).getRevocationTime());
			            resut=1;
			        }
			else if(cstatus instanceof UnknownStatus){
			            logger.info("OCSP status unknown");
			            resut=2;
			}
			else
				resut=2;
			
		}
		
		return resut;
    }
    
    public String getCertStatusName()
    {
        int status = getCertStatus();
        // Any code other than 0 or 1, including 2, is named unknown.
        String ret = "unknown";
        if(status == 0)
        {
        	ret = "good";
        }
        else if(status == 1)
        {
        	ret = "revoked";
        }
        
        return ret;
    }
    public Date getThisUpdate()
    {
            return singleResp.getThisUpdate();
    }
    public Date getNextUpdate()
    {
            return singleResp.getNextUpdate();
    }
    
    public CrlID getCrlID() throws IOException
    {
    	Extension ext = singleResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_crl);
    	// Only an absent extension yields null; malformed content makes the parsing below throw to
    	// the caller.
    	byte[] content = ext == null ? null : ext.getExtnValue().getEncoded();
    	if(content == null)
    	{
    		return null;
    	}
    	// Same unwrapping as in getArchiveCutoff: the encoded OCTET STRING is parsed back and its
    	// contents are read as a CrlID sequence.
    	ASN1OctetString asn1Primitive = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(content));
    	return CrlID.getInstance(ASN1Sequence.getInstance(new ASN1InputStream(new ByteArrayInputStream(asn1Primitive.getOctets())).readObject()));
    }
    
    public byte[] getNonce()
    {
    	OCSPResponse ret = this;
    	// The nonce is read from the basic response, not the single response; the returned bytes
    	// are the DER encoding of the extension's OCTET STRING, tag and length included.
    	Extension n = ret.getBasicOcspResponse().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    	if(n==null)
    		return null;
    	if(n.getExtnValue()!=null)
        {
    		try {
    			return (n.getExtnValue().getEncoded());
            } catch (IOException e) {
            	logger.warn("Impossibile recuperare il nonce : " + e.getMessage(), e);
            }
        }
    	return null;
    }
    
    public String getReasonCodeName() throws IOException
    {
    	String toRet = null;
    	CertificateStatus cstatus = singleResp.getCertStatus();
    	if (cstatus ==  CertificateStatus.GOOD)
            toRet = null;
        else if (cstatus instanceof RevokedStatus )
        {
        	// The reason number is turned into a CRLReason and its text; good and unknown statuses
        	// give null.
        	toRet = CRLReason.lookup(((RevokedStatus) cstatus).getRevocationReason()).toString();
        }
        else if(cstatus instanceof UnknownStatus)
        {
            toRet = null;
        }
    	return toRet;
    }
    
	public int getReasonCode()
	{
		// -1 stands for no reason: a good, unknown or any other non-revoked status.
		int toRet = -1;
		CertificateStatus cstatus = singleResp.getCertStatus();
		if (cstatus == CertificateStatus.GOOD)
		{
			toRet = -1;
		}
		else if (cstatus instanceof RevokedStatus)
		{
			// The raw CRLReason number, for example 1 for keyCompromise, which
			// OCSPX509StatusValidator maps to a name.
			toRet = ((RevokedStatus) cstatus).getRevocationReason();
		}
		else if (cstatus instanceof UnknownStatus)
		{
			toRet = -1;
		}
		return toRet;
	}
    
    public Date getRevocationTime() throws ParseException {
        // Only a revoked status carries a time; every other status gives null.
        Date toRet = null;
        CertificateStatus cstatus = singleResp.getCertStatus();
        if (cstatus ==  CertificateStatus.GOOD)
            toRet = null;
        else if (cstatus instanceof RevokedStatus ){
            toRet = ((RevokedStatus) cstatus).getRevocationTime();
        }
        else if(cstatus instanceof UnknownStatus){
            toRet = null;
        }
        
        return toRet;
    }
    
 	/**
 	 * Builds a comparable ASN.1 form of a CertID. When the hash AlgorithmIdentifier carries an
 	 * explicit NULL parameter, the sequence is rebuilt with absent parameters and the same issuer
 	 * name hash, issuer key hash and serial number. Otherwise the CertID's own encoding is
 	 * returned. A SHA-1 CertID with NULL parameters and one without parameters therefore become
 	 * equal under equals.
 	 */
 	public static ASN1Primitive certificateIDToASN1Primitive(CertificateID certificateID2)
 	{
 		// se i parameters dell'hash algorithm sono DERNull, l'AlgorithmIdentifier viene ricostruito senza parameters
 		if (certificateID2.toASN1Primitive().getHashAlgorithm().getParameters() instanceof DERNull)
 		{
 			ASN1EncodableVector respASN1Vector = new ASN1EncodableVector();
 			respASN1Vector.add(new AlgorithmIdentifier(certificateID2.toASN1Primitive().getHashAlgorithm().getAlgorithm(), null));
 			respASN1Vector.add(certificateID2.toASN1Primitive().getIssuerNameHash());
 			respASN1Vector.add(certificateID2.toASN1Primitive().getIssuerKeyHash());
 			respASN1Vector.add(certificateID2.toASN1Primitive().getSerialNumber());
 			return new DERSequence(respASN1Vector);
 		} else
 		{
 			return certificateID2.toASN1Primitive().toASN1Primitive();
 		}
 	}
}
