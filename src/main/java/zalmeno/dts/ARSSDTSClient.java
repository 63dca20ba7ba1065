/*
 * Obtains RFC 3161 time stamp responses from a SOAP service instead of a direct TSA protocol.
 * Every timestamping entry point reads the content fully and Base64-encodes it, then funnels into
 * sendMarkRequest. sendMarkRequest places the user, the password, an optional TSA URL element and
 * the encoded bytes in a MarkRequest envelope, posts it to requestedUrl through netConf, and
 * decodes the binaryoutput of the reply. The inherited tsaData, requestedUrl and netConf must be
 * set by a constructor or by initializeClient before any request. Policy, hash algorithm, nonce
 * and certReq travel through the overloads, but only the encoded bytes reach the request.
 */
package zalmeno.dts;

import zalmeno.dts.util.ApiGeneralException;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.soap.SOAPConnection;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAData;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.tsa.TSAMessageEnum;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ARSSDTSClient extends DTSClient {
	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * One factory is shared by all instances and configured once in the static block below. Each
	 * call to sendMarkRequest creates its own builder from it.
	 */
	private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

	static {
		// With this feature set, parsing rejects any response that contains a DOCTYPE. If the
		// parser does not support the feature, the error is only logged and the factory keeps its
		// default settings.
		try {
			// Disabilita le dichiarazioni DOCTYPE per evitare la risoluzione di entita' esterne
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Costruttore che accetta i parametri minimali di configurazione interni
	 * @param requestedUrl
	 * @param ARSSUser
	 * @param ARSSPassword
	 */
	public ARSSDTSClient(String requestedUrl, String ARSSUser, String ARSSPassword){
		// Only the user and password positions of TSAData are filled; every other argument is an
		// empty string.
		tsaData = new TSAData("","","",ARSSUser,ARSSPassword,"","");
		this.requestedUrl = requestedUrl;
		// A default NetworkConfig is created here, whereas the four-argument constructor stores
		// whatever it is given, including null.
		this.netConf = new NetworkConfig();
	}
	
	/**
	 * Costruttore che accetta i parametri minimali di configurazione esterni
	 * @param requestedUrl
	 * @param ARSSUser
	 * @param ARSSPassword
	 * @param netConf
	 */
	public ARSSDTSClient(String requestedUrl, String ARSSUser, String ARSSPassword, NetworkConfig netConf){
		tsaData = new TSAData("","","",ARSSUser,ARSSPassword,"","");
		this.requestedUrl = requestedUrl;
		this.netConf = netConf;
	}

	@Override
	public void initializeClient(TSAData tsaData, NetworkConfig netConf, String requestedUrl)throws IllegalParamException {
		// Only requestedUrl is checked. tsaData is stored as given, and sendMarkRequest calls its
		// getters, so it must be non-null before any request.
		if(requestedUrl == null)
			throw new IllegalParamException("requestedUrl cannot be null in ARSSDTSClient");
		this.tsaData = tsaData;
		// A null netConf is replaced by a default configuration rather than being kept.
		if(netConf == null)
			this.netConf = new NetworkConfig();
		else
			this.netConf = netConf;
		this.requestedUrl = requestedUrl;
	}

	@Override
	public void setServer(String serverUrl, HTTP http)	throws IllegalParamException {
		// The endpoint comes only from requestedUrl, so this overload, the host/port overload and
		// setTimeout all throw UnsupportedOperationException.
		throw new UnsupportedOperationException("Funzionalità non supportata");
	}

	@Override
	public void setServer(String host, int port) throws IllegalParamException {
		throw new UnsupportedOperationException("Funzionalità non supportata");
	}

	@Override
	public void setTimeout(long millis) throws IllegalParamException {
		throw new UnsupportedOperationException("Funzionalità non supportata");
	}

	@Override
	public TimeStampToken timeStamp(String policy, String hashalg, byte[] content)
			throws CapiException, IOException{
		// Delegates with no nonce and certReq set to true.
		return timeStamp(policy, hashalg, content, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String policy, String hashalg, InputStream content)
			throws CapiException, TSAException, IOException {
		return timeStamp(policy, hashalg, content, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String policy, String hashalg, byte[] content, BigInteger nonce, boolean certReq)
			throws TSAException, CapiException, IOException {
		ByteArrayInputStream bais = null;
		try{
			// Wraps the array so it follows the stream path. A null content throws
			// NullPointerException here, before any request is made.
			bais = new ByteArrayInputStream(content);
			return timeStamp(policy, hashalg, bais, nonce, certReq);
		}finally {
			if ( bais != null ) {
				try {
					bais.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	@Override	
	public TimeStampToken timeStamp(String policy, String hashalg,	InputStream content, BigInteger nonce, boolean certReq)
			throws CapiException, IOException{
		try {
			// The whole stream is buffered in memory. The raw content, not a digest of it, is
			// Base64-encoded and sent as binaryinput.
			byte[] buff = IOUtils.toByteArray(content);
			byte[] encodedContent = Utils.base64Encode(buff);
			return timeStampHash(policy, hashalg, encodedContent, nonce, certReq);
		} catch (CapiException e) {
			// A CapiException from encoding is rethrown as a TSAException with INTERNAL_ERROR, and
			// the original exception is not attached. An IOException from sendMarkRequest
			// propagates unchanged.
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}
	}

	@Override
	public TimeStampToken timeStampHash(String policy, String hashalg, byte[] hashContent)
			throws ApiGeneralException, IOException {
		return timeStampHash(policy, hashalg, hashContent, null, true);
	}

	@Override
	public TimeStampToken timeStampHash(String policy, String hashalg, byte[] hashContent, BigInteger nonce, boolean certReq)
			throws ApiGeneralException, IOException{
		TimeStampToken reqOut = null;
		try {
			// sendMarkRequest returns the decoded DER of a full TimeStampResponse, and parsing it
			// may throw TSPException.
			TimeStampResponse tspResponse = new TimeStampResponse(sendMarkRequest(hashContent));
			// Only the token is kept; it is re-encoded and wrapped in this package's
			// TimeStampToken.
			reqOut = new TimeStampToken(tspResponse.getTimeStampToken().getEncoded());
		} catch (TSPException e) {
			logger.error(e.getMessage(),e);
		} catch (CapiException e) {
			logger.error(e.getMessage(),e);
		}
		// Returns null when a TSPException or CapiException was caught and logged above.
		return reqOut;
	}

	@Override
	public TimeStampResponse getMark(InputStream content, boolean certreq)
			throws ApiGeneralException, IOException, TSAException {
		TimeStampResponse tspResponse = null;
		try{
			// Encodes the content the same way as the timeStamp path, but returns the whole
			// response, status included, instead of just the token.
			byte[] hashContent = Utils.base64Encode(IOUtils.toByteArray(content));
			tspResponse = new TimeStampResponse(sendMarkRequest(hashContent));
		}catch (TSPException e) {
			logger.error(e.getMessage(),e);
		}
		return tspResponse;
	}

	/**
	 * The ampersand is replaced first so the entities added by the later replacements are not
	 * escaped again. For example, "a<b&c" becomes "a<b&amp;c" and then "a&lt;b&amp;c".
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private byte[] sendMarkRequest(byte[] hashContent) throws IOException{
		byte[] reqOut = null;
		// When no TSA URL is configured, url stays empty and its %s slot adds nothing to the
		// envelope.
		String url = "";
		if(tsaData.getTSAUrl() != null  && !tsaData.getTSAUrl().isEmpty())
			url = new StringBuilder("<url>").append(escapeXml(tsaData.getTSAUrl())).append("</url>\n").toString();
		// The four slots are filled in order: user, password, the url element or an empty string,
		// and the content. The content bytes are turned into text with the platform default
		// charset, so they must already be Base64 text.
		String request = String.format(
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"+
						"   <soapenv:Header/>\n"+
						"   <soapenv:Body>\n"+
						"      <arub:tsr>\n"+
						"         <MarkRequest>\n"+
						"            <user>%s</user>\n"+
						"            <password>%s</password>\n"+
						"%s" +
						"            <transport>BYNARYNET</transport>\n"+
						"            <binaryinput>%s</binaryinput>\n"+
						"         </MarkRequest>\n" +
						"      </arub:tsr>\n" +
						"   </soapenv:Body>\n" +
						"</soapenv:Envelope>", 
						escapeXml(tsaData.getTSAUser()), escapeXml(tsaData.getTSAPassword()), url, new String(hashContent));
		
		
		// The credentials and the optional url element are XML escaped.
		String sendResult = SOAPConnection.sendXMLUrl2(requestedUrl, request, netConf, "\"\"", null, ArubaTrustStore.getTSRS(), false);
		try {
			// A new builder is created for every response, so builders are never shared between
			// calls.
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			// The reply string is converted back to bytes with the platform default charset.
			Document document= builder.parse(new ByteArrayInputStream(sendResult.getBytes()));
			NodeList nlist = document.getElementsByTagName("return");
			// A result is taken only when a return element exists, its first return_code reads
			// "0000", and it contains a binaryoutput element. Any other shape leaves reqOut null.
			if(nlist.getLength() > 0) {
				nlist = document.getElementsByTagName("return");
				if(nlist.getLength() > 0) {
					Element elm = (Element) nlist.item(0);
					NodeList retCodes = elm.getElementsByTagName("return_code");
					if(retCodes.getLength() > 0 && retCodes.item(0).getTextContent().equals("0000")) {
						NodeList binaryOutputs = elm.getElementsByTagName("binaryoutput");
						if(binaryOutputs.getLength() > 0) {
							reqOut = Base64.decode(binaryOutputs.item(0).getTextContent());
						}
					}
				}
			}			
		} catch (Exception e) {
			// Parse and decode failures are logged and swallowed here, so they surface below as
			// the generic IOException.
			logger.error(e.getMessage(),e);
		}
		// Every failed path, including a non-"0000" code, ends as an IOException with the same
		// fixed message.
		if(reqOut == null)
			throw new IOException("Errore nella richiesta TSA");
		return reqOut;
	}

	@Override
	public byte[] stamp(InputStream content, TimeStampOptions tso) {
		// BigInteger(64, random) yields a value from 0 to 2^64 - 1. The nonce is passed down but
		// never placed in the SOAP request.
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
		try {
			return timeStamp(tso.getTSAPolicy(), tso.getTSADigestAlgorithm().toString(), content, nonce, tso.isTSACertReq()).toByteArray(false,true);
		} catch (TSAException e) {
			// Each listed exception is logged and turned into a null result. stampEx handles the
			// same failures by throwing instead.
			logger.error(e.getMessage(), e);
			return null;
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return null;
		} catch (ApiGeneralException e) {
			logger.error(e.getMessage(), e);
			return null;
		} catch (CapiException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Stores the configuration as given, with no null substitution, unlike initializeClient.
	 */
	public void setNetConf(NetworkConfig conf) {
		netConf = conf;
	}

	@Override
	public byte[] stampEx(InputStream content, TimeStampOptions tso) throws TSAException {
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
		try {
			return timeStamp(tso.getTSAPolicy(), tso.getTSADigestAlgorithm().toString(), content, nonce, tso.isTSACertReq()).toByteArray(false,true);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		} catch (ApiGeneralException e) {
			logger.error(e.getMessage(), e);
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		} catch (CapiException e) {
			logger.error(e.getMessage(), e);
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}
	}

}
