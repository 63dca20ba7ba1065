package it.sellatec.ellips.capi.tsl.rootupdater;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import zalmeno.tsl.AtrDbItem;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.ManifestSigner;
import zalmeno.tsl.sqllite.ManifestValidator;
import zalmeno.tsl.sqllite.SqlLiteCdb;
import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClientRequest;
import it.sellatec.ellips.capi.http.arubautils.rest.RestResponse;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.tsl.TSL;
import it.sellatec.ellips.capi.tsl.TSLStatus;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Class that manage the update of the CA certificates DB (CDB).
 * Depending on the update mode, this class performs the update on the
 * Cdb through the Italian/European TSL Lists, by downloading a published cdb file
 * or, in debug mode, by merging a local cdb file.
 * "update" in this context means the synchronization between the data gathered
 * by the TSL List and the CDB.
 */
public class RootUpdater {

	/** Home directory for storing cdb file and last update information */
	protected String homeFolder = null;

	/** Trace util */
	protected static Logger logger = null;

	/** Certificate DB */
	protected CertDb cdb = null;

	/** Old format Certificate DB (no sqllite) */
	protected CertDB oldFormatCdb = null;

	/** Name of the cdb file */
	protected String cdbName = null;

	/** cdb file */
	protected File cdbFile = null;

	/** Cdb password */
	protected String cdbPassword = null;

	/** Custom DS Italian TSL URL */
	protected String customTSLItaUrl = "";

	/** Custom DS Italian TSL certificate */
	protected String customTSLItaCert = "" ;

	/** Report file name */
	protected String reportFileName = "";

	/** Diff file name */
	protected String mergeFileName = "";

	/** Status file */
	protected File indexLastUpdFile = null;

	/** Status file */
	protected File lastUpdFile = null;

	/** Progress file */
	protected File progressFile = null;

	/** Report File */
	protected File reportFile = null;

	/** Merge File */
	protected File mergeFile = null;

	/** TSL End points file */
	protected File tslEndPointFile = null;

	/** Base name of the cdb file to use in Debug mode */
	protected final String DEBUG_CDB_NAME = "cert_debug.cdb";

	/** Utility for downloading TSL files */
	protected TSLDownloader tslDownloader = null;

	/** if true, forces the update */
	protected boolean forcedUpdate = false;

	/** if true enable progress file */
	protected boolean fileProgressEnabled = false;

	/** If true enable trace TSL end points */
	protected boolean printTSLEndpoints = false;

	/**
	 * When true, additional service information is checked. It is read only through its getter and
	 * setter here.
	 */
	protected boolean checkAdditionalSrvInfo = false;

	/** Report info */
	protected RootUpdaterReport report = null;

	/** GUI */
	protected RootUpdaterGUI updaterGUI = null;

	/** Update mode */
	protected UpdateMode updateMode = UpdateMode.ATSL;

	/** Update done and everything went fine **/
	protected final int UPD_DONE	= 0;

	/** Update error **/
	protected final int UPD_ERROR	= 1;

	/** Update skipped **/
	protected final int UPD_SKIP	= 2;

	/** unknown update status **/
	protected final int UPD_UNKNOWN	= 3;

	/** ignore this TSL **/
	protected final int UPD_IGNORED	= 4;

	/** TSL Archived **/
	protected final int UPD_ARCHIVED	= 5;

	/** if list of ignored TSL */
	protected List<String> ignoreTSL = new LinkedList<String>();

	/** if list of skip TSL */
	protected List<String> fullSkipTSL = new LinkedList<String>();

	/** if list of TSL to which disable TSL verification with digital signature */
	protected List<String> ignoreVerificationTSL = new LinkedList<String>();

	/** Debug TSL */
	protected String debugTSL = "";

	/**
	 * This signer is optional and is passed to TSLUpdater. It may be null.
	 */
	protected ManifestSigner signer;
	protected NetworkConfig networkConfig;
	private UpdateReportFileWriter reportWriter;
	private TSLCache tslCache;
	/**
	 * This validator is static and is shared by every instance. It is set the first time an
	 * instance is constructed, unless one was already provided.
	 */
	private static ManifestValidator defaultManifestValidator;
	private KeyStore keyStore;
	private String keyStorePassword;
	private List<CaTokensElement> blackListElements = new ArrayList<CaTokensElement>();
	private List<CaTokensElement> whiteListElements = new ArrayList<CaTokensElement>();

	/**
	 * This is an optional cdb of EU signature certificates that is forwarded to TSLUpdater. It may
	 * be null.
	 */
	private CertDb euSignatureCertsCdb;

	public static void setDefaultManifestValidator(ManifestValidator manifestValidator) {
		RootUpdater.defaultManifestValidator = manifestValidator;
	}

