package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.InputFilter;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This class builds on top of the {@link DataHandler} concept
 * offering the ability to handle input multiple times
 */

public abstract class InputHandler extends DataHandler implements Closeable {

	/**
	 * Streams handed out with track=true; close() closes them all.
	 */
	protected List<InputStream> trackedStreams = new ArrayList<>();
	protected List<InputFilter> filters = new LinkedList<>();
	protected boolean closed = false;

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public InputStream getInputAsNewStream() throws IOException {
		return getInputAsNewStream(true);
	}

	/**
	 * Get a new stream representing the Input data.
	 * Calling this method more than once will generate
	 * a new stream each time
	 * @param track whether the stream is closed together with this handler
	 */
	public InputStream getInputAsNewStream(boolean track) throws IOException {

		if(!closed) {
			InputStream ret;
			// A null from the subclass is logged but still passed to the filters, which must cope
			// with null.
			if((ret = customGetInputAsNewStream()) == null){logger.error("customGetInputAsNewStream returns null!");}

			// apply filters if necessary
			if(filters != null) {
				for (InputFilter filter : filters) {
					// Filters run in the order they were added; each one wraps the output of the
					// one before.
					ret = filter.applayFilter(ret);
				}
			}

			if (track) { trackedStreams.add(ret);}
			if(ret == null){logger.error("getInputAsNewStream returns null!");}
			return ret;
		} else throw new IOException("Handler is closed");
	}

	/**
	 * Abstract for implementation-specific input getter
	 */
	protected abstract InputStream customGetInputAsNewStream();

	@Override
	public void close() {
		// Only tracked streams are closed; streams requested with track=false stay with the
		// caller.
		for(InputStream is : trackedStreams){
			Util.closeQuietly(is);
		}
		// The flag is set after the closing loop, and close() can run again.
		closed = true;
	}

	public void addFilter(InputFilter inputFilter){ filters.add(inputFilter); }
	public void removeFilter(InputFilter inputFilter){ filters.remove(inputFilter); }
	public void resetFilter(){ filters.clear(); }

}
