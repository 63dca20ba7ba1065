package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.Base64InputFilter;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.PEMInputFilter;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

/**
 * Wraps one parsed X.509 CRL and answers lookups on it. Every reading failure is turned into a
 * CapiException, mostly with code 31000.
 */
public class CRL {

	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Values of the reasonCode entry extension. getReasonCode returns the stored value as is, so
	 * numbers not listed here can also come back. The value 7 is unused in the standard, so it has
	 * no constant.
	 */
	public final static int reason_unspecified = 0;
	public final static int reason_keyCompromise = 1;
	public final static int reason_caCompromise = 2;
	public final static int reason_affiliationChanged = 3;
	public final static int reason_superseded = 4;
	public final static int reason_cessationOfOperation = 5;
	public final static int reason_certificateHold = 6;
	public final static int reason_removeFromCRL = 8;
	public final static int reason_privilegeWithdrawn = 9;
	public final static int reason_aACompromise = 10;
   
	/**
	 * One factory is shared by all instances. If the lookup fails, it stays null and every later
	 * parse fails inside load.
	 */
	private static CertificateFactory certificateFactory;
	static {
		try{
			certificateFactory = CertificateFactory.getInstance("X.509");
		}catch(CertificateException e){
		}
	}
	
	private X509CRL crl = null;

	
	/**
	 * Starts empty rather than null. Only setDownloadedUrl changes it.
	 */
	private String downloadedUrl= "" ;
	
	/**
	 * Instantiates a new CRL.
	 *
	 * @param crl the crl
	 * @deprecated Use {@link CRL#CRL(InputStream)} instead
	 */
	@Deprecated
	public CRL(byte[] crl)throws CapiException{
		InputHandler ch = null;
		try {
			// A CapiException from loading passes through unchanged. Any other failure becomes
			// code 31000. The handler is closed in every case.
			ch = DataHandlerBuilder.get().setBytes(crl).buildInput();
			load(ch);
			
		} catch (CapiException e){
			throw e;
			
		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			
			throw new CapiException("CRL format unknown or not implemented", 31000);
		} finally {
			Util.closeQuietly(ch);
		}
	}
	/**
	 * Instantiates a new CRL.
	 *
	 * @param is the stream with the crl
	 */
	public CRL(InputStream is)throws CapiException{

		InputHandler ch = null;
		try {
			// A CapiException from loading passes through unchanged. Any other failure becomes
			// code 31000. The handler is closed in every case.
			ch = DataHandlerBuilder.get().setInputStream(is).buildInput();
			load(ch);

		} catch (CapiException e) {
			throw e;

		} catch (Exception e){
			logger.debug(e.getMessage(), e);

			throw new CapiException("CRL format unknown or not implemented", 31000);
		} finally {
			Util.closeQuietly(ch);
		}
	}

	private void load (InputHandler ch)throws CapiException{
		try {
			// The first byte is peeked from its own stream. Parsing asks for a new one, so the
			// peek consumes nothing that the parser needs.
			int first = ch.getInputAsNewStream().read();

			boolean isPem = false;
			boolean isDer = false;

			// The flags are named the other way round from what they select. A first byte of 0x30
			// ('0') gets no filter and is parsed as raw DER. A '-' gets the PEM filter. Any other
			// byte, including -1 on empty input, gets the Base64 filter.
			if (first == '0'){
				// 0x30 is the DER SEQUENCE tag, so the data is read as it is
				isPem = true;
			} else if (first == '-'){
				// In the PEM format we have a header of N - at the beginning, then the ASCII encoded DER, then another N - in the footer
				isDer = true;
			}

			if (isPem == false && isDer == false){
				// Assuming it's a base64 and so encountered anything except 0 or -
				ch.addFilter(new Base64InputFilter());
			} else if (isDer == true){
				ch.addFilter(new PEMInputFilter());
			}

			crl = (X509CRL)certificateFactory.generateCRL(ch.getInputAsNewStream());
			// Any exception from reading the issuer is raised here, inside the try, so
			// construction fails with code 31000 instead of a later call failing.
			@SuppressWarnings("unused")
			X500Principal dummy = crl.getIssuerX500Principal();
		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("CRL format unknown or not implemented", 31000);
		}

	}

