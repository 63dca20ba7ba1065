/*
 * Keeps a folder of archived TSL documents named code-NNNNN.xml, numbered from 1 upward.
 * setCacheFolder must succeed before anything else works: while the folder is not ready, archiving
 * does nothing and lookups return null. archiveTSL first copies the input to a temporary file,
 * compares it with the newest archived copy, and stores it under the next free number only when
 * the content differs.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;

public class TSLCache {
	
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private File cacheFolder;
	private boolean cacheFolderReady = false;
	
	public void setCacheFolder(String cacheFileName){
		// A null or empty name leaves the previous folder and ready flag as they were.
		if (Util.isNullOrEmpty(cacheFileName)){
			return;
		}
		
		this.cacheFolder = new File(cacheFileName);
		if(this.cacheFolder.mkdirs()){
			cacheFolderReady = true;
		}
		else
		{
			// mkdirs also returns false when the folder already exists, so existence alone decides
			// readiness.
			cacheFolderReady = cacheFolder.exists();
		}
	}
	
	public String getCacheFolder(){
		return cacheFolderReady?cacheFolder.getAbsolutePath():null;
	}
	
	public void archiveTSL(String tslCode, InputHandler input) throws FileNotFoundException, NoSuchAlgorithmException, IOException{
		if (!cacheFolderReady) return;
		
		File lastArchivedTSL = getLastArchivedTSL(tslCode);
		File updatedTSL = copyToTempFile(input);
		if (lastArchivedTSL != null && FileUtils.areIdenticalFile(updatedTSL, lastArchivedTSL)) return;
		
		File destinationFile = null;
		if(cacheFolderReady)
		{
			int idx = 1;
			File tmp = null;
			// Finds the first unused index, zero-padded to five digits. With tslCode-00001.xml and
			// tslCode-00002.xml present, the loop stops at tslCode-00003.xml.
			tmp = new File(cacheFolder+File.separator + String.format("%s-%05d.xml", tslCode, idx++));
			while (tmp.exists()){
				destinationFile = tmp;
				tmp = new File(cacheFolder+File.separator + String.format("%s-%05d.xml", tslCode, idx++));
				
			}	
			destinationFile = tmp;
		}
		
		Files.copy(updatedTSL.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		logger.info("TSL {} was archived to {}", tslCode, destinationFile.getAbsolutePath());
	}
	
	
	
	private static File copyToTempFile(InputHandler input) throws IOException {
		InputStream is = input.getInputAsNewStream();
		
		it.sellatec.ellips.util.File tmp = TmpFileUtils.createTempFile("tsl_", ".xml");
		FileOutputStream fos = new FileOutputStream(tmp);
		try{
			byte[] buf = new byte[4096];
			
			int l = 0;
			// Copies in 4096-byte chunks until read reports the end of the stream. The finally
			// block closes both streams even when a read or write fails.
			while ((l = is.read(buf)) >0){
				fos.write(buf, 0, l);
			}
		}finally {
			Util.closeQuietly(is);
			Util.closeQuietly(fos);
		}
		
		return tmp;
	}

	/**
	 * Walks the indices from 1 and stops at the first gap. With files 00001, 00002 and 00004
	 * present it returns 00002; it returns null when 00001 is absent.
	 */
	public File getLastArchivedTSL(String tslCode){
		if (!cacheFolderReady) return null;
		
		File lastArchived = null;
		
		int idx = 1;
		File tmp = null;
		tmp = new File(cacheFolder+File.separator + String.format("%s-%05d.xml", tslCode, idx));
		
		while (tmp.exists()){
			lastArchived = tmp;
			idx++;
			tmp = new File(cacheFolder+File.separator + String.format("%s-%05d.xml", tslCode, idx));
			
		}
		
		return lastArchived;
		
	}
}