	/**
	 * This constructor uses CertDB's default key as the password, which is only needed to open an
	 * old-format cdb.
	 */
	public RootUpdater(String homeFolder, String cdbName) throws CapiException {
		this(homeFolder, cdbName, CertDB.CDB_DEFAULT_KEY, null);
	}

	public RootUpdater(String homeFolder,
			String cdbName,
			String cdbPassword) throws CapiException {
		this(homeFolder, cdbName, cdbPassword, null);
	}

	/**
	 *
	 * @param cdbName the name of the cdb
	 * @param cdbPassword the password for the cdb
	 * @param networkConfig the network config to use
	 * @throws CapiException thrown when CAPI Exception happen
	 */
	public RootUpdater(String homeFolder,
			String cdbName,
			String cdbPassword,
			NetworkConfig networkConfig) throws CapiException {
		this(homeFolder, cdbName, cdbPassword, networkConfig, null);
	}

	/**
	 * Initialize the RootUpdater instance.
	 * If networkConfig is null a default NetworkConfig instance is created.
	 * If logger is null a default Logger instance is initialized
	 * @param cdbName name of the cdb
	 * @param cdbPassword the cdb password
	 * @param networkConfig the optional network configuration
	 * @param logger the optional logger
	 * @throws CapiException thrown when CAPI Exception happen
	 */
	public RootUpdater(String homeFolder,
			String cdbName,
			String cdbPassword,
			NetworkConfig networkConfig,
			Logger logger) throws CapiException {
		this(homeFolder, "TSL", cdbName, cdbPassword, networkConfig, logger);
	}

	/**
	 * Initialize the RootUpdater instance.
	 * If networkConfig is null a default NetworkConfig instance is created.
	 * If logger is null a default Logger instance is initialized
	 * @param subFolder to add to the given homefolder
	 * @param cdbName name of the cdb
	 * @param cdbPassword the cdb password
	 * @param networkConfig the optional network configuration
	 * @param logger the optional logger
	 * @throws CapiException thrown when CAPI Exception happen
	 */
	public RootUpdater(String homeFolder,
			String subFolder,
			String cdbName,
			String cdbPassword,
			NetworkConfig networkConfig,
			Logger logger) throws CapiException {
		this(homeFolder, subFolder, cdbName, cdbPassword, (File)null, networkConfig, logger);
	}

	public RootUpdater(String homeFolder,
			String cdbName,
			File defaultCdb,
			String cdbPassword,
			NetworkConfig networkConfig,
			Logger logger) throws CapiException {
		this(homeFolder, "TSL", cdbName, cdbPassword, defaultCdb, networkConfig, logger);
	}

	public RootUpdater(String homeFolder,
			String subFolder,
			String cdbName,
			String cdbPassword,
			File defaultCdb,
			NetworkConfig networkConfig,
			Logger logger) throws CapiException {
		init(homeFolder, subFolder, cdbName, cdbPassword, networkConfig, logger, defaultCdb, null);
	}

	public RootUpdater(String homeFolder,
			String subFolder,
			String cdbName,
			String cdbPassword,
			File defaultCdb,
			NetworkConfig networkConfig,
			Logger logger,
			ManifestSigner manifestSigner,
			KeyStore ks,
			String ksPassword) throws CapiException{
		this(homeFolder, subFolder, cdbName, cdbPassword, defaultCdb, networkConfig, logger, manifestSigner, ks, ksPassword, null);
	}

	public RootUpdater(String homeFolder,
						String subFolder,
						String cdbName,
						String cdbPassword,
						File defaultCdb,
						NetworkConfig networkConfig,
						Logger logger,
						ManifestSigner manifestSigner,
						KeyStore ks,
						String ksPassword,
						CertDb euSignatureCertsCdb) throws CapiException{
		signer = manifestSigner;
		keyStore = ks;
		keyStorePassword = ksPassword;
		init(homeFolder, subFolder, cdbName, cdbPassword, networkConfig, logger, defaultCdb, euSignatureCertsCdb);
	}

	/**
	 * RootUpdater constructor using the given ValidatorConfig.
	 * Validator config MUST contains a network configuration and the
	 * certdb file and password configuration
	 * @param config the configuration to use
	 * @throws CapiException thrown when CAPI exception happen
	 */
	public RootUpdater(String homeFolder, ValidatorConfig config) throws CapiException {
		this(homeFolder, config, null);
	}

