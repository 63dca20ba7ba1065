/*
 * Pairs a parsed CMS SignerInfo with its digest algorithm given as a string. Both are plain
 * settable fields with no checks.
 */
package zalmeno.validator.bean;

import org.bouncycastle.asn1.cms.SignerInfo;

public class SignerInfoData {

	private String digestAlgo;
	private SignerInfo signerInfo;	
	
	public String getDigestAlgo() {
		return digestAlgo;
	}
	public void setDigestAlgo(String digestAlgo) {
		this.digestAlgo = digestAlgo;
	}
	public SignerInfo getSignerInfo() {
		return signerInfo;
	}
	public void setSignerInfo(SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}
}
