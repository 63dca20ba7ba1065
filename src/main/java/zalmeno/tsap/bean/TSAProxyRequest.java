package zalmeno.tsap.bean;

import java.math.BigInteger;

/**
 * A time stamp request to the TSA proxy, sent as JSON: the policy OID, the OID of the hash
 * algorithm, the hash (Base64 in JSON), the nonce and whether the TSA certificate is wanted.
 */
public class TSAProxyRequest {

	private String policy;
	/**
	 * The OID of the hash algorithm, not its Java name. It must match the algorithm that produced
	 * hash.
	 */
	private String algorithm;
	/**
	 * The digest itself, e.g. 32 bytes for SHA-256. The array is kept by reference.
	 */
	private byte[] hash;
	private BigInteger nonce;
	/**
	 * False unless set.
	 */
	private boolean certReq;

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public byte[] getHash() {
		return hash;
	}

	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	public BigInteger getNonce() {
		return nonce;
	}

	public void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}

	public boolean isCertReq() {
		return certReq;
	}

	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}
}
