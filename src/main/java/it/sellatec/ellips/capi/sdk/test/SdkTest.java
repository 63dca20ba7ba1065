package it.sellatec.ellips.capi.sdk.test;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * SdkTest class contains miscellaneous methods which may be called in client
 * applications for check if SDK is properly configured.
 */
public class SdkTest {

	/**
	 * SdkTest class constructor.
	 */
	public SdkTest() {
	}

	/**
	 * Throw a CAPIException with custom message.
	 * 
	 * @throws CapiException
	 *             always
	 */
	public static void testCapiException() throws CapiException {
		// Callers can check that both the message and the code 1003 reach them unchanged.
		throw new CapiException("testCapiException", 1003);
	}

	/**
	 * Throw a Java Exception with custom message.
	 */
	public static void testJavaException() {
		// This is unchecked, so it shows how the client handles a runtime exception that is not
		// declared.
		throw new NullPointerException("testJavaException");
	}

	/**
	 * Log a message at INFO level.
	 */
	public static void testLoggerInfo() {
		EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		logger.info("_testLoggerInfo_");
	}

	/**
	 * Log a message at DEBUG level and another at TRACE level. This method
	 * should be called to check if proper log level has been set for the
	 * CAPI logger.
	 */
	public static void testDebugOnPackage() {
		Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		// This line appears in the output only when the CAPI logger is set to TRACE, so its
		// absence at DEBUG confirms the level.
		log.trace("Trace message: this should not be logged at debug level!");
		// This line appears when the level is DEBUG or finer.
		log.debug("_testDebugOnPackage_");
	}
}
