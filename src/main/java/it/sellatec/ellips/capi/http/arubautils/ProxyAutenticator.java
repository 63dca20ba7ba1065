/*
 * Holds the proxy credentials for JDK authentication callbacks, and its package-private getters
 * let UrlClient build Basic Proxy-Authorization headers and CONNECT tunnels directly.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Authenticator answering only the proxy's challenges, with the proxy user and password.
 */
public class ProxyAutenticator extends Authenticator {

	private final String user;
	private final String password;

	public ProxyAutenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	String getUser() { return user; }
	String getPassword() { return password; }

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// A null user means no proxy credentials, so the challenge goes unanswered.
		if (getRequestorType() != RequestorType.PROXY || user == null)
			return null;
		// A null password is sent as an empty one.
		return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}
}
