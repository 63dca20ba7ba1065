/*
 * Collects the tallies built while a trusted list is parsed: providers, services by status, and
 * certificates by import outcome. It also keeps the list's update dates and the root certificates
 * grouped by parse status. All fields are public, so callers read and write them directly.
 */
package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.util.ArrayList;
import java.util.Date;

public class ParsingResults {
	
	public enum ParsingStatus {
		TRUSTED,
		WARNING,
		UNTRUSTED,
		REMOVED,
		CAISSUER
	}
	
	public int nProviders = 0;
	
	public int nServices = 0;
	public int nServiceTrusted = 0;
	public int nServiceWarning = 0;
	public int nServiceUntrusted = 0;
	public int nServiceRemoved = 0;
	
	public int nServiceWithoutAdditionalSrvInfo = 0;
	public ArrayList<String> serviceTypeWithoutAdditionalSrvInfo = new ArrayList<>();
	public ArrayList<String> serviceTypeWithAdditionalSrvInfo = new ArrayList<>();
	
	public int nTotalCerts = 0;
	public int nCertErrors = 0;
	public int nCertImportSkipped = 0;
	public int nCertUpdateSkipped = 0;
	public int nCertRemoveSkipped = 0;
	public int nCertImported = 0;
	public int nCertUpdated = 0;
	public int nCertRemoved = 0;
	public int nCertImportedByCAIssuer = 0;
	
	public Date lastUpdate = null;
	public Date nextUpdate = null;
	
	// One list of parsed roots for each ParsingStatus value
	public ArrayList<ArrayList<CertDBItem>> parsedRoots = new ArrayList<>();
	
	public ParsingResults() {
		nProviders = 0;
		nServices = 0;
		nTotalCerts = 0;
		nCertErrors = 0;
		nCertImportSkipped = 0;
		nCertUpdateSkipped = 0;
		nCertRemoveSkipped = 0;
		nCertImported = 0;
		nCertUpdated = 0;
		nCertRemoved = 0;
		nCertImportedByCAIssuer = 0;
		nServiceWithoutAdditionalSrvInfo = 0;
		nServiceTrusted = 0;
		nServiceWarning = 0;
		nServiceUntrusted = 0;
		nServiceRemoved = 0;
		
		// Adds one empty list per ParsingStatus value in declaration order, so index
		// status.ordinal() has a list for every status. With the five values declared here, this
		// creates five lists.
		for (int i=0; i<ParsingStatus.values().length; i++) {
			parsedRoots.add(new ArrayList<CertDBItem>());
		}
	}
}
