/*
 * Prepares and runs one root-update pass from the command line. The constructor parses flags into
 * instance fields and loads the config file named by -cdbConfig. It resolves relative paths
 * against that file's folder, decrypts stored passwords, builds the network settings, sets the
 * static RootUpdater.logger and takes a single-instance lock. createUpdater reads validatorConfig
 * and that logger, so it must run after the constructor. The update runs through runUpdate; when
 * both GUI class names are given, a Runnable that also calls runUpdate is handed to a GUI
 * application loaded by reflection.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.sellatec.vol.utils.ConfigFile;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.LockApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import secretstoreutils.SecretStore;

public class RootUpdaterLauncher {

	/**
	 * Path of the config file from -cdbConfig; its absolute parent folder is the base for every
	 * relative path read from the config.
	 */
	private String cdbConfig = null;
	private String guiApp = null; // "-guiApp"
	private String updaterModel = null; // "-updaterModel"
	private String mode = null; // "-mode"
	/**
	 * Optional path from -defaultCdb; it is copied to the configured cert DB only when that file
	 * does not yet exist.
	 */
	private String defaultCdb = null;
	/**
	 * Set by the -createFolder flag, which takes no value; it is only acted on in AK mode.
	 */
	private boolean createFolderEnabled = false;
	/**
	 * Filled at the end of the constructor, with homeFolder and certdb.file resolved against the
	 * config folder and certdb.pwd decrypted.
	 */
	private ValidatorConfig validatorConfig;

	public static void main(final String[] args) {
		// With no arguments the process exits with status 0 before any logging is set up.
		if (args.length == 0)
			System.exit(0);

		try {
			final RootUpdaterLauncher launcher = new RootUpdaterLauncher(args);
			final RootUpdater updater = launcher.createUpdater();
			launcher.runUpdate(updater);
		} catch (Throwable e) {
			if (RootUpdater.logger != null)
				RootUpdater.logger.error(e.getMessage(), e);
			else
				e.printStackTrace();
		}
		System.exit(0);
	}

	public RootUpdaterLauncher(final String[] args) throws IOException, InterruptedException
	{
        parseArguments(args);

        // The config path is required, because nothing else can be loaded without it.
        if (Util.isNullOrEmpty(cdbConfig)) {
            System.out.println("cdbConfig parameter not specified");
            System.exit(0);
        }

		// The config folder is the parent of the absolute cdbConfig path, so a bare file name
		// resolves to the working directory.
		File configFolder = new File(cdbConfig).getAbsoluteFile().getParentFile();
		// AK mode sets the user.name system property. With -createFolder it also lays out the
		// config folder, TSL and log subfolders and a default config file. Each item is created
		// only if it is missing, so existing files are left untouched.
		if ((mode != null) && (mode.equals("AK")))
		{
			System.setProperty("user.name", "ArubaKey_user");
			if (createFolderEnabled) {
				try {
					File subFolder = new File(configFolder + File.separator + "TSL");
					File logFolder = new File(configFolder + File.separator + "log");
					File configAKFile = new File(cdbConfig);
					System.out.println("Check " + configFolder.getCanonicalPath() + " existence");
					// Files.createDirectory creates one level only, so the config folder's own
					// parent must already exist.
					if (!configFolder.getCanonicalFile().exists())
						Files.createDirectory(configFolder.getCanonicalFile().toPath());
					if (!subFolder.getCanonicalFile().exists()) {
						System.out.println("Create tsl folder");
						Files.createDirectory(subFolder.getCanonicalFile().toPath());
					}
					if (!logFolder.getCanonicalFile().exists()) {
						System.out.println("Create log folder");
						Files.createDirectory(logFolder.getCanonicalFile().toPath());
					}
					if (!configAKFile.getCanonicalFile().exists()) {
						System.out.println("Create default ArubaKey config file");
						ConfigFile confCert = new ConfigFile(configAKFile.getCanonicalPath());
						confCert.setElement("homeFolder", "TSL");
						confCert.setElement("certdb.file", "TSL" + File.separator + "cert.cdb");
						// The default key is encrypted with the user-name-then-salt order, the
						// same order tried first when decrypting below.
						confCert.setElement("certdb.pwd", SecretStore.CryptByPassword(ConfigParameter.USER_NAME, ConfigParameter.CRYPT_SALT, CertDB.CDB_DEFAULT_KEY));
						confCert.setElement("reportFileName", "LastUpdateReport.txt");
						confCert.setElement("proxyType", "direct");
						confCert.setElement("ldapProxyType", "direct");
						confCert.setElement("connectionTimeOut", "20000");
						confCert.setElement("forceHttpsConnection", "false");
						confCert.setElement("maxDaysFromLastUpdateEU", "30");
						confCert.setElement("forcedUpdate", "false");
						confCert.setElement("fileProgressEnabled", "false");
						confCert.setElement("printTSLEndpoints", "false");
						confCert.setElement("updateMode", "ATSL");
						confCert.setElement("fileAppender", "log" + File.separator + "rootUpdater.log");
						confCert.setElement("level", "INFO");
						confCert.setElement("consoleAppender", "false");
						confCert.saveConfigFile();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!(configFolder).exists()) {
			System.out.println("Configuration folder " + configFolder.getAbsolutePath() + " not exists");
			System.exit(0);
		}

		ConfigFile configFile = new ConfigFile(cdbConfig);
		configFile.loadConfigFile();

		LoggerConfig loggerConfig = new LoggerConfig();
		String logAppender = configFile.getElement("fileAppender",null);
		// A relative appender path is resolved against the config folder after backslashes become
		// slashes, so log\rootUpdater.log becomes <configFolder>/log/rootUpdater.log.
		loggerConfig.setFileAppender(logAppender != null ? configFolder.toPath().resolve(logAppender.replace("\\","/")).toFile(): null);
		// If "fileAppender" is missing, the appender is null and is printed as null.
		System.out.println("logAppender: " + (loggerConfig.getFileAppender() != null ? loggerConfig.getFileAppender().getAbsolutePath() : null));

		loggerConfig.setConsoleAppender(configFile.getBinElement("consoleAppender", false));
		// Setting the static RootUpdater.logger here is what lets main and the other methods log;
		// it is also registered as the master logger.
		RootUpdater.logger = EllipsLoggerFactory.createLogger("RootUpdater", "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n", LoggerLevel.valueOf(configFile.getElement("level", "INFO")), loggerConfig);
		EllipsLoggerFactory.setMasterLogger("RootUpdater");
		RootUpdater.logger.info("\n-------------------------\nRootUpdater - start logger\n-------------------------");
		// Each raw argument is logged, quotes included, once the logger exists.
		for (String arg : args)
			RootUpdater.logger.info(arg);

		ValidatorConfig config = new ValidatorConfig(configFile);
		// Non-empty homeFolder and certdb.file values are rewritten as paths resolved against the
		// config folder, using forward slashes. An absolute value stays absolute, because
		// Path.resolve returns an absolute argument unchanged.
		if (!config.getElement("homeFolder","").equals(""))
			config.setElement("homeFolder",configFolder.toPath().resolve(config.getElement("homeFolder","")).toString().replace("\\","/"));

		if (!config.getElement("certdb.file","").equals(""))
			config.setElement("certdb.file",configFolder.toPath().resolve(config.getElement("certdb.file","")).toString().replace("\\","/"));

		// The password is decrypted with user name then salt; an empty result falls back to the
		// swapped order. Whatever comes back, even empty or null, replaces the stored value.
		if (!config.getElement("certdb.pwd","").equals("")) {
		    String certKey = SecretStore.DecryptByPassword(ConfigParameter.USER_NAME, ConfigParameter.CRYPT_SALT, config.getElement("certdb.pwd",""));
		    if (Util.isNullOrEmpty(certKey)) {
                // retrocompatibility for cdb pwd decrypted in wrong order
                certKey = SecretStore.DecryptByPassword(ConfigParameter.CRYPT_SALT, ConfigParameter.USER_NAME, config.getElement("certdb.pwd",""));
            }
			config.setElement("certdb.pwd", certKey);
		}

		validatorConfig = config;

		// conf and validatorConfig are the same object, so the network settings attached to conf
		// below are visible through the field.
		ValidatorConfig conf = validatorConfig;
		NetworkConfig netConf = new NetworkConfig();

		String proxyType = configFile.getElement("proxyType", "");
		netConf.setProxyType(proxyType);
		netConf.setProxy(configFile.getElement("proxyHost", ""));
		netConf.setProxyPort(configFile.getElement("proxyPort", ""));
		netConf.setUserProxy(configFile.getElement("proxyUser", ""));

		String userPass = configFile.getElement("proxyPassword", "");
		// Proxy passwords use the same two-order decryption. If both orders yield nothing, the
		// password becomes empty rather than keeping the encrypted text.
		if (userPass != null && !userPass.equals("")) {
			String hash = SecretStore.DecryptByPassword(ConfigParameter.USER_NAME, ConfigParameter.CRYPT_SALT, userPass);
			if (Util.isNullOrEmpty(hash)) {
				// retrocompatibility for proxy pwd decrypted in wrong order
				hash = SecretStore.DecryptByPassword(ConfigParameter.CRYPT_SALT, ConfigParameter.USER_NAME, userPass);
			}
			if (!Util.isNullOrEmpty(hash))
				userPass = hash;
			else
				userPass = "";
		}
		netConf.setPasswordProxy(userPass);

		String ldapProxyType = configFile.getElement("ldapProxyType", "");
		netConf.setLdapProxyType(ldapProxyType);
		netConf.setLdapProxy(configFile.getElement("ldapProxyHost", ""));
		netConf.setLdapProxyPort(configFile.getElement("ldapProxyPort", ""));
		netConf.setLdapUserProxy(configFile.getElement("ldapProxyUser", ""));

		userPass = configFile.getElement("ldapProxyPassword", "");
		// Same handling as the HTTP proxy password, applied to the LDAP proxy password.
		if (userPass != null && !userPass.equals("")) {
			String hash = SecretStore.DecryptByPassword(ConfigParameter.USER_NAME, ConfigParameter.CRYPT_SALT, userPass);
			if (Util.isNullOrEmpty(hash)) {
				// retrocompatibility for ldap proxy pwd decrypted in wrong order
				hash = SecretStore.DecryptByPassword(ConfigParameter.CRYPT_SALT, ConfigParameter.USER_NAME, userPass);
			}
			if (!Util.isNullOrEmpty(hash))
				userPass = hash;
			else
				userPass = "";
		}
		netConf.setLdapPasswordProxy(userPass);
		netConf.setConnectionTimeOut(configFile.getElement("connectionTimeOut", ""));
		
		conf.setNetConfiguration(netConf);

		// Check for instance already Open.
		File lckFile = new File(validatorConfig.getElement("homeFolder", "") + File.separator + "rootUpdater.lck");
		// If the lock is not obtained, the message reports an instance already open and the
		// process exits with status 0.
		if (!LockApplication.lockInstance(lckFile.getAbsolutePath())) {
			RootUpdater.logger.info("RootUpdater already opened");
			System.exit(0);
		}

		// Se il certDB configurato non esiste, viene copiato dal CDB di default (se indicato)
		File certDbFile = new File(validatorConfig.getElement("certdb.file",""));
		RootUpdater.logger.debug("certDbFile " + certDbFile.getCanonicalPath());
		RootUpdater.logger.debug("defaultCdb " + defaultCdb);
		// The copy happens only when the configured file is missing and -defaultCdb was given. A
		// missing default file is skipped without error, and Files.copy needs the target's folder
		// to exist already.
		if (!certDbFile.exists() && defaultCdb != null) {
			RootUpdater.logger.debug("certDbFile not exists");
			File defualtCdbFile = new File(defaultCdb);
			RootUpdater.logger.debug("defaultCdbFile " + defualtCdbFile.getCanonicalPath());
			if (defualtCdbFile.getCanonicalFile().exists()) {
				RootUpdater.logger.debug("copy " + defualtCdbFile.getCanonicalPath() + " to " + certDbFile.getCanonicalPath());
				Files.copy(defualtCdbFile.getCanonicalFile().toPath(), certDbFile.getCanonicalFile().toPath());
			}
		}
	}

	/**
	 * Each flag that takes a value consumes the next argument through args[++i]. Matching uses
	 * startsWith, so -modeX is read as -mode. Values of every value-taking flag except -mode are
	 * passed through stripQuotes.
	 */
	private void parseArguments(final String[] args)
	{
		for (int i = 0; i < args.length; ++i)
		{
			if (args[i].startsWith("-guiApp")) {
				guiApp = args[++i];
				guiApp = stripQuotes(guiApp);
				System.out.println("-guiApp " + guiApp);
			} else if (args[i].startsWith("-updaterModel")) {
				updaterModel = args[++i];
				updaterModel = stripQuotes(updaterModel);
				System.out.println("-updaterModel " + updaterModel);
			} else if (args[i].startsWith("-cdbConfig")) {
                cdbConfig = args[++i];
				cdbConfig = stripQuotes(cdbConfig);
                System.out.println("-cdbConfig " + cdbConfig);
            } else if (args[i].startsWith("-mode")) {
				mode = args[++i];
				System.out.println("-mode " + mode);
			} else if (args[i].startsWith("-createFolder")) {
				createFolderEnabled = true;
				System.out.println("-createFolder");
			} else if (args[i].startsWith("-defaultCdb")) {
				defaultCdb = args[++i];
				defaultCdb = stripQuotes(defaultCdb);
				System.out.println("-defaultCdb " + defaultCdb);
			} else {
				System.err.println("Argument not recognized: " + args[i]);
			}
		}
	}

	/**
	 * Removes every single and double quote anywhere in the string, not only at the ends, so
	 * 'my'file becomes myfile.
	 */
	private static String stripQuotes(final String orig) {
		if (orig == null) return null;
		return orig
		.replace("'","")
		.replace("\"","");
	}

	/**
	 * Builds the updater from validatorConfig, so the constructor must have run first. Each config
	 * key maps onto a setter with a default; for example, a missing reportFileName gives
	 * LastUpdateReport.txt.
	 */
	private RootUpdater createUpdater() throws CapiException
	{
		RootUpdater.logger.info("Start RootUpdater");
		final ValidatorConfig conf = validatorConfig;
		final RootUpdater result = RootUpdaterBuilder.get(conf.getElement("homeFolder", "")).withConfig(conf).setLog(RootUpdater.logger).build();
		result.setForcedUpdate(conf.getBinElement("forcedUpdate", false));
		result.setPrintTSLEndPoints(conf.getBinElement("printTSLEndpoints", false));
		result.setReportFileName(conf.getElement("reportFileName", "LastUpdateReport.txt"));
		result.setMergeDiffFileName(conf.getElement("mergeFileName", ""));
		// updateMode must name an UpdateMode constant, and a missing key falls back to ATSL. An
		// unknown value makes valueOf throw IllegalArgumentException, which main catches.
		result.setUpdateMode(UpdateMode.valueOf(conf.getElement("updateMode", UpdateMode.ATSL.name())));
		result.useCustomTSLDSIta(conf.getElement("customTSLItaUrl", ""), conf.getElement("customTSLItaCert", ""));
		result.setForceHTTPSConnections(conf.getBinElement("forceHttpsConnection", false));
		boolean enableFileProgress = conf.getBinElement("fileProgressEnabled", false);
		if (enableFileProgress)
			result.enableFileProgress();

		// The ignore list is semicolon-separated, so "a;b" gives two entries. String.split keeps
		// empty pieces between separators, as in "a;;b", but drops trailing empty ones.
		String ignoreList = conf.getElement("ignorelist", "");
		if (!ignoreList.isEmpty())
		{
			String[] split = ignoreList.split(";");
			result.setIgnoreTSLList(new ArrayList<String>(Arrays.asList(split)));
		}

		// GUI wiring needs both class names. Any failure while loading or constructing is logged,
		// and the updater is still returned without a GUI.
		if (!Util.isNullOrEmpty(guiApp) && !Util.isNullOrEmpty(updaterModel))
		{
			try {
				RootUpdater.logger.info("Found GUI class path, try to instantiate");
				final ClassLoader cl = RootUpdater.class.getClassLoader();
				// le classi del modello GUI e dell'applicazione sono caricate per nome dagli argomenti
				Class<?> clazzModel = cl.loadClass(updaterModel);
				// Only the first public constructor is used: a no-argument one for the model, and
				// for the application one taking the model and a Runnable.
				Constructor<?> cModel = clazzModel.getConstructors()[0];
				final RootUpdaterGUI gui = (RootUpdaterGUI)cModel.newInstance();
				result.setGUI(gui);
				Class<?> clazz = cl.loadClass(guiApp);
				final Constructor<?> constructor = clazz.getConstructors()[0];
				// If runUpdate reports an update was done, the Runnable exits. Otherwise it exits
				// at once unless in AK mode, where it shows and closes the GUI and exits after a
				// five-second pause.
				constructor.newInstance(gui, new Runnable() {

                    @Override
                    public final void run() {
						try {
							if (runUpdate(result)) {
								System.exit(0);
							}
						} catch (InterruptedException e) {
							RootUpdater.logger.error(e.getMessage(), e);
						}
						if ((mode == null) || (!mode.equals("AK")))
							System.exit(0);

						gui.showGUI();
						gui.closeGUI();
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ex)
						{}
						System.exit(0);
                    }
                });
			} catch (Throwable e) {
				RootUpdater.logger.error(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Returns false without starting anything when no update is needed. Otherwise it runs doUpdate
	 * on a separate thread, waits for it, then pauses five seconds before returning true.
	 */
	private boolean runUpdate(final RootUpdater updater) throws InterruptedException
	{
		if (!updater.isUpdateNeeded())
			return false;
		final Thread thread = new Thread(new Runnable() {

            @Override
            public final void run() {
                updater.doUpdate();
            }
        });
		thread.start();
		// join blocks the caller until doUpdate returns, so a true result means the update has
		// finished, not just started.
		thread.join();
		// attesa di 5 sec al termine del thread
		Thread.sleep(5000);
		return true;
	}
}
