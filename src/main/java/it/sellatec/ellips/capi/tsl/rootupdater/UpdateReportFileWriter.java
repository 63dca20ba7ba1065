/*
 * Appends report lines to a text file chosen with setFile and echoes each line to the debug log.
 * setFile must come first: it empties the file by deleting and recreating it, and until it is
 * called every write returns false. Each writeLines call opens the file in append mode and closes
 * it again, so lines from successive calls build up in order.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import it.sellatec.ellips.capi.core.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class UpdateReportFileWriter {
	private final Logger logger;
	private File reportFile = null;

	public UpdateReportFileWriter(Logger logger) {
		this.logger = logger;
	}

	public void setFile(File reportFile) {
		this.reportFile = reportFile;
		// A failure to create the file is only logged. Later writes then return false because the
		// file does not exist.
		if (reportFile.exists()) {
			reportFile.delete();
		}
		try {
			reportFile.createNewFile();
		} catch (IOException ioe) {
			this.logger.error("unable to create the report file! " + ioe.getMessage(), ioe);
		}
	}

	public boolean write(String line) {
		return this.writeLines(Collections.singletonList(line));
	}

	public boolean writeLines(String... lines) {
		return this.writeLines(Arrays.asList(lines));
	}

	/**
	 * Returns true only when every line was written, and an empty list still returns true. The
	 * logger is used without a null check, so it must be non-null.
	 */
	public boolean writeLines(List<String> lines) {

		if (this.reportFile == null) {
			return false;
		}

		// verifico che esista e possa essere scritto
		boolean canWrite = true;
		if (!this.reportFile.exists()) {
			canWrite = false;
		}
		if (!this.reportFile.canWrite()) {
			canWrite = false;
		}

		if (!canWrite) {
			return false;
		}

		FileWriter fw = null;
		try {
			fw = new FileWriter(this.reportFile.getAbsoluteFile(), true);

			for (String line : lines) {
				fw.write(line + '\n');

				logger.debug(line);
			}

		} catch (IOException ioe) {
			this.logger.error("error writing report", ioe);
			return false;
		} finally {
			Util.closeQuietly(fw);
		}
		return true;
	}
}
