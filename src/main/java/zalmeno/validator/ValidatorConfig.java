package zalmeno.validator;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.ManifestValidator;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.ProxyAutenticator;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.ConfigFile;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * Configuration for the validator: reads language, time zone and proxy settings from the parent
 * configuration's property store and builds the certificate database on demand.
 */
public class ValidatorConfig extends ConfigFile
{
   private static Logger         logger          = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
   
   /**
    * String forms compared case-insensitively against property values such as "http.proxy.auto".
    */
   protected static final String FALSE           = "false";
   protected static final String TRUE            = "true";

   protected NetworkConfig       netConf         = null;

   private LanguagesCode         language        = LanguagesCode.EN;

   private MessageFactory        messageFactory  = null;

   private TimeZone              timeZone        = Constants.DEFAULT_TIMEZONE;
   
   private ManifestValidator     manifestValidator; 

   public ValidatorConfig()
   {
      super(null);
   }

   public ValidatorConfig( final String path)
   {
      super(path);
   }

   public ValidatorConfig(ValidatorConfig config, String file)
   {
      super(config,file);
   }

   /**
    * Copies every property of the given configuration, then builds language, time zone and network
    * settings eagerly instead of waiting for the lazy getters.
    */
   public ValidatorConfig(ConfigFile confFile)
   {
      super(confFile, null);
      configdb.putAll(confFile.getConfigDB());
      if( configdb.getProperty("timeZone", null) != null)
      {
         // An unknown zone ID does not fail here; TimeZone.getTimeZone falls back to GMT.
         this.timeZone =  TimeZone.getTimeZone(configdb.getProperty("timeZone"));
      }
      //Set the network configuration from the configuration file.
      getNetConfiguration();
      if( configdb.getProperty("language", null) != null)
      {
         try
         {
            // Lower-case values are accepted, so "it" selects IT; any value that is not a constant
            // name falls back to EN.
            this.language = LanguagesCode.valueOf(configdb.getProperty("language", null).toUpperCase());
         }
         catch(IllegalArgumentException e2)
         {
            this.language = LanguagesCode.EN;
         }
         catch(NullPointerException e2)
         {
            this.language = LanguagesCode.EN;
         }
      }
   }

   @Override
   public void setFullPath( final String path)
   {
      this.fullPath = path;
   }

   /**
    * Set a new language for the configuration messages.
    * Messages will be displayed on the basis of the new language's value
    * @param language the new {@link LanguagesCode}
    */
   public void setLanguage(LanguagesCode language)
   {
      // A null argument throws NullPointerException on the next line, after the field has already
      // been set.
      this.language = language;
      this.configdb.setProperty("language",this.language.name());
      // Dropping the cached factory makes the next getMessageFactory build one for the new
      // language.
      this.messageFactory = null;
   }

   /**
    *  Check the current language for message rendering and sets it.
    *  @return the language used
    * @see LanguagesCode
    */
   public LanguagesCode getLanguage()
   {
      // Re-reads the stored property every call, so a value put straight into configdb wins over
      // the field; any value other than DE or IT, in any case, resets the field to EN.
      String cValue = this.configdb.getProperty("language", this.language.name());
      if (LanguagesCode.DE.name().equalsIgnoreCase(cValue))
      {
         this.language = LanguagesCode.DE;
      }
      else if (LanguagesCode.IT.name().equalsIgnoreCase(cValue))
      {
         this.language = LanguagesCode.IT;
      }
      else
      {
         this.language = LanguagesCode.EN;
      }
      return (this.language);

   }

   /**
    * Get the messageFactory that will be used for message rendering.
    * <p>
    * The MessageFactory is created on first use according to the current language settings ({@link #language})
    * and is reset when the language changes.
    * </p>
    *
    * @return the messageFactory
    * @see MessageFactory
    * @see #messageFactory
    */
   public MessageFactory getMessageFactory()
   {
      // On a VolException the error is only logged and null is returned; the next call tries to
      // build the factory again.
      if (this.messageFactory == null)
      {
         try
         {
            this.messageFactory = new MessageFactory(this.language);
         }
         catch (VolException e){
            logger.error(e.getMessage(), e);
         }
      }
      return this.messageFactory;
   }

