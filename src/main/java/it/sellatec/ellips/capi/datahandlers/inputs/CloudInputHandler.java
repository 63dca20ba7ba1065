package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ClonerInputStream;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/**
 * This class builds on top of the {@link DataHandler} concept
 * offering the ability to handle input multiple times
 */

public abstract class CloudInputHandler extends InputHandler {

	/**
	 * Marker base for each provider's proxy over its live download stream.
	 */
	protected abstract class CloudReadProxyInputStream extends InputStream {

	}

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	protected DataHandler.CLOUD_TYPE cloudType = null;

	public DataHandler.CLOUD_TYPE getCloudType(){
		return cloudType;
	}

	protected CacheOutputStream clonedStream;
	protected CloudReadProxyInputStream originalStream;
	protected ClonerInputStream clonerStream;

	protected CloudInputHandler(){
		clonedStream = null;
		originalStream = null;
		clonerStream = null;
	}

	/**
	 * Initialize a CloudInputHandler with the
	 * specified name
	 * @param cloudType Specifies the type of cloud resource
	 * @param name offers a way to overrides the default name mutated from the cloud object name
	 */
	protected final void initCloudInputHandler(DataHandler.CLOUD_TYPE cloudType, String name) throws IOException {

		if(cloudType == null){
			throw new IllegalArgumentException("Please specify a cloud type!");
		}

		// Cloud objects start with no known total size, so null is passed.
		initDataHandler(DataHandler.DATA_TYPE.CLOUD, name, null);
		// Opens the remote read here, during construction, so a failed fetch stops the constructor
		// from finishing.
		originalStream = getCloudReadProxyInputStream();
		clonedStream = new CacheOutputStream();
		// The cloner copies bytes it reads from the remote stream into the cache, so later streams
		// can replay them without fetching again.
		clonerStream = new ClonerInputStream(originalStream, clonedStream);
		// Set last, so a failed fetch above leaves cloudType null.
		this.cloudType = cloudType;
	}


	/**
	 * Return a buffer filled with the stream
	 */
	@Override
	protected InputStream customGetInputAsNewStream() {

		InputStream inputStream = null;
		try {
			// Builds a new reader over the cached bytes. On IOException the error is only logged
			// and null is returned.
			inputStream = clonerStream.getSlaveInputStream(clonedStream.getCache());
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return inputStream;
	}

	/**
	 * Returns a concrete instance of a CloudReadProxyInputStream specialized for the cloud infastructure
	 */
	protected abstract CloudReadProxyInputStream getCloudReadProxyInputStream();

}