	/**
	 * RootUpdater constructor using the given ValidatorConfig and the given Logger
	 * Validator config MUST contains a network configuration and the
	 * certdb file and password configuration.
	 * If logger is null a default Logger is initialized
	 * @param config the configuration to use
	 * @param logger the logger to use
	 * @throws CapiException thrown when CAPI exception happen
	 */
	public RootUpdater(String homeFolder, ValidatorConfig config, Logger logger) throws CapiException {
		this(homeFolder, config, logger, null, null, null);
	}

	public RootUpdater(String homeFolder, ValidatorConfig config, Logger logger, ManifestSigner manifestSigner, KeyStore ks, String ksPassword) throws CapiException {
		this(homeFolder, config, logger, manifestSigner, ks, ksPassword, null);
	}

	/**
	 * Signer, key store and key-store password are stored before init, so the ATR client can use
	 * the key store when a request is made.
	 */
	public RootUpdater(String homeFolder, ValidatorConfig config, Logger logger, ManifestSigner manifestSigner, KeyStore ks, String ksPassword, CertDb euSignatureCertsCdb) throws CapiException {
		if (config == null) {
			throw new CapiException("No config specified", 1003);
		}

		this.signer = manifestSigner;
		NetworkConfig netConf = config.getNetConfiguration();
		String certDBPath = config.getElement("certdb.file");

		File cdbFile = new File(certDBPath);
		String certDBPassword = config.getElement("certdb.pwd");
		this.keyStore = ks;
		this.keyStorePassword = ksPassword;
		// Only the file name of certdb.file is used. The cdb is placed in homeFolder with no
		// subfolder, not at the configured path. The config must supply certdb.file, or new File
		// fails on null.
		init(homeFolder, "", cdbFile.getName(), certDBPassword, netConf, logger, null, euSignatureCertsCdb);
	}

	private void init(String homefolder,
			String subFolder,
			String cdbName,
			String cdbPassword,
			NetworkConfig networkConfig,
			Logger logger,
			File defaultCdb,
			CertDb euSignatureCertsCdb) throws CapiException {
		this.homeFolder = homefolder;
		this.cdbName = cdbName;
		this.cdbPassword = cdbPassword;
		this.euSignatureCertsCdb = euSignatureCertsCdb;
		validateConfig();

		if (logger == null) {
			// The logger is a static field, so constructing another RootUpdater with a different
			// logger changes the logger used by every existing instance.
			RootUpdater.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		}else {
			RootUpdater.logger = logger;
		}

		reportWriter = new UpdateReportFileWriter(RootUpdater.logger);

		tslCache = new TSLCache();

		if (networkConfig != null) {
			this.networkConfig = networkConfig;
		}else {
			this.networkConfig = new NetworkConfig(RootUpdater.logger, false);
		}

		tslDownloader = new TSLDownloader(this.networkConfig, RootUpdater.logger);
		report = new RootUpdaterReport();

		//reset home folder with sub folder
		if (!Util.isNullOrEmpty(subFolder)) {
			this.homeFolder = homefolder+File.separator+subFolder;
		}

		initFiles(ensureHomeFolder());

		// This validator is static and is shared by every instance. One set through
		// setDefaultManifestValidator, before the first construction, takes precedence over the
		// Aruba default.
		if (RootUpdater.defaultManifestValidator == null) {
			RootUpdater.defaultManifestValidator = new ArubaCdbManifestValidator();
		}

		loadCdb(defaultCdb);
	}

	private void validateConfig() throws CapiException {
		if (Util.isNullOrEmpty(this.homeFolder)) {
			throw new CapiException("TSL home folder wrong or not specified", 1003);
		}
		if (Util.isNullOrEmpty(this.cdbName)) {
			throw new CapiException("cdb name wrong or not specified", 1003);
		}
	}

	/**
	 * If mkdirs fails without throwing, nothing is reported here. The failure shows up later, when
	 * files in the folder are used.
	 */
	private File ensureHomeFolder() throws CapiException {
		File homeFolderFile = new File(homeFolder);
		try {
			if (!homeFolderFile.exists()) {
				homeFolderFile.mkdirs();
				logger.info("TSL folder created");
			}
		} catch(SecurityException e) {
			logger.error("Unable to create TSL folder: "+e.getMessage());
			throw new CapiException("Unable to create TSL folder", 1003, e);
		}

		return homeFolderFile;
	}

	private void initFiles(File homeFolder) {
		// All the state files sit beside the cdb in the resolved home folder. The names are fixed,
		// so two updaters that share a folder also share their status.
		cdbFile = new File(homeFolder + File.separator + this.cdbName);
		indexLastUpdFile = new File(homeFolder + File.separator + "lastUpdIndex.ini");
		lastUpdFile = new File(homeFolder + File.separator + "atslLastUpd.txt");
		progressFile = new File(homeFolder + File.separator + "progress.txt");
		this.tslEndPointFile = new File(homeFolder + File.separator + "tslEndPoints.txt");
	}

