/*
 * Builds RFC 3161 timestamp requests over a SHA-256 digest, posts them to a timestamp server
 * through UrlClient, and parses the reply into a BouncyCastle TimeStampResponse. The getMark
 * overloads hash a stream with generateMarkRequest and then call getMarkFromRequest, which
 * resolves the URL and credentials, sends the request, maps errors and parses the reply. The
 * static fields currentUrl, alternativeUrl and lastSwitchMillis are shared by every caller in the
 * JVM and record whether the primary or the alternative server is active. They are consulted only
 * when the caller supplies an empty request URL, and clearStatus resets them. Any non-null error
 * constant ends in a TSAException.
 */
package it.sellatec.ellips.capi.tsa;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import zalmeno.statistics.util.StatisticKeyEnum;
import zalmeno.statistics.util.StatisticsInfoUtils;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Hex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;

public class TSAUtil {
	
	private static final Logger logger=EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Null until the first call that has no explicit URL; it then holds whichever of the two
	 * configured URLs is active.
	 */
	private static String currentUrl=null;
	private static String alternativeUrl=null;
	/**
	 * Time of the last switch to the other server, used for the 15-minute return to the primary; 0
	 * while the primary is in use.
	 */
	private static long lastSwitchMillis=0;
	private static Gson gson = new Gson();
	
	/**
	 * After this, the next call without an explicit URL reinitializes the failover state from its
	 * TSAData.
	 */
	public static void clearStatus(){
		currentUrl=null;
		alternativeUrl=null;
		lastSwitchMillis=0;
	}
	
	public static String getCurrentUrl(){
		return currentUrl;
	}
	
	public static String getAlternativeUrl(){
		return alternativeUrl;
	}
	
	/**
	 * Uses configParameter.getRequestTsaUrl() as the explicit URL, so the shared failover state
	 * applies only when that value is empty.
	 */
	@Deprecated
	public static TimeStampResponse getMarkFromRequest(TimeStampRequest marktRequest,ConfigParameter configParameter) throws IOException, TSAException{
		return getMarkFromRequest(marktRequest, configParameter.getRequestTsaUrl(), configParameter.getTSAData(), configParameter.getNetConf());
	}
	
	/**
	 * Passes the primary URL as the explicit URL, so failover is bypassed unless that URL is
	 * empty.
	 */
	public static TimeStampResponse getMarkFromRequest(TimeStampRequest marktRequest,TSAData tsaData,NetworkConfig netConf) throws TSAException, IOException{
		
		return getMarkFromRequest(marktRequest,tsaData.getTSAUrl(), tsaData,netConf);
	}
	public static TimeStampResponse getMarkFromRequest(TimeStampRequest marktRequest,String tsaRequestUrl,TSAData tsaData,NetworkConfig netConf) throws TSAException, IOException{
		return getMarkFromRequest(marktRequest,tsaRequestUrl,tsaData,netConf,null);
	}
	
