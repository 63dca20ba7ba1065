/*
 * Sends timestamp requests straight to the TSA through TSAUtil. Each call passes an anonymous
 * TSAResponseValidator that hands the raw UrlReturn to mapStatusToError, which turns the transport
 * status and the TSA's textual error codes into TSAMessageEnum values. The byte-array timeStamp
 * and timeStampHash build a TimeStampRequest from a hash and send it to requestedUrl. The
 * stream-based timeStamp goes through getMark, which uses only tsaData and netConf, and stamp and
 * stampEx both use that stream path. initializeClient puts in a default NetworkConfig and the TSA
 * URL when these are not given.
 */
package it.sellatec.ellips.capi.tsa;

import zalmeno.dts.DTSClient;
import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.UserData;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;

public class InfoCertDTSClient extends DTSClient {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Crea un'istanza di DTSClient necessario per richiedere le marche temporali
	 * con una configurazione di rete di default.<br>
	 * 
	 * @param tsaData
	 *            dati della TSA
	 * @throws IllegalParamException
	 */
	public InfoCertDTSClient(TSAData tsaData) throws IllegalParamException {
		// A null netConf is replaced by a default NetworkConfig in initializeClient.
		this(tsaData, null);
	}

	/**
	 * Crea un'istanza di DTSClient necessario per richiedere le marche temporali
	 * settando tutti i dati.
	 * 
	 * @param userData
	 *            parametro di configurazione delle marche temporali
	 * @throws IllegalParamException
	 */
	public InfoCertDTSClient(UserData userData, NetworkConfig netConf) throws IllegalParamException {
		// The primary and alternative URLs and credentials are copied from userData, and the third
		// TSAData argument is left null.
		this(new TSAData(userData.getTsaUrl(), userData.getTsaAlternativeUrl(), null, userData.getTsaUsername(),
				userData.getTsaPassword(), userData.getTsaAlternativeUsername(), userData.getTsaAlternativePassword()),
				netConf);
	}

	/**
	 * Crea un'istanza di DTSClient necessario per richiedere le marche temporali
	 * settando tutti i dati.
	 * 
	 * @param tsaData
	 *            dati della TSA
	 * @throws IllegalParamException
	 */
	public InfoCertDTSClient(TSAData tsaData, NetworkConfig netConf) throws IllegalParamException {
		this(tsaData, netConf, null);
	}

	/**
	 * Crea un'istanza di DTSClient necessario per richiedere le marche temporali
	 * settando tutti i dati.
	 * 
	 * @param tsaData
	 *            dati della TSA
	 * @throws IllegalParamException
	 */
	public InfoCertDTSClient(TSAData tsaData, NetworkConfig netConf, String requestedUrl) throws IllegalParamException {
		super(tsaData, netConf, requestedUrl);
	}

	@Override
	public void initializeClient(TSAData tsaData, NetworkConfig netConf, String requestedUrl)
			throws IllegalParamException {
		this.tsaData = tsaData;

		if (netConf == null) {
			this.netConf = new NetworkConfig();
		} else {
			this.netConf = netConf;
		}
		this.requestedUrl = requestedUrl;

		// With no requested URL, hash-based requests go to tsaData's TSA URL as it stands at this
		// point.
		if (requestedUrl == null) {
			this.requestedUrl = tsaData.getTSAUrl();
		}
	}

	@Override
	public void setServer(String url, HTTP proxy) throws IllegalParamException {
		// Both the URL and the whole network configuration are replaced, the latter by the proxy's
		// config.
		tsaData.setTSAUrl(url);
		netConf = proxy.getConfig();
	}

	@Override
	public void setServer(String host, int port) throws IllegalParamException {
		// Rejected with an unchecked exception rather than IllegalParamException.
		throw new UnsupportedOperationException("Funzionalità non supportata");
	}

	@Override
	public void setTimeout(long msce) throws IllegalParamException {
		// Stored as a decimal string, so 30000 becomes "30000".
		netConf.setConnectionTimeOut(msce + "");
	}

