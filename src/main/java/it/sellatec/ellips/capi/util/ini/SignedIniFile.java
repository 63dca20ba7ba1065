/*
 * Reads and writes an INI body behind a two-line header: "#" plus a token id, then "#" plus a
 * Base64 HMAC-SHA1 of the body, then a blank line and the body produced by IniFile.store. The
 * loading constructor splits the header, recomputes the HMAC over the body with the given password
 * and only then passes the whole buffer to IniFile.load. store re-reads the header on disk before
 * writing and refuses if its HMAC differs from the one held here, then writes a new header and
 * body and keeps the new HMAC.
 */
package it.sellatec.ellips.capi.util.ini;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;

public class SignedIniFile extends IniFile {

	// The loggger
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Written after "#" on the first header line; comes from the file, the string constructor or
	 * setLoadTkId.
	 */
	private byte[] loadTkId = null;
	private byte[] hmac= null;
	/**
	 * Set only by the loading constructor after the HMAC matched; store compares against the
	 * on-disk header only when this is true.
	 */
	private boolean loaded = false;

	public SignedIniFile() {
	}
	
	/**
	 * Nothing is loaded here, so store on this instance skips the on-disk HMAC check.
	 */
	public SignedIniFile(String logInTkId) {
		try {
			this.loadTkId = Util.getBytes(logInTkId);
		}  catch (CapiException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage());
		}
		loaded = false;
	}
	
	public SignedIniFile(String path, byte[] password) throws IOException, IniFileException, UnrecoverableKeyException, InstantiationException, IllegalAccessException {
		this(path,password,IniStringHashMap.class);
	}

	public SignedIniFile(String path, byte[] password, Class<? extends IniSerializableObject> objClass) throws IOException, IniFileException, UnrecoverableKeyException, InstantiationException, IllegalAccessException {
		
		logger.debug("loading " + path);
		byte[] in = readFile(path);
		logger.debug("loaded " + in.length + " bytes from " + path);
		int[] endOfLines = { -1, -1 };
		int i =0;
		// Records the index of the CR of the first two CRLF pairs; for "#AB\r\n#XYZ\r\n\r\n..."
		// these are 3 and 9.
		for (int j = 0; j < in.length; j++) {
			if (in[j] == '\r' && in[j + 1] == '\n') {
				endOfLines[i++] = j;
				if (i == 2)
					break;
			}
		}

		if (endOfLines[1] == -1)
			throw new IniFileException("No HMAC present", IniFileException.NO_HMAC);

		// With ends 3 and 9, the id is bytes 1..2 (skipping "#"), the HMAC starts at 6 (after CR,
		// LF and "#") with length 9-3-3=3, and the body starts at 13, past that line's CRLF and
		// the blank CRLF.
		loadTkId = new byte[endOfLines[0] - 1];
		hmac = new byte[endOfLines[1] - endOfLines[0] - 3];
		byte[] fileConfigData = new byte[in.length - endOfLines[1] - 4];
		System.arraycopy(in, 1, loadTkId, 0, loadTkId.length);
		System.arraycopy(in, endOfLines[0] + 3, hmac, 0, hmac.length);
		System.arraycopy(in, endOfLines[1] + 4, fileConfigData, 0, fileConfigData.length);

		// Computing hmac of buffer except mac line
		byte[] buffMac = computeHmac(fileConfigData, password);
		logger.debug("loadhmac:"+new String(hmac,"ISO8859_1"));
		logger.debug("datahmac:"+new String(buffMac,"ISO8859_1"));
		// If HMACs are different the password is different
		if (!Arrays.areEqual(hmac, buffMac))
			throw new UnrecoverableKeyException("The password is wrong.");

		// The whole buffer is parsed because both header lines start with "#" and the blank line
		// is empty, so IniFile.load skips them as comments.
		super.load(in,objClass);

		// Setting this buffer as the loaded ones
		loaded = true;
	}


	private static byte[] readFile(String path) throws IOException {

		File inFile = new File(path);
		byte[] in = new byte[(int)inFile.length()];
		FileInputStream fis  = new FileInputStream(inFile);
		fis.read(in);
		fis.close();

		return in;
	}

	public void store(String path, byte[] password, boolean alwaysWrite) 
	throws IniFileException, IOException, UnrecoverableKeyException {

		// If the object is loaded the integrity will be checked
		if (!alwaysWrite) {
			// A missing or unreadable file, or a header with fewer than two CRLFs, falls into the
			// generic catch and is reported as REMOVED; only an HMAC mismatch keeps NOT_SAME_HMAC.
			if (loaded) {
				try {
					loadHeader(path, true);
				}
				catch (IniFileException ex) {
					logger.debug(ex.getMessage(), ex);
					// The loaded object is differest from the new one
					throw ex;
				}
				catch (Exception ex) {
					logger.debug(ex.getMessage(), ex);
					throw new IniFileException("token probably removed after opening session", IniFileException.REMOVED);
				}
			}
		}

		// Store all data in a string
		ByteArrayOutputStream data_stream = new ByteArrayOutputStream();
		// The HMAC covers exactly these bytes, which are written after the header, so a later load
		// recomputes it over the same range.
		super.store(data_stream);
		byte[] data = data_stream.toByteArray();
		// Computing the fileconfig data BASE64 HMAC
		byte[] dataHmacBytes = computeHmac(data, password);
		logger.debug("storing new hmac "+new String(dataHmacBytes,"ISO8859_1"));

		// Open the outputstream
		FileOutputStream fos = new FileOutputStream(path);

		// Writing first and second line;
		try
		{
			fos.write(Util.getBytes("#"));
		} catch (CapiException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
		fos.write(loadTkId);
		fos.write('\r');
		fos.write('\n');
		try
		{
			fos.write(Util.getBytes("#"));
		} catch (CapiException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
		fos.write(dataHmacBytes);
		fos.write('\r');
		fos.write('\n');
		fos.write('\r');
		fos.write('\n');
		// Flush buffer on file output
		fos.write(data);
		fos.close();
		logger.debug("closed output file.");
		
		// Keeping the new HMAC lets the next store on this instance pass the comparison against
		// the file just written.
		hmac = dataHmacBytes;
		logger.debug("storhmac:"+new String(hmac,"ISO8859_1"));		
	}


	public void store(String path, byte[] password) throws IniFileException, IOException, UnrecoverableKeyException {
		store(path, password, false);
	}


	/**
	 * Splits the header with the same offsets as the loading constructor. With checkHmac false it
	 * returns the id found on disk; otherwise the on-disk HMAC must equal the held one, and the
	 * held id is returned.
	 */
	public byte[] loadHeader(String path, boolean checkHmac) 
	throws IOException, UnrecoverableKeyException, IniFileException {

		logger.debug("loadingHeader from "+path);
		byte[] in = readFile(path);
		logger.debug("loaded " + in.length + " bytes from " + path);
		int[] endOfLines = { -1, -1 };
		int i =0;
		for (int j = 0; j < in.length; j++) {
			if (in[j] == '\r' && in[j + 1] == '\n') {
				endOfLines[i++] = j;
				if (i == 2)
					break;
			}
		}

		if (endOfLines[1] == -1)
			throw new UnrecoverableKeyException("No HMAC present.");

		byte[] currTkId = new byte[endOfLines[0] - 1];
		byte[] currHmac = new byte[endOfLines[1] - endOfLines[0] - 3];

		logger.debug("currtkid:"+new String(currTkId,"ISO8859_1"));
		System.arraycopy(in, 1, currTkId, 0, currTkId.length);
		logger.debug("currtkid:"+new String(currTkId,"ISO8859_1"));
		System.arraycopy(in, endOfLines[0] + 3, currHmac, 0, currHmac.length);
		logger.debug("currhmac:"+new String(currHmac,"ISO8859_1"));
		if (hmac!=null)
			logger.debug("loadhmac:"+new String(hmac,"ISO8859_1"));

		if (!checkHmac)
			return currTkId;

		// If HMACs are different returns exception
		if(!Arrays.areEqual(currHmac, hmac))
			throw new IniFileException("Different token password present", IniFileException.NOT_SAME_HMAC);

		return loadTkId;
	}


	private static byte[] computeHmac(byte[] data, byte[] password) throws UnrecoverableKeyException {

		try {

			String algoName = "HMac-SHA1";
			Mac mac = Mac.getInstance(algoName, ProvUtils.bcProvider);
			SecretKeySpec macKey = new SecretKeySpec(password, algoName);
			mac.init(macKey);
			// Base64 keeps the MAC printable for the header line and is what load compares byte
			// for byte; a key the provider rejects becomes UnrecoverableKeyException.
			return Util.base64Encode(mac.doFinal(data));

		} catch (NoSuchAlgorithmException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new SecurityException("Algorithm not specified: " + ex.getMessage());
		} catch (InvalidKeyException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new UnrecoverableKeyException("The password is wrong.");
		}
	}
	
	public int size() {
		return objects.size();
	}

	public byte[] getLoadTkId() {
		return loadTkId;
	}

	public void setLoadTkId(byte[] loadTkId) {
		this.loadTkId = loadTkId;
	}
}
