/*
 * Checks shared utilities. ApplicationLogger must write INFO lines and another logger's lines to
 * its file while dropping DEBUG. ConfigFile must keep backslashes and fall back to defaults for
 * missing or unparsable values. Validator and TSA messages must render their localized text.
 */
package it.sellatec.vol.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.logger.utils.ApplicationLogger;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.tsa.TSAMessageEnum;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

import zalmeno.validator.utils.ValidatedDocumentUtils;

class FoundationTest {

	@TempDir
	Path dir;

	@Test
	void applicationLoggerWritesItsLevelAndUpToTheMasterFile() throws Exception {
		// The log folder is created under user.home and removed by hand in finally.
		Path home = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "applog");
		try {
			Logger logger = ApplicationLogger.initLogger(home.toString(), "app.log", "FoundationTest", false, false);
			logger.info("info line");
			logger.debug("debug line");
			// A line from the CAPI logger must also reach app.log.
			EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).warn("other logger line");
			// Released before app.log is read.
			ApplicationLogger.release();
			String log = Files.readString(home.resolve("app.log"));
			assertTrue(log.contains("[INFO] ") && log.contains("info line"), log);
			assertTrue(log.contains("other logger line"), log);
			assertFalse(log.contains("debug line"), log);
		} finally {
			for (File f : home.toFile().listFiles())
				f.delete();
			home.toFile().delete();
		}
	}

	@Test
	void configFileKeepsBackslashesAndDefaults() throws Exception {
		File file = dir.resolve("cdb.properties").toFile();
		ConfigFile written = new ConfigFile(file.getPath());
		written.setElement("fileAppender", "log\\rootUpdater.log");
		written.setElement("consoleAppender", "true");
		written.saveConfigFile();
		// Appended by hand: a comment line, spaces around '=', a literal backslash-n and a
		// non-numeric timeout.
		Files.writeString(file.toPath(), "# comment\nhomeFolder = C:\\TSL\\n\nconnectionTimeOut=abc\n",
				StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);

		ConfigFile read = new ConfigFile(file.getPath());
		read.loadConfigFile();
		assertEquals("log\\rootUpdater.log", read.getElement("fileAppender", null));
		// The trailing \n stays a backslash followed by n, not a newline.
		assertEquals("C:\\TSL\\n", read.getElement("homeFolder"));
		assertTrue(read.getBinElement("consoleAppender", false));
		// A missing key returns the given default.
		assertTrue(read.getBinElement("missing", true));
		// abc is not an int, so the default 20000 comes back.
		assertEquals(20000, read.getIntElement("connectionTimeOut", 20000));
		assertEquals("INFO", read.getElement("level", "INFO"));
	}

	@Test
	void messagesShowTheirTextWithArguments() throws Exception {
		ValidatorMessage message = new ValidatorMessage(new MessageFactory(LanguagesCode.IT), MessageLevel.ERROR,
				ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, "it's broken");
		// Level, code, Italian text, then the argument, ending in a newline.
		assertEquals(" ERROR - EA0002 - Errore non gestito it's broken\n", ValidatedDocumentUtils.toString(message, ""));

		TSAException exception = new TSAException(TSAMessageEnum.ACCOUNT_BAD_CREDENTIALS);
		assertEquals("Ung\u00fcltige Anmeldedaten. Bitte \u00fcberpr\u00fcfen Sie Benutzername und Passwort in der Konfiguration und versuchen Sie es erneut",
				exception.getMessage(LanguagesCode.DE));
		// The TSA error code is the string "6".
		assertEquals("6", exception.getCode());
	}
}
