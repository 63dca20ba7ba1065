/*
 * Hands out an HTTP client chosen from a CA string by the implementation.
 */
package it.sellatec.ellips.capi.http;

public interface HttpClientPool {
	
	public HTTP getClient(String CA);

}