	@Override
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, byte[] imprint)
			throws TSAException, IOException, IllegalParamException {
		return timeStamp(tsapolicy, hashAlgoOid, imprint, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, InputStream imprint)
			throws IOException, TSAException, IllegalParamException {
		return timeStamp(tsapolicy, hashAlgoOid, imprint, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, byte[] imprint, BigInteger noncer,
			boolean certFlag) throws TSAException {

		try {
			// The byte array is taken as a hash, so this method runs the same steps as
			// timeStampHash; only this one attaches the cause to INTERNAL_ERROR.
			TimeStampRequest timeStampRequest = TSAUtil.generateMarkRequest(hashAlgoOid, noncer, imprint, tsapolicy,
					certFlag);
			TimeStampResponse timeStampResponse = TSAUtil.getMarkFromRequest(timeStampRequest, requestedUrl, tsaData,
					netConf, new TSAResponseValidator() {
						@Override
						public final TSAMessageEnum validateTSAResponse(UrlReturn response) {
							return mapStatusToError(response);
						}
					});

			return new TimeStampToken(timeStampResponse.getEncoded());
		} catch (TSAException e) {
			throw e;
		} catch (CapiException | IOException e) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, e);
		}
	}

	@Override
	public TimeStampToken timeStamp(String tsapolicy, String hashAlgoOid, InputStream imprint, BigInteger noncer,
			boolean certFlag) throws TSAException {
		try {
			// tsapolicy, hashAlgoOid and noncer are not used on this path, so the nonce made in
			// stamp and stampEx never reaches the request.
			return new TimeStampToken(getMark(imprint, certFlag).getEncoded());
		} catch (TSAException e) {
			throw e;
		} catch (IOException | CapiException e) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, e);
		}
	}

	@Override
	public TimeStampToken timeStampHash(String tsapolicy, String hashAlgoOid, byte[] imprint)
			throws ApiGeneralException, IOException, TSAException {
		return timeStampHash(tsapolicy, hashAlgoOid, imprint, null, true);
	}

	@Override
	public TimeStampToken timeStampHash(String tsapolicy, String hashAlgoOid, byte[] imprint, BigInteger noncer,
			boolean certFlag) throws ApiGeneralException, IOException, TSAException {
		try {

			TimeStampRequest timeStampRequest = TSAUtil.generateMarkRequest(hashAlgoOid, noncer, imprint, tsapolicy,
					certFlag);
			TimeStampResponse timeStampResponse = TSAUtil.getMarkFromRequest(timeStampRequest, requestedUrl, tsaData,
					netConf, new TSAResponseValidator() {
						@Override
						public final TSAMessageEnum validateTSAResponse(UrlReturn response) {
							return mapStatusToError(response);
						}
					});

			return new TimeStampToken(timeStampResponse.getEncoded());
		} catch (TSAException e) {
			throw e;
		} catch (CapiException | IOException e) {
			// The cause is not attached here, unlike the byte-array timeStamp.
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}
	}

	@Override
	public TimeStampResponse getMark(InputStream document, boolean certficate)
			throws ApiGeneralException, IOException, TSAException {

		try {

			// requestedUrl is not passed, so the destination comes from tsaData and netConf alone.
			return TSAUtil.getMark(document, certficate, tsaData, netConf, new TSAResponseValidator() {
				@Override
				public final TSAMessageEnum validateTSAResponse(UrlReturn response) {
					return mapStatusToError(response);
				}
			});
		} catch (TSAException ex) {
			throw ex;
		} catch (TSPException | CapiException | IOException ex) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, ex);
		}
	}

	@Override
	public byte[] stamp(InputStream fileToStamp, TimeStampOptions tsp) {

		byte[] marcaBytes;

		// A new 64-bit random nonce is drawn on each call.
		BigInteger nonce = new BigInteger(64, Util.secureRandom);

		try {

			marcaBytes = timeStamp(tsp.getTSAPolicy(), tsp.getTSADigestAlgorithm().toString(), fileToStamp, nonce,
					tsp.isTSACertReq()).toByteArray(false, true);

		} catch (IOException | CapiException ex) {
			logger.debug(ex.getMessage(), ex);
			return null;
		}

		return marcaBytes;
	}

	@Override
	public byte[] stampEx(InputStream fileToStamp, TimeStampOptions tsp) throws TSAException {
		byte[] marcaBytes;

		BigInteger nonce = new BigInteger(64, Util.secureRandom);

		try {

			marcaBytes = timeStamp(tsp.getTSAPolicy(), tsp.getTSADigestAlgorithm().toString(), fileToStamp, nonce,
					tsp.isTSACertReq()).toByteArray(false, true);

		} catch (TSAException ex) {
			throw ex;
		} catch (IOException | CapiException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}

		return marcaBytes;
	}

	/**
	 * Returns null when the response is OK with data and holds no MSGNO or ERRNO marker; otherwise
	 * returns the mapped error.
	 */
	private static TSAMessageEnum mapStatusToError(UrlReturn response) {
		TSAMessageEnum errorCode = null;
		// A null response, a missing status or data, or any status other than "OK" starts out as
		// INTERNAL_ERROR.
		if (response == null || response.getStatus() == null || !response.getStatus().equals("OK")
				|| response.getData() == null) {
			errorCode = TSAMessageEnum.INTERNAL_ERROR;
			// Narrowed to NETWORK_ERROR only when the status is "KO" and status_code is -1.
			if (response != null && response.getStatus() != null && !response.getStatus().equals("OK")
					&& response.getStatus_code() == -1 && response.getStatus().equals("KO")) {
				errorCode = TSAMessageEnum.NETWORK_ERROR;
			}
		} else {
			if (!response.getStatus().equals("OK")) {
				// do nothing else
			} else {
				try {
					// The body is decoded with the platform default charset.
					String errorMessage = new String(response.getData());
					String code = null;
					// MSGNO is checked before ERRNO, so a body with both markers uses MSGNO.
					if (errorMessage.contains("MSGNO")) {
						code = "MSGNO";
					} else if (errorMessage.contains("ERRNO")) {
						code = "ERRNO";
					}
					if (code != null) {
						// The code is read from six characters past the marker start, which skips
						// the five-letter marker and one separator, up to DESCR. For "ERRNO=1300
						// DESCR=bad" this gives errCode "1300" and errDescr "bad".
						String errCode = errorMessage.substring(errorMessage.indexOf(code) + 6,
								errorMessage.indexOf("DESCR")).trim();
						String errDescr = errorMessage.substring(errorMessage.indexOf("DESCR") + 6).trim();
						logger.error("TSA error " + errCode + ": " + errDescr);
						// 1000 and 1200 map to BAD_REQUEST, 1100 to RESOURCE_NOT_FOUND, 1300 to
						// ACCOUNT_BAD_CREDENTIALS and 1900 to NO_MORE_TIMESTAMPS; every other code
						// maps to INTERNAL_ERROR.
						switch (errCode) {
						case "1000":
							errorCode = TSAMessageEnum.BAD_REQUEST;
							break;
						case "1100":
							errorCode = TSAMessageEnum.RESOURCE_NOT_FOUND;
							break;
						case "1200":
							errorCode = TSAMessageEnum.BAD_REQUEST;
							break;
						case "1300":
							errorCode = TSAMessageEnum.ACCOUNT_BAD_CREDENTIALS;
							break;
						case "1400":
							errorCode = TSAMessageEnum.INTERNAL_ERROR;
							break;
						case "1500":
							errorCode = TSAMessageEnum.INTERNAL_ERROR;
							break;
						case "1600":
							errorCode = TSAMessageEnum.INTERNAL_ERROR;
							break;
						case "1700":
							errorCode = TSAMessageEnum.INTERNAL_ERROR;
							break;
						case "1900":
							errorCode = TSAMessageEnum.NO_MORE_TIMESTAMPS;
							break;
						default:
							errorCode = TSAMessageEnum.INTERNAL_ERROR;
							break;
						}

					}
				} catch (Exception e) {
					// A parsing failure, such as a body without DESCR that makes substring throw,
					// is only logged, and errorCode stays null.
					logger.error(e.getMessage(), e);
				}
			}
		}
		return errorCode;
	}

}
