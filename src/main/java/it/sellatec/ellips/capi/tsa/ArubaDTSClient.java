package it.sellatec.ellips.capi.tsa;

import zalmeno.dts.DTSClient;
import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.UserData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * 
 * Una classe di utilita' per chiedere marche temporali tramite il DTSClient
 * di zalmeno.dts.
 *
 */
public class ArubaDTSClient extends DTSClient {

	/**
	 * Crea un'istanza di DTSClient necessario per richiedere le marche temporali
	 * con i dati della TSA e la configurazione di rete del parametro.
	 * 
	 * @param configParam
	 *            parametro di configurazione delle marche temporali
	 * @throws IllegalParamException
	 */
	public ArubaDTSClient(ConfigParameter configParam) throws IllegalParamException {
		// Delegates to the TSAData/NetworkConfig constructor, so requestedUrl stays null and
		// requests go to the URL held in the TSA data.
		this(configParam.getTSAData(), configParam.getNetConf());
	}

	/**
	 * Crea un'istanza di DTSClient necessario per richiedere le marche temporali
	 * settando tutti i dati.
	 * 
	 * @param userData
	 *            parametro di configurazione delle marche temporali
	 */
	public ArubaDTSClient(UserData userData, String requestedUrl, NetworkConfig netConf) {
		// The third TSAData argument is always null here; only the primary and alternative URLs
		// and credentials come from the user data.
		TSAData tsaData = new TSAData(userData.getTsaUrl(), userData.getTsaAlternativeUrl(), null,
				userData.getTsaUsername(), userData.getTsaPassword(), userData.getTsaAlternativeUsername(),
				userData.getTsaAlternativePassword());
		// An IllegalParamException from initializeClient is swallowed, so this constructor never
		// reports bad parameters and the client may be left partly initialized.
		try {
			initializeClient(tsaData, netConf, requestedUrl);

		} catch (IllegalParamException e) {
		}
	}

	/**
	 * Crea un'istanza di DTSClient necessario per richiedere le marche temporali
	 * con una configurazione di rete di default.<br>
	 * 
	 * @param tsaData
	 *            dati della TSA
	 * @throws IllegalParamException
	 */
	public ArubaDTSClient(TSAData tsaData) throws IllegalParamException {
		this(tsaData, new NetworkConfig(), null);
	}

	/**
	 * Crea un'istanza di DTSClient necessario per richiedere le marche temporali.<br>
	 * 
	 * @param tsaData
	 *            dati della TSA
	 * @param netConf
	 *            configurazione di rete
	 * @throws IllegalParamException
	 */
	public ArubaDTSClient(TSAData tsaData, NetworkConfig netConf) throws IllegalParamException {
		this(tsaData, netConf, null);
	}

	/**
	 * Crea un'istanza di DTSClient necessario per richiedere le marche temporali.<br>
	 * 
	 * @param tsaData
	 *            dati della TSA
	 * @param netConf
	 *            configurazione di rete
	 * @param requestedUrl
	 *            url richiesto
	 * @throws IllegalParamException
	 */
	public ArubaDTSClient(TSAData tsaData, NetworkConfig netConf, String requestedUrl) throws IllegalParamException {
		super(tsaData, netConf, requestedUrl);

	}

	@Override
	public void initializeClient(TSAData tsaData, NetworkConfig netConf, String requestedUrl)
			throws IllegalParamException {
		// This override is reached from the superclass constructor, so it must only assign fields;
		// subclass instance fields are not yet initialized at that point.
		this.tsaData = tsaData;

		// A null network configuration is replaced by a default one so later calls such as
		// setTimeout can use netConf without a null check.
		if (netConf == null) {
			this.netConf = new NetworkConfig();
		} else {
			this.netConf = netConf;
		}

		this.requestedUrl = requestedUrl;
	}

	@Override
	@Deprecated
	public void setServer(String url, HTTP http) {
		// Changes the URL inside the shared TSAData instance, so any other holder of the same
		// TSAData sees the new URL too.
		tsaData.setTSAUrl(url);
		netConf = http.getConfig();
	}

