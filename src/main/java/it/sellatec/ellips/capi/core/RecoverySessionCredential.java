/*
 * Session credential holding a session id fixed at construction, with no setter.
 */
package it.sellatec.ellips.capi.core;

public class RecoverySessionCredential implements SessionCredentials {
	
	
	public RecoverySessionCredential(String sessionid) {
		this.sessionId = sessionid;
	}
	
	public String getSessionid() {
		return sessionId;
	}

	private String sessionId;

}