	private void loadCdb(File defaultCdb) throws CapiException{
		try {
			// An existing file is first opened as SQLite. Any Throwable is taken to mean the file
			// is in the old format, and it is then migrated by openOldFormatCdb.
			if (cdbFile.exists()) {
				try {
					logger.info("Load cdb");
					buildCdb();
				} catch (Throwable e) {
					logger.info("Error loading cdb, try with old format");
					openOldFormatCdb();
				}
			}else {
				if (defaultCdb != null && defaultCdb.exists()) {
					logger.info("Load default cdb");
					logger.info("Using cdb {}. Its size is {} KB", defaultCdb.getAbsolutePath(), (defaultCdb.length()/1024));
					Utils.copyFile(defaultCdb, cdbFile);
					buildCdb();
					logger.info("Default cdb is copied to cdb folder");
				}else{
					logger.info("Create empty cdb");
					// When there is no cdb and no usable default, an empty file is created.
					// isRebuildFromScratchNeeded will then see a service count of 0 and force a
					// full rebuild.
					cdbFile.createNewFile();
					buildCdb();
				}
			}
		} catch (IOException e) {
			throw new CapiException("Error loading cdb file", 1003, e);
		}catch (Exception e) {
			throw new CapiException("General cdb file error", 1003, e);
		}
	}

	/**
	 * The SQLite cdb is opened with the shared default manifest validator and the current network
	 * configuration. It therefore needs networkConfig to be set before it is called.
	 */
	private void buildCdb() throws IOException {
		CertDbBuilder builder = CertDbBuilder.get().
				setType(CertDbType.SQLLITE).
				setFile(cdbFile).
				setManifestValidator(defaultManifestValidator).
				setNetworkConfig(networkConfig);
		cdb = builder.build();
	}

	private void openOldFormatCdb() throws IOException, CapiException{
		// A password is needed only to open the old format. The SQLite path never reads
		// cdbPassword.
		if (Util.isNullOrEmpty(cdbPassword)) {
			throw new CapiException("cdb password wrong or not specified", 1003);
		}
		// The old-format file is copied aside with a ".old" suffix and the original is deleted.
		// buildCdb then starts from a missing file, and the old data is kept in oldFormatCdb so
		// the updaters can use it.
		File oldFormatCdbFile = new File(cdbFile.getAbsolutePath()+".old");
		Utils.copyFile(cdbFile, oldFormatCdbFile, true);
		Files.deleteIfExists(cdbFile.toPath());
		oldFormatCdb = CertDB.getInstance(oldFormatCdbFile.getAbsolutePath(), cdbPassword, false, true);
		buildCdb();
	}

	public void setReportFileName(String name) {
		this.reportFileName = name;
	}

	public String getReportFileName() {
		return this.reportFileName;
	}

	public void setMergeDiffFileName(String name) {
		this.mergeFileName = name;
	}

	public String getMergeDiffFileName() {
		return this.mergeFileName;
	}

	public String getTSLHistoryFolder() {
		return tslCache.getCacheFolder();
	}

	public void setTSLHistoryFolder(String historyFolder) {
		tslCache.setCacheFolder(historyFolder);
	}

	/**
	 * forced update of the cdb. No check is done on the remote
	 * modification timestamp
	 * @param forcedUpdate true to forced the update
	 */
	public void setForcedUpdate(boolean forcedUpdate) {
		this.forcedUpdate = forcedUpdate;
	}

	public boolean isForcedUpdate() {
		return this.forcedUpdate;
	}

	public void setForceHTTPSConnections(boolean forceHTTPSConnections) {
		if (tslDownloader != null) {
			tslDownloader.setForceHttps(forceHTTPSConnections);
		}
	}

	public boolean isCheckAdditionalSrvInfo() {
		return this.checkAdditionalSrvInfo;
	}

	public void setCheckAdditionalSrvInfo(boolean value) {
		this.checkAdditionalSrvInfo = value;
	}

	public boolean isForcedToHTTPSConnections() {
		if(tslDownloader != null) {
			return tslDownloader.isForceHttps();
		}
		return false;
	}

	/**
	 * Set untrusted TSL Status
	 * @param untrustedStates array of untrusted states
	 * @throws CapiException
	 */
	public void setUntrustedStates(String[] untrustedStates) throws CapiException {
		// These state lists are static in TSLStatus and are shared by every instance. The null
		// check only guards against being called before init.
		if (tslDownloader == null) {
			throw new CapiException("ParserFactory not initialized", 1003);
		}
		TSLStatus.setUntrustedStates(untrustedStates);
	}

