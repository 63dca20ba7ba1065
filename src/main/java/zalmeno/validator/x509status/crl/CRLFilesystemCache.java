/*
 * Downloads CRLs from HTTP or LDAP URLs and, when crl.fscache is on, keeps them as files in
 * crl.dir so they can be reused. An in-memory map from URL to CRLSavedData records each file's
 * name and its thisUpdate/nextUpdate window. fileSystemDownload serves a stored file while the
 * current time is inside that window, and downloads again otherwise. A scheduled task re-downloads
 * stale entries in the background. Callers, the task and the download helpers all share the static
 * map, directory and config, which the single instance's constructor sets.
 */
package zalmeno.validator.x509status.crl;

import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.I;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class CRLFilesystemCache {
  private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  /**
   * Written by the constructor and read by every download, including the scheduled task.
   */
  private static ValidatorConfig config;
  /**
   * Concurrent map read and written both by callers and by the refresh task.
   */
  private static final Map<String, CRLSavedData> savedDataByUrl = new ConcurrentHashMap<>();
  /**
   * Same pattern that saveCrlData passes to getThisUpdate and getNextUpdate, so the stored strings
   * parse back with it.
   */
  private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
  private static CRLFilesystemCache instance;

  /**
   * All settings land in static fields, so only the first config passed to getInstance takes
   * effect.
   */
  private CRLFilesystemCache(ValidatorConfig config) {
    CRLFilesystemCache.config = config;
    crlDir = config.getElement("crl.dir");
    fsCacheEnabled = config.getBinElement("crl.fscache", false);
    // Period in seconds, used both as the initial delay and as the interval; the default 60 means
    // the first refresh runs a minute after start-up and then every minute.
    fsCachePeriod = config.getIntElement("crl.fscache.period", 60);
    if (config.getElement("sogei.proxy") == null || config.getElement("sogei.proxy").isEmpty()) {
      proxyEnabled = false;
    }
    if (fsCacheEnabled) {
      // The scheduler exists only when the filesystem cache is enabled; the shutdown hook stops it
      // with shutdownNow so the JVM can exit.
      scheduler = Executors.newSingleThreadScheduledExecutor();
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        scheduler.shutdownNow();
      }));
      // Riscarica periodicamente le CRL salvate fuori dal periodo di validita'
      scheduler.scheduleAtFixedRate(() -> {
        try {
          UrlClient urlClient = new UrlClient(config.getNetConfiguration(), logger);
          // Groups URLs by their CRLSavedData object. saveCrlData stores one shared object for all
          // URLs of a download, and CRLSavedData keeps Object equality, so each group is exactly
          // the URL set of one stored file.
          final Map<CRLSavedData, List<String>> result = savedDataByUrl.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
          for (Map.Entry<CRLSavedData, List<String>> entry : result.entrySet()) {
            CRLSavedData crlSavedData = entry.getKey();
            List<String> urls = entry.getValue();
            LocalDateTime inizio = LocalDateTime.parse(crlSavedData.getDataInizioValidita(), dateTimeFormatter);
            LocalDateTime fine = LocalDateTime.parse(crlSavedData.getDataFineValidita(), dateTimeFormatter);
            // Refreshes only when now is outside the thisUpdate..nextUpdate window; valid entries
            // are left alone.
            if (LocalDateTime.now().isBefore(inizio) || LocalDateTime.now().isAfter(fine)) {
              int behaviour;
              // Maps crl.behavior to the ordering code that downloadCrl uses: HTTPFIRST or any
              // unknown value gives 0, LDAPFIRST 1, HTTPONLY 2, LDAPONLY 3.
              switch (config.getElement("crl.behavior", "HTTPFIRST")) {
                case "LDAPFIRST":
                  behaviour = 1;
                  break;
                case "HTTPONLY":
                  behaviour = 2;
                  break;
                case "LDAPONLY":
                  behaviour = 3;
                  break;
                default:
                  behaviour = 0;
              }
              // Passing the existing file name overwrites the same file, so the map entries keep
              // pointing to a valid name.
              downloadToFile(urlClient, urls.toArray(new String[0]), behaviour, crlDir, crlSavedData.getUuid());
            }
          }
        } catch (Exception er) {
          logger.error(er.getMessage(), er);
        }

      }, fsCachePeriod, fsCachePeriod, TimeUnit.SECONDS);
    }
  }

  /**
   * Lazily creates the one instance; later calls return it and ignore their config argument.
   */
  public static CRLFilesystemCache getInstance(ValidatorConfig config) {
    if (instance == null) instance = new CRLFilesystemCache(config);
    return instance;
  }


  /**
   * Returns null for null URLs. When the cache is off it only downloads, without writing any file.
   */
  public CRL fileSystemDownload(UrlClient client, String[] urls, int behaviour) {
    if (urls == null) {
      return null;
    } else if (fsCacheEnabled) {
      logger.debug("Controllo se CRL gi\u00e0 scaricate su filesystem");
      for (String url : urls) {
        CRLSavedData crlSavedData = savedDataByUrl.get(url);
        if (crlSavedData != null) {
          LocalDateTime inizio = LocalDateTime.parse(crlSavedData.getDataInizioValidita(), dateTimeFormatter);
          LocalDateTime fine = LocalDateTime.parse(crlSavedData.getDataFineValidita(), dateTimeFormatter);
          // Both bounds are strict, so a CRL is served from disk only strictly after thisUpdate
          // and strictly before nextUpdate.
          if (inizio.isBefore(LocalDateTime.now()) && fine.isAfter(LocalDateTime.now())) {
            try (InputStream crlIn = Files.newInputStream(Paths.get(crlDir + File.separator + crlSavedData.getUuid()))) {
              return new CRL(crlIn);
            } catch (IOException | CapiException e) {
              logger.error(e.getMessage(), e);
              savedDataByUrl.remove(url);
              try {
                Files.delete(Paths.get(crlDir + File.separator + crlSavedData.getUuid()));
              } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
              }
            }
          } else {
            // A stale entry returns at once with a fresh download into the same file, even if that
            // download yields null.
            return downloadToFile(client, urls, behaviour, crlDir, crlSavedData.getUuid());
          }
        }
      }
      // No URL had a usable entry, so a new file with a generated name is created.
      return downloadToFile(client, urls, behaviour, crlDir, null);
    } else {
      return downloadCrl(client, config, urls, behaviour, null);
    }
  }

  /**
   * A null uuid creates a new temp file in crlDir; otherwise the file named uuid is reopened and
   * truncated. The file's name is what gets recorded as the uuid.
   */
  private CRL downloadToFile(UrlClient client, String[] urls, int behaviour, String crlDir, String uuid) {
    OutputStream out = null;
    try {
      File potentialFile = null;
      if (uuid == null) {
        potentialFile = TmpFileUtils.createTempFile("CRL", "", new File(crlDir));
      } else {
        potentialFile = new File(crlDir + File.separator + uuid);
      }
      out = Files.newOutputStream(potentialFile.toPath());
      // downloadCrl writes the DER bytes into out and closes it.
      CRL crl = downloadCrl(client, config, urls, behaviour, out);
      if (crl != null) {
        // Only a successful download is recorded; on failure the map is left unchanged.
        saveCrlData(urls, potentialFile.getName(), crl);
      }
      return crl;
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
    return null;
  }

  private static void saveCrlData(String[] urls, String uuid, CRL crl) {
    try {
      // If the dates cannot be read, the CapiException is logged at debug and nothing is stored,
      // so the file is not reused later.
      String dataInizioValidita = crl.getThisUpdate("yyyyMMddHHmmss");
      String dataFineValidita = crl.getNextUpdate("yyyyMMddHHmmss");
      CRLSavedData crlSavedData = new CRLSavedData(dataInizioValidita, dataFineValidita, uuid);
      for (String url : urls) {
        savedDataByUrl.put(url, crlSavedData);
      }
    } catch (CapiException e) {
      logger.debug(e.getMessage(), e);
    }
  }

  /**
   * Builds the list of URLs to try from behaviour, then tries them in order until one parses as a
   * CRL. For example, given an ldap URL L and an http URL H as [L, H], behaviour 0 tries H then L,
   * and behaviour 1 tries L then H.
   */
  private CRL downloadCrl(UrlClient urlClient, ValidatorConfig config, String[] url, int behaviour, OutputStream crlOutputStream) {
    // Sized to the input. With behaviours 0 and 1, URLs with neither prefix are skipped and leave
    // trailing slots null.
    String[] ldaporderedUrl = new String[url.length];
    String[] originalUrl = url;
    ValidatorConfig crlprop = config;
    String[] urloriginal = originalUrl;

    String[] urlcrl = urloriginal;
    if (behaviour == 0) {
      int k = 0;
      // Prima http
      for (int i = 0; i < urlcrl.length; i++) {
        if (urlcrl[i].toLowerCase().startsWith("http")) {
          ldaporderedUrl[k++] = urlcrl[i];
        }
      }
      // Poi ldap
      for (int i = 0; i < urlcrl.length; i++) {
        if (urlcrl[i].toLowerCase().startsWith("ldap")) {
          ldaporderedUrl[k++] = urlcrl[i];
        }
      }
    }
    if (behaviour == 1) {
      int k = 0;
      // Prima ldap
      for (int i = 0; i < urlcrl.length; i++) {
        if (urlcrl[i].toLowerCase().startsWith("ldap")) {
          ldaporderedUrl[k++] = urlcrl[i];
        }
      }
      // Poi http
      for (int i = 0; i < urlcrl.length; i++) {
        if (urlcrl[i].toLowerCase().startsWith("http")) {
          ldaporderedUrl[k++] = urlcrl[i];
        }
      }
    }
    // For HTTPONLY and LDAPONLY the list keeps its order, and the continue checks in the loop skip
    // the other scheme.
    if (behaviour == 2 || behaviour == 3) {
      // Nessun riordino: gli url vengono filtrati nel ciclo di download
      ldaporderedUrl = urlcrl;
    }

    CRL result = null;
    boolean found = false;
    int count = 0;
    String url2;

    // found stops the loop after the first CRL that parses; each failure is only logged, and the
    // next URL is tried.
    for (count = 0; count < ldaporderedUrl.length && !found; count++) {
      InputStream httpIn = null;
      if ((behaviour == 2) && !ldaporderedUrl[count].toLowerCase().startsWith("http")) continue;
      if ((behaviour == 3) && !ldaporderedUrl[count].toLowerCase().startsWith("ldap")) continue;

      try {
        url2 = ldaporderedUrl[count];
        logger.debug(I.d() + "Url " + url2);
        if (url2.startsWith("ldap")) {
          UrlReturn urlret = urlClient.downloadUrl(url2, null, null);
          // An LDAP result that is missing or not "OK" moves straight on to the next URL.
          if (urlret == null || urlret.getStatus() == null || !urlret.getStatus().equals("OK")) {
            // Se non lo trovo provo con il next url
            continue;
          }
          httpIn = new ByteArrayInputStream(urlret.getData());
        } else {

          httpIn = urlClient.getInputStream(new URL(url2), null);
        }
        logger.debug(I.d() + "Fine download");
        result = new CRL(new BufferedInputStream(httpIn));
        result.setDownloadedUrl(ldaporderedUrl[count]);
        found = true;
        // The DER encoding of the parsed CRL is what goes to disk, not the raw downloaded bytes.
        if (crlOutputStream != null) {
          crlOutputStream.write(result.getDEREncoded());
          logger.debug(I.d() + "Scrittura CRL su filesystem in corso");
        }
      } catch (Exception e) {
        logger.error(I.d() + "Errore: " + e.getMessage());
      } finally {
        Util.closeQuietly(httpIn);
      }
    }
    // The output stream is closed once all attempts are done.
    Util.closeQuietly(crlOutputStream);

    SimpleDateFormat sformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
    // This catch also covers the case where every URL failed and result is still null.
    try {
      logger.debug(I.d() + "CRL recuperata " + result.getIssuerDN());
      logger.debug(I.d() + "This update    " + sformat.format(result.getInternalCRL().getThisUpdate()));
      logger.debug(I.d() + "Next update    " + sformat.format(result.getInternalCRL().getNextUpdate()));
    } catch (Exception e) {
      logger.error(I.d() + "Errore recupero info CRL: " + e.getMessage());
    }
    logger.debug(I.d() + "Fine downloadCRL");
    // Null when no URL produced a CRL.
    return result;
  }

  private static ScheduledExecutorService scheduler = null;
  /**
   * Stored CRL files are read and written at crlDir + File.separator + the recorded file name.
   */
  private static String crlDir;
  private static boolean fsCacheEnabled;
  private static boolean proxyEnabled;
  private static int fsCachePeriod;
}
