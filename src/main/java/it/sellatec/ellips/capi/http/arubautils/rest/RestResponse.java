package it.sellatec.ellips.capi.http.arubautils.rest;

/**
 * The answer to a REST request: "OK" for a 2xx answer, "KO" otherwise, with the HTTP code (-1 when
 * there was no answer) and the body, the error body for a "KO".
 */
public class RestResponse {

	private final String status;
	private final int statusCode;
	private final String statusMessage;
	private final byte[] responseData;

	/**
	 * Built only within this package. The array is kept as passed, and getResponseData hands back
	 * that same array, not a copy.
	 */
	RestResponse(String status, int statusCode, String statusMessage, byte[] responseData) {
		this.status = status;
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.responseData = responseData;
	}

	public String getStatus() { return status; }
	public int getStatusCode() { return statusCode; }
	public String getStatusMessage() { return statusMessage; }
	public byte[] getResponseData() { return responseData; }
}