	/**
	 * Set trusted TSL Status
	 * @param trustedStates array of trusted states
	 * @throws CapiException
	 */
	public void setTrustedStates(String[] trustedStates) throws CapiException {
		if (tslDownloader == null) {
			throw new CapiException("ParserFactory not initialized", 1003);
		}
		TSLStatus.setTrustedStates(trustedStates);
	}

	/**
	 * Set warning TSL Status
	 * @param warningStates array of warning states
	 * @throws CapiException thrown when CAPI exception happen
	 */
	public void setWarningStates(String[] warningStates) throws CapiException {
		if (tslDownloader == null) {
			throw new CapiException("ParserFactory not initialized", 1003);
		}
		TSLStatus.setWarningStates(warningStates);
	}

	/**
	 * Set Remove TSL Status
	 * @param removeStates array of remove states
	 * @throws CapiException thrown when CAPI exception happen
	 */
	public void setRemoveStates(String[] removeStates) throws CapiException {
		if (tslDownloader == null) {
			throw new CapiException("ParserFactory not initialized", 1003);
		}
		TSLStatus.setRemoveStates(removeStates);
	}

	public String getTSLUrlDSIta() {
		return TSL.URL_DSList.getUrl();
	}

	/**
	 * These URLs are static on TSL, so setting one changes it for every instance in the process.
	 */
	public void setTSLUrlDSIta(String tslURLITA) {
		TSL.URL_DSList.setUrl(tslURLITA);
	}

	public String getTSLUrlEU() {
		return TSL.URL_ListOfList.getUrl();
	}

	public void setTSLUrlEU(String tslURLEU) {
		TSL.URL_ListOfList.setUrl(tslURLEU);
	}

	/**
	 * set read and connection timeout
	 * @param millis the timeout
	 */
	public void setConnectionTimeout(int millis) {
		// One value is used for both the read timeout and the connect timeout.
		tslDownloader.setReadTimeout(millis);
		tslDownloader.setConnectionTimeout(millis);
	}

	/**
	 * enable save the progress in percentage
	 */
	public void enableFileProgress() {
		this.fileProgressEnabled = true;
	}

	/**
	 * disable the progress in percentage
	 */
	public void disableFileProgress() {
		this.fileProgressEnabled = false;
	}

	public boolean isProgressEnabled() {
		return this.fileProgressEnabled;
	}

	public File getProgressFile() {
		return this.progressFile;
	}

	public boolean isUpdateNeeded() {
		// The rebuild-from-scratch conditions take priority over the timestamp checks. DEBUG mode
		// always reports that an update is needed.
		if (isRebuildFromScratchNeeded()) {
			return true;
		}

		switch(updateMode){
		case TSL:
			// In TSL mode, a change in either the Italian DS list or the European list of lists is
			// enough to trigger an update.
			if (isTSLUpdated(TSL.URL_DSList.getUrl()) || isTSLUpdated(TSL.URL_ListOfList.getUrl())) {
				return true;
			}
			return false;
		case ATSL:
			if (isTSLUpdated(ATSLUpdater.cdbUrl)) {
				return true;
			}
			return false;
		case DEBUG:
			return true;
			default:
				return false;
		}
	}

	/**
	 * Return true if a condition to rebuild cdb from scratch is satisfied. Conditions are:
	 * <ul>
	 * <li>cdb file doesn't exist</li>
	 * <li>cdb is empty</li>
	 * <li>if update mode TSL and index last update doesn't exist</li>
	 * <li>if update mode ATSL and last update doesn't exist</li>
	 * </ul>
	 * Otherwise return false
	 */
	protected boolean isRebuildFromScratchNeeded() {
		if (!cdbFile.exists()) {
			logger.info("no cdb file found in "+cdbFile.getAbsolutePath()+". It will be rebuilt from scratch");
			return true;
		}

		// An empty cdb forces a rebuild no matter what the status files say.
		if (cdb.getServiceCount() == 0) {
			logger.info("cdb is empty. It will be rebuilt from scratch");
			return true;
		}

		if (updateMode.equals(UpdateMode.TSL)) {
			if (!indexLastUpdFile.exists()) {
				logger.info("no index file found. Cdb will be rebuilt from scratch");
				return true;
			}
		}else
		if (updateMode.equals(UpdateMode.ATSL)) {
			if (!lastUpdFile.exists()) {
				logger.info("no update file found. Cdb will be downloaded");
				return true;
			}
		}
		return false;
	}

	public CertDb getCertificateDB() {
		return this.cdb;
	}

	/**
	 * Set the GUI to use during the update
	 * @param updaterGUI the gui
	 */
	public void setGUI(RootUpdaterGUI updaterGUI) {
		this.updaterGUI = updaterGUI;
	}

