package zalmeno.validator.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.LoggerLevel;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.util.encoders.Hex;

/**
 * Abstract Command Line Parser. Concrete command line parsers extend this base
 * class.
 */

public abstract class CmdLineParser {

    /** Instance */
    protected static CmdLineParser instance = null;

    /** TSL Files Folder */
    protected File TSLFolder = null;

    /** TSL log file */
    protected File tslLogFile = null;

    /** Force TSL update regardless it is needed or not */
    protected boolean bForceTSLUpdate = false;

    /** Log Folder */
    protected File logFolder = null;

    /** Log File */
    protected File logFile = null;

    /** Base Folder */
    protected File baseFolder = null;

    /** Work Folder */
    protected File workFolder = null;

    /** log level */
    protected LoggerLevel logLevel = null;

    /** Default Configuration File */
    protected File defaultConfAK = null;

    /** preferences for GUI */
    protected File guiConf = null;

    /** blob file */
    protected File blobAK = null;

    /** language file */
    protected File langAK = null;

    /** CDB password */
    protected String cdbPassword = null;

    /** VERBOSE mode ? */
    protected boolean bVerbose = true;

    /** TimeZone ID */
    protected String timeZone = null;

    /** true if the UTC time zone is used */
    protected boolean useTimeZoneUTC = true;

    /** true if no proxy configuration is needed, false otherwise */
    protected boolean bNoProxy = true;

    /** proxy type */
    protected String proxyType = null;

    /** proxy name and port */
    protected String proxyAddressAndPort = null;

    /** proxy username */
    protected String proxyUsername = null;

    /** proxy password */
    protected String proxyPassword = "password";

    /** CDB file */
    protected File cdbFile = null;

    /** configuration file */
    protected File configFile = null;

    /** Images path for Tutorial */
    protected String tutorialImagesPath = null;

    /** Show the Signature Wizard */
    protected boolean showWizard = false;

    /** Application language */
    protected LanguagesCode languageCode = null;

    /** default Pre-Shared Key */
    protected static final String defaultPreSharedKey = "REPLACE_WITH_HEX_KEY";

    /**
     * Starts as an empty list, so getNewDocument never returns null before a subclass adds
     * entries.
     */
    protected List<File> newDocument = new ArrayList<File>();

    /**
     * Parse the param
     * 
     * @param param
     * @throws CapiException
     */
    public abstract void parse(String[] param) throws CapiException;

    /** Print the command line syntax */
    public abstract void printHelp();

    /**
     * Implemented by each concrete parser to write the values held in these fields to the given
     * logger.
     */
    public abstract void logParsedValues(EllipsLogger logger);

