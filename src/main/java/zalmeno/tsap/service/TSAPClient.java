package zalmeno.tsap.service;

import zalmeno.tsap.bean.TSAProxyRequest;
import zalmeno.tsap.bean.TSAProxyResponse;

import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClientRequest;
import it.sellatec.ellips.capi.http.arubautils.rest.RestResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Client of the TSA proxy's REST service: posts a {@link TSAProxyRequest} as JSON to
 * <code>{baseUrl}/timestamp/{clientUser}</code> and reads a {@link TSAProxyResponse} from the JSON
 * answer.
 */
public class TSAPClient {

	/**
	 * Extra fields in the proxy's JSON are ignored instead of failing the read. Shared by all
	 * clients, so it must not be reconfigured after this point.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final RestClient restClient;
	private final String baseUrl;
	/**
	 * 0 or less means the request runs on the calling thread with no wait limit of its own.
	 */
	private long timeout = 0;

	public TSAPClient(RestClient restClient, String baseUrl) {
		this.restClient = restClient;
		// Drops one trailing slash so the URL never holds "//timestamp". Only one is removed:
		// "x//" becomes "x/".
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	/**
	 * @param millis longest wait for an answer; 0 leaves it to the network configuration
	 */
	public void setTimeout(long millis) {
		this.timeout = millis;
	}

	/**
	 * Asks the proxy for a time stamp on behalf of clientUser.
	 * 
	 * @throws IOException when there is no answer in time, the proxy answers with an error or the
	 *             answer holds no time stamp response
	 */
	public TSAProxyResponse timestamp(TSAProxyRequest request, String clientUser) throws IOException {
		// The user is URL-encoded, so a space becomes "+" and "/" becomes "%2F". A null user
		// leaves out the path segment.
		String url = baseUrl + "/timestamp"
				+ (clientUser == null ? "" : "/" + URLEncoder.encode(clientUser, StandardCharsets.UTF_8));
		RestClientRequest restRequest = new RestClientRequest();
		restRequest.setMethod("POST");
		// Jackson errors are IOExceptions, so they pass out of timestamp unwrapped.
		restRequest.setBody(mapper.writeValueAsBytes(request));
		RestResponse response = send(url, restRequest);
		byte[] body = response.getResponseData();
		// Any status but OK is an error. The body is added as UTF-8 text to help tell the cause.
		if (!UrlReturn.OK.equals(response.getStatus())) {
			throw new IOException("TSA proxy answered " + response.getStatusCode() + " " + response.getStatusMessage()
					+ (body != null ? ": " + new String(body, StandardCharsets.UTF_8) : ""));
		}
		// A missing body is treated like a body without a time stamp response.
		TSAProxyResponse proxyResponse = body == null ? null : mapper.readValue(body, TSAProxyResponse.class);
		if (proxyResponse == null || proxyResponse.getTimeStampResponse() == null) {
			throw new IOException("TSA proxy answer without a time stamp response");
		}
		return proxyResponse;
	}

	private RestResponse send(String url, RestClientRequest restRequest) throws IOException {
		if (timeout <= 0) {
			return restClient.sendRequest(url, restRequest, null);
		}
		// Runs on the common ForkJoinPool. An unchecked exception from sendRequest comes back as
		// ExecutionException.
		CompletableFuture<RestResponse> future = CompletableFuture
				.supplyAsync(() -> restClient.sendRequest(url, restRequest, null));
		try {
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// cancel only completes the future. The request keeps its pool thread until
			// sendRequest returns.
			future.cancel(true);
			throw new IOException("TSA proxy timeout: " + timeout, e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up still see it.
			Thread.currentThread().interrupt();
			throw new IOException(e.getMessage(), e);
		} catch (ExecutionException e) {
			// Unwraps so the caller sees the real cause and message, not the wrapper.
			throw new IOException(e.getCause().getMessage(), e.getCause());
		}
	}
}