   /**
    *  This method implements the instantiation and/or setup the NetworkConfiguration.
    *  If it has been already set will be returned it else it will be obtained from the
    *  configuration fil.
    *  @return the network configuration to use in the connections.
    */
   public NetworkConfig getNetConfiguration()
   {
      // Built only once; later changes to the proxy properties are not seen unless
      // setNetConfiguration replaces it.
      if (this.netConf == null)
      {
         this.netConf = new NetworkConfig(logger, false);
         this.netConf.setProxy(
               this.configdb.getProperty("http.proxy.host", null));
         this.netConf.setProxyType(
               this.configdb.getProperty("http.proxy.type", ""));
         this.netConf.setProxyPort(
               this.configdb.getProperty("http.proxy.port", "8080"));
         this.netConf.setUserProxy(
               this.configdb.getProperty("http.proxy.user", null));
         this.netConf.setPasswordProxy(
               this.configdb.getProperty("http.proxy.pass", null));
         // A comma-separated list, for example "a.local,b.local" gives two hosts; items are not
         // trimmed, so "a, b" keeps the leading space on the second.
         String valstr = this.configdb.getProperty("http.proxy.noProxyHosts", null);
         this.netConf.setProxynohosts( valstr!=null ? valstr.split(","):null );
         this.netConf.setAutomaticProxyDiscovery(
               this.configdb.getProperty("http.proxy.auto", FALSE).equalsIgnoreCase(TRUE));
         this.netConf.setLdapProxy(this.configdb.getProperty("ldap.proxy.host", null));
         this.netConf.setLdapProxyType(this.configdb.getProperty("ldap.proxy.type", ""));
         this.netConf.setLdapProxyPort(this.configdb.getProperty("ldap.proxy.port", "8080"));
         this.netConf.setLdapUserProxy(this.configdb.getProperty("ldap.proxy.user", null));
         this.netConf.setLdapPasswordProxy(this.configdb.getProperty("ldap.proxy.pass", null));
      }
      return this.netConf;
   }

   public void setNetConfiguration( final NetworkConfig netConf)
   {
      this.netConf = netConf;
   }

   /**
    * @param timeZone the timeZone to set for date output format
    */
   public void setTimeZone( final TimeZone timeZone)
   {
      this.timeZone = timeZone;
   }

   /**
    * @return the timeZone
    */
   public TimeZone getTimeZone()
   {
      return timeZone;
   }

   /**
    * Set a new proxyauthenticator implementation.
    * @param autenticator
    */
   public void setProxyAuthenticator( final ProxyAutenticator autenticator)
   {
      // Creates the network configuration from the configuration file if none exists yet.
      getNetConfiguration().setProxyauthenticator(autenticator);
   }

   /**
    * @param manifestValidator the manifestValidator to set
    */
   public void setManifestValidator(ManifestValidator manifestValidator)
   {
      this.manifestValidator = manifestValidator;
   }
   /**
    * @return the manifestValidator
    */
   public ManifestValidator getManifestValidator()
   {
      return manifestValidator;
   }

   /**
    * @return the certDb specified in the configuration
    * @throws CapiException
    */
   public CertDb getCertDB() throws CapiException
   {
      // Reads "certdb.file"; a missing key is not checked here before the File is built.
      final String cdbFile = this.getElement("certdb.file");
      try
      {
         if ( manifestValidator == null) // se non impostato usa il validatore predefinito
         {
            // The default validator is stored in the field, so later calls reuse the same
            // instance.
            manifestValidator = new ArubaCdbManifestValidator();
         }
         return CertDbBuilder.get()
                  .setFile(new File(cdbFile))
                  .setNetworkConfig(this.getNetConfiguration())
                  .setType(CertDbType.SQLLITE)
                  .setManifestValidator(manifestValidator)
                  .build();
      }
      catch (final IOException e)
      {
         // IOException from building the database is wrapped with code 1003.
         throw new CapiException("Impossibile trovare il certdb", 1003, e);
      }
   }
}
