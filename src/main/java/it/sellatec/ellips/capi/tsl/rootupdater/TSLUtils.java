/*
 * Static helpers that turn a nation code into a country name, take that code from a list URL as
 * the last label of its host, dump the certificates held in a CertDB to a text report, and ask a
 * UrlClient for a remote list's last-modified date. The methods share no state. Codes that
 * getNationalityFromUrl returns, such as "uk", have the form extendedNationId matches. In the last
 * two methods the Logger may be null.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;

public class TSLUtils {

	/**
	 * Matching ignores case, so "IT" and "it" both give Italy. Both "org" and "uk" map to United
	 * Kingdom, and any unlisted code, including an empty string, falls through to European
	 * Community. A null nationId throws NullPointerException at the first comparison.
	 */
	public static String extendedNationId(String nationId) {
		if (nationId.equalsIgnoreCase("at"))
			return "Austria";
		else if (nationId.equalsIgnoreCase("be"))
			return "Belgium";
		else if (nationId.equalsIgnoreCase("bg"))
			return "Bulgaria";
		else if (nationId.equalsIgnoreCase("cy"))
			return "Cyprus";
		else if (nationId.equalsIgnoreCase("cz"))
			return "Czech Republic";
		else if (nationId.equalsIgnoreCase("de"))
			return "Germany";
		else if (nationId.equalsIgnoreCase("dk"))
			return "Denmark";
		else if (nationId.equalsIgnoreCase("ee"))
			return "Estonia";
		else if (nationId.equalsIgnoreCase("gr"))
			return "Greece";
		else if (nationId.equalsIgnoreCase("es"))
			return "Spain";
		else if (nationId.equalsIgnoreCase("fi"))
			return "Finland";
		else if (nationId.equalsIgnoreCase("fr"))
			return "France";
		else if (nationId.equalsIgnoreCase("hr"))
			return "Croatia";
		else if (nationId.equalsIgnoreCase("hu"))
			return "Hungary";
		else if (nationId.equalsIgnoreCase("ie"))
			return "Ireland";
		else if (nationId.equalsIgnoreCase("is"))
			return "Iceland";
		else if (nationId.equalsIgnoreCase("it"))
			return "Italy";
		else if (nationId.equalsIgnoreCase("li"))
			return "Liechtenstein";
		else if (nationId.equalsIgnoreCase("lt"))
			return "Lithuania";
		else if (nationId.equalsIgnoreCase("lu"))
			return "Luxembourg";
		else if (nationId.equalsIgnoreCase("lv"))
			return "Latvia";
		else if (nationId.equalsIgnoreCase("mt"))
			return "Malta";
		else if (nationId.equalsIgnoreCase("nl"))
			return "Netherlands";
		else if (nationId.equalsIgnoreCase("no"))
			return "Norway";
		else if (nationId.equalsIgnoreCase("pl"))
			return "Poland";
		else if (nationId.equalsIgnoreCase("pt"))
			return "Portugal";
		else if (nationId.equalsIgnoreCase("ro"))
			return "Romania";
		else if (nationId.equalsIgnoreCase("se"))
			return "Sweden";
		else if (nationId.equalsIgnoreCase("si"))
			return "Slovenia";
		else if (nationId.equalsIgnoreCase("sk"))
			return "Slovakia";
		else if (nationId.equalsIgnoreCase("org") || nationId.equalsIgnoreCase("uk"))
			return "United Kingdom";
		else
			return "European Community";

	}

	public static String getNationalityFromUrl(String url) {
		if (Util.isNullOrEmpty(url))
		{
			return "";
		}
		url = url.replace("http://", "");
		url = url.replace("https://", "");
		// This check runs before any splitting, so a URL containing UK_TSL anywhere, path
		// included, gives uk whatever its host.
		if(url.contains("UK_TSL")) {
			return "uk";
		}
		String[] splittedUrl = url.split("/");
		// split drops trailing empty strings, so an input made only of slashes gives an empty
		// array and an empty code.
		if (splittedUrl.length <= 0)
			return "";
		else {
			String mainUrl = splittedUrl[0];
			// The last dot-separated label of the host is the result: host a.b.it yields "it", and
			// a host with no dot is returned whole.
			splittedUrl = mainUrl.split("\\.");
			if (splittedUrl.length <= 0)
				return "";
			else
				return splittedUrl[splittedUrl.length - 1];
		}
	}

	/**
	 * Produce un file di testo con la lista dei certificati inseriti.
	 * ritorna il numero dei certificati inseriti.
	 */
	public static int listDBCertificates(CertDB cdb, String outputFile, Logger logger) throws CertDBException, IOException{
		
		// The logger is optional, and every use of it is guarded against null.
		if(logger!=null){
			logger.info("exporting cdb to text file...");
		}
		FileWriter fw = null;
		int count = 0;
		// apro il file
		try {
			// If the file cannot be prepared, only canWrite is cleared. The database is still
			// listed and the count still returned, just without a text report.
			boolean canWrite = true;
			if (outputFile.isEmpty())
				canWrite = false;

			File file = new File(outputFile);

			// Any existing file is deleted and recreated, so although the writer later opens in
			// append mode the report holds only this run's output.
			if(file.exists())
				file.delete();

			try {
				file.createNewFile();
			} catch (IOException e) {
				canWrite = false;
			}

			if (!file.exists() || !file.canWrite())
				canWrite = false;

			// The three lists are summed into one total. In the report the list(4) items appear
			// under ROOT CA, list(2) under INTERMEDIATE CA and list(1) under OTHERS.
			CertDBItem[] rootStore = cdb.list(4);
			CertDBItem[] caStore = cdb.list(2);
			CertDBItem[] site = cdb.list(1);

			count += rootStore.length;
			count += caStore.length;
			count += site.length;

			if (canWrite) {
				fw = new FileWriter(file.getAbsoluteFile(), true);

				fw.write("\n------------------------\nCERTIFICATE INTO DATABASE\n------------------------\n");
				fw.write("\nROOT CA (" + String.format("%d", rootStore.length) + ")");
				fw.write("\nINTERMEDIATE CA (" + String.format("%d", caStore.length) + ")");
				fw.write("\nOTHERS (" + String.format("%d", site.length) + ")");
				fw.write("\n\nTOTAL CERTIFICATES: " + String.format("%d", count));

				// main loop output

				fw.write("\n//////////////////////////////////////////////////////////////////// ROOT CA:\n");
				// Each entry is a tab-indented line with ID and name, then a line with its
				// subject, then a blank line.
				for (int i = 0; i < rootStore.length; i++)
					fw.write("\t" + String.format("%d", rootStore[i].getID()) + " " + rootStore[i].getName()
					+ "\n\t" + rootStore[i].getSubject() + "\n\n");
				fw.write("\n//////////////////////////////////////////////////////////////////// INTERMEDIATE CA:\n");
				for (int i = 0; i < caStore.length; i++)
					fw.write("\t" + String.format("%d", caStore[i].getID()) + " " + caStore[i].getName()
					+ "\n\t" + caStore[i].getSubject() + "\n\n");
				fw.write("\n//////////////////////////////////////////////////////////////////// OTHERS:\n");
				for (int i = 0; i < site.length; i++)
					fw.write("\t" + String.format("%d", site[i].getID()) + " " + site[i].getName()
					+ "\n\t" + site[i].getSubject() + "\n\n");

				fw.close();
			}

		} catch (CertDBException e) {
			// CertDB and IO failures are logged when a logger exists and then rethrown unchanged,
			// so the caller gets no count.
			if(logger!=null){
				logger.error(e.getMessage(), e);
			}
			throw e;
		} catch (IOException ioe) { 
			if(logger!=null){
				logger.error(ioe.getMessage(), ioe);
			}
			throw ioe;
		} finally {
			// Closing here covers a write that throws partway through. A second close after the
			// normal one is harmless, and any error from it is ignored.
			if(fw!=null){
				try{
					fw.close();
				}catch(IOException ioe){
				}
			}
		}

		if(logger!=null){
			logger.info(count + " certificates exported");
		}
		return count;
	}

	/**
	 * Returns the server's last-modified date, or null when that date equals new Date(0) or when
	 * any exception occurs; the exception is logged if a logger is given. A null date from the
	 * client also throws inside the try and so gives null.
	 */
	public static Date getLastTSLModifiedDate(String url, NetworkConfig config, Logger logger) {
		
		try{
			UrlClient urlClient = new UrlClient(config, logger);
			Date d = urlClient.getLastModifiedDate(url, null);
			if(d.compareTo(new Date(0))!=0){
				return d;
			}else{
				return null;
			}
		}catch(Exception e){
			if(logger!=null){
				logger.error(e.getMessage(), e);
			}
			return null;
		}
		
	}
}
