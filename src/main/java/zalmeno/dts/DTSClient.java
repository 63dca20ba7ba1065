/*
 * Defines the contract shared by time-stamp clients: a subclass supplies how it is configured from
 * TSA data, network settings and a server URL, and how requests are sent. Callers get a
 * TimeStampToken wrapper from the timeStamp and timeStampHash overloads, which take bytes or a
 * stream, optionally with a nonce and a certificate-request flag. getMark returns the raw
 * TimeStampResponse instead. The protected fields hold the configuration that subclasses read, and
 * getTSAUrl exposes the URL kept in the TSA data.
 */
package zalmeno.dts;

import zalmeno.dts.util.ApiGeneralException;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.signature.TimeStampClient;
import it.sellatec.ellips.capi.tsa.TSAData;
import it.sellatec.ellips.capi.tsa.TSAException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.tsp.TimeStampResponse;

public abstract class DTSClient implements TimeStampClient {
	/**
	 * Configuration shared with subclasses; all three stay null when the no-argument constructor
	 * is used, so getTSAUrl then returns null.
	 */
	protected NetworkConfig netConf = null;
	protected TSAData tsaData = null;
	protected String requestedUrl;
	public DTSClient() {
	}
	
	/**
	 * Passes its arguments straight to the subclass's initializeClient; because the call happens
	 * inside the superclass constructor, the subclass's own field initializers have not yet run
	 * when the override executes, and they run afterwards.
	 */
	public DTSClient(final TSAData tsaData, final NetworkConfig netConf, final String requestedUrl) throws IllegalParamException {
		this.initializeClient( tsaData, netConf,  requestedUrl);
	}
	
	public abstract void initializeClient(final TSAData tsaData, final NetworkConfig netConf, final String requestedUrl) throws IllegalParamException;
	
	@Deprecated
	public abstract void setServer(final String host, final int port) throws IllegalParamException;
	
	@Deprecated
	public abstract void setServer(final String url, final HTTP http) throws IllegalParamException;

	@Deprecated
	public abstract void setTimeout(final long timeout) throws IllegalParamException;
	
	public abstract TimeStampToken timeStamp(final String digestAlgorithmOID, final String policyId, final byte[] data) throws TSAException, CapiException, IOException;

	public abstract TimeStampToken timeStamp(final String digestAlgorithmOID, final String policyId, final InputStream data) throws TSAException, CapiException, IOException;

	/**
	 * The nonce and certReq arguments are the request values a caller controls directly; the
	 * shorter overloads leave them to the implementation.
	 */
	public abstract TimeStampToken timeStamp(final String digestAlgorithmOID, final String policyId, final byte[] data, final BigInteger nonce, final boolean certReq) throws TSAException, CapiException, IOException;
	
	public abstract TimeStampToken timeStamp(final String digestAlgorithmOID, final String policyId, final InputStream data, final BigInteger nonce, final boolean certReq) throws IOException, TSAException,
	IllegalParamException, CapiException;
	
	public abstract TimeStampToken timeStampHash(final String digestAlgorithmOID, final String policyId, final byte[] data) throws IOException, TSAException, CapiException;
	
	public abstract TimeStampToken timeStampHash(final String digestAlgorithmOID, final String policyId, final byte[] data, final BigInteger nonce, final boolean certReq) throws CapiException, IOException ;
			
	/**
	 * Timestamp the data passed in as an input stream
	 * @param signedData  The InputStream of the object to timestamp
	 * @param bHash       hashing flag
	 * @return The TimeStampResponse
	 * @throws ApiGeneralException 
	 * @throws TSAException 
	 * @throws IOException 
	 * @see TimeStampResponse
	 */
	public abstract TimeStampResponse getMark(final InputStream signedData, final boolean bHash) throws ApiGeneralException, IOException, TSAException;
	
	@Override
	public String getTSAUrl() {
		// Returns null rather than throwing when no TSA data has been set.
		if(this.tsaData!=null){
			return tsaData.getTSAUrl();
		}
		return null;
	}
	
	
}
