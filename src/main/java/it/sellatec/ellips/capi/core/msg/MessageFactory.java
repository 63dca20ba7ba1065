package it.sellatec.ellips.capi.core.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import it.sellatec.vol.exception.VolException;

/**
 * Gives the text of a message in one language. The texts are read from the class path resource
 * "messages_xx.properties" (another dictionary: "name_xx.properties"; xx the language, lower
 * case), keyed by message code; a message the dictionary does not hold, or a language with no
 * dictionary, gets the default text.
 */
public class MessageFactory {

	public static final String DEFAULT_DICTIONARY = "messages";

	private final LanguagesCode language;

	private final Properties texts = new Properties();

	public MessageFactory(final LanguagesCode language) throws VolException {
		this(language, DEFAULT_DICTIONARY);
	}

	public MessageFactory(final LanguagesCode language, final String dictionary) throws VolException {
		this.language = language;
		String resource = dictionary + "_" + language.name().toLowerCase() + ".properties";
		// The resource is looked up through this class's loader, by a name with no leading slash.
		try (InputStream in = MessageFactory.class.getClassLoader().getResourceAsStream(resource)) {
			// A missing resource leaves the texts empty, so every message gets its default text;
			// only a read error fails construction.
			if (in != null)
				texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new VolException(e);
		}
	}

	public LanguagesCode getLanguage() {
		return language;
	}

	public String getMessage(final ZalmenoMessage message) {
		// Looked up by code, so the dictionary keys are codes such as "R0043", not constant names.
		return texts.getProperty(message.getCode(), message.getDefaultMessage());
	}
}
