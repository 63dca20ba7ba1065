/*
 * Downloads a TSL with the configured network settings and turns it into a TrustStatusListType
 * through JAXB, optionally checking its XML signature first. When a validator certificate database
 * is supplied, parseTSL requires a signature and checks the first signer, its references and its
 * certificate chain before unmarshalling. With no database the signature step is skipped. A failed
 * download or a failed check surfaces as IOException, with the underlying exception kept as its
 * cause.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.dts.TimeStampToken;
import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.v5.TrustStatusListType;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;

public class TSLDownloader {
	/**
	 * Static, so all instances share it; a constructor given a non-null logger replaces it for
	 * every TSLDownloader.
	 */
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	private final NetworkConfig networkConfig;
	private boolean forceHttps=false;
	
	public TSLDownloader(NetworkConfig networkConfig, Logger logger) {
		super();
		this.networkConfig = networkConfig;
		if (logger!=null) TSLDownloader.logger=logger;
		
	}




	/**
	 * Any failure, including a malformed URL, is rethrown as IOException that carries the URL.
	 */
	public InputHandler downloadTsl(String tslUrl) throws IOException {
		try {
			return DataHandlerBuilder.get().setUrl(new URL(tslUrl)).setUrlNetConf(networkConfig).buildInput();
		} catch (Throwable e) {
			throw new IOException("Unable to Download TSL: " + tslUrl, e);
		}
	}

	public TrustStatusListType parseTSL(InputHandler tslHandler, CertDb validatorCDB) throws IOException {

		
		try {

				JAXBContext jc = JAXBContext.newInstance(TrustStatusListType.class);
				if (validatorCDB == null) {
					logger.debug("TSL signature validation is skipped");
				} else {
					SignedXMLEnvelope se;
					
					se = new SignedXMLEnvelope(tslHandler);
					String[] tslSigntureResult = se.listSigners();
					// A null or empty signer list rejects the TSL with code 50001.
					if (tslSigntureResult == null || tslSigntureResult.length <= 0) {
						// TSL is not signed
						logger.debug("No signers found. TSL is not signed");
						throw new CapiException("TSL is not signed", 50001);
					}
					logger.debug("Checking first TSL signature");

					try {
						// Only the signature at index 0 is verified here. verify returns the
						// signer certificate as a string, and its bytes build the Certificate.
						String signerCert64 = se.verify(0);
						Certificate tslSigner = new Certificate(signerCert64.getBytes());
						logger.debug("TSL signature verified successfully.");
						logger.debug("Signed TSL. TSL signer: " + tslSigner.getSubjectDN());

						// The signing time comes from the first signature timestamp when one
						// exists. Any failure there falls back to the signing-time attribute, read
						// through parseDate.
						Date signTime = null;
						try {
							if (se.getNumSignatureTimeStamp(0) > 0) {
								TimeStampToken tStamp = se.getSignatureTimeStamp(0, 0);
								if (tStamp != null) {
									ByteArrayInputStream bis = new ByteArrayInputStream(tStamp.toByteArray(true));
									TimeStampResponse tstResp = new TimeStampResponse(bis);
									signTime = Util.getDateFromTStamp(tstResp.getTimeStampToken());
									logger.debug("TSL TimeStamped signTime: {}", signTime.toString());
								}

							}
						} catch (Exception e) {
							signTime = null;
						}
						if (signTime == null) {
							String signingTime = se.getSigningTime(0);
							if (signingTime != null) {
								try {

									// just to check the signTime profile
									logger.debug("[verifyXMLSignature] parse TSL signTime: " + signingTime);

									signTime = parseDate(signingTime);

									logger.debug("TSL signTime: " + signTime.toString());

								} catch (Exception e) {
									logger.debug("Unable to parse SignTime: " + e.getMessage());
								}
							}
						}

						int numReference = se.getNumReference(0);
						logger.debug("TSL signature has " + numReference + " Reference items...");
						// Every reference of the first signature must verify; the first one that
						// fails aborts with code 3010.
						for (int i = 0; i < numReference; i++) {
							boolean referenceVerify = se.getReferenceIsVerified(0, i);
							logger.debug(i + " Reference verification is " + referenceVerify);
							if (!referenceVerify) {
								logger.debug("reference item " + i + " verification failed");
								throw new CapiException("reference item " + i + " verification failed ", 3010);
							}
						}

						// CHECK THE TSL SIGNER CERTIFICATE
						Certificate tSigner = new Certificate(signerCert64.getBytes());

						CertChain signerChain = validatorCDB.retrieveCertificateChain(tSigner);

						// A signer whose chain fails the advanced electronic signature profile at
						// the current time, or is not overall OK, is still accepted when the
						// signer certificate itself is in validatorCDB.
						if (!signerChain.isMatchProfile(ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE,
								ValidationDate.getNow()) || !signerChain.overAllOk()) {

							if (!validatorCDB.containsCertificate(tSigner)) {
								
								throw new CapiException("Invalid TSL Signature", 3010);
							}
						}
						// END CHECK THE TSL SIGNER CERTIFICATE

					} catch (CapiException e) {
						// CapiException is rethrown unchanged and other failures become
						// CapiException 3010; the outer catch then wraps either one into
						// IOException.
						logger.debug(e.getMessage(), e);
						throw e;
					} catch (Exception e) {
						logger.debug("TSL has an invalid signature");
						logger.debug(e.getMessage(), e);

						throw new CapiException("Exception verifying TSL signature " + e.getMessage(), 3010);
					}

				}

				// Unmarshalling reads a new stream obtained from the handler, not a stream used by
				// the signature check.
				Unmarshaller unmarshaller = jc.createUnmarshaller();
				@SuppressWarnings("unchecked")
				JAXBElement<TrustStatusListType> tslJaxbElement = (JAXBElement<TrustStatusListType>) unmarshaller.unmarshal(tslHandler.getInputAsNewStream());
				TrustStatusListType tsl = tslJaxbElement.getValue();			

				return tsl;
				

		} catch (Exception e) {
			throw new IOException("Unable to parse TSL.", e);
		}
	}


	

	
	
	/**
	 * Tries three layouts in order: seconds with a literal Z, milliseconds with a literal Z, then
	 * a numeric offset. In the first two the Z is a literal, so the formatter's zone fixes the
	 * instant. Returns null, after logging, when none of them matches.
	 */
	private static Date parseDate(String dateString) throws Exception {
		Date d = null;
		try{
			
			SimpleDateFormat ds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			ds.setTimeZone(TimeZone.getTimeZone("Zulu"));
			d = ds.parse(dateString);
			
		}catch(Exception e){
			try{
				SimpleDateFormat ds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				ds.setTimeZone(TimeZone.getTimeZone("Zulu"));
				d = ds.parse(dateString);
			}
			catch(Exception e1){
				try {
					SimpleDateFormat ds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					ds.setTimeZone(TimeZone.getTimeZone("Zulu"));
					// The Z pattern letter expects offsets such as +0100, so the colon in +01:00
					// is removed before parsing.
					d = ds.parse(dateString.replaceAll("([\\+\\-]\\d\\d):(\\d\\d)", "$1$2"));
				} catch (Exception e2) {
					logger.debug("Exception parsing TSL issue date: "+e2.getMessage());
				}
			}
		}
		return d;
	}

	public boolean isForceHttps() {
		return forceHttps;
	}

	public void setForceHttps(boolean forceHttps) {
		this.forceHttps = forceHttps;
	}
	
	/**
	 * Changes the NetworkConfig held by this downloader, the same object passed to the
	 * constructor, so anyone else holding it sees the new value. Timeouts are stored as strings.
	 */
	public void setReadTimeout(int readTimeout){
		this.networkConfig.setReadTimeOut(String.valueOf(readTimeout));
	}
	public void setConnectionTimeout(int connTimeout){
		this.networkConfig.setConnectionTimeOut(String.valueOf(connTimeout));
	}



	public NetworkConfig getNetworkConfig() {
		return networkConfig;
	}

}
