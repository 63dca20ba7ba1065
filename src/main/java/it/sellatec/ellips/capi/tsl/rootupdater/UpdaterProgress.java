/*
 * Sends updater progress to an optional GUI and, when enabled, to a small progress file.
 * Configuration is fixed once through UpdaterProgressBuilder because the constructor is private.
 * Each update call passes the completion value, detail text and status text to the GUI, then
 * overwrites the progress file with a status line and the completion text. close only shuts the
 * GUI and leaves the file in place.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class UpdaterProgress {
	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static UpdaterProgressBuilder Builder() {
		return new UpdaterProgressBuilder();
	}
	@SuppressWarnings("javadoc")
	public static class UpdaterProgressBuilder {

		private RootUpdaterGUI gui;
		private boolean fileProgressEnabled;
		private File progressFile;

		private UpdaterProgressBuilder() {
			super();
		}

		public UpdaterProgressBuilder setUpdaterGUI(RootUpdaterGUI gui) {
			this.gui = gui;
			return this;
		}

		public UpdaterProgressBuilder setFileProgressEnabled(
				boolean fileProgressEnabled) {
			this.fileProgressEnabled = fileProgressEnabled;
			return this;
		}

		public UpdaterProgressBuilder setProgressFile(File progressFile) {
			this.progressFile = progressFile;
			return this;
		}

		public UpdaterProgress build() {
			return new UpdaterProgress(gui, fileProgressEnabled, progressFile);
		}

	}

	private final RootUpdaterGUI gui;
	private final boolean fileProgressEnabled;
	private final File progressFile;


	private UpdaterProgress(RootUpdaterGUI gui, boolean fileProgressEnabled,
			File progressFile) {
		super();
		this.gui = gui;
		this.fileProgressEnabled = fileProgressEnabled;
		this.progressFile = progressFile;
	}

	/**
	 * Returns true only when file progress is enabled and the file was written, and false with
	 * file progress off even if the GUI was updated. status is always 0 here, so the file's first
	 * line is always 0.
	 */
	public boolean update(double completion, String completionText,
			String detailsText) {
		int status = 0;

		if (gui != null) {
			gui.updateProgress(completion);
			gui.updateDetailArea(detailsText);
			gui.updateStatus(completionText);
		}
		if (fileProgressEnabled) {
			return writeLastUpdate(status, completionText);
		}
		return false;
	}

	private boolean writeLastUpdate(int status, String completionText) {

		try {
			// progressFile must be set whenever file progress is enabled, since it is used here
			// without a null check. The stream opens without append, so the file always holds only
			// the latest two lines, in UTF-8.
			File file = this.progressFile;

			if (!file.exists()) {
				file.createNewFile();
			}

			List<String> lines = new ArrayList<String>();
			lines.add(status + "");
			lines.add(completionText);

			Writer w = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			try {
				for (int i = 0; i < lines.size(); i++) {
					w.write(lines.get(i) + '\n');
				}
			} finally {
				Util.closeQuietly(w);
			}

		} catch (IOException e) {
			// IO and permission failures are logged without their cause and reported as false
			// rather than thrown.
			logger.error("error writing last ita TSL update data");
			return false;
		} catch (SecurityException e) {
			logger.error("error writing last ita TSL update data");
			return false;
		}

		return true;
	}

	public void close() {
		if (this.gui != null) {
			this.gui.closeGUI();
		}

	}
}
