package it.sellatec.ellips.capi.http.arubautils.rest;

import java.nio.charset.StandardCharsets;

/**
 * A REST request: the HTTP method (GET by default) and an optional body, JSON unless another
 * content type is set.
 */
public class RestClientRequest {

	private String method = "GET";
	private byte[] body = null;
	/**
	 * JSON is the default content type, and it is used only when a body is set.
	 */
	private String contentType = "application/json";

	public void setMethod(String method) { this.method = method; }
	public String getMethod() { return method; }

	/** The body, sent as UTF-8. */
	public void setBody(String body) { this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8); }
	public void setBody(byte[] body) { this.body = body; }
	public byte[] getBody() { return body; }

	public void setContentType(String contentType) { this.contentType = contentType; }
	public String getContentType() { return contentType; }
}
