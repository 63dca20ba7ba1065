/*
 * Settings for one timestamp request: policy, certificate request flag, digest and client. All
 * start unset; automatic timestamping in SignatureGenerator fills in the client, SHA256 and the
 * certificate request, and leaves the policy null.
 */
package it.sellatec.ellips.capi.signature;

public class TimeStampOptions {

	private String tsaPolicy = null;
	private boolean tsaCertReq = false;
	private DigestAlgorithm tsaDigestAlgorithm = null;
	/**
	 * TimeStampGenerator calls stampEx on this client, so it must be set.
	 */
	private TimeStampClient tsaClient = null;

	public TimeStampOptions() {

	}

	public String getTSAPolicy() {
		return tsaPolicy;
	}

	public void setTSAPolicy(String tsaPolicy) {
		this.tsaPolicy = tsaPolicy;
	}

	public boolean isTSACertReq() {
		return tsaCertReq;
	}

	public void setTSACertReq(boolean tsaCertReq) {
		this.tsaCertReq = tsaCertReq;
	}

	public TimeStampClient getTSAClient() {
		return tsaClient;
	}

	public void setTSAClient(TimeStampClient tsaClient) {
		this.tsaClient = tsaClient;
	}

	public DigestAlgorithm getTSADigestAlgorithm() {
		return tsaDigestAlgorithm;
	}

	public void setTSADigestAlgorithm(DigestAlgorithm tsaDigestAlgorithm) {
		this.tsaDigestAlgorithm = tsaDigestAlgorithm;
	}

}