	/**
	 * Perform the update operation accordingly with the selected modality
	 * @return true if the update succeeded or was not required
	 */
	public boolean doUpdate() {
		long start = System.currentTimeMillis();
		boolean result = false;
		// The report file is set up only when a name was configured. Otherwise the writes below go
		// to the writer without a file set.
		if (!reportFileName.isEmpty()) {
			this.reportFile = new File(this.homeFolder + File.separator + this.reportFileName);
			this.reportWriter.setFile(this.reportFile);
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
			this.reportWriter.write("--- TSL Update Report - " + sdf.format(new Date()));
			this.reportWriter.write("--- -----------------");
			this.reportWriter.write("mode: "+updateMode.name());
			if (updateMode == UpdateMode.TSL) {
				this.reportWriter.write("Italian TSL DS URL: " + TSL.URL_DSList.getUrl());
				this.reportWriter.write("European TSL URL: " + TSL.URL_ListOfList.getUrl());

				if(!this.customTSLItaUrl.isEmpty()){
					this.reportWriter.write("Italian Custom TSL DS URL: " + this.customTSLItaUrl);
				}
			}else {
				this.reportWriter.write("Provider TSL URL: " + ATSLUpdater.cdbUrl);
			}
			this.reportWriter.write("Force using https url: " + this.tslDownloader.isForceHttps());
			this.reportWriter.write("Progress enabled: " + this.isProgressEnabled());
			this.reportWriter.write("Forced update: " + this.isForcedUpdate());
			this.reportWriter.write("--- -----------------");
		}

		// A stale merge diff file from an earlier run is deleted before the update starts.
		if (!mergeFileName.isEmpty()) {
			//remove if exists
			this.mergeFile = new File(this.homeFolder + File.separator + this.mergeFileName);
			if (mergeFile.exists()) {
				mergeFile.delete();
			}
		}

		UpdaterProgress progress = UpdaterProgress.Builder().setFileProgressEnabled(fileProgressEnabled).setProgressFile(progressFile).setUpdaterGUI(updaterGUI).build();

		// The ATR lists are downloaded only in TSL mode. In other modes they keep their initial
		// empty lists, which match an empty cdb list but differ from a non-empty one.
		if (UpdateMode.TSL.equals(updateMode)) {
			downloadAtrLists();
		}

		// Even when no TSL has changed, a change in the ATR white or black list still triggers a
		// full update pass.
		if (!isUpdateNeeded() && !isAtrListsUpdated()) {
			progress.update(1.0, "done", "");
			logger.debug("TSL update not required");
			result = true;
			reportWriter.write("No update done because not required");
			reportWriter.write("\n--- END");
			return result;
		}

		if (updaterGUI != null) {
			updaterGUI.updateTitle("CA root certificate update");
			updaterGUI.showGUI();
			progress.update(0, "initialization...", "");
		}
		logger.debug("TSL update started");

		try {
			if (this.updateMode == UpdateMode.ATSL) {
				ATSLUpdater atslupdater = ATSLUpdater.builder().
						setLastUpdFile(lastUpdFile).
						setCdb(cdb).
						setCdbFile(cdbFile).
						setManifestValidator(defaultManifestValidator).
						setOldFormatCdb(oldFormatCdb).
						setNetworkConfig(networkConfig).
						setProgress(progress).
						setReportWriter(reportWriter).
						build();
				result = atslupdater.update();


			}else if(this.updateMode == UpdateMode.TSL) {
				// The ATR lists are written before the TSL update, so they are stored even if the
				// TSL update later fails.
				updateATR();	//update white and black list of CA tokens
				TSLUpdater tslupdater = new TSLUpdater.TSLUpdaterBuilder().
						setCdb(cdb).
						setIgnoreTSL(ignoreTSL).
						setFullSkipList(fullSkipTSL).
						setIgnoreVerificationTSL(ignoreVerificationTSL).
						setManifestSigner(signer).
						setOldFormatCdb(oldFormatCdb).
						setProgress(progress).
						setReportWriter(reportWriter).
						setTslCache(tslCache).
						setTslDownloader(tslDownloader).
						setIndexLastUpdFile(indexLastUpdFile).
						setDebugTSL(debugTSL).
						setEuSignatureCertsCdb(euSignatureCertsCdb).
						build();
				result = tslupdater.updateEuropeanTsl();
			}else if (this.updateMode == UpdateMode.DEBUG) {
				result = updateFromLocalCdb();
			}
		}catch(CapiException e) {
			logger.error("error updating cdb: "+e.getMessage()+ " code "+e.getErrorCode(), e);
			this.reportWriter.write("Error --- " + e.getMessage());
		}catch(Throwable e) {
			logger.error("error updating cdb: "+e.getMessage(), e);
			this.reportWriter.write("Error --- " + e.getMessage());
		}finally {
			// This runs after both success and failure, so the report and the progress file always
			// end with a closing line and a final value of 100%.
			this.reportWriter.write("\nTotal Root In DB : " + cdb.getServiceCount());
			long end = System.currentTimeMillis();
			long time = end - start;
			reportWriter.write("\nTotal elapsed time: " + (time / 1000)+ " sec");
			reportWriter.write("--- END ---");
			progress.update(1.0, "update finished", "");
			progress.close();
		}
		return result;
	}

