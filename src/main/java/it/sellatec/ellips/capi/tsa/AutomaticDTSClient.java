/*
 * Gets timestamps from a proxy service instead of building timestamp requests here. Each path
 * fills a TSAProxyRequest through requestTimestamp and sends it with the TSAPClient built in the
 * constructor, tagged with clientUser; the stream-based timeStamp first digests the content
 * itself. The byte-array and short overloads lead into the stream-based timeStamp, and stamp wraps
 * stampEx. Failures from the request paths surface as TSAException with AUTOMATIC_TIMESTAMP_ERROR.
 * The proxy endpoint is fixed at construction, so the setServer overrides do nothing.
 */
package it.sellatec.ellips.capi.tsa;

import zalmeno.dts.DTSClient;
import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.IllegalParamException;
import zalmeno.tsap.bean.TSAProxyRequest;
import zalmeno.tsap.bean.TSAProxyResponse;
import zalmeno.tsap.service.TSAPClient;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.util.DigestUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;

public class AutomaticDTSClient extends DTSClient {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Built once in the constructor against the TSA URL and shared by every request, so a change
	 * to tsaData afterwards does not move the endpoint.
	 */
	private final TSAPClient proxyClient;
	/**
	 * Passed to the proxy with each request alongside the request body.
	 */
	private final String clientUser;

	/**
	 * The TSA URL serves both as the base class's requestedUrl and as the proxy endpoint, and
	 * netConf configures the UrlClient under the RestClient.
	 */
	public AutomaticDTSClient(TSAData tsaData, NetworkConfig netConf, String clientUser) throws IllegalParamException {
		super(tsaData, netConf, tsaData.getTSAUrl());
		this.clientUser = clientUser;
		proxyClient = new TSAPClient(new RestClient(new UrlClient(netConf, logger), null, false), tsaData.getTSAUrl());
	}

	/**
	 * Unlike the other clients, netConf is kept exactly as given, with no default put in for null.
	 */
	@Override
	public void initializeClient(TSAData tsaData, NetworkConfig netConf, String requestedUrl)
			throws IllegalParamException {
		this.tsaData = tsaData;
		this.netConf = netConf;
		this.requestedUrl = requestedUrl;
	}

	@Override
	public void setServer(String url, HTTP proxy) throws IllegalParamException {
		// Not applicable here!
	}

	@Override
	public void setServer(String host, int port) throws IllegalParamException {
		// Not applicable here!
	}

	@Override
	public void setTimeout(long msce) throws IllegalParamException {
		// Only the proxy client's timeout changes; the netConf field is left untouched.
		proxyClient.setTimeout(msce);
	}

