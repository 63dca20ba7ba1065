package it.sellatec.ellips.capi.core;

public class StaticSessionCredential implements SessionCredentials{
	
	/**
	 * Here the OTP string itself identifies the session, and it can be replaced with the setter.
	 */
	public StaticSessionCredential(String otp) {
		this.sessionOtp = otp;
	}
	
	public String getSessionOtp() {
		return sessionOtp;
	}
	public void setSessionOtp(String sessionOtp) {
		this.sessionOtp = sessionOtp;
	}

	/**
	 * OTP is the string used to identify a session
	 */
	private String sessionOtp;
}