	private boolean updateFromLocalCdb() throws CapiException, IOException {
		File localCertDbFile = null;
		boolean updateResult = false;
		try {
			// The debug cdb is deleted in the finally block whether or not the merge succeeded, so
			// each local file is merged at most once.
			localCertDbFile = new File(this.homeFolder + File.separator + this.DEBUG_CDB_NAME);
			reportWriter.write("USING LOCAL CDB: "+localCertDbFile.getAbsolutePath());
			// A missing debug file returns false, which doUpdate reports as a failed update.
			if (!localCertDbFile.exists()) {
				return false;
			}

			CertDbBuilder builder = CertDbBuilder.get().
					setType(CertDbType.SQLLITE).
					setFile(localCertDbFile).
					setNetworkConfig(networkConfig).
					setManifestValidator(defaultManifestValidator);

			CertDb localCertDb = builder.build();

			// Only the shown paths leave cdb null. In that case the file is copied, but cdb itself
			// is not reloaded.
			if(cdb == null) {
				//no CDB, create the new one
				Utils.copyFile(localCertDbFile, cdbFile, true);
			}else {
				// The cast assumes cdb was built as SQLite, which buildCdb always does.
				SqlLiteCdb.class.cast(cdb).merge(localCertDb);
			}

			updateResult = true;
			reportWriter.write("Update done");
		}finally {
			if (localCertDbFile != null) {
				localCertDbFile.delete();
			}
		}
		return updateResult;
	}

	public RootUpdaterReport getReport(){
		return report;
	}

	public void setIgnoreTSLList(List<String> tslIgnoredList) {
		ignoreTSL.clear();
		for(int loc = 0;loc< tslIgnoredList.size();loc++) {
			String url = tslIgnoredList.get(loc).toLowerCase();
			url = stripProtocol(url);
			ignoreTSL.add(url);
		}
	}

	public void setFullSkipTSLList(List<String> tslIgnoredList) {
		fullSkipTSL.clear();
		for(int loc = 0;loc< tslIgnoredList.size();loc++) {
			String url = tslIgnoredList.get(loc).toLowerCase();
			url = stripProtocol(url);
			fullSkipTSL.add(url.toLowerCase());
		}
	}

	public void setIgnoreVerificationTSLList(List<String> tslIgnoredList) {
		ignoreVerificationTSL.clear();
		for(int loc = 0;loc< tslIgnoredList.size();loc++) {
			String url = tslIgnoredList.get(loc).toLowerCase();
			url = stripProtocol(url);
			ignoreVerificationTSL.add(url.toLowerCase());
		}
	}

	/**
	 * get the certDB path
	 */
	public String getCertDBFilePath(){
		return cdbFile.getAbsolutePath();
	}

	public void useCustomTSLDSIta(String customTSLItaUrl, String customTSLItaCert){
		this.customTSLItaUrl = customTSLItaUrl;
		this.customTSLItaCert = customTSLItaCert;
	}

	private static String stripProtocol(String url) {
		// Every occurrence is removed, not only a leading one.
		return url.replace("http://", "").replace("https://", "");
	}

	public boolean isPrintTSLEndPoints() {
		return this.printTSLEndpoints;
	}

	public void setPrintTSLEndPoints(boolean value) {
		this.printTSLEndpoints = value;
	}

	/**
	 * Return the actual update mode
	 * @return the update mode selected
	 */
	public UpdateMode getUpdateMode() {
		return updateMode;
	}

	public void setUpdateMode(UpdateMode mode) {
		this.updateMode = mode;
	}

	/**
	 * Return true if the resource at the given url was modified after the cdb file
	 * (or its modification date is unknown, or the update is forced).
	 * @param url the url to check
	 * @return true if the given url needs to be processed
	 */
	protected boolean isTSLUpdated(String url) {
		if (forcedUpdate) {
			return true;
		}
		//check last modified time
		Date localTSLModifiedDate = new Date(cdbFile.lastModified());
		Date remoteTSLModifiedDate = TSLUtils.getLastTSLModifiedDate(url, tslDownloader.getNetworkConfig(), logger);
		// A remote date equal to the local one counts as not modified. Only a strictly later date
		// triggers an update.
		if (remoteTSLModifiedDate != null && !remoteTSLModifiedDate.after(localTSLModifiedDate)) {
			logger.info(url+"  not modified");
			return false;
		}
		return true;
	}

