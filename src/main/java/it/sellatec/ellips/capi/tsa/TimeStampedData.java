package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Evidence;
import org.bouncycastle.asn1.cms.MetaData;
import org.bouncycastle.asn1.cms.TimeStampTokenEvidence;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.io.Streams;

/**
 * A TSD file (RFC 5544): the content, its file name and media type, and the time stamp evidence,
 * written as a ContentInfo of type id-ct-timestampedData.
 */
public class TimeStampedData {

	/**
	 * Fixed at construction.
	 */
	private final boolean fullCheckOnInputStream;
	private InputStream content = null;
	private String fileName = null;
	private String mediaType = null;
	private boolean hashProtected = false;
	/**
	 * This package's wrapper type, converted into the BouncyCastle TimeStampAndCRL only when
	 * written.
	 */
	private TimeStampAndCRL[] tstEvidence = null;

	public TimeStampedData() {
		this(false);
	}

	/**
	 * @param fullCheckOnInputStream when true, writeTo checks that the content read from the stream
	 *            matches the message imprint of every time stamp of the evidence
	 */
	public TimeStampedData(boolean fullCheckOnInputStream) {
		this.fullCheckOnInputStream = fullCheckOnInputStream;
	}

	/**
	 * The stream is read by writeTo and closed by free.
	 */
	public void setContent(InputStream content) {
		this.content = content;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * When true, the time stamps cover the DER encoded MetaData followed by the content.
	 */
	public void setHashProtected(boolean hashProtected) {
		this.hashProtected = hashProtected;
	}

	public void setTstEvidence(TimeStampAndCRL[] tstEvidence) {
		this.tstEvidence = tstEvidence;
	}

	/**
	 * Reads the whole content and writes the DER encoded structure.
	 * 
	 * @throws CapiException when there is no evidence, or when the full check finds content that
	 *             does not match a time stamp
	 */
	public void writeTo(OutputStream out) throws IOException, CapiException {
		if (tstEvidence == null || tstEvidence.length == 0) {
			// Checked before the content stream is touched.
			throw new CapiException("No TimeStampToken in TimeStampedData", 50040);
		}
		org.bouncycastle.asn1.cms.TimeStampAndCRL[] evidence = new org.bouncycastle.asn1.cms.TimeStampAndCRL[tstEvidence.length];
		for (int i = 0; i < tstEvidence.length; i++) {
			// Each item is rebuilt from its DER sequence, keeping the order.
			evidence[i] = org.bouncycastle.asn1.cms.TimeStampAndCRL.getInstance(tstEvidence[i].getDERSequence());
		}
		// A null file name or media type is left out of MetaData. This same object is hashed by
		// the check and then written, so the check covers exactly the written MetaData bytes.
		MetaData metaData = new MetaData(ASN1Boolean.getInstance(hashProtected),
				fileName == null ? null : new DERUTF8String(fileName),
				mediaType == null ? null : new DERIA5String(mediaType), null);
		// The whole content is held in memory. The stream is read to its end but not closed here.
		// A null stream gives a TimeStampedData without content.
		byte[] data = content == null ? null : Streams.readAll(content);
		// The check runs before anything is written, so on a mismatch nothing reaches out.
		if (fullCheckOnInputStream) {
			checkImprints(evidence, metaData, data);
		}
		org.bouncycastle.asn1.cms.TimeStampedData tsd = new org.bouncycastle.asn1.cms.TimeStampedData(null, metaData,
				data == null ? null : new DEROctetString(data), new Evidence(new TimeStampTokenEvidence(evidence)));
		out.write(new ContentInfo(CMSObjectIdentifiers.timestampedData, tsd).getEncoded(ASN1Encoding.DER));
		out.flush();
	}

	private void checkImprints(org.bouncycastle.asn1.cms.TimeStampAndCRL[] evidence, MetaData metaData, byte[] data)
			throws IOException, CapiException {
		for (org.bouncycastle.asn1.cms.TimeStampAndCRL item : evidence) {
			try {
				CMSSignedData token = new CMSSignedData(item.getTimeStampToken());
				MessageImprint imprint = TSTInfo.getInstance(token.getSignedContent().getContent()).getMessageImprint();
				// Each time stamp is checked with its own hash algorithm, looked up by its OID
				// string.
				MessageDigest md = MessageDigest.getInstance(imprint.getHashAlgorithm().getAlgorithm().getId());
				if (hashProtected) {
					md.update(metaData.getEncoded(ASN1Encoding.DER));
				}
				if (data != null) {
					md.update(data);
				}
				// Constant time comparison. The first mismatch ends the check.
				if (!MessageDigest.isEqual(md.digest(), imprint.getHashedMessage())) {
					throw new CapiException("The content does not match the time stamp imprint", 50040);
				}
			} catch (NoSuchAlgorithmException | org.bouncycastle.cms.CMSException e) {
				// Both failures are reported with code 50040.
				throw new CapiException(e.getMessage(), 50040, e);
			}
		}
	}

	/**
	 * Closes the content stream and drops the references held.
	 */
	public void free() {
		if (content != null) {
			try {
				// A failure to close is ignored, so the references are still dropped.
				content.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		content = null;
		// After free, writeTo throws until evidence is set again. The file name, media type and
		// hashProtected are kept.
		tstEvidence = null;
	}
}
