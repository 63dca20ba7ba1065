package it.sellatec.ellips.capi.tsa;

import zalmeno.dts.DTSClient;
import zalmeno.dts.DTSClientFactory;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.crl.CRLUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;

/**
 * Builds TimeStampedData files: the payload, its file name and media type, and one timestamp token
 * with an optional CRL for the TSA certificate.
 */
public class TSDUtils {
	
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * @deprecated An input/output handler based version is provided
	 * 
	 * @param inputFile
	 * @param outputFile
	 * @param itemFileName
	 * @param contentType
	 * @param config
	 * @throws Exception
	 */
	@Deprecated
	public static void createTsd(String inputFile, String outputFile, String itemFileName, String contentType, ConfigParameter config) throws Exception {
		createTsd(inputFile, outputFile, itemFileName, contentType, config, null);
	}
	
	/**
	 * @deprecated An input/output handler based version is provided
	 * 
	 * @param inputFile
	 * @param outputFile
	 * @param itemFileName
	 * @param contentType
	 * @param config
	 * @param crlConfig
	 * @throws Exception
	 */
	@Deprecated
	public static void createTsd(String inputFile, String outputFile, String itemFileName, String contentType, ConfigParameter config, ValidatorConfig crlConfig) throws Exception {
		// Every stream starts as null so the finally block closes only those that were opened and
		// were not already closed on the success path.
		FileInputStream input = null, inputForMark = null;
		FileOutputStream output = null;
		TimeStampedData tsd = null;
		try {
			input = new FileInputStream(inputFile);
			// Second stream on the same file, used to create the mark
			inputForMark = new FileInputStream(inputFile);
			// Written to a temporary file, renamed to the output file at the end
			output = new FileOutputStream(outputFile + ".parted");
			// The payload goes in as it is, not as a hash; setHashProtected(false) below depends
			// on that.
			tsd = new TimeStampedData();
			tsd.setContent(input);
			tsd.setFileName(itemFileName);
			tsd.setMediaType(contentType);
			tsd.setHashProtected(false);
			TimeStampAndCRL[] tsc = new TimeStampAndCRL[1];
			// The mark reads inputForMark and not input, because input is read again later by
			// writeTo; a single stream would be consumed by then.
			TimeStampResponse tspResponse = TSAUtil.getMark(
					"SHA-256", null, inputForMark, config.getTSAPolicy(), config, true);
			TimeStampToken tst = tspResponse.getTimeStampToken();
			Store<X509CertificateHolder> certs = tst.getCertificates();
			// Takes the first certificate matching the token's signer ID; if the token carries no
			// matching certificate, next() throws NoSuchElementException, which is rethrown as a
			// generic Exception.
			X509CertificateHolder cert = (X509CertificateHolder) certs.getMatches(tst.getSID()).iterator().next();
			tsc[0] = new TimeStampAndCRL();
			// If configuration is available, try to get the CRL related to the signing certificate and embed it to the TSD structure
			if (crlConfig != null) {
				UrlClient urlClient = new UrlClient(crlConfig.getNetConfiguration());
				// Fetches the CRL valid at the current time for the TSA certificate, so the
				// evidence covers the certificate's status at creation time.
				CRL crl = CRLUtils.getCrlForCertificate(urlClient, crlConfig, new Certificate(cert.getEncoded()), new Date(),  crlConfig.getCertDB());
				tsc[0].setCRL(crl.getDEREncoded());
			}
			tsc[0].setTimeStampToken(tst.getEncoded());
			tsd.setTstEvidence(tsc);
			// Everything is written to the ".parted" file, so a failure leaves any earlier output
			// file as it was.
			tsd.writeTo(output);
			// The output is closed and nulled before the rename, and nulling keeps finally from
			// closing it twice. The inputs are closed the same way.
			output.close();
			output = null;
			input.close();
			input = null;
			inputForMark.close();
			inputForMark = null;
			File file = new File(outputFile);
			File newFile = new File(outputFile + ".parted");
			// An existing output file is deleted first, since File.renameTo may fail when the
			// target exists. The boolean results of delete and renameTo are not checked.
			if (file.exists()) {
				file.delete();
			}
			newFile.renameTo(file);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			// Wrapping keeps the exception type the caller catches (IOException) while logging at
			// this level.
			throw new IOException(e.getMessage(), e);
		} catch (Exception e) {
			// CapiException passes through unwrapped so callers still get its error code.
			if (e instanceof CapiException) {
				throw e;
			}
			logger.error(e.getMessage(), e);
			throw new Exception(e.getMessage(), e);
		} finally {
			// Runs on every path, so the structure is released even when writing fails.
			if (tsd != null) {
				tsd.free();
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (inputForMark != null) {
				try {
					inputForMark.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Creates a TSD structure given a payload (as {@link InputHandler}), a TSA URL and some other parameters.
	 * 
	 * NOTICE that the {@link NetworkConfig} of the given {@link ValidatorConfig} is the one used to contact the TSA.
	 * 
	 * */
	public static void createTsd(InputHandler inputHandler, OutputHandler outputHandler, String tsaUrl, String tsaPolicy, String tsaCredentials, String digAlgo, String itemFileName, String contentType, ValidatorConfig netConfig) throws Exception {
		createTsd(inputHandler, outputHandler, tsaUrl, tsaPolicy, tsaCredentials, digAlgo, itemFileName, contentType, netConfig, false);
	}
	
	/**
	 * Creates a TSD structure given a payload (as {@link InputHandler}), a TSA URL and some other parameters.
	 * 
	 * NOTICE that the {@link NetworkConfig} of the given {@link ValidatorConfig} is the one used to contact the TSA.
	 * 
	 * */
	public static void createTsd(InputHandler inputHandler, OutputHandler outputHandler, String tsaUrl, String tsaPolicy, String tsaCredentials, String digAlgo, String itemFileName, String contentType, ValidatorConfig netConfig, boolean fullCheckOnInputStream) throws Exception {
		// Empty strings fill the TSAData fields this overload takes no value for.
		TSAData tsaData = new TSAData(tsaUrl, "", tsaPolicy, tsaCredentials, "", "", "");
		createTsd(inputHandler, outputHandler, tsaData, itemFileName, contentType, netConfig, fullCheckOnInputStream);
	}
	
	/**
	 * Creates a TSD structure given a payload (as {@link InputHandler}), the TSA data and some other parameters.
	 * 
	 * NOTICE that the {@link NetworkConfig} of the given {@link ValidatorConfig} is the one used to contact the TSA.
	 * 
	 * */
	public static void createTsd(InputHandler inputHandler, OutputHandler outputHandler, TSAData tsaData, String itemFileName, String contentType, ValidatorConfig netConfig, boolean fullCheckOnInputStream) throws Exception {
		// Only the network settings are kept, so no CRL is fetched on this path; netConfig must
		// not be null here.
		createTsd(inputHandler, outputHandler, tsaData, itemFileName, contentType, netConfig.getNetConfiguration(), fullCheckOnInputStream);
	}

	/**
	 * Creates a TSD structure given a payload (as {@link InputHandler}), the TSA data and some other parameters.
	 * 
	 * NOTICE that the given {@link NetworkConfig} is the one used to contact the TSA.
	 * 
	 * */
	public static void createTsd(InputHandler inputHandler, OutputHandler outputHandler, TSAData tsaData, String itemFileName, String contentType, NetworkConfig netConfig, boolean fullCheckOnInputStream) throws Exception {
		DTSClient dtsClient = DTSClientFactory.createDTSClient(tsaData, netConfig, null);
		createTsd(inputHandler, outputHandler, dtsClient, itemFileName, contentType, netConfig, fullCheckOnInputStream);
	}

	/**
	 * Creates a TSD structure given a payload (as {@link InputHandler}), a {@link DTSClient} and some other parameters.
	 * 
	 * NOTICE that no CRL is embedded into the created TSD.
	 * 
	 * */
	public static void createTsd(InputHandler inputHandler, OutputHandler outputHandler, DTSClient dtsClient, String itemFileName, String contentType, NetworkConfig config, boolean fullCheckOnInputStream) throws Exception {
		// Gets a separate stream for the mark, because the payload is read again from a new stream
		// when the TSD is built.
		TimeStampResponse tspResponse = dtsClient.getMark(inputHandler.getInputAsNewStream(), true);
		TimeStampToken tst = tspResponse.getTimeStampToken();
		// Passes a null ValidatorConfig, so the resulting TSD never holds a CRL.
		createTsd(inputHandler, outputHandler, tst.getEncoded(), tst.getCertificates(), tst.getSID(), itemFileName, contentType, null, fullCheckOnInputStream);
	}
	
	/**
	 * Creates a TSD structure given a payload (as {@link InputHandler}) and a raw TimeStampToken (as its byte[] representation).
	 * 
	 * NOTICE that the {@link ValidatorConfig} passed to the {@link TSDUtils#createTsd(InputHandler, OutputHandler, byte[], Store, Selector, String, String, ValidatorConfig, boolean)}
	 * method is used to download the CRL of the TSA certificate to embed into the created TSD.
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public static void createTsd(InputHandler inputHandler, OutputHandler outputHandler, byte[] rawTimeStamp, String itemFileName, String contentType, ValidatorConfig netConfig, boolean fullCheckOnInputStream) throws IOException, Exception {
		// Parses the token from its CMS encoding; malformed bytes fail here, before any output is
		// written.
		TimeStampToken tst = new TimeStampToken(new CMSSignedData(rawTimeStamp));
		createTsd(inputHandler, outputHandler, tst.getEncoded(), tst.getCertificates(), tst.getSID(), itemFileName, contentType, netConfig, fullCheckOnInputStream);
	}

	/**
	 * Creates a TSD structure given a payload (as {@link InputHandler}) and a raw TimeStampToken (as its byte[] representation).
	 * 
	 * NOTICE that the given {@link ValidatorConfig}, if not null, is used to download the CRL of the TSA certificate
	 * to embed into the created TSD.
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public static void createTsd(InputHandler inputHandler, OutputHandler outputHandler, byte[] rawTimeStamp, Store certs, Selector sid, String itemFileName, String contentType, ValidatorConfig netConfig, boolean fullCheckOnInputStream) throws IOException, Exception {
		// fullCheckOnInputStream goes to the TimeStampedData constructor unchanged.
		TimeStampedData tsd = new TimeStampedData(fullCheckOnInputStream);
		try {
			tsd.setContent(inputHandler.getInputAsNewStream());
			tsd.setHashProtected(false);
			if (itemFileName != null && !itemFileName.isEmpty()) {
				tsd.setFileName(itemFileName);
			}
			if (contentType != null && !contentType.isEmpty()) {
				tsd.setMediaType(contentType);
			} else {
				// When no content type is given, "application/pkcs7-mime" is used.
				tsd.setMediaType("application/pkcs7-mime");
			}
			
			TimeStampAndCRL[] tsc = new TimeStampAndCRL[1];
			tsc[0] = new TimeStampAndCRL();
			// If configuration is available, try to get the CRL related to the signing certificate and embed it to the TSD structure
			if (certs != null) {
				// The cast is needed because certs is a raw Store; the first match to sid is
				// taken, and no match throws NoSuchElementException.
				X509CertificateHolder cert = (X509CertificateHolder) certs.getMatches(sid).iterator().next();
				if (netConfig != null) {
					UrlClient urlClient = new UrlClient(netConfig.getNetConfiguration());
					CRL crl = CRLUtils.getCrlForCertificate(urlClient, netConfig, new Certificate(cert.getEncoded()), new Date(), netConfig.getCertDB());
					tsc[0].setCRL(crl.getDEREncoded());
				}
			}
			tsc[0].setTimeStampToken(rawTimeStamp);
			tsd.setTstEvidence(tsc);
			// The TSD is written to the handler's stream, which this method does not close.
			tsd.writeTo(outputHandler.getAsOutputStream());
		} catch (TSAException e) {
			// TSAException is rethrown as it is, so it is not wrapped in a generic Exception by
			// the catch below.
			logger.error(e.getMessage(), e);
            throw e;
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception(e.getMessage(), e);
        } finally {
			tsd.free();
        }
	}
}