	/**
	 * Gets the encoded crl in base 64.
	 *
	 * @return the encoded
	 */
	public String getEncoded() throws CapiException{
		try{
			// The 31003 thrown here is caught below, so every failure leaves as code 31000.
			if (crl == null){
				throw new CapiException("Internal error", 31003);
			}
			return Util.base64EncodeStr(crl.getEncoded());
		}catch(Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * Internal use only. Get the internal crl instance.
	 *
	 * @return the internal crl
	 */
	public X509CRL getInternalCRL() {
		return crl;
	}

	public byte[] getDEREncoded() throws CapiException{
		try{
			// The 31003 thrown here is caught below, so every failure leaves as code 31000.
			if (crl == null){
				throw new CapiException("Internal error", 31003);
			}
			return crl.getEncoded();
		}catch(Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * Gets the Issuing DP (DistributionPoint).
	 *
	 * @return the Issuing Dp's of CRL
	 */
	@SuppressWarnings("deprecation")
	public LinkedList<String> getIdps() throws CapiException{

		try{
			// The extension value is DER wrapped in an OCTET STRING, so it is unwrapped before the
			// IssuingDistributionPoint is read.
			byte[] value = crl.getExtensionValue(Extension.issuingDistributionPoint.getId());
			if (value == null){
				logger.debug("CRL Issuing DP extension not found");
				// Null means the CRL has no Issuing DP. An empty list means it has one without
				// names.
				return null;  // Extension not included in CRL
			}
			ASN1OctetString oct = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(value));
			ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
			IssuingDistributionPoint idp = IssuingDistributionPoint.getInstance(aIn.readObject());
			if(idp == null)
				return null; // return null if extension not found

			DistributionPointName dpn = idp.getDistributionPoint();
			GeneralNames gns = (GeneralNames)dpn.getName();
			GeneralName[] names = gns.getNames();
			LinkedList<String> vdpNames = new LinkedList<String>();
			for(int i=0; i< names.length; i++){
				// URIs and directory names are turned into plain strings. Other name types keep
				// GeneralName's own text form.
				if(names[i].getTagNo() == GeneralName.uniformResourceIdentifier)
					vdpNames.add( ((ASN1String)names[i].getName()).getString());
				else if(names[i].getTagNo() == GeneralName.directoryName)
					vdpNames.add(((X500Name)names[i].getName()).toString());
				else
					vdpNames.add(names[i].toString());
			}

			return vdpNames;
		}catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Issuer name format alert", 31000);
		}
		
	}

	/**
	 * Gets the issuer distinguished name of CRL's issuer.
	 *
	 * @return the string representing the issuer distinguished name
	 */
	public String getIssuerDN()throws CapiException{
		try{
			X500Principal pname  = (crl.getIssuerX500Principal());
			return pname.getName();
		}catch (Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("Issuer name format alert", 31000);
		}
	}

	/**
	 * @return the date from the ExpiredCertsOnCRL extension,
	 * null if the CRL does not contain the extension
	 * @throws CapiException 
	 */
	public Date getExpiredCertsOnCRL() throws CapiException {
		Date res = null;
		
		try{
			// Extension OID for ExpiredCertsOnCRL. Its value is a GeneralizedTime inside an OCTET
			// STRING.
			byte[] value = crl.getExtensionValue("2.5.29.60");
			if(value == null){
				return null;
			}
			ASN1OctetString oct = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(value));
			ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
			ASN1GeneralizedTime gt = ASN1GeneralizedTime.getInstance(aIn.readObject());
			if(gt == null)
				return null;
			res = gt.getDate();
		}catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("extension ExpiredCertsOnCRL alert", 31000);
		}
	
		return res;
	}

