package it.sellatec.ellips.capi.http.arubautils;

/**
 * Outcome of UrlClient.downloadUrl. The status is "OK" for a 2xx answer and "KO" otherwise; the
 * status code is the HTTP code, or -1 when no answer was had (connection refused, time out, ...).
 */
public class UrlReturn {

	public static final String OK = "OK";
	public static final String KO = "KO";

	private final String status;
	private final int status_code;
	private final String statusMessage;
	private final byte[] data;
	private final byte[] errordata;
	private final String contentType;

	UrlReturn(String status, int status_code, String statusMessage, byte[] data, byte[] errordata, String contentType) {
		this.status = status;
		this.status_code = status_code;
		this.statusMessage = statusMessage;
		this.data = data;
		this.errordata = errordata;
		this.contentType = contentType != null ? contentType : "";
	}

	static UrlReturn failure(String message) {
		return new UrlReturn(KO, -1, message, null, null, null);
	}

	public String getStatus() { return status; }
	public int getStatus_code() { return status_code; }
	public String getStatusMessage() { return statusMessage; }
	/** The body of a 2xx answer. */
	public byte[] getData() { return data; }
	/** The body of an error answer, when the server sent one. */
	public byte[] getErrordata() { return errordata; }
	/** The Content-Type of the answer, "" when it gave none. */
	public String getContentType() { return contentType; }
}
