/*
 * A pool that holds one fixed client.
 */
package it.sellatec.ellips.capi.http;

public class HttpClientPoolImpl implements HttpClientPool{
	
	private HTTP client;
	
	public HttpClientPoolImpl(HTTP client){
		this.client=client;
	}

	@Override
	public HTTP getClient(String CA) {
		return this.client;
	}
}
