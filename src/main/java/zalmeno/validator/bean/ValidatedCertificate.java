/*
 * Turns a certificate into display-ready fields and carries its validation status for reporting.
 * newInstance reads the certificate once, formatting the validity dates in a chosen time zone and
 * flattening key usage, distribution points, policies, QC statements, access info and key
 * identifier into strings, lists and maps. Revocation, trust and validity flags live in a lazily
 * created CertificateStatus: setters create it on first use, while most status getters throw
 * CapiException 30005 until some setter has run, so status must be written before it is read.
 * Messages and validity checks come from ValidatedBean.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.x509status.CertificateStatus;
import zalmeno.validator.x509status.CrlBean;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.qc.QcKnown;
import it.sellatec.ellips.capi.core.qc.QcSimple;
import it.sellatec.ellips.capi.core.qc.QcStatement;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.util.encoders.Hex;

/**
 * This bean contains information in a human readable format
 * 
 *
 */
public class ValidatedCertificate extends ValidatedBean
{
	/**
	 * Serial number as produced by Util.bigIntToHexStr in newInstance.
	 */
	private String certSerial = null;
	
	/**
	 * Validity start and end (next field) are text in the pattern dd/MM/yyyy HH:mm:ss zzz when
	 * filled by newInstance, rendered in the time zone given to it.
	 */
	private String certNotBefore = null;
	
	private String certNotAfter = null;
	
	private String certSubject = null;
	
	private String certIssuer = null;
	
	private String certName = null;
	
	/**
	 * Filled only through setIssuer; newInstance leaves it null.
	 */
	private ValidatedCertificate issuer;
	
	/**
	 * Created by the first status setter call, or by getInvalidityReason; while it is null, most
	 * status getters throw.
	 */
	private CertificateStatus certStatus = null;
	
	private Certificate cert = null;
	
	/**
	 * Held here rather than in certStatus, so its getter works before any status is set even
	 * though it declares CapiException.
	 */
	private boolean rsVerified=false;
	
	private int version;
	
	/**
	 * Both fingerprints hold the value returned by getFingerprint for the SHA-1 and SHA-256 digest
	 * names.
	 */
	private String fingerPrintSha1;
	
	private String fingerPrintSha256;
	
	private String signatureAlgorithm;
	
	private String subjectPublicKey;
	
	private List<String> keyUsageList;
	
	private List<String> cdpUrlList;
	
	private List<String> policyList;
	
	/**
	 * Keyed by the statement type name for known statements or by the OID otherwise; each value is
	 * the statement value.
	 */
	private Map<String,String> qcStatements;
	
	private List<String> authorityInfoAccess;
	
	private String subjectKeyId;
	
	public ValidatedCertificate() {}
	
	@JsonIgnore
	public Certificate getCert()
	{
		return cert;
	}

	public void setCert(Certificate cert)
	{
		this.cert = cert;
	}
	
	public String getCertSerial()
	{
		return certSerial;
	}
	
	public void setCertSerial(String serial)
	{
		this.certSerial = serial;
	}
	
	public String getCertNotBefore()
	{
		return certNotBefore;
	}
	
	public void setCertNotBefore(String notBefore)
	{
		this.certNotBefore = notBefore;
	}
	
	public String getCertNotAfter()
	{
		return certNotAfter;
	}
	
	public void setCertNotAfter(String notAfter)
	{
		this.certNotAfter = notAfter;
	}
	
	public String getCertSubject()
	{
		return certSubject;
	}
	
	public void setCertSubject(String subject)
	{
		this.certSubject = subject;
	}
	
	public String getCertIssuer()
	{
		return certIssuer;
	}
	
	public void setCertIssuer(String issuer)
	{
		this.certIssuer = issuer;
	}
	
	/** Store the fully decoded issuer certificate when found**/
	public ValidatedCertificate getIssuer() {
		return this.issuer;
	}
	
	public void setIssuer(ValidatedCertificate issuerCert) {
		this.issuer = issuerCert;
	}
	
	public String getCertName()
	{
		return certName;
	}
	
	public void setCertName(String name)
	{
		this.certName = name;
	}
	
