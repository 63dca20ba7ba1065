package it.sellatec.ellips.capi.logging;

import java.io.File;

/**
 * Outputs of a logger made by EllipsLoggerFactory: a (rolling) file and/or the console.
 */
public class LoggerConfig {

	/**
	 * Log file; null for no file output.
	 */
	private File fileAppender = null;

	/**
	 * True to also write to the console.
	 */
	private boolean consoleAppender = false;

	/** Size in MB after which the log file rolls; 0 or less keeps one growing file. */
	private int spaceRolling = 0;

	public File getFileAppender() {
		return fileAppender;
	}

	public void setFileAppender(File fileAppender) {
		this.fileAppender = fileAppender;
	}

	public boolean isConsoleAppender() {
		return consoleAppender;
	}

	public void setConsoleAppender(boolean consoleAppender) {
		this.consoleAppender = consoleAppender;
	}

	public int getSpaceRolling() {
		return spaceRolling;
	}

	/**
	 * Read by createLogger; later changes do not affect a logger already made.
	 */
	public void setSpaceRolling(int spaceRolling) {
		this.spaceRolling = spaceRolling;
	}
}