	/**
	 * Checks the Issuing DP (DistributionPoint).
	 * 
	 * @param dpNameValue Value of Certificate DP Extension
	 * @param certificateIsCA 
	 * @return true CRL is valid for certificate
	 */
	@SuppressWarnings("deprecation")
	public boolean checkIssuingDistributionPoint(String dpNameValue, boolean certificateIsCA) throws CapiException {
		try {
			byte[] value = crl.getExtensionValue(Extension.issuingDistributionPoint.getId());
			if(value == null){
				logger.debug("CRL Issuing DP extension not found");
				// Without an Issuing DP, this CRL is accepted for any distribution point and
				// certificate type.
				return true;  // Extension not included in CRL 
			}
			
			ASN1OctetString oct = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(value));
			ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
			IssuingDistributionPoint idp = IssuingDistributionPoint.getInstance(aIn.readObject());
			if(idp == null)
				return true; // return true if extension not found

			// Check onlyContainsUserCertificates/onlyContainsCACertificates
			if((idp.onlyContainsUserCerts() && !certificateIsCA)){
				logger.debug("CRL Issuing DP contains only user certificate match User certificate ");
			}else if((idp.onlyContainsCACerts() && certificateIsCA)){
				logger.debug("CRL Issuing DP contains only CA certificate match CA certificate ");
			}else if(!idp.onlyContainsUserCerts() && !idp.onlyContainsCACerts()){
				logger.debug("CRL Issuing DP is not restricted to user or CA certificates");
			}else{
				logger.debug("CRL not valid: CRL Issuing DP onlyContainsUserCerts is " + 
						idp.onlyContainsUserCerts() + " and mismatch certificate type");
				return false;
			}
			
			// match Issuing Dp
			DistributionPointName dpn = idp.getDistributionPoint();
			GeneralNames gns = (GeneralNames)dpn.getName();
			GeneralName[] names = gns.getNames();
			Vector<String> vdpNames = new Vector<String>();
			vdpNames.setSize(0);
			for(int i=0; i< names.length; i++){
				if(names[i].getTagNo() == GeneralName.uniformResourceIdentifier)
					vdpNames.addElement( ((ASN1String)names[i].getName()).getString());
				else if(names[i].getTagNo() == GeneralName.directoryName)
					vdpNames.addElement(((X500Name)names[i].getName()).toString());
				else 
					vdpNames.addElement(names[i].toString());
			}
			String[] cdpNames = new String[vdpNames.size()];
			for(int i=0; i<cdpNames.length; i++)
				cdpNames[i] =  (vdpNames.elementAt(i));
			logger.debug("Checking validity of Certificate DP: "+ dpNameValue);
			for(int i=0; i<cdpNames.length; i++){
				logger.debug("Verifying CRL Issuing DP: "+ cdpNames[i]);
				// Names must match whole and ignoring case. Only the Issuing DP names are
				// compared, never the CRL issuer.
				if( (cdpNames[i].compareToIgnoreCase(dpNameValue)) == 0){
					logger.debug("Found CRL Issuing DP matching Certificate DP");
					return true;
				}
			}
			logger.debug("CRL not valid: Not found CRL Issuing DP matching Certificate DP.");
			return false; // only if CRLIssuingDp is present and Certificate DP is not found
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("exception checking IssuingDistributionPoint", 31000);
		}
	}

	/**
	 * Checks if CRL can be used for given certificate.
	 * 
	 * @param cert
	 * @param validationTime
	 * @return
	 * @throws CapiException
	 */
	public boolean canUseFor(Certificate cert, Date validationTime) 
									throws CapiException{
		
		// Returns false unless the date, issuer and distribution point checks below all pass.
		boolean result = false;
		// Get CDP
		String[] arrCDP = cert.getCdpURLs();

		Date chkDate = new Date();
		if(validationTime != null)
			chkDate = validationTime;

		// CRL must be issued after the certificate
		if(crl.getThisUpdate().after(cert.getInternalCert().getNotBefore())){
			// The check is rejected when chkDate is not strictly between thisUpdate and
			// nextUpdate, unless the CRL was issued after chkDate. A chkDate equal to thisUpdate
			// is rejected.
			if( !(chkDate.after(crl.getThisUpdate()) && chkDate.before(crl.getNextUpdate())) &&
					!crl.getThisUpdate().after(chkDate))
				return result;
		}else{
			return result;
		}
		
		// Check ISSUER DN VAL
		X500Principal certIssuerVal = cert.getInternalCert().getIssuerX500Principal();
		X500Principal crlIssuerVal = crl.getIssuerX500Principal();

		// Issuers are compared by their full distinguished names
		if(certIssuerVal == null || !certIssuerVal.equals(crlIssuerVal))
			return result;
		
		// A certificate with no CDP is refused here, even if the CRL has no Issuing DP.
		if(arrCDP == null)
			return result;
		
		// One matching CDP is enough. A failing IDP parse throws instead of trying the next CDP.
		for(String cdp : arrCDP){
			if(checkIssuingDistributionPoint(cdp, cert.getBasicConstraints()))
				return true;
		}
		
		return result;
	}
	
	/**
	 * Checks if CRL can be used for given certificate.
	 * 
	 * @param cert
	 * @param validationTime
	 * @return
	 * @throws CertificateEncodingException
	 * @throws CapiException
	 */
	public boolean canUseFor(X509Certificate cert, Date validationTime) 
								throws CertificateEncodingException, CapiException{
		
		// The certificate is re-encoded into the library wrapper. An encoding failure propagates
		// as CertificateEncodingException.
		return canUseFor(new Certificate(cert.getEncoded()), validationTime);
	}

	/**
	 * Checks if a certificate is revoked.
	 *
	 * @param certSerialNumber the certificate serial number
	 * @return true, if is revoked
	 */
	public boolean isRevoked(BigInteger certSerialNumber) throws CapiException{

		if(certSerialNumber == null){
			throw new CapiException("Null parameters", 1001);
		}

		try{

			// The lookup is by serial number only. Two issuers with the same serial cannot be told
			// apart here.
			X509CRLEntry entry = crl.getRevokedCertificate(certSerialNumber);

			if (entry == null){
				return false;
			} else {
				return true;
			}
		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * Checks if a certificate is revoked.
	 *
	 * @param certificate the certificate
	 * @return true, if is revoked
	 */
	public boolean isRevoked(byte[] certificate) throws CapiException{

		if(certificate == null){
			throw new CapiException("Null parameters", 1001);
		}

		try{
			Certificate cert = new Certificate(certificate);
			return crl.isRevoked(cert.getInternalCert());
			
		} catch (CapiException e){
			logger.debug(e.getMessage(), e);	
			throw e;
			
		} catch (Exception e){
			logger.debug(e.getMessage(), e);

			throw new CapiException("CRL format alert", 31000);
		}
	}
	
	
	/**
	 * For a listed certificate, it counts as revoked only from its revocation date onward. A null
	 * calcInstant, a missing date or a parse error all count as revoked. For an unlisted
	 * certificate that has expired, false requires notAfter to be on or after ExpiredCertsOnCRL.
	 * Otherwise it throws 31009 or 31012.
	 */
	public boolean isRevokedAccordingToDigitPA(byte[] certificate, Date calcInstant) throws CapiException{
		boolean res = false;
		Date expOnCrl;
		
		if(isRevoked(certificate)){
	    	try{
	        	res = true;
				Certificate cert = new Certificate(certificate); 
			    String crlRevDateStr = this.getRevocationDate(cert.getSerialNumber());
			    Date crlRevokeDate = Util.parseDate(crlRevDateStr, "yyyyMMddHHmmss");
			    if( 	calcInstant == null || 
			    		crlRevokeDate == null || 
			    		calcInstant.compareTo(crlRevokeDate) >= 0)
			    	res = true;
			    else
			    	res = false;
	        }catch(Exception er){
	        	// errori di parsing del crldDate
	        	logger.debug("[doWork] No valid revocation date specified");
	        	
	        	res = true;
	        }

		}
		else{//il certificato non viene trovato nella CRL
			//potrebbe essere perchè scaduto
			//verifico che il CRL Reset sia successivo alla data di scadenza del certificato 
			Certificate cert = null;
			try{
				cert = new Certificate(certificate);
				// The certificate is valid or not yet valid, so not being listed on the CRL is
				// taken as not revoked.
				cert.isValid();		
				
				return res;	// la verifica ha dato esito positivo	
				
			}catch(CertificateExpiredException ce){
				
				//recupero la data di scadenza certificata dal reset della CRL
				final String DATE_FORMAT = "yyyyMMddHHmmss";
				// The same pattern formats and parses notAfter, so the comparison works at
				// one-second precision.
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				
		    	try{
			        expOnCrl = getExpiredCertsOnCRL();
		    	}catch(Exception e){
		    		throw new CapiException("CRL ExpiredCertsOnCRL parsing exception",31003);
		    	}
		    	
		    	if(expOnCrl == null) {
		    		//la CRL non fornisce la data di scadenza certificata 
		    		throw new CapiException("Certificate expired, CRL without expired certs", 31009);
		    	}
		    		
		    	String notAfter = cert.getValidityNotAfter(DATE_FORMAT);
		    	Date notAfterDate;
		    	
		    	try{
		    		notAfterDate = sdf.parse(notAfter);
		    	}catch(ParseException e){
		    		throw new CapiException("Certificate expiry date parsing exception",30002);
		    	}
		    	
		    	if(notAfterDate.compareTo(expOnCrl) >= 0)
		    		return res;
		    	else
		    		throw new CapiException("Certificate has expired before the date in extension ExpiredCertsOnCRL ", 31012);
		    	
		    	
			}catch(CertificateNotYetValidException e){
				
				return res;
			}catch(CapiException e){
				
				throw e;
			}
		}

		return res;	
} 

	/**
	 * Get's a string representation of this CRL's 'ThisUpdate' property.
	 *
	 * @param timeFormat the time format
	 * @return the serialized this update
	 */
	public String getThisUpdate(String timeFormat) throws CapiException{

		Date time;

		try {
			time = crl.getThisUpdate();

			return Util.formatDate(time, timeFormat);

		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * Gets the string representation of this CRL's 'nextUpdate' property.
	 *
	 * @param timeFormat the time format
	 * @return the serialized next update
	 */
	public String getNextUpdate(String timeFormat) throws CapiException{

		Date time;

		try {

			time = crl.getNextUpdate();
			if (time == null){
				return null;
			}
			return Util.formatDate(time, timeFormat);

		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * Verify the CRL's signature with the given certificate.
	 *
	 * @param signerCertificate the signer certificate
	 */
	public void verify(byte[] signerCertificate) throws CapiException{

		if(signerCertificate == null){
			throw new CapiException("Null parameters", 1001);
		}

		try{
			Certificate cert = new Certificate(signerCertificate);
			
			//servirebbe anche un controllo che la AKI associata alla CRL sia uguale alla SKI del certificato 
			
			
			String issuer = crl.getIssuerX500Principal().getName(X500Principal.RFC2253);
			// X500Principal.getName() defaults to RFC 2253, so both names use one format before
			// the case-insensitive comparison.
			String subject = cert.getInternalCert().getSubjectX500Principal().getName();
			
			if(!(issuer.equalsIgnoreCase(subject))){
				logger.debug("issuer: " + issuer);
				logger.debug("subject: " + subject);
				throw new CapiException("IssuerDN does not match", 31002);	
			}
			
			PublicKey key = cert.getPublicKey();
			// Only a SignatureException means a bad signature, but every other failure here is
			// also reported as 31001.
			crl.verify(key);
		} catch (CapiException e){	
			logger.debug(e.getMessage(), e);
			throw e;
			
		} catch (SignatureException se){
			logger.debug(se.getMessage(), se);
			throw new CapiException("The signature is not valid", 31001);
		} catch (Exception e){
            logger.debug(e.getMessage(), e);
			throw new CapiException("The signature is not valid", 31001);
		}
	}

	/**
	 * List revoked certificates.
	 *
	 * @return the revoked certificates
	 */
	public BigInteger[] listCertificates() throws CapiException{

		try{
			Set<?> set =  crl.getRevokedCertificates();

			// Returns an empty array, never null, when the CRL lists no entries.
			if (set == null || set.isEmpty()){
				return new BigInteger[0];
			}

			Object[] entries = set.toArray();

			BigInteger[] crls = new BigInteger[entries.length];

			for (int i = 0; i < entries.length; i++){
				crls[i] = ((X509CRLEntry)entries[i]).getSerialNumber();
			}

			return crls;
		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * List revoked certificates.
	 *
	 * @param fieldSeparator the field separator
	 * @return the revoked certificates
	 */
	public String[] listCertificates(char fieldSeparator) throws CapiException{

		try{
			logger.debug("CRL:listCertificates:getRevokedCertificates");
			Set<?> set =  crl.getRevokedCertificates();
			logger.debug("CRL:listCertificates:set null ?");
			if (set == null || set.isEmpty()){
				return new String[0];
			}
			logger.debug("CRL:listCertificates:set not null");
			Object[] entries = set.toArray();

			String[] crls = new String[entries.length];

			// One buffer is reused and cleared for each entry. Each row is serial in hex,
			// revocation date and reason code, each followed by the separator, so with ';' every
			// row ends in ';'.
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < entries.length; i++){

				X509CRLEntry entry = (X509CRLEntry)entries[i];

				buff.setLength(0);

				buff.append(Util.bigIntToHexStr(entry.getSerialNumber()));
				buff.append(fieldSeparator);

				// Both lookups go back to the CRL by serial, so each entry is found three times.
				buff.append(getRevocationDate(entry.getSerialNumber()));
				buff.append(fieldSeparator);

				buff.append(getReasonCode(entry.getSerialNumber()));
				buff.append(fieldSeparator);

				crls[i] = buff.toString();
			}

			return crls;
		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * Get the revocation date of a revoked certificate.
	 *
	 * @param certSerialNumber the cert serial number
	 * @return the revocation date
	 */
	public String getRevocationDate(BigInteger certSerialNumber) throws CapiException{
		//	validate params
		if(certSerialNumber == null){
			throw new CapiException("Null parameters", 1001);
		}

		try{
			X509CRLEntry entry = crl.getRevokedCertificate(certSerialNumber);

			if (entry == null){
				throw new CapiException("Cert is NOT revoked", 31004);
			}

			Date time = entry.getRevocationDate();

			return Util.formatDate(time, null);	
		} catch (CapiException e){
			logger.debug(e.getMessage(), e);
			throw e;
			
		} catch (Exception e){
			logger.debug(e.getMessage(), e);
			
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * Gets the reason code.
	 *
	 * @param certSerialNumber the cert serial number
	 * @return the reason code
	 */
	public int getReasonCode(BigInteger certSerialNumber) throws CapiException{
		//	validate params
		if(certSerialNumber == null){
			throw new CapiException("Null parameters", 1001);
		}

		try{
			X509CRLEntry entry = crl.getRevokedCertificate(certSerialNumber);

			if (entry == null){
				throw new CapiException("Cert is NOT revoked", 31004);
			}
			
			// A missing reasonCode extension is reported as reason_unspecified (0), not as an
			// error.
			if(entry.hasExtensions() == false)
				return reason_unspecified;

			byte[] extension = entry.getExtensionValue(Extension.reasonCode.getId());
			if(extension == null)
				return reason_unspecified;
			
			ASN1Enumerated aEnumerated = (ASN1Enumerated)X509ExtensionUtil.fromExtensionValue(extension);
			
			return aEnumerated.getValue().intValue();
			
			
		}catch(Exception e){

			logger.debug(e.getMessage(), e);

			throw new CapiException("CRL format alert", 31000);
		}
	}

	@Override
	public String toString(){

		String lineSep = System.getProperty("line.separator");

		String ret = null;

		// A failure in getIssuerDN leaves ret null, so this method can return null.
		try{
			ret = "CRL " + crl.getType() + " version " + crl.getVersion() + lineSep +
				"Signature Algorithm: " + crl.getSigAlgName() + lineSep +
				"Issuer: " + getIssuerDN() + lineSep +
				"this update: " + Util.formatDate(crl.getThisUpdate(), "EEE, d MMM yyyy HH:mm:ss z") + lineSep +
				"next update: " + Util.formatDate(crl.getNextUpdate(), "EEE, d MMM yyyy HH:mm:ss z") + lineSep +
				((crl.getRevokedCertificates() == null || crl.getRevokedCertificates().isEmpty()) ? 0 : crl.getRevokedCertificates().size()) + " revoked certificates" + lineSep;
		}catch (CapiException e){

			logger.debug(e.getMessage(), e);

		}

		return ret;
	}
	
	
	public String getDownloadedUrl(){
		return downloadedUrl;
	}
	
	public void setDownloadedUrl(String downloadedUrl){
		this.downloadedUrl = downloadedUrl;
	}
}
