/*
 * Holds the DER bytes of one time-stamp token and, optionally, one CRL, and encodes them as a DER
 * SEQUENCE with the token first and the CRL second when set. Setters and getters copy the arrays,
 * so the caller and this object never share a buffer.
 */
package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;

public class TimeStampAndCRL {

	public TimeStampAndCRL() {
		crl = null;
		timeStampToken = null;
	}
	
	/**
	 * Needs a CRL to have been set first; with none, reading crl.length on the null field throws
	 * NullPointerException.
	 */
	public byte[] getCRL() {
		return Arrays.copyOf(crl, crl.length);
	}
	
	public byte[] getTimeStampToken() {
		return Arrays.copyOf(timeStampToken, timeStampToken.length);
	}
	
	public void setCRL(byte[] crlValue) {
		crl = Arrays.copyOf(crlValue, crlValue.length);
	}
	
	public void setTimeStampToken(byte[] tstValue) {
		timeStampToken = Arrays.copyOf(tstValue, tstValue.length);
	}
	
	/**
	 * Both arrays must hold complete DER-encoded ASN.1 objects. Bytes that fail to parse, and a
	 * missing token, both surface as CapiException with code 50040.
	 */
	public DERSequence getDERSequence() throws CapiException {
		if (timeStampToken != null) {
			try {
				ASN1EncodableVector data = new ASN1EncodableVector();
				data.add(ASN1Primitive.fromByteArray(timeStampToken));
				if (crl != null) {
					data.add(ASN1Primitive.fromByteArray(crl));
				}
				return new DERSequence(data);
			} catch (IOException e) {
				throw new CapiException("IOException getting TimeStampToken", 50040);
			}
		} else {
			throw new CapiException("No TimeStampToken in TimeStampandCRL", 50040);
		}
	}
	
	
	public byte[] getEncoded() throws CapiException {
		DERSequence timeStampToken = getDERSequence();
		if (timeStampToken != null) {
			try {
				return timeStampToken.getEncoded("DER");
			} catch (IOException e) {
				throw new CapiException("IOException getting TimeStampToken", 50040);
			}
		} else {
			throw new CapiException("No TimeStampToken in TimeStampandCRL", 50040);
		}
	}
	
	private byte[] crl = null;
	private byte[] timeStampToken = null; 
}
