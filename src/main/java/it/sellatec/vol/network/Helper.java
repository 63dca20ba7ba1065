/*
 * Common contract for download helpers: fetch bytes from a given URL or from one stored with
 * setUrl.
 */
package it.sellatec.vol.network;

import it.sellatec.vol.exception.NetworkException;

public interface Helper {
	public byte[] retrieveData(String url) throws NetworkException;
	
	public byte[] retrieveData() throws NetworkException;

	public void setUrl(String url);
	
	public String getUrl();
}
