/*
 * Downloads, hashes and parses trust-service status lists (TSLs), and copies their service
 * certificates into a CertDB according to each service's status. parseListOfTSL reads a list of
 * lists and returns the pointers it contains. parseEUStateList walks providers, then services,
 * then certificates. It imports, updates, distrusts or deletes each certificate depending on the
 * service's status group, and collects non-self-signed certificates along the way. A second pass
 * then resolves the issuers of those certificates online. The networkConfig, serviceTypeIDs and
 * forceHTTPSConnections fields feed every TSL construction, and the online pass temporarily
 * changes the shared networkConfig.
 */
package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * Factory class for ETSI TSL parsing.
 */
@Deprecated
public class TSLParserFactory {

   /** Logger. */
   private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

   /**
    * Handed to every TSL constructor here; setServiceTypeIDs stores the caller's list reference
    * itself.
    */
   private LinkedList<String> serviceTypeIDs = new LinkedList<>();
   /**
    * TSL constructors receive the negation of this flag, so setting it to true passes false to
    * them.
    */
   private boolean forceHTTPSConnections = false;
   /**
    * When false, isSuitableIntermediateRoot returns null for every item, so no certificate is
    * queued and the online caIssuer pass in parseEUStateList never runs.
    */
   private boolean completeChain = true;
   /**
    * Shared by downloads, TSL construction and online chain resolution; parseEUStateList changes
    * its timeout and redirect settings for the duration of the caIssuer pass.
    */
   private NetworkConfig networkConfig = new NetworkConfig();

   public void setForceHTTPSConnections(boolean force) {
      forceHTTPSConnections = force;
   }

   public boolean isForcedToHTTPSConnections() {
      return forceHTTPSConnections;
   }

   public void setServiceTypeIDs(LinkedList<String> serviceTypeIDs) {
      this.serviceTypeIDs = serviceTypeIDs;
   }

   /**
    * A null argument is refused and reported as false, leaving the current config in place, so the
    * field cannot become null through this setter.
    */
   public boolean setNetworkConfig(NetworkConfig networkConfig) {
      if (networkConfig == null)
         return false;
      this.networkConfig = networkConfig;
      return true;
   }

   public NetworkConfig getNetworkConfig() {
      return this.networkConfig;
   }

   public void setConnectionTimeout(int timeout) {
      // Timeouts are stored as decimal strings, e.g. 30000 becomes "30000". This writes into the
      // current config object, so a later setNetworkConfig call replaces the object and drops the
      // value; set timeouts after choosing the config.
      networkConfig.setConnectionTimeOut(String.format("%d", timeout));
   }

   public void setReadTimeout(int timeout) {
      networkConfig.setReadTimeOut(String.format("%d", timeout));
   }

   /**
    * Reads the whole response body into memory and wraps it in a ByteArrayInputStream; returns
    * null when the status is not exactly "OK" or when any exception is thrown, so callers must
    * test for null.
    */
   private InputStream downloadTSL(String location) {
      InputStream is = null;
      try {
         UrlClient client = new UrlClient(networkConfig, logger);
         // Only the proxy user and password from the config are passed; the other two credential
         // values are null.
         URLCredentials urlCredentials = new URLCredentials(networkConfig.getUserProxy(), networkConfig.getPasswordProxy(), null, null);
         UrlReturn tslReturn = null;
         if (!(tslReturn = client.downloadUrl(location, new RequestData(), urlCredentials)).getStatus().equals("OK"))
            return null;
         byte[] data = tslReturn.getData();
         is = new ByteArrayInputStream(data);
      } catch (Exception e) {
         logger.error("remote download exception: " + e.getMessage());
         return null;
      }
      return is;
   }

   /**
    * Returns the SHA-256 of the downloaded TSL bytes as a hex string, or an empty string on any
    * download or hashing failure, so an empty result is the only error signal.
    */
   public String getTSLHash(String location) {
      String sha256hash = "";
      InputStream inputStream;

      try {
         if ((inputStream = downloadTSL(location)) == null) {
            logger.error("unable to get the remote " + location);
            return "";
         }

         byte[] digest = null;
         try {
            // The stream is closed in the finally block whether the digest succeeds or fails.
            digest = Util.digestStreams(Constants.SHA256, inputStream);
         } catch (Exception e) {
            logger.error("error evaluating hash of " + location);
            return "";
         } finally {
            Util.closeQuietly(inputStream);
         }

         // Hex.encode turns each byte into two characters, so a 32-byte SHA-256 digest yields a
         // 64-character string.
         sha256hash = new String(Hex.encode(digest));

      } catch (Exception e) {
         logger.error(String.format("error evaluating TSL hash: %s", e.getMessage()));
         return "";
      }

      return sha256hash;
   }

