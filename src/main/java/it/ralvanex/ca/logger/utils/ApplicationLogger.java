/*
 * Builds the application's file logger and hands it back as an SLF4J Logger kept in static fields.
 * initLogger fills in defaults, picks a base directory (user.home, or APPDATA on Windows), derives
 * the log file path, reads the logger status from ConfigParameter, and lets prepareLogDir create
 * or clear the directory before creating an Ellips logger. When no Ellips logger exists it falls
 * back to a plain SLF4J logger for this class. release undoes the registration so initLogger can
 * run again.
 */
package it.ralvanex.ca.logger.utils;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLogger
{

    /**
     * True only after an Ellips file logger was created and set as master; the SLF4J fallback
     * leaves it false.
     */
    private static boolean initialized = false;
    /**
     * Shared across calls: a later initLogger with logging disabled does not reassign it, so the
     * earlier logger is returned.
     */
    private static Logger logger = null;
    private static String  defaultLogDirName = ".arDigiSign";
    private static String  defaultLogFileName = "arDigiSign.log";
    private static String  defaultAppName = "ArubaSign";
    /**
     * Defaults used by the three-argument initLogger overload.
     */
    private static boolean clearLogsOnStart = true;
    private static boolean useLogSubDir = true;

    
    // --------------------------------------- ApplicationLogger

    public static Logger initLogger(String logDirName, String logFileName, String appName, boolean clearLogs, boolean useSubDir)
    {

        if (logDirName==null || logDirName.isEmpty())
        {
            logDirName = defaultLogDirName;
        }
        if (logFileName==null || logFileName.isEmpty())
        {
            logFileName = defaultLogFileName;
        }
        if (appName==null || appName.isEmpty())
        {
            appName = defaultAppName;
        }
        

	    try
	    {

	        // recupero la directory di base se possibile
	        String userHome = System.getProperty("user.home");
	        String logBaseDir = userHome;
	        // Only on Windows, and only when it.ralvanex.asbasedir is "appdata", are logs placed
	        // under APPDATA. Everywhere else they go under user.home.
	        if (Platform.isWindows())
	        {
	            String getBasePathParam = System.getProperty("it.ralvanex.asbasedir");
	            if (getBasePathParam!=null && getBasePathParam.equals("appdata"))
	            {
	                logBaseDir = System.getenv("APPDATA"); 
	            }
	        }


	        String logPath = "";
	        // If APPDATA is unset, no path is built, no directory is touched, and the fallback
	        // logger is used unless one already exists.
	        if (logBaseDir != null)
	        {
	            // Example: base /home/u, dir name .arDigiSign, file arDigiSign.log and useSubDir
	            // give /home/u/.arDigiSign/log/arDigiSign.log.
	            String logDir = logBaseDir + File.separator + logDirName;
	            // A dir name that already starts with the base directory is taken as the whole
	            // directory instead of being appended to it.
	            if (logDirName.startsWith(logBaseDir))
	            {
	                logDir = logDirName;
	            }

                if (useSubDir)
                {
                    logDir += File.separator + "log";
                }
	            logPath = logDir + File.separator + logFileName;

	            ConfigParameter cp = new ConfigParameter(1);
	            int loggerStatus = cp.getLoggerLevelStatus();
	            // The directory is prepared before the appender is set up so the file can be
	            // opened; with status 0 the directory may be deleted instead.
	            prepareLogDir(new File(new File(logPath).getParent()), clearLogs, loggerStatus);

	    		String logPattern = "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n";
                // Status 0 disables file logging: this guard skips the whole try block below, so
                // no Ellips logger is created.
                if (loggerStatus != 0)
                try
                {
                    //LoggerConfig usato per creare una configurazione per il logger
                    LoggerConfig loggerConfig = null;

                    //Creo una configurazione per il log su file
                    loggerConfig = new LoggerConfig();
                    loggerConfig.setFileAppender(new File(logPath));
                    loggerConfig.setSpaceRolling(100);
                    // lo stato 2 abilita il livello DEBUG
                    if (System.getProperty("zalmeno.logger.debug") != null
                            && System.getProperty("zalmeno.logger.debug").equals("true")
                            || loggerStatus == 2)
                    {
                        logger =  EllipsLoggerFactory.createLogger(appName, logPattern, LoggerLevel.DEBUG, loggerConfig);
                    }
                    else
                    {
                        logger =  EllipsLoggerFactory.createLogger(appName, logPattern, LoggerLevel.INFO, loggerConfig);
                    }
                    // Registers the new logger by name as the factory's master logger.
                    EllipsLoggerFactory.setMasterLogger(logger.getName());
                    initialized = true;
                }
                catch (Exception e)
                {
                    // Creation errors go to stderr and are not rethrown; the fallback below
                    // applies only if logger is still null.
                    initialized = false;
                    System.err.println(e.getMessage());
                }
	        }


	        if (logger!=null)
	        {
	    		logger.info("[ArubaSignCommon] log file for " + appName + ": " + logPath);
	        }
	        else
	        {
	            logger = LoggerFactory.getLogger(ApplicationLogger.class);
	    		logger.info("[ArubaSignCommon] instanced default logger");
	        }

		}
		catch(RuntimeException ex)
		{
            initialized = false;
            System.err.println(ex.getMessage());
		}
		catch(Exception ex)
		{
            initialized = false;
            System.err.println(ex.getMessage());
		}


		// Nothing is thrown to the caller; null comes back only if an exception occurs before any
		// logger has been assigned.
		return logger;

	}

    public static Logger initLogger(String logDirName, String logFileName, String appName)
    {
        return initLogger(logDirName, logFileName, appName, clearLogsOnStart, useLogSubDir);
    }

    private static void prepareLogDir(File logDir, boolean clearLogs, int loggerStatus)
    {
        // With logging off and clearLogs set, each entry and then the directory are deleted;
        // File.delete returns false for non-empty subdirectories, which then leave the directory
        // in place.
        boolean logEnabled = (loggerStatus != 0);

        if (!logEnabled)
        {
            if (clearLogs && logDir.exists())
            {
                // svuota la log dir da tutti i componenti gestiti (anche quelli che non verranno creati)
                String [] entries = logDir.list();
                for(String s: entries){
                    File currentFile = new File(logDir.getPath(),s);
                    currentFile.delete();
                }
                logDir.delete();
            }
        }
        else
        {
            // crea la directory per contenere i file di log
            if (!logDir.exists())
            {
                // mkdirs also creates missing parents, such as the application folder above the
                // log subdirectory.
                logDir.mkdirs();
            }

        }
    }
    
    /**
     * Unregisters the logger from EllipsLoggerFactory and clears the static state, so
     * isInitialized reports false until the next initLogger.
     */
    public static void release() throws CapiException
    {
    	EllipsLoggerFactory.removeLogger((EllipsLogger)logger);
    	logger = null;
    	initialized = false;
    }
    
    public static boolean isInitialized()
    {
    	return initialized;
    }

}