	public String getDebugTSL() {
		return debugTSL;
	}

	public void setDebugTSL(String debugTSL) {
		this.debugTSL = debugTSL;
	}

	public boolean isAtrListsUpdated() {
		// If either downloaded list is null, its download failed, so nothing is reported as
		// changed. The cdb lists are not compared against a list that was only partly fetched.
		if (whiteListElements == null || blackListElements == null){
			return false;
		}
		List<AtrDbItem> cdbAtrWhitelist = cdb.getAtrWhiteList();
		List<AtrDbItem> cdbAtrBlacklist = cdb.getAtrBlackList();

		// Any difference in size is treated as a change. When the sizes match, each downloaded ATR
		// must also appear in the stored list, compared without regard to case.
		if(cdbAtrWhitelist.size() != whiteListElements.size() || cdbAtrBlacklist.size() != blackListElements.size()){
			return true;
		}

		for(CaTokensElement element : blackListElements){
			if(!checkAtrLists(cdbAtrBlacklist, element.getAtx())){
				return true;
			}
		}

		for(CaTokensElement element : whiteListElements){
			if(!checkAtrLists(cdbAtrWhitelist, element.getAtx())){
				return true;
			}
		}

		return false;
	}

	public void downloadAtrLists(){
		UrlClient urlClient = new UrlClient(networkConfig, logger);
		RestClient restClient = new RestClient(urlClient, null, false, logger);
		whiteListElements = new ArrayList<CaTokensElement>();
		// A list whose download failed is set to null, not left empty. Null tells
		// isAtrListsUpdated and updateATR to leave the cdb's stored list untouched. An empty list
		// would instead count as a change and would wipe the stored list.
		if(!fetchAtrList(restClient, whiteListElements, "WL", 0)){ whiteListElements = null; }
		blackListElements = new ArrayList<CaTokensElement>();
		if(!fetchAtrList(restClient, blackListElements, "BL", 0)){ blackListElements = null; }
	}

	public static boolean checkAtrLists(List<AtrDbItem> list, String atr){
		for(AtrDbItem item : list) {
			if (item.getAtr().equalsIgnoreCase(atr)) {
				return true;
			}
		}
		return false;
	}

	private boolean fetchAtrList(RestClient restClient, List<CaTokensElement> elements, String listType, int pageNumber){
		try {
			RestClientRequest request = new RestClientRequest();
			request.setMethod("GET");
			// Each call loads one page into elements and then recurses on nextPage, so one list
			// collects every page in order. Any failure, whether a non-OK status, a parse error or
			// a thrown exception, returns false, and the caller then treats the whole list as
			// unavailable, even if earlier pages had already been added.
			RestResponse response = restClient.sendRequest(System.getProperty("capi.certdb.customurl.atrlist", "https://atr-service.example/entws/api/tokens")+ "?listType="+listType+"&pageNumber="+pageNumber, request, new URLCredentials(null, keyStore, keyStorePassword));
			if (!response.getStatus().equals("OK")) {
				return false;
			}
			ObjectMapper mapper = new ObjectMapper();
			ObjectReader reader = mapper.readerFor(CaTokensResponse.class);
			CaTokensResponse respWrapper = reader.readValue(response.getResponseData());
			elements.addAll(respWrapper.getElements());
			// Paging stops when there is only one page or when the response reports a nextPage of
			// -1. The recursion depth grows with the number of pages.
			if (respWrapper.getTotalPages() > 1 && respWrapper.getNextPage() != -1) {
				return fetchAtrList(restClient, elements, listType, respWrapper.getNextPage());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	public void updateATR() throws CapiException{
		List<String> atxBlacklist = new ArrayList<>();
		List<String> atxWhitelist = new ArrayList<>();

		// A list is replaced only when its download succeeded. A null list means the fetch failed,
		// and the cdb keeps its current entries.
		if (blackListElements != null) {
			for (CaTokensElement element : blackListElements) {
				atxBlacklist.add(element.getAtx());
			}
			cdb.replaceAtrBlacklist(atxBlacklist);
		}

		if (whiteListElements != null) {
			for (CaTokensElement element : whiteListElements) {
				atxWhitelist.add(element.getAtx());
			}
			// The whitelist is handled the same way: it is replaced only when its download
			// succeeded.
			cdb.replaceAtrWhitelist(atxWhitelist);
		}
	}
}
