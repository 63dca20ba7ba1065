/*
 * Extracts the digest algorithm and SignerInfo of the first signer from timestamp data. The bytes
 * are read first as a full timestamp response and, if that fails, as bare CMS signed data. Any
 * later failure, or the absence of signers, yields null instead of an exception.
 */
package zalmeno.validator.parser.tsa;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.parser.SignerInfoDataParser;

import java.util.Collection;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampResponse;

public class TimestampSignerInfoDataParser extends SignerInfoDataParser{

	/*
	 * (non-Javadoc)
	 * @see zalmeno.validator.parser.SignerInfoDataParser#parse(byte[])
	 */
	public SignerInfoData parse(byte[] data){
		try{
			CMSSignedData cms = null;
			try{
				TimeStampResponse response = new TimeStampResponse(data);
				cms = response.getTimeStampToken().toCMSSignedData();
			}
			catch(final Exception e){
				cms = new CMSSignedData(data);
			}
			if(cms == null){
				return null;
			}
			final SignerInformationStore store = cms.getSignerInfos();
			final Collection<?> signers = store.getSigners();
			final Vector<?> vs = new Vector<Object>(signers);
			// Only the first signer is used; any others are ignored.
			if(vs.size()>0){
				final SignerInformation asn1Si = (SignerInformation)vs.elementAt(0);
				// Re-encodes the signer and parses it back as a BouncyCastle ASN.1 SignerInfo, the
				// type that SignerInfoData stores.
				final SignerInfo si = SignerInfo.getInstance(ASN1Sequence.fromByteArray(asn1Si.toASN1Structure().getEncoded()));
				final SignerInfoData sidata = new SignerInfoData();
				sidata.setDigestAlgo(si.getDigestAlgorithm().getAlgorithm().getId());
				sidata.setSignerInfo(si);
				return sidata;
			}
		}
		catch(final Exception e){
			return null;
		}
		return null;
	}
}
