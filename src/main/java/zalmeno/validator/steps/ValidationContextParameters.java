/*
 * Mutable holder of everything one validation run hands to its steps: the validator and its
 * config, the document and signature being checked, the profile, the requested and the calculated
 * validation dates, the certificate store, the level result and the signer certificate. The steps
 * shown read it only through its getters, so a value set earlier is what a later step sees.
 * Nothing here checks that a value was set before it is read. The certificate and OCSP lists are
 * created empty in the constructor and have no setters, so callers add to the returned lists in
 * place.
 */
package zalmeno.validator.steps;

import zalmeno.tsl.CertDb;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.Validator;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;
import java.util.TimeZone;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class ValidationContextParameters {

	private Validator validator;
	private TransientDocument doc;
	private SignatureInformation signature;
	private ValidatorConfig config;
	private ValidationProfile profile;
	private ValidationDate validationDate;
	private CertDb certDB;
	private LevelValidation levelValidation;
	private ValidatedCertificate signerCertificate;
	private LinkedList<Certificate> lstCert;
	private LinkedList<BasicOCSPResp> lstOcsp;
	/**
	 * Kept apart from validationDate. Both digest-algorithm steps read only this one and call
	 * getDate() on it without a null check, so it has to be set before they run.
	 */
	private ValidationDate calculatedValidationDate;
	/**
	 * Starts as the shared default time zone, so a context whose setter is never called still has
	 * a non-null zone.
	 */
	private TimeZone timeZone = Constants.DEFAULT_TIMEZONE;

	/**
	 * Creating both lists here means getLstCert and getLstOcsp never return null, even on a fresh
	 * context.
	 */
	public ValidationContextParameters() {
		lstOcsp = new LinkedList<>();
		lstCert = new LinkedList<>();
	}
	
	public Validator getValidator() {
		return validator;
	}
	public void setValidator(Validator validator) {
		this.validator = validator;
	}
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	
	public TimeZone getTimeZone() {
		return timeZone;
	}

	public TransientDocument getDoc() {
		return doc;
	}
	public void setDoc(TransientDocument doc) {
		this.doc = doc;
	}
	public SignatureInformation getSignature() {
		return signature;
	}
	public void setSignature(SignatureInformation signature) {
		this.signature = signature;
	}
	public ValidatorConfig getConfig() {
		return config;
	}
	public void setConfig(ValidatorConfig config) {
		this.config = config;
	}
	public ValidationProfile getProfile() {
		return profile;
	}

	public void setProfile(ValidationProfile profile) {
		this.profile = profile;
	}
	public ValidationDate getValidationDate() {
		return validationDate;
	}
	public void setValidationDate(ValidationDate validationDate) {
		this.validationDate = validationDate;
	}
	public CertDb getCertDB() {
		return certDB;
	}
	public void setCertDB(CertDb certDB) {
		this.certDB = certDB;
	}
	public ValidatedCertificate getSignerCertificate() {
		return signerCertificate;
	}
	public void setSignerCertificate(ValidatedCertificate signerCertificate) {
		this.signerCertificate = signerCertificate;
	}
	public LevelValidation getLevelValidation() {
		return levelValidation;
	}
	public void setLevelValidation(LevelValidation levelValidation) {
		this.levelValidation = levelValidation;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes what every later reader of this
	 * context sees.
	 */
	public LinkedList<Certificate> getLstCert() {
		return lstCert;
	}

	public LinkedList<BasicOCSPResp> getLstOcsp() {
		return lstOcsp;
	}

	public ValidationDate getCalculatedValidationDate() {
		return calculatedValidationDate;
	}

	public void setCalculatedValidationDate(ValidationDate calculatedValidationDate) {
		this.calculatedValidationDate = calculatedValidationDate;
	}
}
