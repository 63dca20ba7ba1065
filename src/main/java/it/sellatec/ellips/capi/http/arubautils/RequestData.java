package it.sellatec.ellips.capi.http.arubautils;

/**
 * What to send with a request. Without a type, the request is a POST when it has post data or a
 * content type, a GET otherwise. The type "TSA" posts an RFC 3161 time stamp query.
 */
public class RequestData {

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String TSA = "TSA";

	private String type;
	private byte[] postdata;
	private String contentType;
	private String acceptHeader;

	public void setType(String type) { this.type = type; }
	public String getType() { return type; }
	public void setPostdata(byte[] postdata) { this.postdata = postdata; }
	public byte[] getPostdata() { return postdata; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public void setAcceptHeader(String acceptHeader) { this.acceptHeader = acceptHeader; }

	String getMethod() {
		if (type == null || type.isEmpty())
			return postdata != null || contentType != null ? POST : GET;
		// TSA posts. Any other type is sent upper-cased as the method, e.g. "put" becomes "PUT".
		return TSA.equalsIgnoreCase(type) ? POST : type.toUpperCase();
	}

	String getContentType() {
		if (contentType == null && TSA.equalsIgnoreCase(type))
			return "application/timestamp-query";
		return contentType;
	}

	String getAcceptHeader() {
		if (acceptHeader == null && TSA.equalsIgnoreCase(type))
			return "application/timestamp-reply";
		return acceptHeader;
	}
}