	/**
	 * Throws CapiException with code 30005 when no status setter has run yet; the same guard is
	 * repeated in the other status getters below.
	 */
	public boolean isCertRevoked() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getCertRevoked();
	}
	
	/**
	 * Creates the shared CertificateStatus if needed, so any status setter can be called first
	 * without losing values set by the others.
	 */
	public void setCertRevoked(boolean certRevoked) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setCertRevoked(certRevoked);
	}
	
	public boolean isCertTimeValid() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getCertTimeValid();
	}
	
	public void setCertTimeValid(boolean isCertTimeValid) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setCertTimeValid(isCertTimeValid);
	}
	
	public boolean isCertCorrupted() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getCertCorrupted();
	}
	
	public void setCertCorrupted(boolean isCertCorrupted) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setCertCorrupted(isCertCorrupted);
	}
	
	public boolean isCertTrusted() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getCertTrusted();
	}
	
	public void setCertTrusted(boolean isCertTrusted) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setCertTrusted(isCertTrusted);
	}
	
	public boolean isCertValid() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getCertValid();
	}
	
	public void setCertValid(boolean isCertValid) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setCertValid(isCertValid);
	}
	
	public boolean isRsVerified() throws CapiException {
		return rsVerified;
	}
	
	public void setRsVerified(boolean isRsVerified) {
		this.rsVerified = isRsVerified;
	}
	
	public Date getRevocationDate() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getRevocationDate();
	}
	
	public void setRevocationDate(Date date) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setRevocationDate(date);
	}
	
	public String getRevocationReason() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getRevocationReason();
	}
	
	public void setRevocationReason(String revocationReason) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setRevocationReason(revocationReason);
	}
	
	/**
	 * Unlike the other status getters, this one never throws: it creates an empty status when none
	 * exists and returns whatever that status reports.
	 */
	public String getInvalidityReason() throws CapiException {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		return certStatus.getInvalidityReason();
	}
	
	public void setInvalidityReason(String invalidityReason) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setInvalidityReason(invalidityReason);
	}	
	
	public String getCrlStatus() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getCrlStatus();
	}
	
	public void setCrlStatus(String crlStatus) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setCrlStatus(crlStatus);
	}
	
	public String getVerificationType() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getVerificationType();
	}
	
	public void setVerificationType(String verificationType) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setVerificationType(verificationType);
	}
	
	public CrlBean getCrlBean() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.getCrlBean();
	}
	
	public void setCrlBean(CrlBean crlBean) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setCrlBean(crlBean);
	}
	
	public boolean isCheckAnotherHelper() throws CapiException {
		if(certStatus == null)
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called", 30005);
		return certStatus.isCheckAnotherHelper();
	}
	
	public void setCheckAnotherHelper(boolean checkAnotherHelper) {
		if(certStatus == null)
			certStatus = new CertificateStatus();
		certStatus.setCheckAnotherHelper(checkAnotherHelper);
	}
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public String getFingerPrintSha1() {
		return fingerPrintSha1;
	}
	
	public void setFingerPrintSha1(String fingerPrintSha1) {
		this.fingerPrintSha1 = fingerPrintSha1;
	}
	
	public String getFingerPrintSha256() {
		return fingerPrintSha256;
	}
	
	public void setFingerPrintSha256(String fingerPrintSha256) {
		this.fingerPrintSha256 = fingerPrintSha256;
	}
	
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	
	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}
	
	public String getSubjectPublicKey() {
		return subjectPublicKey;
	}
		
	public void setSubjectPublicKey(String subjectPublicKey) {
		this.subjectPublicKey = subjectPublicKey;
	}
	
	public List<String> getKeyUsageList() {
		return keyUsageList;
	}
	
	public void setKeyUsageList(List<String> keyUsageList) {
		this.keyUsageList = keyUsageList;
	}
	
	public List<String> getCdpUrlList() {
		return cdpUrlList;
	}
	
	public void setCdpUrlList(List<String> cdpUrlList) {
		this.cdpUrlList = cdpUrlList;
	}
	
	public List<String> getPolicyList() {
		return policyList;
	}
	
	public void setPolicyList(List<String> policyList) {
		this.policyList = policyList;
	}
	
	public Map<String,String> getQcStatements() {
		return qcStatements;
	}
	
	public void setQcStatements(Map<String,String> qcStatements) {
		this.qcStatements = qcStatements;
	}
	
	public List<String> getAuthorityInfoAccess() {
		return authorityInfoAccess;
	}
	
	public void setAuthorityInfoAccess(List<String> authorityInfoAccess) {
		this.authorityInfoAccess = authorityInfoAccess;
	}
	
	public String getSubjectKeyId() {
		return subjectKeyId;
	}
	
	public void setSubjectKeyId(String subjectKeyId) {
		this.subjectKeyId = subjectKeyId;
	}
	
	/**
	 * Copies the certificate's fields in a fixed order inside one try; if any call throws
	 * CapiException, the fields filled before it are kept, the rest stay null or default, and the
	 * partly filled bean is still returned. A null time zone means Constants.DEFAULT_TIMEZONE. No
	 * status field is set here, so status getters still throw on the result until a setter is
	 * called.
	 */
	public static ValidatedCertificate newInstance(Certificate cert, TimeZone timezoneToApply) {
		ValidatedCertificate vCert = new ValidatedCertificate();
		try {
			// SimpleDateFormat is not thread-safe, so a new one is built per call; zzz prints the
			// zone's short name.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			if(timezoneToApply==null)
				df.setTimeZone(Constants.DEFAULT_TIMEZONE);
			else
				df.setTimeZone(timezoneToApply);
			
			// Set first so the bean keeps the source certificate even if a later step throws.
			vCert.setCert(cert);
			vCert.setCertIssuer(cert.getIssuerDN());
			vCert.setCertSubject(cert.getSubjectDN());
			// Dates come from the internal certificate and go through df, so the text reflects the
			// chosen zone rather than the JVM default.
			vCert.setCertNotAfter(df.format(cert.getInternalCert().getNotAfter()));
			vCert.setCertNotBefore(df.format(cert.getInternalCert().getNotBefore()));
			vCert.setCertSerial(Util.bigIntToHexStr(cert.getSerialNumber()));
			vCert.setCertName(cert.getName());
			vCert.setRsVerified(cert.isRsVerified());
			vCert.setVersion(cert.getVersion());
			vCert.setFingerPrintSha1(cert.getFingerprint("SHA-1"));
			vCert.setFingerPrintSha256(cert.getFingerprint("SHA-256"));
			vCert.setSignatureAlgorithm(cert.getSigAlgName());
			vCert.setSubjectPublicKey(cert.getSubjectPublicKeyInfo());
			
			vCert.setKeyUsageList(collectKeyUsage(cert));
			
			// Each optional list is set only when the source returns non-null, leaving the field
			// null otherwise; Arrays.asList wraps the array in a fixed-size list, so callers
			// cannot add to it.
			if(cert.getCdpURLs() != null)
				vCert.setCdpUrlList(Arrays.asList(cert.getCdpURLs()));
			
			// getPolicies is called with ';' as separator, once for the null test and again for
			// the value.
			if(cert.getPolicies(';') != null)
				vCert.setPolicyList(Arrays.asList(cert.getPolicies(';')));
			
			if(cert.getQCStatements() != null)
				vCert.setQcStatements(collectQcStatements(cert));
			
			if(cert.getAuthorityInfoAccess() != null)
				vCert.setAuthorityInfoAccess(Arrays.asList(cert.getAuthorityInfoAccess()));
			
			// Hex.encode yields lowercase hex characters; for example, bytes 0x1A 0x2B become
			// "1a2b".
			if(cert.getSubjectKeyIdentifier() != null)
				vCert.setSubjectKeyId(new String(Hex.encode(cert.getSubjectKeyIdentifier())));
			
		} catch (CapiException e) {
			// the fields filled so far are kept
		}
		
		return vCert;
	}
	
	/**
	 * Maps each set entry of the key usage array to its name by position; entries 0 and 1 set give
	 * [digitalSignature, nonRepudiation]. Returns an empty list, not null, when the certificate
	 * has no key usage extension.
	 */
	private static List<String> collectKeyUsage(Certificate cert) {
		List<String> keyUsage = new ArrayList<String>();
		boolean ku[] = cert.getInternalCert().getKeyUsage();
		// no key usage extension
		if(ku == null)
			return keyUsage;
		// Names follow the bit order of the X.509 KeyUsage extension, index 0 to 8.
		String KU_DESC[] = new String[] {
				"digitalSignature", "nonRepudiation", "keyEncipherment",
				"dataEncipherment", "keyAgreement", "keyCertSign",
				"cRLSign", "encipherOnly", "decipherOnly"
		};

		// Reads exactly nine entries, one per KU_DESC name.
		for(int i = 0 ; i < 9 ; i++) {
			if(ku[i])
				keyUsage.add(KU_DESC[i]);
		}
		
		return keyUsage;
	}
	
	/**
	 * QcKnown statements are keyed by their type name; every other statement is cast to QcSimple
	 * and keyed by its OID. A repeated key keeps the last value, since HashMap.put replaces it.
	 */
	private static Map<String,String> collectQcStatements(Certificate cert) throws CapiException {
		Map<String,String> map = new HashMap<String,String>();
		for(QcStatement stat : cert.getQCStatements())
			if(stat instanceof QcKnown)
				map.put(((QcKnown)stat).getType().getName(), ((QcKnown)stat).getValue());
			else
				map.put(((QcSimple)stat).getOid(), ((QcSimple)stat).getValue());
		
		return map;
	}

	/**
	 * Two beans are equal when their internal certificates are equal, regardless of formatted
	 * fields, messages or status, so contains checks treat separately built beans for one
	 * certificate as the same.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof ValidatedCertificate
				&& ((ValidatedCertificate)o).getCert().getInternalCert().equals(getCert().getInternalCert()) )
			return true;
		
		return false;
	}

	
}