	/**
	 * Flow: choose the URL, send once, map the reply to an error, possibly retry once on the other
	 * server, then throw the error or parse the timestamp. A null validator selects toMessageEnum.
	 */
	public static TimeStampResponse getMarkFromRequest(TimeStampRequest marktRequest,String tsaRequestUrl,TSAData tsaData,NetworkConfig netConf, TSAResponseValidator tsaResponseValidator) throws TSAException, IOException{
		TSAMessageEnum errore=null;
		// The matching end is in the finally block, so the timing is recorded even when an
		// exception is thrown.
		StatisticsInfoUtils.start(StatisticKeyEnum.MARK_TIME);
		try{
			UrlClient urlClient=new UrlClient(netConf,logger);
			
			RequestData data = new RequestData();
			data.setType("TSA");
			data.setPostdata(marktRequest.getEncoded());
			
			Date dataRichiesta=new Date();
			if(logger.isDebugEnabled()){
				logger.debug("Richiesta TSA id: "+dataRichiesta.getTime());
			}		
			// Records whether this call began on the primary, so lastSwitchMillis can be cleared
			// after a successful stay there.
			boolean primarioInUso=true;
			long millisAttuali = new Date().getTime();
			UrlReturn urlReturn;
			// An empty explicit URL selects the shared primary and alternative state; otherwise
			// that URL is used alone, with primary credentials.
			if(Util.isNullOrEmpty(tsaRequestUrl)){
				if(currentUrl==null){
					currentUrl=tsaData.getTSAUrl();				
					if(!Util.isNullOrEmpty(tsaData.getTSAAlternativeUrl())){
						alternativeUrl=tsaData.getTSAAlternativeUrl();
					}
				}else if(!currentUrl.equals(tsaData.getTSAUrl())){
					primarioInUso=false;
					if(!Util.isNullOrEmpty(tsaData.getTSAAlternativeUrl())){
						// after 15 minutes on the alternative URL, go back to the primary
						if(millisAttuali-lastSwitchMillis>900000L){
							if(logger.isDebugEnabled()){
								logger.debug("Riprovo sul primario");
							}
							currentUrl=tsaData.getTSAUrl();
							lastSwitchMillis=0;
							alternativeUrl=tsaData.getTSAAlternativeUrl();
						}
					}
				}
				// buildCredentials picks the alternative user and password when currentUrl is the
				// alternative URL.
				URLCredentials certificaTSA = buildCredentials(currentUrl, tsaData);
				urlReturn=urlClient.downloadUrl(currentUrl, data,certificaTSA);
			}else{
				URLCredentials certificaTSA=new URLCredentials(tsaData.getTSAUser(), tsaData.getTSAPassword(),null,null);
				urlReturn=urlClient.downloadUrl(tsaRequestUrl, data,certificaTSA);
			}
			
			if(tsaResponseValidator!=null){
				errore = tsaResponseValidator.validateTSAResponse(urlReturn);
			}else{
				errore = toMessageEnum(urlReturn);
			}
			
			// Only these three server-side errors trigger one retry, and only with an alternative
			// configured and no explicit URL. After a swap, alternativeUrl holds the primary, so a
			// failing alternative makes the retry go back to the primary.
			if(errore!=null
					&& (errore==TSAMessageEnum.INTERNAL_ERROR ||
					errore==TSAMessageEnum.SERVICE_UNAVAILABLE ||
					errore==TSAMessageEnum.RESOURCE_NOT_FOUND)
					&& !Util.isNullOrEmpty(alternativeUrl)
					&& Util.isNullOrEmpty(tsaRequestUrl)){
				if(logger.isDebugEnabled()){
					logger.debug("URL TSA Primario non ha risposto tento sul secondario.");
				}
				URLCredentials certificaAlternativo = buildCredentials(alternativeUrl, tsaData);
				urlReturn=urlClient.downloadUrl(alternativeUrl, data,certificaAlternativo);
				// The swap happens when the transport status is "OK", before the reply is
				// validated, so later calls start on the server that answered.
				if(urlReturn!=null && urlReturn.getStatus().equals("OK")){
					lastSwitchMillis=millisAttuali;
					String temporaneo=currentUrl;
					currentUrl=alternativeUrl;
					alternativeUrl=temporaneo;
				}
				if(tsaResponseValidator!=null){
					errore = tsaResponseValidator.validateTSAResponse(urlReturn);
				}else{
					errore = toMessageEnum(urlReturn);
				}
			}else if(primarioInUso){
				lastSwitchMillis=0;
			}
			// After a retry, this is the error from the second attempt; the first attempt's error
			// is discarded.
			if(errore!=null){
				throw new TSAException(errore);
			}
			
			TimeStampResponse timestampResponse;
			try {
				timestampResponse = new TimeStampResponse(urlReturn.getData());
				// Failure info means the server rejected the request inside a well-formed reply;
				// it is reported as INTERNAL_ERROR, as is a reply that cannot be parsed.
				if (timestampResponse.getFailInfo() != null) {
					 throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
				}
			} catch (TSPException exception) {
				throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, exception);
			}
			
			Date dataFinale=new Date();
			if(logger.isDebugEnabled()){
				logger.debug("Richiesta TSA id :"+dataRichiesta.getTime()+" Terminiata in "+(dataFinale.getTime()-dataRichiesta.getTime())+" millisecondi");
			}
			return timestampResponse;
		}finally{
			StatisticsInfoUtils.end(StatisticKeyEnum.MARK_TIME);
		}
	}
	
	/**
	 * The digest is always labelled with the SHA-256 OID, so callers must pass a SHA-256 hash
	 * whatever provider string they give.
	 */
	public static TimeStampRequest generateMarkRequest(String provider, BigInteger nonce, byte [] digest,
			String tsaPolicy, boolean certReq) throws TSAException {
		TimeStampRequestGenerator markRequestGenerator = new TimeStampRequestGenerator();
		// A null or blank policy is left unset; a value that setReqPolicy rejects becomes BAD_TSQ.
		if (tsaPolicy != null && !tsaPolicy.trim().equals("")) {
			try {
				markRequestGenerator.setReqPolicy(tsaPolicy);
			} catch (Exception exception) {
				throw new TSAException(TSAMessageEnum.BAD_TSQ);
			}
		}
		// Asks the server to include its signing certificate in the response.
		markRequestGenerator.setCertReq(certReq);
		
		String oid=TSPAlgorithms.SHA256.getId();
		
		
		TimeStampRequest markRequest = markRequestGenerator.generate(oid, digest);
		return markRequest;
	}
	
	@Deprecated
	public static TimeStampRequest generateMarkRequest(String provider, BigInteger nonce, InputStream inputStream,
			String tsaPolicy, boolean certReq) throws IOException, TSAException {
		return generateMarkRequest(inputStream, tsaPolicy, certReq);
	}
	
	/**
	 * Reads the stream to its end in 4096-byte chunks but does not close it; the caller keeps
	 * ownership. An empty stream still yields the SHA-256 digest of zero bytes.
	 */
	public static TimeStampRequest generateMarkRequest(InputStream inputStream,
			String tsaPolicy, boolean certReq) throws IOException, TSAException {
		
		Digest messageDigest=new SHA256Digest();
		messageDigest.reset();
		
		// 32 bytes for SHA-256.
		byte[] digest=new byte[messageDigest.getDigestSize()];
		
		byte bufferFile[] = new byte[4096];
		int letti = inputStream.read(bufferFile);
		while (letti != -1) {
			messageDigest.update(bufferFile, 0, letti);
			letti = inputStream.read(bufferFile);
		}
		messageDigest.doFinal(digest, 0);

		if (logger.isDebugEnabled()) {
			logger.debug("Hash da marcare: " + Hex.getHex(digest));
		}
		TimeStampRequest markRequest = generateMarkRequest("SHA-256", null, digest, tsaPolicy, certReq);
		return markRequest;
	}
	
	/**
	 * Hashes the input file, sends the request using the ConfigParameter settings, and writes the
	 * DER-encoded response to the output file.
	 */
	@Deprecated
	public static void getMark(String namefilein, String namefileout, ConfigParameter configParameter) throws IOException, TSPException, TSAException {	
		FileInputStream fis = new FileInputStream(namefilein);
		if (logger.isDebugEnabled()) {
			logger.debug("File in :" + namefilein);
			logger.debug("File out :" + namefileout);
		}
		TimeStampResponse timestampResponse = getMark("SHA-256", null, fis, configParameter.getTSAPolicy(),configParameter, true);
		fis.close();

		FileOutputStream fos = new FileOutputStream(namefileout);
		fos.write(timestampResponse.getEncoded());
		fos.close();
	}
	
	/**
	 * Builds a ConfigParameter from the arguments and writes the encoded response to os, which is
	 * left open.
	 */
	@Deprecated
	public static void getMark(InputStream is, OutputStream os, String urlTSA, String usernameTSA, String passwordTSA, String policy) throws IOException, TSPException, TSAException {
		ConfigParameter configParameter=new ConfigParameter(1);
		configParameter.setTSAUrl(urlTSA);
		configParameter.setTSAUser(usernameTSA);
		configParameter.setTSAPassword(passwordTSA);
		configParameter.setTSAPolicy(policy);
		TimeStampResponse timestampResponse = getMark("SHA-256", null, is, policy, configParameter,true);
		os.write(timestampResponse.getEncoded());
	}
	
	/**
	 * Hashes the stream the same way as generateMarkRequest(InputStream, ...), always with
	 * SHA-256, then goes through the ConfigParameter path of getMarkFromRequest.
	 */
	@Deprecated
	public static TimeStampResponse getMark(String algoritmo, BigInteger nonce, InputStream inputStream, String tsaPolicy, ConfigParameter configParameter,
			boolean certReq) throws IOException, TSPException, TSAException {
		
		Digest messageDigest=new SHA256Digest();
		messageDigest.reset();
		
		byte[] digest=new byte[messageDigest.getDigestSize()];
		
		byte bufferFile[] = new byte[4096];
		int letti = inputStream.read(bufferFile);
		while (letti != -1) {
			messageDigest.update(bufferFile, 0, letti);
			letti = inputStream.read(bufferFile);
		}
		messageDigest.doFinal(digest, 0);

		if (logger.isDebugEnabled()) {
			logger.debug("Hash da marcare :" + Hex.getHex(digest));
		}
		TimeStampRequest marktRequest = generateMarkRequest(algoritmo, nonce, digest, tsaPolicy, certReq);
		TimeStampResponse timestampResponse=getMarkFromRequest(marktRequest, configParameter);
		return timestampResponse;
	}
	
	@Deprecated
	public static TimeStampResponse getMark(String provider, BigInteger nonce, InputStream inputStream, boolean certReq,
			TSAData tsaData,NetworkConfig netConf) throws IOException, TSPException, TSAException {
		
		TimeStampRequest markRequest = generateMarkRequest(provider, nonce, inputStream, tsaData.getTSAPolicy(), certReq);
		
		TimeStampResponse timestampResponse=getMarkFromRequest(markRequest, tsaData, netConf);
		
		return timestampResponse;
	}
	
	public static TimeStampResponse getMark(InputStream fileIn, boolean certReq, TSAData tsaData, NetworkConfig netConf) throws IOException, TSPException, TSAException {
		return getMark(fileIn, certReq, tsaData, netConf, null);
	}
	
	/**
	 * Passes the primary URL explicitly, so failover is bypassed unless that URL is empty.
	 */
	public static TimeStampResponse getMark(InputStream fileIn, boolean certReq, TSAData tsaData, NetworkConfig netConf, TSAResponseValidator tsaResponseValidator) throws IOException, TSPException, TSAException {
		TimeStampRequest markRequest = generateMarkRequest(fileIn,tsaData.getTSAPolicy(), certReq);
		
		TimeStampResponse timestampResponse = getMarkFromRequest(markRequest, tsaData.getTSAUrl(), tsaData, netConf,tsaResponseValidator);
		
		return timestampResponse;
	}
	
	/**
	 * Returns null only for status "OK" with non-null data. Anything else defaults to
	 * INTERNAL_ERROR, status "KO" with code -1 becomes NETWORK_ERROR, and otherwise the JSON error
	 * code is looked up. Example: HTTP 401 with body {"code":10} gives ACCOUNT_DISABLED, while
	 * HTTP 400 with {"code":10} matches no constant and stays INTERNAL_ERROR.
	 */
	private static TSAMessageEnum toMessageEnum(UrlReturn tsaResponse) {
		TSAMessageEnum tsaMessageEnum = null;
		if(tsaResponse!=null 
				&& tsaResponse.getStatus()!=null 
				&& tsaResponse.getStatus().equals("OK") 
				&& tsaResponse.getData()!=null){
		}else{
			tsaMessageEnum=TSAMessageEnum.INTERNAL_ERROR;
			if(tsaResponse!=null && tsaResponse.getStatus()!=null){
				if(!tsaResponse.getStatus().equals("OK")){
					if(tsaResponse.getStatus_code()==-1 
							&& tsaResponse.getStatus().equals("KO")){
						tsaMessageEnum = TSAMessageEnum.NETWORK_ERROR;
					}else{
						int errCode = parseErrorCode(tsaResponse);
						// A code of 0 means parsing failed or the code was absent, so the lookup
						// is skipped.
						if(errCode!=0){
							for(TSAMessageEnum messageEnum:TSAMessageEnum.values()){
								if(messageEnum.getStatusCode()==tsaResponse.getStatus_code() && messageEnum.getErrCode().equals(errCode+"")){
									tsaMessageEnum = messageEnum;
									break;
								}
							}
						}
					}
				}
			}
		}
		return tsaMessageEnum;
	}
	/**
	 * Any failure, such as missing error data, a non-JSON body, no "code" member or a non-integer
	 * value, is caught and returns 0. The bytes are decoded with the platform default charset.
	 */
	private static int parseErrorCode(UrlReturn tsaResponse) {
		int code = 0;
		try {
			JsonElement element = gson.fromJson(new String(tsaResponse.getErrordata()), JsonElement.class);
			if(element.isJsonObject()){
				code = element.getAsJsonObject().get("code").getAsInt();
			}
		} catch (Exception e) {
		}
		return code;
	}
	
	/**
	 * Copies the primary URL and credentials, the alternative URL and credentials, and the policy;
	 * a null parameter gives null.
	 */
	public static TSAData getTSAData(ConfigParameter parameter) {
		if(parameter==null){
			return null;
		}
		TSAData tsaData = new TSAData();
		tsaData.setTSAUrl(parameter.getTSAUrl());
		tsaData.setTSAUser(parameter.getTSAUser());
		tsaData.setTSAPassword(parameter.getTSAPassword());
		tsaData.setTSAAlternativeUrl(parameter.getTSAAlternativeUrl());
		tsaData.setTSAAlternativeUser(parameter.getTSAAlternativeUser());
		tsaData.setTSAAlternativePassword(parameter.getTSAAlternativePassword());
		tsaData.setTSAPolicy(parameter.getTSAPolicy());
		return tsaData;
	}
	
	/**
	 * The URL is compared case-insensitively with the alternative URL; a match selects the
	 * alternative credentials, and anything else, including a null URL, uses the primary ones.
	 */
	private static URLCredentials buildCredentials(String url, TSAData tsaData) {
		String user = tsaData.getTSAUser();
		String password = tsaData.getTSAPassword();
		if(url!=null
				&& tsaData.getTSAAlternativeUrl()!=null
				&& url.equalsIgnoreCase(tsaData.getTSAAlternativeUrl())){
			user = tsaData.getTSAAlternativeUser();
			password = tsaData.getTSAAlternativePassword();
		}
		URLCredentials credentials = new URLCredentials(user,password,null,null);
		return credentials;
	}
}
