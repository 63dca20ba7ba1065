package it.ralvanex.ca.update.conf;

import java.io.File;

/**
 * Classe che contiene parametri di configurazione per ArubaSignUpdate. Gli parametri possono essere utilizzato da altre applicazioni. In particolare: 
 * 
 * I parametri vengono utilizzati per configurare il logger di ArubaSignUpdate
 *
 */
public class UpdateConf
{

   /**
    * Static settings shared by the whole process. The log path and log prefix are derived from
    * callerName.
    */
   private static String callerName = "UpdateCallerUnknown";
   /**
    * With the default name this becomes, for example, <user.home>/.UpdateCallerUnknown/log.
    */
   private static String logDirPath = System.getProperty("user.home") + File.separator + "." + callerName + File.separator + "log";
   private static String logNamePrefix = callerName;

   /**
    * Ottiene il nome da mostrare nell'applicazione
    * 
    * @return Ritorna il nome dell'utility ArubaSignUpdate da utilizzare all'interno del prodotto
    */
   public static String getUpdateCallerName()
   {
      return callerName;
   }

   /**
    * Imposta il nome da mostrare nell'applicazione
    * 
    * @param pluginName
    *           nome dell'utility ArubaSignUpdate da utilizzare all'interno del prodotto
    */
   public static void setUpdateCallerName(String pluginName)
   {
      UpdateConf.callerName = pluginName;
      // Changing the caller name also resets the log directory and the log prefix. Any custom
      // values set earlier are overwritten, so call this method first.
      UpdateConf.logDirPath = System.getProperty("user.home") + File.separator + "." + pluginName + File.separator + "log";
      UpdateConf.logNamePrefix = pluginName;
   }
   
   /** 
    * ottiene l'impostazione per il path del log 
    * */
   public static String getLogDirPath() {
      return logDirPath;
   }
   
   /***
    * Setta il path per il log
    * @param value path della directory di log
    */
   public static void setLogDirPath(String value)
   {
      logDirPath = value;
   }
   
   /**
    * Ottiene l'impostazione per il prefix del log
    * @return String che identifica il prefisso per il file di log
    */
   public static String getLogNamePrefix() {
      return logNamePrefix;
   }
   /**
    * Setta il prefisso per il file di log
    * @param value valore del prefisso
    */
   public static void setLogNamePrefix(String value)
   {
      logNamePrefix = value;
   }
}
