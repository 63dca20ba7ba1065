/*
 * Lets a one-pass InputStream be read several times. The source is wrapped in a ClonerInputStream
 * paired with a CacheOutputStream, and each request for a new stream asks the cloner for a slave
 * stream fed from that cache. Subclasses use the protected no-argument constructor and then call
 * initStreamInputHandler. Total size starts unknown (null).
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ClonerInputStream;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/**
 * Input specialization capable of buffering the contents
 * of a read InputStream
 */

public class StreamInputHandler extends InputHandler {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	protected InputStream originalStream;
	protected CacheOutputStream clonedStream;
	protected ClonerInputStream clonerStream;

	protected StreamInputHandler(){
		originalStream = null;
		clonedStream = null;
		clonerStream = null;
	}

	protected final void initStreamInputHandler(InputStream inputStream, String name) throws IOException {

		// Null is rejected before any field changes, leaving the handler untouched.
		if(inputStream == null){
			throw new IllegalArgumentException("Please specify a non-null stream!");
		}

		originalStream = inputStream;
		clonedStream = new CacheOutputStream();
		// The cloner copies what it reads from the source into the cache, which later slave
		// streams replay.
		clonerStream = new ClonerInputStream(originalStream, clonedStream);
		initDataHandler(DataHandler.DATA_TYPE.STREAM, name, null);
	}

	public StreamInputHandler(InputStream inputStream, String name) throws IOException {
		initStreamInputHandler(inputStream, name);
	}

	public StreamInputHandler(InputStream inputStream) throws IOException {
		this(inputStream, null);
	}

	/**
	 * Return a buffer filled with the stream
	 */
	@Override
	protected InputStream customGetInputAsNewStream() {

		InputStream inputStream = null;
		try {
			// On IOException the error is logged and null returned; getInputAsNewStream then logs
			// again and hands the null on.
			inputStream = clonerStream.getSlaveInputStream(clonedStream.getCache());
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return inputStream;
	}

	@Override
	public void close() {
		super.close();
		// Tracked streams are closed first by super.close(), then the cache; the original source
		// stream is not closed here.
		Util.closeQuietly(clonedStream);
	}
}