   /**
    * Starting from a TSL location, returns the list of TSL listed in the content.
    * 
    * @param tslLocation - TSL location
    * @return a list of TSLPointer detected in the parsed TSL
    * @throws CapiException
    */
   public List<TSLPointer> parseListOfTSL(String tslLocation) throws CapiException {
      // A null or empty location yields null rather than an empty list, so callers must handle
      // both.
      if (tslLocation == null || tslLocation.length() == 0)
         return null;

      TSLPointer tslPointer = new TSLPointer(tslLocation);
      try {
         // Building the TSL downloads and parses it; any CapiException from that is logged at
         // debug level with its code and rethrown unchanged.
         TSL tsl = new TSL(tslPointer, networkConfig, serviceTypeIDs, !forceHTTPSConnections);
         Date issueDate = tsl.getIssueDate();
         int sn = tsl.getSequenceNumber();
         List<TSLPointer> localTslList = tsl.getTSLLocations();
         logger.info(String.format("TSL issue date: %s\nTSL sequence number:%d\nNational TSL locations found:%d\n", issueDate.toString(), sn,
               localTslList.size()));
         return localTslList;
      } catch (CapiException e) {
         logger.debug("[manageListOfList] Exception " + e.getMessage() + " code:" + e.getErrorCode() + " parsing TSL " + tslPointer.getUrl());
         throw e;
      }
   }

   /**
    * Parse a TSL and import certificate in cacert database.
    * 
    * @param tslPointer - a TSLPointer containing TSL pointer
    * @param dbCaCerts - a CertDB database to store certificates
    * @return the parsing results
    * @throws CapiException
    */
   public ParsingResults parseEUStateList(TSLPointer tslPointer, CertDB dbCaCerts) throws CapiException {
      // Same as the three-argument form with no archived TSL file.
      return parseEUStateList(tslPointer, dbCaCerts, null);
   }

