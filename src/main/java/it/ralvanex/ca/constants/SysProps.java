package it.ralvanex.ca.constants;

/**
 * Holds the names of Java system properties, not their values.
 */
public class SysProps
{

    // finale costanti Java System Property
    public static final String JAVA_VERSION = "java.version";

    public static final String LINE_SEPARATOR = "line.separator";

    public static final String USER_DIR = "user.dir";

    public static final String USER_HOME = "user.home";

    public static final String USER_LANGUAGE = "user.language";

    public static final String USER_NAME = "user.name";

    public static final String DRIVER_FOLDER = "driver.folder";

    /**
     * These keys are read with System.getProperty elsewhere, so renaming one silently turns that
     * setting off.
     */
    public static final String ZALMENO_DEFAULT_IGNOREATR = "zalmeno.default.ignoreatr";

    public static final String ZALMENO_DEFAULT_PREFERPDFCADES = "zalmeno.default.preferpdfcades";

    public static final String ZALMENO_DEFAULT_RSDOMAIN = "zalmeno.default.rsdomain";

    public static final String ZALMENO_DEFAULT_TSAURL = "zalmeno.default.tsaurl";

    public static final String ZALMENO_LOGGER_DEBUG = "zalmeno.logger.debug";

    // directory in cui salvare il log. Valori permessi sono appdata e default
    public static final String IT_RALVANEX_ASBASEDIR = "it.ralvanex.asbasedir";


    // url personalizzato per la certificate database
    public static final String CDB_CUSTOM_URL = "capi.certdb.customurl";

    // url personalizzato per il file di checksum relativo al certificate database
    public static final String CDB_CHECKSUM_CUSTOM_URL = "capi.certdb.customurl.checksum";
    
	/**
	 * Custom URL for the ATR list that goes with the certificate database.
	 */
	public static final String CDB_ATR_CUSTOM_URL = "capi.certdb.customurl.atrlist";
}