    /**
     * Decrypts the passed RC2 ciphered text using the given hex encoded key.
     * 
     * @param inputHexedText
     *            RC2 ciphered text. It must be in hex format.
     * @param hexedKey
     *            the key in hex format
     * 
     * @return the plain text (not ciphered) as String
     * 
     * @throws CapiException
     *             any security problem during decrypting
     */
    public String decryptRC2(String inputHexedText, String hexedKey) throws CapiException {
        try {
            // The key is hex, so it decodes to half as many bytes: 32 hex characters give a
            // 16-byte RC2 key. Only the checked exceptions below are wrapped; anything unchecked
            // from decoding propagates unchanged.
            SecretKeySpec secretKey = new SecretKeySpec(Hex.decode(hexedKey), "RC2");

            // With NoPadding the cipher leaves the padding in place, and the ciphertext must be a
            // whole number of 8-byte RC2 blocks or doFinal throws IllegalBlockSizeException. The
            // padding is stripped by hand below.
            Cipher cipher = Cipher.getInstance("RC2/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            ISO7816d4Padding padding = new ISO7816d4Padding();
            byte[] decrypted = cipher.doFinal(Hex.decode(inputHexedText));
            // ISO 7816-4 padding is a 0x80 byte followed by zero or more 0x00 bytes. A 5-byte text
            // in one 8-byte block ends in 80 00 00, so the count is 3. InvalidCipherTextException
            // is thrown when no such marker is found.
            int paddingCount = padding.padCount(decrypted);
            // The bytes are decoded with the platform default charset, and the trim below counts
            // chars. It matches the byte pad count only when each byte decodes to one char, as
            // with ASCII text.
            String decryptedString = new String(decrypted);
            return decryptedString.substring(0, decryptedString.length() - paddingCount);

        } catch (NoSuchAlgorithmException e) {
            // Every failure maps to code 3103, so callers can tell causes apart only by the
            // message text.
            throw new CapiException(e.getMessage(), 3103);
        } catch (NoSuchPaddingException e) {
            throw new CapiException(e.getMessage(), 3103);
        } catch (InvalidKeyException e) {
            throw new CapiException(e.getMessage(), 3103);
        } catch (IllegalBlockSizeException e) {
            throw new CapiException(e.getMessage(), 3103);
        } catch (BadPaddingException e) {
            throw new CapiException(e.getMessage(), 3103);
        } catch (InvalidCipherTextException e) {
            throw new CapiException(e.getMessage(), 3103);
        }
    }

    /**
     * The same as decryptRC2(inputHexedText, hexedKey) using the default
     * pre-shared key
     */
    public String decryptRC2(String inputHexedText) throws CapiException {
        // Every caller of this overload shares the same class-level key.
        return decryptRC2(inputHexedText, defaultPreSharedKey);
    }

    /**
     * Returns the command line parameter at position i.
     * 
     * @param args
     * @param i
     * @return the command line parameter at index i of the array of parameter
     *         args
     * @throws CapiException
     */
    protected String getParamValue(String[] args, int i) throws CapiException {

        // A null or empty array is rejected before the index check. All argument errors here use
        // code 1003.
        if ((args == null) || (args.length == 0)) {
            throw new CapiException("empty command line param", 1003);
        }

        String ret;

        // An index past the end means the option was the last token and had no value after it.
        if ((i >= 0) && (i < args.length)) {
            ret = args[i];
        } else {
            throw new CapiException("command line value out of bound", 1003);
        }

        // The check runs on the untrimmed token, so a value that itself begins with "--" cannot be
        // passed this way.
        if (ret.startsWith("--")) {
            throw new CapiException("missing value: another parameter found", 1003);
        }

        // Trimming happens after the prefix check.
        return ret.trim();
    }

    /**
     * Get default Log Folder path
     * 
     * @return
     */
    public File getLogFolder() {
        return logFolder;
    }

    /**
     * Get default Log File path
     * 
     * @return
     */
    public File getLogFile() {
        return logFile;
    }

    /**
     * Get default Base Folder
     * 
     * @return
     */
    public File getBaseFolder() {
        return baseFolder;
    }

    /**
     * Get default Work Folder
     * 
     * @return
     */
    public File getWorkFolder() {
        return workFolder;
    }

    /**
     * Get default Log Level
     * 
     * @return
     */
    public LoggerLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Get default Configuration File
     * 
     * @return
     */
    public File getDefaultConf() {
        return defaultConfAK;
    }

    /**
     * Get default GUI Configuration File
     * 
     * @return
     */
    public File getGuiConf() {
        return guiConf;
    }

    /**
     * Return the CDB password, if not provided will be null
     * 
     * @return
     */
    public String getCdbPassword() {
        return cdbPassword;
    }

    /**
     * Return the timezone ID String
     * 
     * @return
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Is the provided timezone val is "UTC" ?
     * 
     * @return
     */
    public boolean isTimeZoneUTC() {
        return useTimeZoneUTC;
    }

    /**
     * Shared static instance. It stays null until a subclass assigns it.
     */
    public static CmdLineParser getCmdLineparser() {
        return instance;
    }

    public boolean isNoProxy() {
        return bNoProxy;
    }

    public String getProxyType() {
        return proxyType;
    }

    public String getProxyAddressAndPort() {
        return proxyAddressAndPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    /**
     * Unlike the other proxy fields, this one starts non-null, so the getter returns a value even
     * when no proxy is configured.
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Return the CDB file, if not provided will be null
     * 
     * @return
     */
    public File getCdbFile() {
        return cdbFile;
    }

    public File getConfigFile() {
        return configFile;
    }

    public LanguagesCode getLanguage() {
        return languageCode;
    }

    /**
     * Set the application language
     */
    public void setLanguage(LanguagesCode l) {
        languageCode = l;
    }

    public boolean isForceTSLUpdate() {
        return bForceTSLUpdate;
    }

    public File getTSLLogFile() {
        return tslLogFile;
    }

    public File getTSLFolder() {
        return TSLFolder;
    }

    public String getTutorialImagesPath() {
        return tutorialImagesPath;
    }

    /**
     * Set the Images path used by the Tutorial
     */
    public void setTutorialImagesPath(String s) {
        tutorialImagesPath = s;
    }

    public boolean isShowWizard() {
        return showWizard;
    }

    public void setShowWizard(boolean showWizard) {
        this.showWizard = showWizard;
    }

    /**
     * Returns the live list, so changes made by callers change this parser's state.
     */
    public List<File> getNewDocument() {
        return this.newDocument;
    }

}