	@Override
	@Deprecated
	public void setServer(String host, int port) {
		String url = "https://" + host + ":" + port + "/tsa/FrontEnd";
		tsaData.setTSAUrl(url);
	}

	@Override
	@Deprecated
	public void setTimeout(long msce) {
		// The timeout is stored as the decimal text of the milliseconds value, for example 30000
		// becomes "30000".
		netConf.setConnectionTimeOut(msce + "");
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
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, byte[] imprint, BigInteger nonce,
			boolean certFlag) throws TSAException {
		// The stream is closed in the finally block even when the request throws.
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(imprint);
			return timeStamp(tsapolicy, hashAlgoOid, in, nonce, certFlag);
		} finally {
			Util.closeQuietly(in);
		}
	}

	@Override
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, InputStream imprint, BigInteger noncer,
			boolean certFlag) throws TSAException {

		try {
			// The nonce passed in is not forwarded; only the stream, policy and certificate flag
			// shape the request.
			TimeStampRequest timeStampRequest = TSAUtil.generateMarkRequest(imprint, tsapolicy, certFlag);
			TimeStampResponse timeStampResponse = TSAUtil.getMarkFromRequest(timeStampRequest, requestedUrl, tsaData,
					netConf);

			return new TimeStampToken(timeStampResponse.getEncoded());
		} catch (TSAException e) {
			throw e;
		} catch (CapiException | IOException e) {
			// Non-TSA failures are wrapped as INTERNAL_ERROR with the cause kept, while
			// TSAException passes through unchanged.
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, e);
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

			// Unlike timeStamp, the imprint here is treated as an already computed hash, so the
			// algorithm OID and nonce go into the request.
			TimeStampRequest timeStampRequest = TSAUtil.generateMarkRequest(hashAlgoOid, noncer, imprint, tsapolicy,
					certFlag);
			// This call does not pass requestedUrl, so the hash path may reach a different
			// endpoint than timeStamp.
			TimeStampResponse timeStampResponse = TSAUtil.getMarkFromRequest(timeStampRequest, tsaData, netConf);

			return new TimeStampToken(timeStampResponse.getEncoded());
		} catch (TSAException e) {
			throw e;
		} catch (CapiException | IOException e) {
			// The cause is dropped here, unlike the wrap in timeStamp, so the original exception
			// is not attached.
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}
	}

	@Override
	public TimeStampResponse getMark(InputStream document, boolean certficate) throws ApiGeneralException, IOException,
			TSAException {

		try {

			return TSAUtil.getMark(document, certficate, tsaData, netConf);
		} catch (TSAException ex) {
			throw ex;
		} catch (TSPException | CapiException | IOException ex) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}
	}

	@Override
	public byte[] stamp(InputStream fileToStamp, TimeStampOptions tsp) {

		byte[] marcaBytes;

		// A fresh 64-bit random nonce is made per call, in the range 0 to 2^64 - 1.
		BigInteger nonce = new BigInteger(64, Util.secureRandom);

		try {

			// toByteArray is called with false and true; failures return null rather than an
			// exception.
			marcaBytes = timeStamp(tsp.getTSAPolicy(), tsp.getTSADigestAlgorithm().toString(), fileToStamp, nonce,
					tsp.isTSACertReq()).toByteArray(false, true);

		} catch (CapiException | IOException ex) {
			EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).debug(ex.getMessage(), ex);
			return null;
		}

		return marcaBytes;
	}

	@Override
	public byte[] stampEx(InputStream fileToStamp, TimeStampOptions tsp) throws TSAException {
		byte[] marcaBytes;

		BigInteger nonce = new BigInteger(64, Util.secureRandom);

		try {

			// Same request as stamp, but failures surface as TSAException instead of a null
			// result.
			marcaBytes = timeStamp(tsp.getTSAPolicy(), tsp.getTSADigestAlgorithm().toString(), fileToStamp, nonce,
					tsp.isTSACertReq()).toByteArray(false, true);

		} catch (TSAException ex) {
			throw ex;
		} catch (CapiException | IOException ex) {
			EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).debug(ex.getMessage(), ex);
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}

		return marcaBytes;
	}

}
