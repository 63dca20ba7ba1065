/*
 * Carries the data of a remote signature session: user name, temporary password, one-time code,
 * domain and an integer error code. The accessors use snake_case names while the fields use
 * camelCase.
 */
package it.ralvanex.ca.utils;

public class RemoteSignatureSession {
	
	private String userName;
	private String tmpPassword;
	private String tmpOtp;
	private String domain;
	/**
	 * Stays 0 until setError_code is called.
	 */
	private int errorCode;
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getUser_name() {
		return userName;
	}
	public void setUser_name(String userName) {
		this.userName = userName;
	}
	public String getTmp_password() {
		return tmpPassword;
	}
	public void setTmp_password(String tmpPassword) {
		this.tmpPassword = tmpPassword;
	}
	public String getTmp_otp() {
		return tmpOtp;
	}
	public void setTmp_otp(String tmpOtp) {
		this.tmpOtp = tmpOtp;
	}
	public int getError_code() {
		return errorCode;
	}
	public void setError_code(int errorCode) {
		this.errorCode = errorCode;
	}

}