   /**
    * Parse a TSL and import certificate in cacert database.
    * 
    * @param tslPointer - a TSLPointer containing TSL pointer
    * @param dbCaCerts - a CertDB database to store certificates
    * @param archivedTSL - if not null, it specifies the TSL archived in file
    * @return the parsing results
    * @throws CapiException
    */
   public ParsingResults parseEUStateList(TSLPointer tslPointer, CertDB dbCaCerts, File archivedTSL) throws CapiException {

      TSL tsl;
      // Early returns hand back this object with its initial values, so a null pointer or null
      // database produces empty results instead of an exception.
      ParsingResults results = new ParsingResults();

      if (tslPointer == null)
         return results;

      if (dbCaCerts == null)
         return results;

      // When the pointer carries its own archived file, the TSL is built without networkConfig;
      // otherwise it is built from the network config and the archivedTSL argument.
      logger.debug("Parsing TSL " + tslPointer.getUrl());

      // download and validate TSL
      if (tslPointer.getArchivedFile() != null)
         tsl = new TSL(tslPointer, serviceTypeIDs, !forceHTTPSConnections);
      else
         tsl = new TSL(tslPointer, networkConfig, serviceTypeIDs, !forceHTTPSConnections, archivedTSL);

      // check and set issuedate and nextissueDate
      if (tsl.getIssueDate() != null)
         results.lastUpdate = tsl.getIssueDate();
      // Dates are copied only when present, so a missing date leaves the ParsingResults initial
      // value.
      if (tsl.getNextIssueDate() != null)
         results.nextUpdate = tsl.getNextIssueDate();

      int sn = tsl.getSequenceNumber();
      // The sequence number and signer are logged only when the pointer asks for XML signature
      // verification.
      if (tslPointer.isVerifyXMLSignature() == true) {
         logger.debug("[parse] TSL sequence number: " + sn);

         // log the tsl signer
         X509Certificate tslSigner = tsl.getTslSignerCertificate();
         logger.debug("[parse] TSL signer: " + tslSigner.getSubjectDN().getName());
      }

      // parse service certificates
      List<TrustServiceProvider> providers = tsl.getTrustServiceProvider();
      // With no providers, the results carry only the issue dates and all counters stay at their
      // initial values.
      if (providers == null || providers.isEmpty()) {
         logger.debug("[parse] No TrustServiceProviders");
         logger.debug("[parse] Found 0 certificates in TSL " + tslPointer.getUrl());
         return results;
      }

      logger.debug("Found " + providers.size() + " TrustServiceProviders");
      // nProviders counts providers, while nServices adds up every service, including services
      // that are later skipped for having no certificates.
      results.nProviders = providers.size();

      // Filled only from the TRUSTED and WARNING branches; certificates from UNTRUSTED or REMOVED
      // services are never queued for online issuer resolution.
      List<CertDBItem> intermediateRoots = new ArrayList<>();

      for (TrustServiceProvider currTspProvider : providers) {
         String providerName = currTspProvider.getName();
         logger.debug("[parse] TSL provider: " + providerName);

         List<TSPService> tspSrvList = currTspProvider.getTSPService();
         logger.debug("[parse] Found " + tspSrvList.size() + " TSL service");
         results.nServices += tspSrvList.size();

         for (TSPService service : tspSrvList) {
            logger.debug("[parse] TSL service: " + service.getName());
            List<X509Certificate> services = service.getCertificates();
            // Here services holds the service's certificates; an empty list skips the service
            // before its status is examined, so it increments no status counter.
            if (services.isEmpty())
               continue; /* service without certificates: ignoring and going ahead... */

            // TODO: check if current service type matches with caller set type
            // at the moment it ignores service type!

            String tspStatus = service.getStatus();
            // Status groups are tested in order: TRUSTED, WARNING, UNTRUSTED, then REMOVED. A
            // status that belongs to none of them leaves its certificates untouched and uncounted.
            if (TSLStatus.isStatusIn(TSLStatus.StatusGroup.TRUSTED, tspStatus)) {

               logger.debug("[parse] TSL service accredited certificate: found " + services.size() + " certificates");

               results.nServiceTrusted++;

               for (int i = 0; i < services.size(); i++) {

                  try {
                     X509Certificate cert = services.get(i);
                     byte[] encoded = cert.getEncoded();
                     CertDBItem item;
                     // contains returns the stored item or null. A new certificate is imported and
                     // then looked up again to obtain the stored item; a known one is updated with
                     // trust 2 and this service's data.
                     if ((item = dbCaCerts.contains(encoded)) == null) {
                        // CapiExceptions that importCert rethrows are caught by the
                        // per-certificate catch below, so here they count in nCertErrors and the
                        // loop continues with the next certificate.
                        if (importCert(dbCaCerts, service, encoded)) {
                           results.nCertImported++;
                           item = dbCaCerts.contains(encoded);
                           results.parsedRoots.get(ParsingResults.ParsingStatus.TRUSTED.ordinal()).add(item);
                        } else
                           results.nCertImportSkipped++;
                     } else {
                        // update
                        if (updateCertItem(dbCaCerts, item, 2, service)) {
                           // updateCertItem returns true only if some field changed and the
                           // database update succeeded; an unchanged certificate counts as
                           // update-skipped and is not added to parsedRoots.
                           results.nCertUpdated++;
                           results.parsedRoots.get(ParsingResults.ParsingStatus.TRUSTED.ordinal()).add(item);
                        } else {
                           results.nCertUpdateSkipped++;
                        }
                     }
                     // check here if cert is on the chain (check if issuer=subject and caissuer!==null)
                     CertDBItem intRoot = isSuitableIntermediateRoot(item);
                     // Non-self-signed certificates with a caIssuer link are collected here and
                     // resolved only after every provider has been processed.
                     if (intRoot != null)
                        intermediateRoots.add(intRoot);
                  } catch (Exception e) {
                     // Any failure on one certificate increments nCertErrors and moves on to the
                     // next certificate of the same service.
                     ++results.nCertErrors;
                     continue;
                  }
               } // for each service.getCertificates()

               if (service.getAdditionalServiceInfo().isEmpty()) {
                  if (results.serviceTypeWithoutAdditionalSrvInfo.contains(TSLServiceType.urlToId(service.getType()))) {} else
                     results.serviceTypeWithoutAdditionalSrvInfo.add(TSLServiceType.urlToId(service.getType()));
                  // Incremented for each such service, not for each distinct type, so two QC
                  // services without extra info add 2 here but only one "QC" entry.
                  ++results.nServiceWithoutAdditionalSrvInfo;
               } else {
                  if (results.serviceTypeWithAdditionalSrvInfo.contains(TSLServiceType.urlToId(service.getType()))) {} else
                     results.serviceTypeWithAdditionalSrvInfo.add(TSLServiceType.urlToId(service.getType()));
               }
               // Ends the handling of this service, so none of the later status branches is
               // evaluated.
               continue;

            } else if (TSLStatus.isStatusIn(TSLStatus.StatusGroup.WARNING, tspStatus)) {
               // unqualified
               // tslservice accreditation granted
               // but certificate not marked as qualified during issuance

               logger.debug("[parse] TSL service unqualified certificate: found " + services.size() + " certificates");

               // The certificate loop below matches the TRUSTED one, including trust 2; only the
               // counter and the parsedRoots bucket differ.
               results.nServiceWarning++;

               for (int i = 0; i < services.size(); i++) {

                  try {
                     X509Certificate cert = services.get(i);
                     byte[] encoded = cert.getEncoded();
                     CertDBItem item;
                     if ((item = dbCaCerts.contains(encoded)) == null) {
                        if (importCert(dbCaCerts, service, encoded)) {
                           results.nCertImported++;
                           item = dbCaCerts.contains(encoded);
                           results.parsedRoots.get(ParsingResults.ParsingStatus.WARNING.ordinal()).add(item);
                        } else
                           results.nCertImportSkipped++;
                     } else {
                        // update
                        if (updateCertItem(dbCaCerts, item, 2, service)) {
                           results.nCertUpdated++;
                           results.parsedRoots.get(ParsingResults.ParsingStatus.WARNING.ordinal()).add(item);
                        } else
                           results.nCertUpdateSkipped++;
                     }
                     // check here if cert is on the chain (check if issuer=subject and caissuer!==null)
                     CertDBItem intRoot = isSuitableIntermediateRoot(item);
                     if (intRoot != null)
                        intermediateRoots.add(intRoot);
                  } catch (Exception e) {
                     ++results.nCertErrors;
                     continue;
                  }
               } // for each service.getCertificates()

               if (service.getAdditionalServiceInfo().isEmpty()) {
                  if (results.serviceTypeWithoutAdditionalSrvInfo.contains(TSLServiceType.urlToId(service.getType()))) {} else
                     results.serviceTypeWithoutAdditionalSrvInfo.add(TSLServiceType.urlToId(service.getType()));
                  ++results.nServiceWithoutAdditionalSrvInfo;
               } else {
                  if (results.serviceTypeWithAdditionalSrvInfo.contains(TSLServiceType.urlToId(service.getType()))) {} else
                     results.serviceTypeWithAdditionalSrvInfo.add(TSLServiceType.urlToId(service.getType()));
               }
               continue;

            } else if (TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, tspStatus)) {
               // tslservice accreditation revoked: certificates are kept with trust disabled

               logger.debug("[parse] TSL service accreditationrevoked certificate: found " + services.size() + " certificates");

               // Newly imported certificates are given trust 0 and the service status, and the
               // database is stored after each update. Known certificates go through
               // updateCertItem with trust 0. None of these certificates is queued for chain
               // resolution.
               results.nServiceUntrusted++;

               for (int i = 0; i < services.size(); i++) {

                  try {
                     X509Certificate cert = services.get(i);
                     byte[] encoded = cert.getEncoded();
                     CertDBItem item;
                     if ((item = dbCaCerts.contains(encoded)) == null) {
                        if (importCert(dbCaCerts, service, encoded)) {
                           CertDBItem item2;
                           item2 = dbCaCerts.contains(encoded);
                           // The item read back after import is the one modified and written with
                           // update; if that update fails, the certificate counts as an error
                           // rather than an import.
                           item2.setTrust(0);
                           item2.setStatus(tspStatus);
                           if (dbCaCerts.update(item2)) {
                              dbCaCerts.store();
                              results.nCertImported++;
                              results.parsedRoots.get(ParsingResults.ParsingStatus.UNTRUSTED.ordinal()).add(item2);
                           } else
                              ++results.nCertErrors;
                        } else
                           results.nCertImportSkipped++;
                     } else {
                        // update
                        if (updateCertItem(dbCaCerts, item, 0, service)) {
                           results.nCertUpdated++;
                           results.parsedRoots.get(ParsingResults.ParsingStatus.UNTRUSTED.ordinal()).add(item);
                        } else
                           results.nCertUpdateSkipped++;
                     }
                  } catch (Exception e) {
                     ++results.nCertErrors;
                     continue;
                  }
               }

            } else if (TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, tspStatus)) {
               // tslservice accreditation ceased: certificates are deleted
               results.nServiceRemoved++;

               // Each certificate found in the database is deleted and the database stored
               // immediately; certificates not present count in nCertRemoveSkipped. Deleted items
               // are still listed under REMOVED in parsedRoots.
               logger.debug("[parse] TSL service accreditationceased certificate: found " + services.size() + " certificates");
               for (int i = 0; i < services.size(); i++) {

                  try {
                     X509Certificate cert = services.get(i);
                     CertDBItem item;
                     if ((item = dbCaCerts.contains(cert.getEncoded())) != null) {
                        dbCaCerts.delete(item);
                        dbCaCerts.store();
                        results.nCertRemoved++;
                        results.parsedRoots.get(ParsingResults.ParsingStatus.REMOVED.ordinal()).add(item);
                     } else
                        results.nCertRemoveSkipped++;
                  } catch (Exception e) {
                     ++results.nCertErrors;
                     continue;
                  }
               }
            }
         }
      }

      // resolve the issuers of the intermediate roots online
      if (!intermediateRoots.isEmpty() && !tslPointer.getUrl().equals(TSL.URL_DSList.getUrl())) {

         // Runs only when certificates were queued and the pointer URL differs from the URL of
         // TSL.URL_DSList.
         logger.info(String.format("%d intermediate roots found", intermediateRoots.size()));
         logger.info("-- start parsing caIssuer --");

         // The original connection timeout is saved so that the finally block can restore it after
         // the pass runs with a 5000 timeout and redirect following enabled.
         String prevConnectionTimeOut = networkConfig.getConnectionTimeOut();
         networkConfig.setConnectionTimeOut("5000");
         networkConfig.setFollowRedirect(true);
         int nCaIssuerAdded = 0;
         try {
            // parsing all intermediate roots
            for (int i = 0; i < intermediateRoots.size(); i++) {
               // resolve issuer
               byte[] cert = intermediateRoots.get(i).getCert(true);
               LinkedList<CertDBItem> issuerCerts = new LinkedList<>();
               // resolveChainOnLine fills issuerCerts; when it returns false, nothing is added for
               // this certificate and the loop goes on to the next one.
               boolean resolved = dbCaCerts.resolveChainOnLine(networkConfig, cert, issuerCerts);
               if (resolved) {
                  for (int j = 0; j < issuerCerts.size(); j++) {
                     CertDBItem iter = issuerCerts.get(j);
                     // Each fetched issuer is stored with source 5, with GENERIC_TRUSTED_ROOT as
                     // its only usage, and with an empty tslId. A later TSL import that updates it
                     // through updateCertItem switches source 5 to 1.
                     iter.setSource(5);
                     iter.resetEllipsUsage();
                     iter.addEllipsUsage(CertDBItem.EllipsUsage.GENERIC_TRUSTED_ROOT);
                     iter.setTslId("");
                     try {
                        // A failed add counts as an error and the remaining issuers are still
                        // tried; the database is stored once per resolved certificate, after all
                        // its issuers.
                        dbCaCerts.add(iter);
                        ++results.nCertImportedByCAIssuer;
                        results.parsedRoots.get(ParsingResults.ParsingStatus.CAISSUER.ordinal()).add(iter);
                        ++nCaIssuerAdded;
                     } catch (Exception e) {
                        ++results.nCertErrors;
                     }
                  }
                  dbCaCerts.store();
               }
            }
         } finally {
            // even when exception happens reset original values
            networkConfig.setConnectionTimeOut(prevConnectionTimeOut);
            // Redirect following is set to false here regardless of its value before the pass, and
            // the timeout is restored even if resolution threw.
            networkConfig.setFollowRedirect(false);
            logger.info(String.format("%d caIssuer added", nCaIssuerAdded));
            logger.info("-- end parsing caIssuer --");
         }
      }

      return results;
   }

   /**
    * Brings an existing item into line with the service: trust, status, source, usages and tslId.
    * The final & is not short-circuit, so dbCaCerts.update is called even when nothing changed,
    * and the result is true only if something changed and update returned true.
    */
   private static boolean updateCertItem(CertDB dbCaCerts, CertDBItem item, int trust, TSPService service) throws CertDBException, CapiException {

      boolean modified = false;
      if (item.getTrust() != trust) {
         item.setTrust(trust);
         modified = true;
      }

      // A null or empty stored status is always replaced with the service status, even before
      // comparing values.
      if ((item.getStatus() == null) || (item.getStatus().isEmpty()) || (item.getStatus().equals(service.getStatus()) == false)) {
         item.setStatus(service.getStatus());
         modified = true;
      }

      // certs from sources 3, 4 and 5 are taken over with source 1
      int source = item.getSource();
      if (source == 3 || source == 4 || source == 5) {
         item.setSource(1);
         modified = true;
      }

      // check if ellips usages have changed
      List<CertDBItem.EllipsUsage> serviceEllipsUsages = service.getEllipsUsagesForService();
      List<CertDBItem.EllipsUsage> itemEllipsUsages = item.getEllipsUsages();
      boolean different = false;
      // The usages differ when the sizes differ or when any service usage is missing from the
      // item. E.g. item [A,B] against service [A,C] differs because C is missing. The service
      // usages are then passed to addEllipsUsages, without calling resetEllipsUsage first.
      if (serviceEllipsUsages.size() != itemEllipsUsages.size())
         different = true;
      else {
         // loop on iterator to verify if there are differences
         for (Iterator<CertDBItem.EllipsUsage> serviceIt = serviceEllipsUsages.iterator(); serviceIt.hasNext();)
            if (!itemEllipsUsages.contains(serviceIt.next())) {
               different = true;
               break;
            }
      }
      if (different) {
         item.addEllipsUsages(serviceEllipsUsages);
         modified = true;
      }

      // update tslId
      if (item.getTslId().equals(service.getTslId()) == false) {
         // A tslId that differs from the service's tslId is replaced, which also counts as a
         // change.
         item.setTslId(service.getTslId());
         modified = true;
      }

      // update value on db
      return (modified & dbCaCerts.update(item));
   }

   /**
    * canImport produces the new item or throws; the item is filled from the parsed certificate and
    * the service, given source 1, and added. Returns true on success, and false for CapiExceptions
    * whose code is not in the list below.
    */
   private static boolean importCert(CertDB dbCaCerts, TSPService service, byte[] encoded) throws CapiException {

      try {
         CertDBItem item = dbCaCerts.canImport(encoded);
         Certificate cert = item.getCertificate();
         item.setName(cert.getName());
         item.setSubjectAndIssuer(cert);
         item.setSource(1);
         item.setTslId(service.getTslId());
         item.setStatus(service.getStatus());
         item.resetEllipsUsage();
         item.addEllipsUsages(service.getEllipsUsagesForService());
         dbCaCerts.add(item);
         logger.debug("[importCert] successfully done.");
      } catch (CapiException e) {
         logger.debug("[importCert] Capi Exception " + e.getErrorCode() + " importing cert: " + e.getMessage());

         // these error codes are propagated to the caller, the others only skip this certificate
         int errCode = e.getErrorCode();

         // These six codes are rethrown to the caller; any other CapiException only skips this
         // certificate.
         if ((errCode == 80000) || (errCode == 80003)
               || (errCode == 80004) || (errCode == 80005)
               || (errCode == 80006) || (errCode == 80007)) {
            logger.debug("[importCert] restoring certDB...");
            throw e;
         }

         return false;
      }

      return true;
   }

   /**
    * Returns whether we are interested in complete chain.
    */
   public boolean isCompleteChain() {
      return completeChain;
   }

   /**
    * Set whether we are interested in complete chain.
    * 
    * @param complete
    */
   public void setCompleteChain(boolean complete) {
      // Read by isSuitableIntermediateRoot; change it before calling parseEUStateList for it to
      // affect that run's online issuer pass.
      this.completeChain = complete;
   }

   /**
    * Check if a CertDBItem is suitabale to launch an online resolution.
    * 
    * @param item - the certdb item under test
    * @return null if certificate is not compatible, the item itself otherwise.
    * @throws CapiException
    */
   public CertDBItem isSuitableIntermediateRoot(CertDBItem item) throws CapiException {
      // Skip if complete chain is not requested
      if (!completeChain)
         return null;

      // skip self-signed certificates
      if (item.getCertificate().getSubjectDN().equals(item.getCertificate().getIssuerDN())) {
         // A subject DN equal to the issuer DN is treated as self-signed, and such a certificate
         // is not sent for online issuer resolution.
         logger.debug(item.getName() + " is not suitable to be an intermediate root in the chain because seems self-signed");
         return null;
      }

      // check here for null CA issuer
      if (item.getCertificate().getCaIssuer() == null) {
         // Without a caIssuer link there is no location to fetch the issuer from, so the item is
         // not queued.
         logger.debug(item.getName() + " is not suitable to be an intermediate root in the chain because caIssuer link is null");
         return null;
      }

      // Returning the item itself lets the caller add the result to its list directly after a
      // non-null check.
      return item;
   }

}
