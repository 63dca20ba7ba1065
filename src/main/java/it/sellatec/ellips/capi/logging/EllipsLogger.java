package it.sellatec.ellips.capi.logging;

import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.slf4j.Log4jLogger;
import org.apache.logging.slf4j.Log4jMarkerFactory;

/**
 * An slf4j Logger written by Log4j 2, as handed out by EllipsLoggerFactory.
 */
public class EllipsLogger extends Log4jLogger {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the Log4j logger with a marker factory of its own, under the same name.
	 */
	EllipsLogger(final ExtendedLogger logger) {
		super(new Log4jMarkerFactory(), logger, logger.getName());
	}
}
