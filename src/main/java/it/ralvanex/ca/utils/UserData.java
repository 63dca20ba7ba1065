/*
 * Holds what one user needs to sign: their own login, a delegated login, basic-auth and
 * application logins, two server URLs, a certificate alias and timestamping settings. TSA and DTS
 * values are not kept in fields of this class but passed on to one TSAData object. The first such
 * setter creates that object, so the matching getters return null until then.
 */
package it.ralvanex.ca.utils;

import it.sellatec.ellips.capi.tsa.TSAData;

public class UserData {
	
	private String username;
	private String password;
	private String domain;
	
	private String delegatedUsername;
	private String delegatedPassword;
	private String delegatedDomain;
	
	private String basicAuthUsername;
	private String basicAuthPassword;
	
	private String applicationUsername;
	private String applicationPassword;
	/**
	 * The two URLs are independent; their setters only store the value and do no check or fallback
	 * between them.
	 */
	private String serverUrl1;
	private String serverUrl2;
	
	/**
	 * Starts as "AS0" rather than null, so callers get this alias unless setAliasCertId replaces
	 * it, even with null.
	 */
	private String aliasCertId = "AS0";
	 
	/**
	 * Created lazily by the setters below and never reset; every TSA and DTS accessor shares this
	 * one instance, so setting the URL and then the user fills the same object.
	 */
	private TSAData tsaData;
	
	public String getDelegatedUsername() {
		return delegatedUsername;
	}
	public void setDelegatedUsername(String delegatedUsername) {
		this.delegatedUsername = delegatedUsername;
	}
	public String getDelegatedPassword() {
		return delegatedPassword;
	}
	public void setDelegatedPassword(String delegatedPassword) {
		this.delegatedPassword = delegatedPassword;
	}
	public String getDelegatedDomain() {
		return delegatedDomain;
	}
	public void setDelegatedDomain(String delegatedDomain) {
		this.delegatedDomain = delegatedDomain;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getServerUrl1() {
		return serverUrl1;
	}
	public void setServerUrl1(String serverUrl) {
		this.serverUrl1 = serverUrl;
	}
	public String getServerUrl2() {
		return serverUrl2;
	}
	public void setServerUrl2(String serverUrl) {
		this.serverUrl2 = serverUrl;
	}
	public String getBasicAuthUsername() {
		return basicAuthUsername;
	}
	public void setBasicAuthUsername(String basicAuthUsername) {
		this.basicAuthUsername = basicAuthUsername;
	}
	public String getBasicAuthPassword() {
		return basicAuthPassword;
	}
	public void setBasicAuthPassword(String basicAuthPassword) {
		this.basicAuthPassword = basicAuthPassword;
	}
	public String getApplicationUsername() {
		return applicationUsername;
	}
	public void setApplicationUsername(String applicationUsername) {
		this.applicationUsername = applicationUsername;
	}
	public String getApplicationPassword() {
		return applicationPassword;
	}
	public void setApplicationPassword(String applicationPassword) {
		this.applicationPassword = applicationPassword;
	}
	
	/**
	 * Returns null rather than throwing when no TSA or DTS setter has run yet, so callers must
	 * treat null as unset.
	 */
	public String getTsaUsername() {
		
		if (tsaData == null)
			return null;
		
		return tsaData.getTSAUser();
	}
	
	public void setTsaUsername(String tsaUsername) {
        // Creating the holder here means that calling only this setter leaves the other TSA values
        // at whatever TSAData gives them by default.
        if (tsaData == null)
            tsaData = new TSAData();
        
		tsaData.setTSAUser(tsaUsername);
	}
	
	public String getTsaPassword() {
		
		if (tsaData == null)
			return null;
		
		return tsaData.getTSAPassword();
	}
	
	public void setTsaPassword(String tsaPassword) {
        if (tsaData == null)
            tsaData = new TSAData();
        
		tsaData.setTSAPassword(tsaPassword);
	}
	
	public String getTsaUrl() {

		if (tsaData == null)
			return null;
		
		return tsaData.getTSAUrl();
	}
	
	public void setTsaUrl(String tsaUrl) {
        if (tsaData == null)
            tsaData = new TSAData();
        
		tsaData.setTSAUrl(tsaUrl);
	}
	
	/**
	 * The alternative user, password and URL go to fields of TSAData separate from the primary
	 * ones, so both sets are kept side by side.
	 */
	public String getTsaAlternativeUsername() {
		
		if (tsaData == null)
			return null;
		
		return tsaData.getTSAAlternativeUser();
	}
	
	public void setTsaAlternativeUsername(String tsaAlternativeUsername) {
        if (tsaData == null)
            tsaData = new TSAData();
        
		tsaData.setTSAAlternativeUser(tsaAlternativeUsername);
	}
	
	public String getTsaAlternativePassword() {
		
		if (tsaData == null)
			return null;
		
		return tsaData.getTSAAlternativePassword();
	}
	
	public void setTsaAlternativePassword(String tsaAlternativePassword) {
        if (tsaData == null)
            tsaData = new TSAData();
        
		tsaData.setTSAAlternativePassword(tsaAlternativePassword);
	}
	
	public String getTsaAlternativeUrl() {
		
		if (tsaData == null)
			return null;
		
		return tsaData.getTSAAlternativeUrl();
	}
	
	public void setTsaAlternativeUrl(String tsaAlternativeUrl) {
        if (tsaData == null)
            tsaData = new TSAData();
        
		tsaData.setTSAAlternativeUrl(tsaAlternativeUrl);
	}
	
	/**
	 * Returns the shared instance itself, so changes made through it show up in the TSA getters;
	 * it stays null until some TSA or DTS setter has run.
	 */
	public TSAData getTsaData(){
		return tsaData;
	}
	
	
	public String getAliasCertId() {
		return aliasCertId;
	}
	public void setAliasCertId(String aliasCertId) {
		this.aliasCertId = aliasCertId;
	}
	
	
	/**
	 * Follows the same lazy-creation rule, so setting only the DTS client also makes getTsaData
	 * non-null.
	 */
	public void setDTSClient(String dtsClient) {
        if (tsaData == null)
            tsaData = new TSAData();
        
		tsaData.setDtsClient(dtsClient);
	}
	
	public String getDTSClient() {
		
		if (tsaData == null)
			return null;

		return tsaData.getDtsClient();
	}
	
	
}
