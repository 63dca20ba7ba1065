package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.parser.tsa.TimestampSignerInfoDataParser;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;

/**
 * Reads the CMS SignerInfo kept in a {@code SignatureInformation}.
 */
public class SignerInfoUtils {

	/**
	 * The bytes may be a CMS SignerInfo, or a time-stamp token or response whose first signer is
	 * taken. Returns null for anything else, e.g. an XML signature.
	 */
	public static SignerInfoData parse(byte[] data) {
		// Null input gives null before any parsing is tried.
		if (data == null) {
			return null;
		}
		try {
			// A bare SignerInfo is tried first. Any failure here falls through to the time-stamp
			// parser, which decides whether the bytes are a token at all.
			SignerInfo si = SignerInfo.getInstance(ASN1Primitive.fromByteArray(data));
			SignerInfoData sidata = new SignerInfoData();
			sidata.setDigestAlgo(si.getDigestAlgorithm().getAlgorithm().getId());
			sidata.setSignerInfo(si);
			return sidata;
		} catch (Exception e) {
			// not a bare SignerInfo
		}
		return new TimestampSignerInfoDataParser().parse(data);
	}

	/**
	 * The signing-time signed attribute, or null when the signer info has none.
	 */
	public static Time getSigningTime(SignerInfo signerInfo) {
		// Without signed attributes there is no signing time to look for.
		if (signerInfo.getAuthenticatedAttributes() == null) {
			return null;
		}
		Attribute attr = new AttributeTable(signerInfo.getAuthenticatedAttributes()).get(CMSAttributes.signingTime);
		if (attr == null || attr.getAttrValues().size() == 0) {
			return null;
		}
		// Only the first value is read, even when the attribute carries more.
		return Time.getInstance(attr.getAttrValues().getObjectAt(0));
	}
}