	@Override
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, byte[] imprint) throws TSAException {
		return timeStamp(tsapolicy, hashAlgoOid, imprint, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, InputStream imprint) throws TSAException {
		return timeStamp(tsapolicy, hashAlgoOid, imprint, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, byte[] imprint, BigInteger noncer,
			boolean certFlag) throws TSAException {
		ByteArrayInputStream in = new ByteArrayInputStream(imprint);
		return timeStamp(tsapolicy, hashAlgoOid, in, noncer, certFlag);
	}

	@Override
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, InputStream imprint, BigInteger noncer,
			boolean certFlag) throws TSAException {
		try {
			// The content is hashed with the algorithm that hashAlgoOid names, as a Java name or an
			// OID, and hashAlgoOid is sent alongside the digest.
			DigestAlgorithm hashDig = DigestAlgorithm.valueFromJavaName(hashAlgoOid);
			// The Java-name lookup is tried before the CAdES identifier, and if neither matches,
			// the NoSuchAlgorithmException below becomes a TSAException.
			if (hashDig == null)
				hashDig = DigestAlgorithm.valueFromCadesId(hashAlgoOid);
			if (hashDig == null)
				throw new NoSuchAlgorithmException(hashAlgoOid);
			byte[] digest = DigestUtils.calculate(hashDig, imprint);
			// Only the digest leaves this method, and hashAlgoOid is forwarded as the caller wrote
			// it, not in a normalized form.
			TSAProxyResponse response = requestTimestamp(tsapolicy, hashAlgoOid, digest, noncer, certFlag);
			return new TimeStampToken(response.getTimeStampResponse());
		} catch (NoSuchAlgorithmException | IOException | CapiException e) {
			logger.error(e.getMessage(), e);
			throw new TSAException(TSAMessageEnum.AUTOMATIC_TIMESTAMP_ERROR);
		}
	}

	@Override
	public TimeStampToken timeStampHash(String tsapolicy, String hashAlgoOid, byte[] imprint) throws TSAException {
		return timeStampHash(tsapolicy, hashAlgoOid, imprint, null, true);
	}

	@Override
	public TimeStampToken timeStampHash(String tsapolicy, String hashAlgoOid, byte[] imprint, BigInteger noncer,
			boolean certFlag) throws TSAException {
		try {
			// The imprint is taken as an already computed hash and sent unchanged, with no check
			// that its length fits hashAlgoOid.
			TSAProxyResponse response = requestTimestamp(tsapolicy, hashAlgoOid, imprint, noncer, certFlag);
			return new TimeStampToken(response.getTimeStampResponse());
		} catch (CapiException | IOException e) {
			logger.error(e.getMessage(), e);
			throw new TSAException(TSAMessageEnum.AUTOMATIC_TIMESTAMP_ERROR);
		}
	}

	/**
	 * Null values are passed straight to the setters, so the proxy decides what a missing policy,
	 * algorithm or nonce means.
	 */
	private TSAProxyResponse requestTimestamp(String policy, String hashAlgoOid, byte[] hash, BigInteger nonce,
			boolean certFlag) throws IOException {
		TSAProxyRequest req = new TSAProxyRequest();
		req.setPolicy(policy);
		req.setAlgorithm(hashAlgoOid);
		req.setHash(hash);
		req.setNonce(nonce);
		req.setCertReq(certFlag);
		return proxyClient.timestamp(req, clientUser);
	}

	@Override
	public TimeStampResponse getMark(InputStream document, boolean certficate) throws TSAException {
		try {
			// The document is always digested with SHA-256, and policy, algorithm and nonce are
			// left null.
			TSAProxyResponse response = requestTimestamp(null, null,
					DigestUtils.calculate(DigestAlgorithm.SHA256, document), null, certficate);
			// BouncyCastle parses the returned bytes, and a TSPException for a malformed response
			// becomes a TSAException.
			return new TimeStampResponse(response.getTimeStampResponse());
		} catch (NoSuchAlgorithmException | TSPException | IOException e) {
			logger.error(e.getMessage(), e);
			throw new TSAException(TSAMessageEnum.AUTOMATIC_TIMESTAMP_ERROR);
		}
	}

	@Override
	public byte[] stamp(InputStream fileToStamp, TimeStampOptions tsp) {
		try {
			// Any failure is logged at error level and turned into a null result.
			return stampEx(fileToStamp, tsp);
		} catch (TSAException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	@Override
	public byte[] stampEx(InputStream fileToStamp, TimeStampOptions tsp) throws TSAException {
		byte[] marcaBytes;

		// A fresh 64-bit nonce in the range 0 to 2^64-1 is drawn for each call.
		BigInteger nonce = new BigInteger(64, Util.secureRandom);

		try {
			// The digest algorithm's toString value becomes hashAlgoOid, so timeStamp must resolve
			// it either as a Java name or as a CAdES identifier.
			marcaBytes = timeStamp(tsp.getTSAPolicy(), tsp.getTSADigestAlgorithm().toString(), fileToStamp, nonce,
					tsp.isTSACertReq()).toByteArray(false, true);
		} catch (TSAException ex) {
			throw ex;
		} catch (CapiException | IOException ex) {
			// Logged only at debug level before being rewrapped.
			logger.debug(ex.getMessage(), ex);
			throw new TSAException(TSAMessageEnum.AUTOMATIC_TIMESTAMP_ERROR);
		}

		return marcaBytes;
	}

}
