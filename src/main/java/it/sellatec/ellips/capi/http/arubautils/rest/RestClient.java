package it.sellatec.ellips.capi.http.arubautils.rest;

import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Sends JSON requests through a UrlClient.
 */
public class RestClient {

	private final UrlClient urlClient;
	private final String acceptHeader;
	private final boolean logBodies;
	private final Logger logger;

	public RestClient(UrlClient urlClient, String acceptHeader, boolean logBodies) {
		this(urlClient, acceptHeader, logBodies, null);
	}

	/**
	 * @param acceptHeader Accept header of every request, null for "application/json"
	 * @param logBodies when true, request and response bodies are logged at debug level
	 */
	public RestClient(UrlClient urlClient, String acceptHeader, boolean logBodies, Logger logger) {
		this.urlClient = urlClient;
		// A null Accept header becomes JSON for every request.
		this.acceptHeader = acceptHeader != null ? acceptHeader : "application/json";
		this.logBodies = logBodies;
		this.logger = logger != null ? logger : EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	}

	/**
	 * Sends the request; never throws, a failure comes back as a "KO" response.
	 */
	public RestResponse sendRequest(String url, RestClientRequest request, URLCredentials credentials) {
		RequestData rd = new RequestData();
		// The method is passed as the type. A null method falls back to POST or GET by body, and
		// "TSA" posts a time stamp query.
		rd.setType(request.getMethod());
		rd.setAcceptHeader(acceptHeader);
		if (request.getBody() != null) {
			rd.setPostdata(request.getBody());
			// The content type is set only together with a body, so a null-method request without
			// a body stays a GET.
			rd.setContentType(request.getContentType());
			if (logBodies)
				logger.debug("[RestClient] " + request.getMethod() + " " + url + " body: " + new String(request.getBody(), StandardCharsets.UTF_8));
		}
		UrlReturn ur = urlClient.downloadUrl(url, rd, credentials);
		// A KO answer carries the error body instead. It is null when there was no answer or no
		// error body.
		byte[] data = UrlReturn.OK.equals(ur.getStatus()) ? ur.getData() : ur.getErrordata();
		if (logBodies)
			logger.debug("[RestClient] " + url + " answered " + ur.getStatus_code() + (data != null ? ": " + new String(data, StandardCharsets.UTF_8) : ""));
		return new RestResponse(ur.getStatus(), ur.getStatus_code(), ur.getStatusMessage(), data);
	}
}
