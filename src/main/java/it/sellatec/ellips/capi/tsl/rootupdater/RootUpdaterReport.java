/*
 * Collects one TSLInfo per national identifier and answers questions about the set: lookup by ID,
 * full listing, whether every entry was parsed, and which entries were not. Entries live in a
 * HashMap keyed by the national ID read at insertion time, so the order of every listing, and of
 * the written report, is unspecified. A TSLInfo counts as parsed only once parsing results have
 * been set on it, and the status methods and toFile all test exactly that. toFile turns each
 * parsed entry's counters and classified root certificates into an indented plain text report.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.tsl.ParsingResults;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class RootUpdaterReport {
	
	/**
	 * Keyed by TSLInfo.getNationalId() as it was when addTSLInfo ran; changing the ID on the
	 * object afterwards does not move it to a new key.
	 */
	private HashMap<String, TSLInfo> tslInfos = null;

	public RootUpdaterReport(){
				
		tslInfos = new HashMap<>();
		
	}
	
	public void addTSLInfo(TSLInfo ti){
		
		// A second entry with the same national ID replaces the first. A new TSLInfo starts with
		// an empty ID, so entries added before setNationalId is called all share the empty key and
		// only the last of them is kept.
		tslInfos.put(ti.getNationalId(), ti);
		
	}
	
	/**
	 * Scans every value and compares IDs ignoring case, so "it" finds an entry whose ID is "IT".
	 * Returns null when nothing matches. The comparison uses each entry's current ID, not its map
	 * key.
	 */
	public TSLInfo getTSLInfoByNationalID(String id){
		
		Set<String> s;
		s = tslInfos.keySet();
		
		for (String key : s) {
			
			TSLInfo ti;
			
			ti= tslInfos.get(key);
			
			if (ti.getNationalId().equalsIgnoreCase(id)) return ti;
			
		}
		
		return null;
		
	}
	
	/**
	 * Returns a new list on each call, so adding to or removing from it leaves the report
	 * unchanged; the TSLInfo objects inside are the same instances the report holds.
	 */
	public ArrayList<TSLInfo> getAllTSLInfo(){
		
		ArrayList<TSLInfo> tslis;
		tslis = new ArrayList<TSLInfo>();
		
		Set<String> s;
		s = tslInfos.keySet();
		
		for (String key : s) {
			
			TSLInfo ti;
			
			ti= tslInfos.get(key);
			
			tslis.add(ti);
			
		}
		
		return tslis;
		
	}
	
	public void reset(){
		
		tslInfos.clear();
		
	}
	
	
	/**
	 * True when every entry has parsing results. An empty report also returns true, while
	 * countNotParsed then returns 0.
	 */
	public boolean isOverAllOK(){
		
		Set<String> s;
		s = tslInfos.keySet();
		
		for (String key : s) {
			
			TSLInfo ti;
			
			ti= tslInfos.get(key);
			
			if (!ti.isParsed()) return false;
			
		}
		
		return true;
		
	}
	
	/**
	 * Gives the same number as getNotParsed().size() for the same contents, without building the
	 * list.
	 */
	public int countNotParsed(){
		
		Set<String> s;
		s = tslInfos.keySet();
		
		int i=0;
		
		for (String key : s) {
			
			TSLInfo ti;
			
			ti= tslInfos.get(key);
			
			if (!ti.isParsed()) i++;
			
		}
		
		return i;
		
	}
	
	public ArrayList<TSLInfo> getNotParsed(){
		
		ArrayList<TSLInfo> tslis;
		tslis = new ArrayList<TSLInfo>();
		
		Set<String> s;
		s = tslInfos.keySet();
		
		for (String key : s) {
			
			TSLInfo ti;
			
			ti= tslInfos.get(key);
			
			if (!ti.isParsed()) tslis.add(ti);
			
		}
		
		return tslis;
		
	}
	
	/**
	 * Only entries with parsing results are written, so unparsed entries leave no trace in the
	 * file. Each written entry gets a header with its ID and URL, then the provider, service and
	 * certificate counters, then one block per root category.
	 */
	public void toFile(File f) throws IOException {
		
		// Files.write with its default options creates or truncates the target, so old content is
		// replaced even when this delete does nothing.
		f.delete();
		
		List<String> lines;
		lines= new ArrayList<String>();
		
		Set<String> s;
		s = tslInfos.keySet();
		
		for (String key : s) {
			
			TSLInfo ti;
			
			ti= tslInfos.get(key);
			
			if (ti.getParsingResults()!=null){
			
				lines.add(String.format("TSL: %s (%s)", ti.getNationalId(), ti.getUrl()));
				lines.add(String.format("\tProviders: %d", ti.getParsingResults().nProviders));
				lines.add(String.format("\tServices: %d", ti.getParsingResults().nServices));
				lines.add(String.format("\t\tTrusted: %d", ti.getParsingResults().nServiceTrusted));
				lines.add(String.format("\t\tWarning: %d", ti.getParsingResults().nServiceWarning));
				lines.add(String.format("\t\tUntrusted: %d", ti.getParsingResults().nServiceUntrusted));
				lines.add(String.format("\t\tRemoved: %d", ti.getParsingResults().nServiceRemoved));
				lines.add(String.format("\tCertificate: %d", ti.getParsingResults().nTotalCerts));
				lines.add(String.format("\t\tImported: %d", ti.getParsingResults().nCertImported));
				lines.add(String.format("\t\tImported Skipped: %d", ti.getParsingResults().nCertImportSkipped));
				lines.add(String.format("\t\tImported CAIssuer: %d", ti.getParsingResults().nCertImportedByCAIssuer));
				lines.add(String.format("\t\tUpdated: %d", ti.getParsingResults().nCertUpdated));
				lines.add(String.format("\t\tUpdated Skipped: %d", ti.getParsingResults().nCertUpdateSkipped));
				lines.add(String.format("\t\tRemoved: %d", ti.getParsingResults().nCertRemoved));
				lines.add(String.format("\t\tRemoved Skipped: %d", ti.getParsingResults().nCertRemoveSkipped));
				lines.add(String.format("\t\tErrors: %d", ti.getParsingResults().nCertErrors));
				lines.add("");
				
				// parsedRoots is indexed by ParsingStatus ordinal, so its list positions must
				// follow the enum's declaration order; reordering the enum would print roots under
				// the wrong heading. Each certificate adds five lines and a dashed separator.
				lines.add(String.format("\tTRUSTED roots: %d", ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.TRUSTED.ordinal()).size()));
				for(int i=0; i<ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.TRUSTED.ordinal()).size(); i++){
					CertDBItem cd;
					cd= ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.TRUSTED.ordinal()).get(i);
					lines.add(String.format("\t\tName: %s", cd.getName()));
					lines.add(String.format("\t\tSubject: %s", cd.getSubject()));
					lines.add(String.format("\t\tIssuer: %s", cd.getIssuer()));
					lines.add(String.format("\t\tSource: %s", cd.getSourceAsString()));
					lines.add(String.format("\t\tEllipsUsage: %s", cd.getEllipsUsages().toString()));
					lines.add("\t\t-------------------");
				}
				
				
				lines.add(String.format("\tWARNING roots: %d", ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.WARNING.ordinal()).size()));
				for(int i=0; i<ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.WARNING.ordinal()).size(); i++){
					CertDBItem cd;
					cd= ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.WARNING.ordinal()).get(i);
					lines.add(String.format("\t\tName: %s", cd.getName()));
					lines.add(String.format("\t\tSubject: %s", cd.getSubject()));
					lines.add(String.format("\t\tIssuer: %s", cd.getIssuer()));
					lines.add(String.format("\t\tSource: %s", cd.getSourceAsString()));
					lines.add(String.format("\t\tEllipsUsage: %s", cd.getEllipsUsages().toString()));
					lines.add("\t\t-------------------");
				}
				
				lines.add(String.format("\tUNTRUSTED roots: %d", ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.UNTRUSTED.ordinal()).size()));
				for(int i=0; i<ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.UNTRUSTED.ordinal()).size(); i++){
					CertDBItem cd;
					cd= ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.UNTRUSTED.ordinal()).get(i);
					lines.add(String.format("\t\tName: %s", cd.getName()));
					lines.add(String.format("\t\tSubject: %s", cd.getSubject()));
					lines.add(String.format("\t\tIssuer: %s", cd.getIssuer()));
					lines.add(String.format("\t\tSource: %s", cd.getSourceAsString()));
					lines.add(String.format("\t\tEllipsUsage: %s", cd.getEllipsUsages().toString()));
					lines.add("\t\t-------------------");
				}
				
				lines.add(String.format("\tREMOVED roots: %d", ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.REMOVED.ordinal()).size()));
				for(int i=0; i<ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.REMOVED.ordinal()).size(); i++){
					CertDBItem cd;
					cd= ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.REMOVED.ordinal()).get(i);
					lines.add(String.format("\t\tName: %s", cd.getName()));
					lines.add(String.format("\t\tSubject: %s", cd.getSubject()));
					lines.add(String.format("\t\tIssuer: %s", cd.getIssuer()));
					lines.add(String.format("\t\tSource: %s", cd.getSourceAsString()));
					lines.add(String.format("\t\tEllipsUsage: %s", cd.getEllipsUsages().toString()));
					lines.add("\t\t-------------------");
				}
				
				lines.add(String.format("\tCAISSUER roots: %d", ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.CAISSUER.ordinal()).size()));
				for(int i=0; i<ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.CAISSUER.ordinal()).size(); i++){
					CertDBItem cd;
					cd= ti.getParsingResults().parsedRoots.get(ParsingResults.ParsingStatus.CAISSUER.ordinal()).get(i);
					lines.add(String.format("\t\tName: %s", cd.getName()));
					lines.add(String.format("\t\tSubject: %s", cd.getSubject()));
					lines.add(String.format("\t\tIssuer: %s", cd.getIssuer()));
					lines.add(String.format("\t\tSource: %s", cd.getSourceAsString()));
					lines.add(String.format("\t\tEllipsUsage: %s", cd.getEllipsUsages().toString()));
					lines.add("\t\t-------------------");
				}
				
				// The embedded line feeds put an empty line before and after the dashes, on top of
				// the line break Files.write adds after each element.
				lines.add("\n-----------------------------------------\n");
			}
			
		}
		
		Path p;
		p = f.toPath();
		
		// Each element becomes one line in UTF-8, followed by the platform line separator.
		Files.write(p, lines, Charset.forName("UTF-8"));
		
	}
	
	
}
