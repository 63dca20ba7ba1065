/*
 * Holds what is known about one TSL: its URL, national ID, hash, modification date and last error,
 * plus the parsing results once parsing has been done.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import it.sellatec.ellips.capi.tsl.ParsingResults;

import java.util.Date;

public class TSLInfo {
	
	private String url;
	private String nationalId;
	private Date lastModification;
	private String hash;
	private ParsingResults parsingResults =null;
	private String lastError;
	

	/**
	 * The string fields other than url start empty rather than null; lastModification and
	 * parsingResults start null.
	 */
	public TSLInfo(String url){
		this.url = url;
		this.nationalId="";
		this.lastError="";
		this.hash="";
	}
	
	
	public String getNationalId() {
		return nationalId;
	}

	public void setNationalId(String nationalId) {
		this.nationalId = nationalId;
	}

	public Date getLastModification() {
		return lastModification;
	}

	public void setLastModification(Date lastModification) {
		this.lastModification = lastModification;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getUrl() {
		return url;
	}
	
	public ParsingResults getParsingResults(){
		return this.parsingResults;
	}
	
	public void setParsingResults(ParsingResults pr){
		this.parsingResults=pr;
	}
	
	/**
	 * True only after a non-null ParsingResults has been set. RootUpdaterReport relies on this for
	 * its overall status and to decide what toFile writes.
	 */
	public boolean isParsed(){
		if (this.parsingResults!=null) return true;
		else return false;
	}

	public String getLastError() {
		return lastError;
	}


	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

}
