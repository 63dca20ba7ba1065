package it.sellatec.ellips.capi.logging;

import org.apache.logging.log4j.Level;

/**
 * Levels of the loggers made by EllipsLoggerFactory, read by name from the configuration.
 */
public enum LoggerLevel {
	OFF(Level.OFF), ERROR(Level.ERROR), WARN(Level.WARN), INFO(Level.INFO), DEBUG(Level.DEBUG), TRACE(Level.TRACE), ALL(Level.ALL);

	private final Level level;

	private LoggerLevel(final Level level) {
		this.level = level;
	}

	/**
	 * Package-private: only the factory turns a level into Log4j's.
	 */
	Level getLevel() {
		return level;
	}
}
