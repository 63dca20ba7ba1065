/*
 * Static helpers for Base64 and PEM unwrapping, file and stream reading and writing, SHA-1/SHA-256
 * digesting, hex and date conversion, distinguished-name lookup, relative-path computation and a
 * compliance check on a signature's digest, signing certificate and signing date. Most failures
 * are logged at debug level and rethrown as CapiException with a numeric code, such as 1001 for
 * null arguments, 4000-4002 for file errors, 5001 for bad Base64 and 6000-6002 for formats and
 * time zones. Text and bytes are converted with the single-byte charset in enchar, so byte counts
 * equal character counts, which the stream PEM reader relies on. The class holds no state of its
 * own apart from the logger and the shared SecureRandom.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

public class Util {

	/**
	 * Logger on the CAPI logger name; most caught exceptions are logged here at debug level before
	 * being rethrown as CapiException.
	 */
	private static Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Public SecureRandom instance, created once when the class loads.
	 */
	public static final SecureRandom secureRandom = new SecureRandom();
	
	/**
	 * Result codes of warningDelibera45Compliant, checked in the order DigestNotCompliant,
	 * SHA1NotCompliant, NoSignerCertV2; noWarning (0) means no check fired.
	 */
	public static final int noWarning = 0;
	public static final int DigestNotCompliant = 1;
	public static final int SHA1NotCompliant = 2;
	public static final int NoSignerCertV2 = 3;

	
	/**
	 * Java name of the ISO-8859-1 charset used by getBytes and newString; it maps each char 0-255
	 * to exactly one byte and back, so Base64 text and PEM lines round-trip without loss.
	 */
	public static final String enchar = "ISO8859_1";

	/**
	 * Returns the generation time recorded in the token's info, or null when the token is null or
	 * reading its info throws; the initial new Date() is replaced on every path.
	 */
	public static Date getDateFromTStamp(TimeStampToken tsToken) {

		Date genTime = new Date();
		try {
			if (tsToken != null) {
				TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();
				genTime = tsInfo.getGenTime();
			} else {
				genTime = null;
			}
		} catch (Exception ex) {
			genTime = null;
		}
		return genTime;
	}



	/**
	 * Sniffs only the first byte of the file: 0x30 is the DER tag of an ASN.1 SEQUENCE, so a DER
	 * structure is detected without parsing it. An empty file yields -1 from read and so false; a
	 * missing file propagates FileNotFoundException.
	 */
	public static boolean isDerSequence(String filePath) throws IOException {

		FileInputStream fin = null;
		int fin_int;
		fin = new FileInputStream(filePath);
		fin_int = fin.read();
		fin.close();

		if(fin_int == 0x30) {
			return true;
		} 
		else {
			return false;
		}
	}

	/**
	 * Same first-byte test on an in-memory block; null or empty input gives false. Comparing the
	 * signed byte with 0x30 works because 0x30 is below 0x80 and so has the same value when
	 * signed.
	 */
	public static boolean isDerSequence(byte[] fileBlock) {

		int fin_int;

		if ((fileBlock != null) && (fileBlock.length != 0)) {

			fin_int = fileBlock[0];
			if(fin_int == 0x30) {
				return true;
			} 
			return false;
		} 
		else {
		    return false;
		}
	}



	/**
	 * Null passes through as null, while any decoder failure is logged and turned into
	 * CapiException code 5001.
	 */
	public static byte[] base64Decode(byte[] b64Block) throws CapiException  {

		if (b64Block == null) {
			return null;
		}

		try {
			return Base64.decode(b64Block);
		}
		catch(Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Wrong Base64 format",5001);
		}
	}

	/**
	 * String variant of base64Decode with the same null and error rules.
	 */
	public static byte[] base64DecodeStr(String b64Str) throws CapiException  {

		if (b64Str == null) {
			return null;
		}

		try {
			return Base64.decode(b64Str);
		}
		catch(Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Wrong Base64 format",5001);
		}
	}

	public static byte[] base64Encode(byte[] block) {
		if (block == null) {
			return null;
		}
		return Base64.encode(block);
	}

	/**
	 * Base64 output is pure ASCII, so building the String with the single-byte enchar yields
	 * exactly those characters.
	 */
	public static String base64EncodeStr(byte[] block) {
		if (block == null) {
			return null;
		}
		return newString(base64Encode(block));
	}


	/**
	 * Reads a whole file into memory. A null name gives code 1001, a missing file 4002, any other
	 * read error 4000; the stream is closed in finally whatever happens.
	 */
	public static byte[] readFile(String fileName) throws CapiException {

		byte[] inputfile = null;
		FileInputStream fin = null;

		if (fileName == null) {
			throw new CapiException("Null parameters",1001);
		}

		try {
			fin = new FileInputStream(fileName);

			inputfile = Streams.readAll(fin);

		} catch (FileNotFoundException e)         {
			throw new CapiException("File not found",4002);
		} catch (IOException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new CapiException("File read error",4000);
		}
		finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return inputfile;
	}



	/**
	 * Hashes the concatenation of all given streams, in argument order, with SHA-1 or SHA-256
	 * chosen by comparing signType with the Constants names; any other name gives code 1002 before
	 * the streams are touched. Each stream is read to its end but not closed, so closing stays
	 * with the caller.
	 */
	public static byte[] digestStreams(String signType, InputStream... streams)
			throws CapiException {

		Digest dgs;
		if(signType.equals(Constants.SHA1)) {
			dgs = new SHA1Digest();
		}
		else if(signType.equals(Constants.SHA256)) {
			dgs = new SHA256Digest();
		}
		else {
			throw new CapiException("Invalid Digest Type", 1002);
		}



		// Output buffer sized from the digest: 20 bytes for SHA-1, 32 for SHA-256.
		byte[] dsgByte = new byte[dgs.getDigestSize()];

		int len;
		if (streams == null) {
			throw new CapiException("Null parameters",1001);
		}
		if (streams.length == 0) {
			throw new CapiException("No stream", 1002);
		}


		try {
			byte[] buffer = new byte[64000];
			for (InputStream singleIn : streams) {
				// read returns -1 only at end of stream, so each stream is fully consumed before
				// the next one is hashed.
				while ((len = singleIn.read(buffer, 0, 64000)) >= 0) {
					dgs.update(buffer, 0, len);
				}				
			}

			//Close 
			dgs.doFinal(dsgByte, 0);
		}
		catch (IOException ex) {
			logger.debug(ex.getMessage(),ex);
			throw new CapiException("File read error",4000);
		}


		return dsgByte;
	}


	/**
	 * Creates or truncates the file and writes input to it; null input or name gives 1001, a write
	 * failure 4001. A failure while closing is only logged, not thrown.
	 */
	public static void saveToFile(byte[] input, String fileName)
			throws CapiException {

		if ((input == null) || (fileName == null)) {
			throw new CapiException("Null parameters",1001);
		}

		FileOutputStream outfile = null;
		try {
			outfile = new FileOutputStream(fileName);
			outfile.write(input);
		}
		catch(IOException e){
			logger.debug(e.getMessage(),e);
			throw new CapiException("File write error",4001);
		}
		finally {
			try {
				if (outfile != null) {
					outfile.close();
				}
			}
			catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}


	/**
	 * A null on either side is an error (1001) rather than a comparison result.
	 */
	public static boolean equalsBlock(byte[] blockA, byte[] blockB) throws CapiException {

		if ((blockA == null) || (blockB == null)) {
			throw new CapiException("Null parameters",1001);
		}
		else { 
			return Arrays.areEqual(blockA, blockB);
		}
	}


	/**
	 * Produces lowercase hex padded to an even number of digits so the text maps to whole bytes:
	 * 255 gives "ff" unchanged, while 15 gives "f" and becomes "0f".
	 */
	public static String bigIntToHexStr(BigInteger src) throws CapiException {

		if (src == null) {
			throw new CapiException("Null parameters",1001);
		}
		String hexStr = src.toString(16);

		if (hexStr.length() % 2 == 0) {
			return hexStr;
		}
		else {
			hexStr = "0".concat(hexStr);
			return hexStr;
		}
	}


	/**
	 * Null gives 1001 and any text BigInteger rejects as base 16 gives 6001.
	 */
	public static BigInteger bigIntFromHexStr(String hexStr) throws CapiException {

		if (hexStr == null) {
			throw new CapiException("Null parameters",1001);
		}
		BigInteger ret;
		try {
			ret = new BigInteger(hexStr,16);
		}
		catch(Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Wrong format",6001);	
		}
		return ret;
	}


	/**
	 * Finds the first comma-separated component whose name matches rdn case-insensitively and
	 * returns its value as written. For "CN=Test,O=Example" and rdn "cn" the target is "CN=" and
	 * the result is "Test"; a component with a space after the comma does not match, since the
	 * token then starts with the space. Null is returned when nothing matches or an argument is
	 * null.
	 */
	public static String getRDN(String x500DN, String rdn)  {

		if ((x500DN == null) || (rdn==null)) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(x500DN,",",false);
		String targetRDN = rdn.toUpperCase() + "=";
		while(st.hasMoreTokens()) {
			String s = st.nextToken();
			if((s.toUpperCase()).startsWith(targetRDN)) {
				String returnValue = s.substring(targetRDN.length());
				return returnValue;
			}
		}
		return null;
	}



	/**
	 * Extracts the Base64 body of a PEM block: lines after a "-----BEGIN" line up to "-----END"
	 * are trimmed and each followed by the platform line separator. If no BEGIN line is seen the
	 * input comes back unchanged, as it does for null or empty text and on a read error.
	 */
	public static String fromPemString(String PEMString, boolean avoidException) {
	   	
    		String NewLine = System.getProperty("line.separator");

    		if ((PEMString == null)||(PEMString.equals(""))) {
    			return PEMString;
    		}

    		try {
	    		BufferedReader in = new BufferedReader(new StringReader(PEMString));
	    		StringBuffer b64text = new StringBuffer();
	    		b64text.setLength(0);
		        String line;
		        boolean flag=false;
		        // looking for "-----BEGIN"
		        while ((line = in.readLine()) != null) {
		        	if(line.startsWith("-----BEGIN")) {
		        		// Clearing at each BEGIN drops lines gathered before the marker, which are
		        		// appended when avoidException is false.
		        		b64text.setLength(0);
		        		flag = true;
		        		continue;
		        	}
		        	else {
		        		// With avoidException true, the first non-BEGIN line seen before any BEGIN
		        		// ends the scan, leaving flag false so the input is returned as is.
		        		if (avoidException && flag == false) 
		        			break;
		        		else if (flag == true && line.startsWith("-----END")) {
		        			break;
		        		}
		        		else {
		        			b64text.append(line.trim());
		        			b64text.append(NewLine);
		        		}
		        	}
		        }
		        
		        if (flag == false) {
		        	return PEMString;
		        }
		        
		        return b64text.toString();
		        
    		} catch (IOException e) {   
    			logger.debug(e.getMessage(), e);
    			return PEMString;
    		}
    }

    /**
     * Uses the default time zone; a null format falls back to yyyyMMddHHmmss.
     */
    public static String formatDate(Date date, String format) throws CapiException {
    	return formatDate(date, format, null);
    }

    /**
     * Formats in the named zone, or the default zone when the name is null; TimeZone.getTimeZone
     * returns GMT for an ID it does not recognise. A null date or a bad pattern surfaces as code
     * 6000.
     */
    public static String formatDate(Date date, String format, String timeZoneName) throws CapiException {

    	if (format == null) {
    		format = "yyyyMMddHHmmss";
    	}

    	String ds = null;

    	try {

    		SimpleDateFormat sdf = new SimpleDateFormat(format);
    		TimeZone tz;

    		if (timeZoneName == null) {
	    		tz = TimeZone.getDefault();
    		}
    		else {
    			tz = TimeZone.getTimeZone(timeZoneName);
    		}

    		if (tz==null) {
    			throw new CapiException("Timezone not present", 6002);
    		}

    		sdf.setTimeZone(tz);
    		ds = sdf.format(date);
    	}
		catch (CapiException ex) {
			logger.debug(ex.getMessage(),ex);
			throw ex;
		}
		catch (Exception ex) {
			logger.debug(ex.getMessage(),ex);
			throw new CapiException("Format date error",6000);
		} 

    	return ds;
    }


    /**
     * Parses in the default time zone, with yyyyMMddHHmmss when format is null.
     */
    public static Date parseDate(String dateStr, String format) throws CapiException {
    	return parseDate(dateStr, format, null);
    }
    
    /**
     * A new SimpleDateFormat is built on each call, so no formatter state is shared between
     * callers. Unparseable text gives code 6000 through ParseException, and a bad pattern or null
     * text also ends as 6000; DateFormat.parse may stop before the end of the text, so trailing
     * characters can be ignored.
     */
    public static Date parseDate(String dateStr, String format, String timeZoneName) throws CapiException {

    	if (format == null) {
    		format = "yyyyMMddHHmmss";
    	}


    	try {

    		SimpleDateFormat sdf = new SimpleDateFormat(format);
    		TimeZone tz;

    		if (timeZoneName == null) {
	    		tz = TimeZone.getDefault();
    		}
    		else {
    			tz = TimeZone.getTimeZone(timeZoneName);
    		}

    		if (tz==null) {
    			throw new CapiException("Timezone not present", 6002);    			
    		}

    		sdf.setTimeZone(tz);
    		return sdf.parse(dateStr);
    	}
		catch (ParseException ex) {
			logger.debug(ex.getMessage(),ex);
			throw new CapiException("Date format alert",6000);
		}
		catch (CapiException ex) {
			logger.debug(ex.getMessage(),ex);
			throw ex;
		}
		catch (Exception ex) {
			logger.debug(ex.getMessage(),ex);
			throw new CapiException("Wrong date format",6000);
		} 

    }




    /**
     * Writes the PEM body lines, trimmed and followed by the platform line separator, to
     * osDestination and returns whether a BEGIN line was found. Null input or output returns true
     * without writing anything. Both caller streams are closed in finally, so neither can be
     * reused afterwards; any failure becomes code 1003.
     */
    public static boolean fromPemString(InputStream isPemString, OutputStream osDestination, boolean avoidException) throws CapiException {

    	if (isPemString == null) {
    		return true;
    	}

    	if (osDestination == null) {
    		return true;
    	}


    	BufferedReader in = null;
    	InputStreamReader ris = null;
    	BufferedOutputStream bos = null;
    	
    	try {

    		// No charset is passed, so the reader decodes with the platform default charset.
    		ris = new InputStreamReader(isPemString); 
    		in = new BufferedReader(ris, 4096);
    		bos = new BufferedOutputStream(osDestination, 4096);
    		
    		String line;
    		boolean flag = false;
    		// looking for "-----BEGIN"
    		while ((line = in.readLine()) != null) {
    			if(line.startsWith("-----BEGIN")) {
    				flag = true;
    				continue;
    			}
    			else {
    				// As in the String variant, avoidException stops at the first line before
    				// BEGIN; otherwise such lines are written out too, since there is no buffer to
    				// clear here.
    				if (avoidException && flag == false) 
    					break;
    				else if (flag == true && line.startsWith("-----END")) 
    					break;
    				else {
    					String lineStr = line.trim() + System.getProperty("line.separator");
    					// Writing lineStr.length() bytes is exact because enchar encodes one byte
    					// per character.
    					bos.write(Util.getBytes(lineStr), 0, lineStr.length());
    				}
    			}
    		}

    		in.close();
    		// Pushes the buffered bytes into osDestination before the finally block closes it; bos
    		// itself is never closed.
    		bos.flush();
    		
    		return (flag);

    	}  
    	catch (Exception ex) {
    		logger.debug(ex.getMessage(), ex);
    		throw new CapiException("fromPemStream error", 1003);
    	}
		finally {
	    	try {
	    		osDestination.close();
	    	}
	    	catch (Exception ex) {}
	    	try {	
	    		in.close();
	    	}
	    	catch (Exception ex) {}
	    	try {	
	    		ris.close();
	    	}
	    	catch (Exception ex) {}
    		try {
    			isPemString.close();
    		}
    		catch (Exception ex) {}
		}
    }



    /**
     * Characters above U+00FF have no mapping in enchar and String.getBytes replaces them with
     * '?'. Null gives null.
     */
    public static byte[] getBytes(String data) throws CapiException {

    	byte[] byteArray = null;
    	
    	if (data == null) {
    		return null;
    	}
    	
    	try {
    		byteArray = data.getBytes(Util.enchar);
    	}
		catch (UnsupportedEncodingException ex) { 
			logger.debug(ex.getMessage(), ex);
			throw new CapiException(Util.enchar + ":why encoding unsupported?", 1003);
		}
    	
        return byteArray;
    }
    

    /**
     * Every byte 0x00-0xFF maps to one char in enchar, so any byte array survives a round trip
     * through getBytes. Null gives null.
     */
    public static String newString(byte[] data) {

        String stringNew = null;
        
        if (data == null) {
        	return null;
        }
        
    	try {
    		stringNew = new String(data, Util.enchar);
        }
		catch (UnsupportedEncodingException ex) {
			logger.debug(ex.getMessage(), ex);
			return null;
		}
        return stringNew;
    }
    
	/**
	 * True only when dateToCheck is strictly after the limit parsed from constTime with pattern
	 * dateType in the default time zone; an unparseable limit gives false. dateToCheck must not be
	 * null.
	 */
	public static boolean isDateInvalid(String constTime, String dateType, Date dateToCheck)  {
		SimpleDateFormat sdf = new SimpleDateFormat(dateType);
		try {
			Date limitDate = sdf.parse(constTime);
			return dateToCheck.after(limitDate);
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * True for any moment after the start of the cutoff day given in the literal, read in the
	 * default time zone.
	 */
	public static boolean isSHA1ForbiddenToSign(Date dateToCheck)  {
		return isDateInvalid("20110701", "yyyyMMdd", dateToCheck );
	}

	/**
	 * Checks run in order and the first hit wins: without a signer certificate nothing is checked;
	 * a digest that is none of the SHA-1 or SHA-256 names or OIDs gives DigestNotCompliant; a
	 * SHA-1 digest with a null date or a date past the cutoff gives SHA1NotCompliant; then a
	 * missing SigningCertificateV2 with a null date or a date past the cutoff gives
	 * NoSignerCertV2. For example, SHA-256 with no V2 attribute and a date past the cutoff returns
	 * NoSignerCertV2. typeOfDigestSigned must be non-null when a signer certificate was retrieved.
	 */
	public static int warningDelibera45Compliant(Date dateToTest, boolean signerCertRetrieved, String typeOfDigestSigned, boolean signerCertV2Retrieved) {
		
		if (signerCertRetrieved == false)
			return noWarning;		
		
		if ((typeOfDigestSigned.compareToIgnoreCase("SHA-256") != 0) && 
				(typeOfDigestSigned.compareToIgnoreCase(Constants.SHA256) != 0) && 
				(typeOfDigestSigned.compareToIgnoreCase("SHA-1") != 0) &&
				(typeOfDigestSigned.compareToIgnoreCase(Constants.SHA1) != 0) &&
				(typeOfDigestSigned.compareToIgnoreCase("SHA") != 0) &&
				/* SHA-1 */
				(typeOfDigestSigned.compareToIgnoreCase("1.3.14.3.2.26") != 0) &&
				/* SHA-256 */
				(typeOfDigestSigned.compareToIgnoreCase("2.16.840.1.101.3.4.2.1") != 0) ) {
			return DigestNotCompliant;
		}
		
		
		// Reached only with one of the accepted names, so anything that is not a SHA-256 form here
		// is a SHA-1 form.
		if ((typeOfDigestSigned.compareToIgnoreCase("SHA-256") != 0) && 
			 (typeOfDigestSigned.compareToIgnoreCase(Constants.SHA256) != 0) && 
			 (typeOfDigestSigned.compareToIgnoreCase("2.16.840.1.101.3.4.2.1") != 0) )
		{
			// SHA-1  
			// SHA1 compliant forbidden
			if (dateToTest == null)
				return SHA1NotCompliant;
			else if (Util.isSHA1ForbiddenToSign(dateToTest))
				return SHA1NotCompliant;
		}
		
		if (signerCertV2Retrieved == true) {
				return noWarning;
		}
		else {
			// SigningCertificateV2 not present, forbidden.
			if (dateToTest == null)
				return NoSignerCertV2;
			else {
				if (Util.isSHA1ForbiddenToSign(dateToTest))
					return NoSignerCertV2;
			}
		}

		return noWarning;
	}

	
	/**
	 * Renders each byte as two uppercase hex digits joined by colons: {0x0A, (byte)0xFF} gives
	 * "0A:FF". Null or empty input gives null.
	 */
	public static String dumpHex(byte[] seq) {

		if ((seq == null) || (seq.length==0)) {
			return null;
		}
		
		String dump = "";
		
		String s2;
		char[] c = new char[1];
		
		for (int i=0; i < seq.length; i++) {
			
			s2 = "";
			// Masking with 0xF0 after promotion to int drops the sign extension, so (byte)0xFF
			// yields a high nibble of 15, mapped to 'A'+5 = 'F'.
			c[0] = (char)( ((seq[i] & 0xF0) >> 4) <=9 ? (byte) ((seq[i] & 0xF0) >> 4) + '0' : //upper nibble
							 (byte)( (((seq[i] & 0xF0) >> 4) - 10) + 'A') );
			s2 = s2.concat(new String(c));

			c[0] = (char)( (seq[i] & 0x0F) <=9 ? 
					(byte)(seq[i] & 0x0F) + '0' : //lower nibble
	    		 (byte)( ((seq[i] & 0x0F)-10) + 'A') );
			s2 = s2.concat(new String(c));
		
			dump = dump.concat(s2 + (i==(seq.length-1) ? "" : ":"));
		}
		return dump;
	}
	
	
	/**
	 * Calls the static setProxyParams of the remote signature token class through reflection, with
	 * six String arguments and a Boolean, so this class has no compile-time reference to it. A
	 * missing class or method, or an exception thrown by the target wrapped in
	 * InvocationTargetException, is logged and rethrown unchanged.
	 */
	public static void setRemoteSignProxyParams(String proxyIpAddress,
			String proxyPort, String proxyUserName, String proxyPassword,
			String authenticationHeader, String authenticationContent, Boolean activate) throws Throwable  {

		
		try {
			
			Class<?> X = Class.forName("it.sellatec.ellips.capi.RemoteSignatureToken");

			Class<?>[] paramTypes = {String.class,String.class,String.class,String.class,String.class,String.class,Boolean.class};
			Method setProxyParams = X.getMethod("setProxyParams",paramTypes);

			Object[] arglist = {proxyIpAddress, proxyPort, proxyUserName, proxyPassword, authenticationHeader, authenticationContent,activate};
			setProxyParams.invoke(null,arglist);
		}
		catch(Throwable e) {			
			logger.debug(e.getMessage(),e);
			throw e;
		}
		
		return;
	}
	
    /**
     * Copies until end of stream and flushes out; neither stream is closed, which stays with the
     * caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
    	byte[] buffer = new byte[4096];
    	int bytes_read;

    	while((bytes_read = in.read(buffer)) >= 0) {
    		out.write(buffer, 0, bytes_read);
    	}		
    	out.flush();
    }

	/**
	 * Reads the stream to its end into memory through a 65535-byte buffer; the input stream is
	 * left open.
	 */
	public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {

		ByteArrayOutputStream out = null;
		byte[] tmp = null;
		
		try {
			out = new ByteArrayOutputStream();
			byte buff[] = new byte[65535];
			int l;
			while ((l = inputStream.read(buff)) != -1) {
				out.write(buff, 0, l);
			}
			out.flush();
			tmp = out.toByteArray();
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
		return tmp;
	}

	
	/**
	 * Closes and swallows IOException; null is ignored. A Closeable argument binds to this
	 * overload rather than the AutoCloseable one, as it is the more specific type.
	 */
	public static void closeQuietly(Closeable cl) {
		try {
			if (cl != null) {
				cl.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}
	
	public static void closeQuietly(AutoCloseable cl) {
		try {
			if (cl != null) {
				cl.close();
			}
		} catch (Exception ioe) {
			// ignore
		}
	}	
	
	   /**
	    * The copyOf overloads return exactly newLength elements, truncating the original or
	    * padding with zero, false or null: newLength 2 on {1,2,3} gives {1,2}, and 5 gives
	    * {1,2,3,0,0}. A negative length throws NegativeArraySizeException.
	    */
	   public static byte[] copyOf(byte[] original, int newLength) {
	        byte[] copy = new byte[newLength];
	        System.arraycopy(original, 0, copy, 0,
	                         Math.min(original.length, newLength));
	        return copy;
	    }
	   

    @SuppressWarnings("unchecked")
    public static <T> T[] copyOf(T[] original, int newLength) {
        // Keeps the runtime array type of original, so copying a String[] yields a String[] and
        // not an Object[].
        return (T[]) copyOf(original, newLength, original.getClass());
    }


    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T,U> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
        // Object[].class gets a plain new Object[]; any other array class is built reflectively
        // from its component type so the copy can be cast to T[].
        T[] copy = ((Object)newType == (Object)Object[].class)
            ? (T[]) new Object[newLength]
            : (T[]) Array.newInstance(newType.getComponentType(), newLength);
        System.arraycopy(original, 0, copy, 0,
                         Math.min(original.length, newLength));
        return copy;
    }

	   public static short[] copyOf(short[] original, int newLength) {
	        short[] copy = new short[newLength];
	        System.arraycopy(original, 0, copy, 0,
	                         Math.min(original.length, newLength));
	        return copy;
	    }

	   public static int[] copyOf(int[] original, int newLength) {
	        int[] copy = new int[newLength];
	        System.arraycopy(original, 0, copy, 0,
	                         Math.min(original.length, newLength));
	        return copy;
	    }

	   public static long[] copyOf(long[] original, int newLength) {
	        long[] copy = new long[newLength];
	        System.arraycopy(original, 0, copy, 0,
	                         Math.min(original.length, newLength));
	        return copy;
	    }

	    public static char[] copyOf(char[] original, int newLength) {
	        char[] copy = new char[newLength];
	        System.arraycopy(original, 0, copy, 0,
	                         Math.min(original.length, newLength));
	        return copy;
	    }

	    public static float[] copyOf(float[] original, int newLength) {
	        float[] copy = new float[newLength];
	        System.arraycopy(original, 0, copy, 0,
	                         Math.min(original.length, newLength));
	        return copy;
	    }

	    public static double[] copyOf(double[] original, int newLength) {
	        double[] copy = new double[newLength];
	        System.arraycopy(original, 0, copy, 0,
	                         Math.min(original.length, newLength));
	        return copy;
	    }

		public static boolean[] copyOf(boolean[] original, int newLength) {
	        boolean[] copy = new boolean[newLength];
	        System.arraycopy(original, 0, copy, 0,
	                         Math.min(original.length, newLength));
	        return copy;
	    }
	    
		/**
		 * Decodes the file as UTF-8.
		 */
		public static List<String> readAllLines(File fileName) throws IOException {
			return readAllLines(fileName, Charset.forName("UTF-8"));
		}
	
		/**
		 * Returns the file's lines without their terminators, decoded with charset; a null file or
		 * charset gives null rather than an exception.
		 */
		public static List<String> readAllLines(File fileName, Charset charset) throws IOException {
			
			if ((fileName == null) || (charset == null)) {
				return null;
			}
			
			FileInputStream fis = null;
			BufferedReader foutput = null;
			List<String> linesList = new ArrayList<String>();
			
			fis = new FileInputStream(fileName);
			foutput = new BufferedReader(new InputStreamReader(fis, charset));

			String line = null;
			while ((line = foutput.readLine()) != null) {
				linesList.add(line);
			}

			if (foutput != null) {
				foutput.close();
			}
			if (fis != null) {
				fis.close();
			}

			return linesList;
		}
		 
		/**
		 * Classifies input by its first byte: 0x30 is raw DER returned as is, '-' is taken as PEM,
		 * and anything else is Base64-decoded, failing with 5001 if it is not Base64. data must be
		 * non-null and non-empty, as data[0] is read when it is not DER.
		 */
		public static byte[] getBytesFromPemOrBase64(byte[] data) throws CapiException {
			
			byte[] rc = data;
			boolean pemString = false;
			
			// Controllo se l'input e' in base 64
			
			if (Util.isDerSequence(data)) {
				// DER in chiaro: nessuna conversione
			} else if (data[0] == '-') {
				pemString = true;
			} else {
				rc = Util.base64Decode(data);
			}
			
			if (pemString) {

				ByteArrayOutputStream ous = null;    			
				ByteArrayInputStream bais = null;

				try {
					ous = new ByteArrayOutputStream();
					bais = new ByteArrayInputStream(data); 
					// fromPemString closes both streams itself, so the finally calls are a second
					// close, which these in-memory streams allow. If no BEGIN line is found, rc
					// stays as the original bytes.
					if (Util.fromPemString(bais, ous, true)) {
						rc = Util.base64Decode(ous.toByteArray());
					}
				}				
				finally {
					Util.closeQuietly(ous);
					Util.closeQuietly(bais);
				}
			}
			return rc;
		}
		
	    /**
	     * Builds the path from basePath to targetPath with the given separator, which must be "/"
	     * or "\\". With "/", target "/a/b/c/d.txt" and base "/a/b/x/" (not on disk) split into
	     * ["", "a", "b", "c", "d.txt"] and ["", "a", "b", "x"]; three elements match, including
	     * the empty one before the root, so common is "/a/b/". The trailing separator marks the
	     * base as a directory, giving one "../", then "c/d.txt" is appended: "../c/d.txt". Equal
	     * paths give "".
	     */
	    public static String getRelativePath(String targetPath, String basePath, String pathSeparator) {

	    	String target = FilenameUtils.normalizeNoEndSeparator(targetPath);
	    	String muBase = FilenameUtils.normalizeNoEndSeparator(basePath);
	    	
	        if (target.equals(muBase)) {
	            return "";
	        }

	        // Normalize the paths
	        String normalizedTargetPath;
	        String normalizedBasePath;
	        if (pathSeparator.equals("/")) 
	        {
	            normalizedTargetPath = FilenameUtils.separatorsToUnix(target);
	            normalizedBasePath = FilenameUtils.separatorsToUnix(muBase);
	        } 
	        else if (pathSeparator.equals("\\")) 
	        {
	            normalizedTargetPath = FilenameUtils.separatorsToWindows(target);
	            normalizedBasePath = FilenameUtils.separatorsToWindows(muBase);
	        } 
	        else 
	        {
	            throw new IllegalArgumentException("Unrecognised dir separator '" + pathSeparator + "'");
	        }

	        String[] base = normalizedBasePath.split(Pattern.quote(pathSeparator));
	        String[] target2 = normalizedTargetPath.split(Pattern.quote(pathSeparator));

	        // First get all the common elements. Store them as a string,
	        // and also count how many of them there are.
	        StringBuffer common = new StringBuffer();

	        int commonIndex = 0;
	        for (commonIndex = 0; commonIndex < target2.length && commonIndex < base.length; commonIndex++) {
	            if (target2[commonIndex].equals(base[commonIndex])) {
	                common.append(target2[commonIndex] + pathSeparator);
	            } else {
	                break;
	            }
	        }

	        if (commonIndex == 0) {
	            // No single common path element. This most
	            // likely indicates differing drive letters, like C: and D:.
	            // These paths cannot be relativized.
	            throw new IllegalArgumentException("No common path element found for '" + normalizedTargetPath + "' and '" + normalizedBasePath + "'");
	        }

	        // The number of directories we have to backtrack depends on whether the base is a file or a dir
	        // For example, the relative path from
	        //
	        // /foo/bar/baz/gg/ff to /foo/bar/baz
	        // 
	        // ".." if ff is a file
	        // "../.." if ff is a directory
	        //
	        // The following is a heuristic to figure out if the base refers to a file or dir. It's not perfect, because
	        // the resource referred to by this path may not actually exist, but it's the best I can do
	        boolean baseIsFile = true;

	        File baseResource = new File(normalizedBasePath);

	        // The normalized path is checked on disk, while the trailing-separator test uses the
	        // caller's original basePath, as normalization removed that separator.
	        if (baseResource.exists()) {
	        	baseIsFile = baseResource.isFile();

	        } else if (basePath.endsWith(pathSeparator)) {
	        	baseIsFile = false;
	        }

	        StringBuffer relative = new StringBuffer();

	        if (base.length != commonIndex) {
	            // A file base sits in its last element, which needs no "..": with base "/a/b/x"
	            // taken as a file, the example above needs no steps up and gives "c/d.txt".
	            int numDirsUp = baseIsFile ? base.length - commonIndex - 1 : base.length - commonIndex;

	            for (int i = 0; i < numDirsUp; i++) {
	                relative.append(".." + pathSeparator);
	            }
	        }
	        // min guards a common prefix longer than the target: target "/a" under base "/a/b/"
	        // has common "/a/", three characters against two, so only "../" is returned.
	        relative.append(normalizedTargetPath.substring(Math.min(common.length(), normalizedTargetPath.length())));
	        return relative.toString();
	    }
	    

	    /**
	     * Unboxes each element in order; a null element throws NullPointerException.
	     */
	    public static long[] longArrayFromList(List<Long> list) {

	    	long[] longArray = new long[list.size()];
	    	for (int i=0; i<longArray.length; i++) {
	    		longArray[i] = list.get(i);
	    	}
	    	return longArray;
	    }		
	    
	    
	    static public boolean isNullOrEmpty(String stringa) {
	    	if (stringa == null || stringa.isEmpty()) {
	    		return true;
	    	}
	    	
	    	else {
	    		return false;
	    	}
	    }
	    
	    /**
	     * Closing the PEMWriter at the end of the try block flushes its buffered text into writer,
	     * so the buffer is read only after that.
	     */
	    static public String objectToPEMString(Object openSSLWrappedKeyPair) throws IOException {
			
			StringWriter writer = new StringWriter();
			try (PEMWriter pemWriter = new PEMWriter(
					writer);) {
				pemWriter.writeObject(openSSLWrappedKeyPair);
			}   	
			return new String(writer.getBuffer());
			
		}

}
