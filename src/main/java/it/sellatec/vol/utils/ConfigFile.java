/*
 * Reads and writes a flat key=value settings file at fullPath through an in-memory Properties
 * table, which the getters and setters share. Nothing reaches disk until saveConfigFile runs.
 * loadConfigFile adds to the table and overwrites keys already held, so call it before reading
 * values.
 */
package it.sellatec.vol.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A key=value settings file. Values are kept as written: a backslash is no escape, so Windows
 * paths such as log\rootUpdater.log come back unchanged. Lines starting with # or ! are comments.
 */
public class ConfigFile {

	protected Properties configdb = new Properties();

	protected String fullPath;

	public ConfigFile(final String path) {
		this.fullPath = path;
	}

	/**
	 * A copy of the given configuration's values, bound to another file.
	 */
	public ConfigFile(final ConfigFile config, final String path) {
		// A null config leaves the table empty. The copied values are Strings, so later changes to
		// either object do not show in the other.
		if (config != null)
			configdb.putAll(config.getConfigDB());
		this.fullPath = path;
	}

	public void loadConfigFile() throws IOException {
		try (BufferedReader reader = Files.newBufferedReader(new File(fullPath).toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// The first '=' splits the line, so "a=b=c" gives key "a" and value "b=c". A line
				// without '=' is skipped.
				int sep = line.indexOf('=');
				if (line.isEmpty() || line.startsWith("#") || line.startsWith("!") || sep < 0)
					continue;
				configdb.setProperty(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
			}
		}
	}

	public void saveConfigFile() throws IOException {
		try (Writer writer = Files.newBufferedWriter(new File(fullPath).toPath(), StandardCharsets.UTF_8)) {
			// Sorting the keys makes the file order alphabetical. Comment lines and skipped lines
			// read by loadConfigFile are not written back.
			for (String key : new TreeSet<>(configdb.stringPropertyNames()))
				writer.write(key + "=" + configdb.getProperty(key) + System.lineSeparator());
		}
	}

	public String getElement(final String key) {
		return configdb.getProperty(key);
	}

	public String getElement(final String key, final String defaultValue) {
		return configdb.getProperty(key, defaultValue);
	}

	public boolean getBinElement(final String key, final boolean defaultValue) {
		String value = configdb.getProperty(key);
		// A missing or blank value gives defaultValue. Any text other than "true" in any case,
		// such as "yes", gives false.
		return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public int getIntElement(final String key, final int defaultValue) {
		try {
			// A missing key becomes "", which fails to parse and gives defaultValue. " 42 " gives
			// 42, while "4.2" gives defaultValue.
			return Integer.parseInt(configdb.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setElement(final String key, final String value) {
		configdb.setProperty(key, value);
	}

	public Properties getConfigDB() {
		// The live table: changes made through it show in this object and are saved by
		// saveConfigFile.
		return configdb;
	}

	public void setFullPath(final String path) {
		this.fullPath = path;
	}
}
