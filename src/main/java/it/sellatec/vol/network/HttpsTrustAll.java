/*
 * Answers false to continuing with an invalid, expired, not-yet-valid, host-mismatched or
 * untrusted certificate, while canGoOn returns true.
 */
package it.sellatec.vol.network;

import it.sellatec.ellips.capi.http.HttpsTrustManagerInterface;

public class HttpsTrustAll implements HttpsTrustManagerInterface {
	public boolean continueWithInvalidCert(byte[] cert, boolean expired, boolean notYetValid) {
		return false;
	}
	public boolean continueWithInvalidHost(String hostname, String url) {
		return false;
	}
	public boolean continueWithUntrustedCert(byte[] cert) {
		return false;
	}
	public boolean canGoOn() {
		return true;
	}
}
