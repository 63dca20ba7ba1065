package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.sqllite.ManifestSigner;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.security.KeyStore;

import org.slf4j.Logger;

/**
 * Builds a RootUpdater from explicit values rather than from a config file. Any setter that is
 * never called leaves null in the matching constructor argument.
 */
public class RootUpdaterNoConfigBuilder {

	private ManifestSigner manifestSigner;
	private Logger logger;
	private final String homeFolder;
	private final String mode;
	private String subFolder;
	private String cdbPwd;
	private File defaultCdbFile;
	private NetworkConfig netConfig;

	private KeyStore caKeyStore;
	private String caKeyStorePassword;
	private CertDb euSignatureCertsCdb;

	/**
	 * Package-private: instances are created only from within this package. homeFolder and mode
	 * are fixed here, and everything else is optional through the setters.
	 */
	RootUpdaterNoConfigBuilder(final String homeFolder, String mode)
	{
		this.mode = mode;
		this.homeFolder = homeFolder;
	}
	/**
	 * 
	 * @param ms - il manifestSigner per verificare la firma della tsl. 
	 * @return questo builder
	 */
	public RootUpdaterNoConfigBuilder setManifestSigner(ManifestSigner ms)
	{
		this.manifestSigner = ms;
		return this;
	}

	/**
	 * 
	 * @param log - il logger del Root Updater.
	 * @return questo builder
	 */
	public RootUpdaterNoConfigBuilder setLog(Logger log)
	{
		this.logger = log;
		return this;
	}
	
	/**
	 * 
	 * @param sub - il path in cui salvare la TSL interna
	 * @return questo builder
	 */
	public RootUpdaterNoConfigBuilder setSubFolder(String sub){
		this.subFolder = sub;
		return this;
	}
	
	/**
	 * 
	 * @param pwd la pwd del certstore
	 * @return questo builder
	 */
	public RootUpdaterNoConfigBuilder setCdbPwd(String pwd)
	{
		this.cdbPwd = pwd;
		return this;
	}
	
	/**
	 * 
	 * @param defaultCdbFile - file certstore default da usare se non esiste.
	 * @return questo builder
	 */
	public RootUpdaterNoConfigBuilder setDefaultCdb(File defaultCdbFile)
	{
		this.defaultCdbFile = defaultCdbFile;
		return this;
	}
	
	/**
	 * 
	 * @param netConf - la configurazione di rete da utilizzare. 
	 * @return questo builder
	 */
	public RootUpdaterNoConfigBuilder setNetConf(NetworkConfig netConf)
	{
		this.netConfig = netConf;
		return this;
	}
	
	/**
	 * 
	 * @param caKeyStore - keyStore nazionale
	 * @return questo builder
	 */
	public RootUpdaterNoConfigBuilder setCaKeyStore(KeyStore caKeyStore)
	{
		this.caKeyStore = caKeyStore;
		return this;
	}
	
	/**
	 * 
	 * @param caKeyStorePassword - password del keyStore
	 * 
	 * @return questo builder
	 */
	public RootUpdaterNoConfigBuilder setCaKeyStorePassword(String caKeyStorePassword)
	{
		this.caKeyStorePassword = caKeyStorePassword;
		return this;
	}
			
	/**
	 * 
	 * @param euSignatureCertsCdb - euSignatureCertsCdb
	 * 
	 * @return questo builder
	 */
	public RootUpdaterNoConfigBuilder setEuSignatureCertsCdb(CertDb euSignatureCertsCdb)
	{
		this.euSignatureCertsCdb = euSignatureCertsCdb;
		return this;
	}
	
	/**
	 * Arguments are passed in the order of the RootUpdater constructor. Reordering the fields here
	 * would silently swap the two String parameters.
	 */
	public RootUpdater build() throws CapiException
	{
		return new RootUpdater(
				this.homeFolder,
				this.subFolder,
				this.mode,
				this.cdbPwd,
				this.defaultCdbFile,
				this.netConfig,
				this.logger,
				this.manifestSigner,
				this.caKeyStore,
				this.caKeyStorePassword,
				this.euSignatureCertsCdb);
	}
	

}
