/*
 * Rebuilds a certificate database from the European list of trusted lists. It downloads and parses
 * the list of lists, then downloads each national list it points to. Every national list is
 * checked against the signing certificates given in its pointer, and the list's service
 * certificates are imported. When a national download fails, the last archived copy of that list
 * is used. Certificates that could act as intermediate roots are gathered while the national lists
 * are imported. Their issuer chains are added once all the national lists are done, and then the
 * manifest is signed. Counts and outcomes go to a report writer, and progress goes to a progress
 * listener.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.ChainEntry;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.TslServiceDbItem;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.sqllite.ManifestSigner;
import zalmeno.tsl.sqllite.SqlLiteCdb;
import zalmeno.tsl.v5.AnyType;
import zalmeno.tsl.v5.DigitalIdentityListType;
import zalmeno.tsl.v5.DigitalIdentityType;
import zalmeno.tsl.v5.OtherTSLPointerType;
import zalmeno.tsl.v5.TSPServiceType;
import zalmeno.tsl.v5.TSPType;
import zalmeno.tsl.v5.TrustStatusListType;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.tsl.TSL;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.bind.JAXBElement;

import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.w3c.dom.Element;

/**
 * Built only through TSLUpdaterBuilder. The builder sets every field and checks none of them, so
 * any dependency that is never set stays null.
 */
final class TSLUpdater {

    private final UpdateReportFileWriter reportWriter;
    private final TSLDownloader downloader;
    private final CertDb cdb;
    /**
     * Holds the certificates that verify the signature of the list of lists itself. Each national
     * list is verified against its own store, built in importOtherTsl.
     */
    private final CertDb euSignatureCertsCdb;
    private final ManifestSigner manifestSigner;
    private final CertDB oldFormatCdb;
    private final TSLCache tslCache;
    private final List<String> ignoreTsl;
    private final List<String> fullSkipList;
    private final List<String> ignoreVerificationTsl;
    private final UpdaterProgress progress;
    private final File indexLastUpdFile;
    /**
     * Filled while national lists are imported and read by importCaIssuers. It is never cleared,
     * so a second update run on the same instance also walks the candidates from earlier runs.
     */
    private final List<Certificate> intermediateRoots = new ArrayList<>();
    /**
     * When non-empty, only national lists whose scheme-less lowercase URL appears as a substring
     * of this value are imported.
     */
    private final String debugTsl;

    private TSLUpdater(final UpdateReportFileWriter reportWriter,
                       final TSLDownloader downloader,
                       final CertDb cdb,
                       final CertDb euSignatureCertsCdb,
                       final ManifestSigner manifestSigner,
                       final CertDB oldFormatCdb,
                       final TSLCache tslCache,
                       final List<String> ignoreTsl,
                       final List<String> fullSkipList,
                       final List<String> ignoreVerificationTsl,
                       final UpdaterProgress progress,
                       final File indexLastUpdFile,
                       final String debugTsl) {
        super();
        this.reportWriter = reportWriter;
        this.downloader = downloader;
        this.cdb = cdb;
        this.euSignatureCertsCdb = euSignatureCertsCdb;
        this.manifestSigner = manifestSigner;
        this.oldFormatCdb = oldFormatCdb;
        this.tslCache = tslCache;
        this.ignoreTsl = ignoreTsl;
        this.fullSkipList = fullSkipList;
        this.ignoreVerificationTsl = ignoreVerificationTsl;
        this.progress = progress;
        this.indexLastUpdFile = indexLastUpdFile;
        this.debugTsl = debugTsl;
    }

    /**
     * Writes a section header, then delegates to processEuropeanTsl. The result is true only when
     * that run reached its end without a general error. IOException comes only from the report
     * writer.
     */
    public final boolean updateEuropeanTsl() throws IOException {
        reportWriter.write("\nEUROPEAN TSL");
        reportWriter.write("---------------");
        progress.update(0d, "check european TSL...", "");

        if (processEuropeanTsl(cdb)) {
            reportWriter.write("european TSL updated: " + TSL.URL_ListOfList.getUrl());
            return true;
        } else {
            reportWriter.write("european TSL NOT updated: " + TSL.URL_ListOfList.getUrl());
            return false;
        }
    }

    /**
     * The counters feed only the closing summary. count covers fully skipped pointers and every
     * visited pointer with the XML TSL mime type. success, warning and skipped each cover one
     * outcome, so the EU entry and lists left out by debugTsl are counted in count but in none of
     * the other three.
     */
    private boolean processEuropeanTsl(final CertDb cdb) {
        int success = 0;
        int warning = 0;
        int skipped = 0;
        int count = 0;
        InputHandler handler = null;
        try {
            // get the European list of lists and iterates over the pointers
            handler = downloader.downloadTsl(TSL.URL_ListOfList.getUrl());
            // The list of lists is verified against euSignatureCertsCdb. Its last-update time is
            // saved only after parsing succeeds.
            final TrustStatusListType lot = downloader.parseTSL(handler, euSignatureCertsCdb);
            saveLastUpdate(TSL.URL_ListOfList.getUrl(), new Date());
            int i = 0;
            final List<OtherTSLPointerType> tsls = lot.getSchemeInformation().getPointersToOtherTSL().getOtherTSLPointer();
            final int tslcount = tsls.size();
            for (final OtherTSLPointerType tsl : tsls) {
                // Only pointers whose MimeType is the XML TSL type are handled, and all others are
                // passed over without being counted. findAnyTypeValue matches this prefixed key
                // against the tag names of DOM elements.
                final String mimeType = findAnyTypeValue("ns3:MimeType", tsl.getAdditionalInformation().getTextualInformationOrOtherInformation()).toString();
                if (mimeType.equals("application/vnd.etsi.tsl+xml")) {
                    final String schemeTerritory
                        = findAnyTypeValue("{http://uri.etsi.org/02231/v2#}SchemeTerritory",
                            tsl.getAdditionalInformation().getTextualInformationOrOtherInformation()).toString();
                    final String url = tsl.getTSLLocation();
                    RootUpdater.logger.info("===================================================================");
                    if (fullSkipList.contains(stripScheme(url).toLowerCase())) {
                        RootUpdater.logger.warn("this TSL is completely skipped and no root will be included/updated in the CDB: " + url);
                        i++;
                        count++;
                        skipped++;
                        continue;
                    }
                    String ignored = "";
                    // In this class the ignore list only adds the "(ignored)" label to the log
                    // line. The pointer is still imported below.
                    if (ignoreTsl.contains(stripScheme(url.toLowerCase()))) {
                        ignored = " (ignored)";
                    }
                    String noVer = "";
                    if (ignoreVerificationTsl.contains(stripScheme(url.toLowerCase()))) {
                        noVer = " (no signature verification)";
                    }
                    RootUpdater.logger.info("{}) {}{}{}", new Object[] { i + 1, url, ignored, noVer });
                    RootUpdater.logger.info("===================================================================");
                    // Progress is the index of this pointer over the total. For the 3rd of 30
                    // pointers, i is 2, so the value is 2/30, about 0.067.
                    progress.update((((double) i) / tslcount), "Downloading TSL", schemeTerritory);
                    // export in file
                    reportWriter.writeLines("", (i + 1) + ") " + TSLUtils.extendedNationId(schemeTerritory) + " - " + url);
                    // processing
                    i++;
                    count++;
                    // The EU pointer refers back to the list of lists, so it is not imported
                    // again. With debugTsl set, any URL that debugTsl does not contain is also
                    // passed over. Both cases are numbered in the report but are neither successes
                    // nor warnings.
                    if (schemeTerritory.equals("EU")
                            || ((debugTsl != null) && (!debugTsl.isEmpty()) && (!debugTsl.toLowerCase().contains(stripScheme(url.toLowerCase()))))) {
                        continue;
                    }
                    // otherwise, process
                    if (importOtherTsl(tsl, url, schemeTerritory, cdb)) {
                        success++;
                    } else {
                        warning++;
                    }
                }
            }
            /* import the caIssuer */
            importCaIssuers(cdb);

            // sign the manifest, then add the certificates of the old format CDB
            ((SqlLiteCdb) cdb).signManifest(manifestSigner);
            importOldFormatCerts(cdb);
        } catch (final Exception e) {
            RootUpdater.logger.error("error processing EU TSL " + e.getMessage(), e);
            reportWriter.write("!!! GENERAL ERROR (see log) !!!");
            return false;
        } finally {
            Util.closeQuietly(handler);
        }
        RootUpdater.logger.debug("{}/{} TSL processed", success, count);
        RootUpdater.logger.debug("{}/{} TSL NOT processed", warning, count);
        RootUpdater.logger.debug("{}/{} TSL skipped", skipped, count);

        reportWriter.writeLines("", "- - - - -",
                ">> " + success + " TSL processed",
                ">> " + warning + " TSL NOT processed",
                ">> " + skipped + " TSL skipped or ignored");

        return true;
    }

    /**
     * Copies some entries of the optional legacy database into the new CDB as Fea services. Only
     * items whose source value is 2 are taken from the listing.
     */
    private void importOldFormatCerts(final CertDb cdb) throws CapiException {
        if (oldFormatCdb == null) {
            return;
        }
        for (final CertDBItem item : oldFormatCdb.list(127)) {
            if (item.getSource() == 2) {
                cdb.importService(new X509ServiceDbItem(item.getCertificate(), TSLServiceTypeIdentifiers.Fea));
            }
        }
    }

    /**
     * Returns true once the national list is parsed, even if some of its services fail to import.
     * It returns false if the download and the archive fallback both fail, or if verification or
     * parsing fails.
     */
    private boolean importOtherTsl(final OtherTSLPointerType tslPointer, final String url,
            final String schemeTerritory, final CertDb cdb) {
        InputHandler handler = null;
        try {
            // Stays null when the URL is on the ignore-verification list, and that null store is
            // what parseTSL receives in that case.
            CertDb signatureKeystore = null;
            if (!ignoreVerificationTsl.contains(stripScheme(url.toLowerCase()))) {
                final List<DigitalIdentityListType> digitalIdentities = tslPointer.getServiceDigitalIdentities()
                        .getServiceDigitalIdentity();
                // A fresh in-memory store holds only the X.509 certificates listed in this
                // pointer's service digital identities. Identities without a certificate are
                // passed over.
                signatureKeystore = CertDbBuilder.get()
                        .setType(CertDbType.MEMORY)
                        .setNetworkConfig(downloader.getNetworkConfig())
                        .build();
                for (final DigitalIdentityListType digitalIdentityList : digitalIdentities) {
                    for (final DigitalIdentityType digitalId : digitalIdentityList.getDigitalId()) {
                        if (digitalId.getX509Certificate() != null) {
                            signatureKeystore.importService(new X509ServiceDbItem(new Certificate(digitalId.getX509Certificate()), TSLServiceTypeIdentifiers.User));
                        }
                    }
                }
            }
            // Only an IOException from the download falls back to the archive. A parse error on
            // freshly downloaded data does not.
            try {
                handler = downloader.downloadTsl(url);
            } catch (IOException ex) {
                RootUpdater.logger.error(ex.getMessage(), ex);
                RootUpdater.logger.info("Try from TSL archive");
                // The archive is keyed by scheme territory, so the fallback copy is the last list
                // archived for this country.
                File lastArchivedTSL = tslCache.getLastArchivedTSL(schemeTerritory);
                if (lastArchivedTSL == null) {
                    RootUpdater.logger.info("No TSL archive found");
                    return false;
                } else {
                    handler = DataHandlerBuilder.get().setFile(lastArchivedTSL).buildInput();
                }
            }
            final TrustStatusListType sl = downloader.parseTSL(handler, signatureKeystore);
            RootUpdater.logger.info("Parsing TSL ok {} url {}", TSLUtils.extendedNationId(schemeTerritory), url);
            //Cache TSL
            tslCache.archiveTSL(schemeTerritory, handler);
            // add trusted certificates to the CDB
            final List<TSPType> providers = sl.getTrustServiceProviderList().getTrustServiceProvider();
            for (final TSPType provider : providers) {
                for (final TSPServiceType service : provider.getTSPServices().getTSPService()) {
                    final TSLServiceTypeIdentifiers idf = TSLServiceTypeIdentifiers.fromUri(service.getServiceInformation().getServiceTypeIdentifier());
                    final TSLServiceTypeIdentifiers serviceIdentifier = idf;
                    // Services of these three types are passed over entirely. They are neither
                    // imported nor considered as intermediate roots.
                    if ((serviceIdentifier == TSLServiceTypeIdentifiers.IdVnothavingPKIid) || (serviceIdentifier == TSLServiceTypeIdentifiers.RAnothavingPKIid)
                            || (serviceIdentifier == TSLServiceTypeIdentifiers.unspecified)) {
                        continue;
                    }
                    // Each service has its own try, so one bad service is logged and the loop
                    // moves on to the next.
                    try {
                        final TslServiceDbItem item = new TslServiceDbItem(service);
                        cdb.importService(item);

                        final TslServiceDbItem i = item;
                        boolean canBeIntermediateRoot = true;

                        // A candidate must not look self-signed, with subject DN equal to issuer
                        // DN, and must carry a caIssuer link. These rules hold back roots and
                        // certificates whose issuer cannot be fetched.
                        if (i.getCert().getSubjectDN().equals(i.getCert().getIssuerDN())) {
                            RootUpdater.logger.debug("{} is not suitable to be an intermediate root in the chain because seems self-signed", i.getCert().getName());
                            canBeIntermediateRoot = false;
                        } else {
                            if (i.getCert().getCaIssuer() == null) {
                                RootUpdater.logger.debug("{} is not suitable to be an intermediate root in the chain because caIssuer link is null", i.getCert().getName());
                                canBeIntermediateRoot = false;
                            }
                        }

                        if (canBeIntermediateRoot) {
                            intermediateRoots.add(item.getCert());
                        }

                    } catch (final Exception ex) {
                        RootUpdater.logger.error("Error Import Item {} type {}",
                                service.getServiceInformation().getServiceName().getName().get(0).getValue(),
                                service.getServiceInformation().getServiceTypeIdentifier(), ex);
                    }
                }
            }
            return true;
        } catch (final Exception e) {
            RootUpdater.logger.error("Error parsing TSL {} url {}", TSLUtils.extendedNationId(schemeTerritory), url, e);
            return false;
        } finally {
            Util.closeQuietly(handler);
        }
    }

    /**
     * For each candidate, this resolves the issuer chain and adds every ancestor that is not
     * already present as a TSL service. Those ancestors are added as CaIssuer X.509 items.
     */
    private void importCaIssuers(final CertDb cdb) throws CapiException {
        RootUpdater.logger.info("{} intermediate roots found", intermediateRoots.size());
        RootUpdater.logger.info("-- start parsing caIssuer --");
        int added = 0;
        for (final Certificate i : intermediateRoots) {
            // One certificate is excluded by exact name, ignoring case, before its chain is
            // resolved.
            if (i.getName().equalsIgnoreCase("Exostar Digital Certificate Service Signing CA 1")) {
                RootUpdater.logger.warn("excluded Exostar Digital Certificate Service Signing CA 1 because stackoverflow");
                continue;
            }
            final CertChain chain = cdb.retrieveCertificateChain(i);
            // A start entry with no parent means no issuer was resolved, so there is nothing to
            // add.
            if (chain.getStartEntry().getParent() == null) {
                continue;
            }
            final Iterator<ChainEntry> el = chain.iterator();
            // skip the end entity
            el.next();
            while (el.hasNext()) {
                final ChainEntry entry = el.next();
                boolean isTslCert = false;

                // An entry is treated as a TSL certificate if any one of its database items comes
                // from a trusted list. Those entries are not imported again.
                for (final ServiceDbItem details : entry.getCertDbItem()) {
                    if (details instanceof TslServiceDbItem) {
                        isTslCert = true;
                        break;
                    }
                }
                if (!isTslCert) {
                    cdb.importService(new X509ServiceDbItem(entry.getCert(), TSLServiceTypeIdentifiers.CaIssuer));
                }
                // The counter grows for every ancestor visited, including TSL certificates that
                // were not imported. For a chain of candidate, CA and root where only the root
                // comes from a TSL, the counter grows by 2 while 1 item is imported.
                added++;
            }
        }
        RootUpdater.logger.info(String.format("%d caIssuer added", added));
        RootUpdater.logger.info("-- end parsing caIssuer --");
    }

    /**
     * Searches the AnyType entries of a pointer's additional information and returns the first
     * match in list order. A JAXBElement match gives its bound value, and a DOM Element match
     * gives its text. The result is null when nothing matches.
     */
    private static Object findAnyTypeValue(final String key, final List<Object> objects) {
        for (final Object obj : objects) {
            if (obj instanceof AnyType) {
                final AnyType anyType = (AnyType) obj;
                final List<Object> any = anyType.getContent();
                for (final Object o : any) {
                    if ((o instanceof JAXBElement) && ((JAXBElement<?>) o).getName().toString().equals(key)) {
                        return ((JAXBElement<?>) o).getValue();
                    }
                    if ((o instanceof Element) && ((Element) o).getTagName().equals(key)) {
                        return ((Element) o).getTextContent();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes every occurrence of both scheme prefixes, not just a leading one. The match is
     * case-sensitive, so callers lowercase first when they need to.
     */
    private static String stripScheme(final String url) {
        return url.replace("http://", "").replace("https://", "");
    }

    /**
     * Records the download time in an INI file, in section TSL, keyed by the host part of the URL.
     * Without the scheme, the host is the first segment before "/". The result is false on empty
     * input, an empty split, or any file or store error.
     */
    private boolean saveLastUpdate(final String url, final Date date) {
        if (Util.isNullOrEmpty(url)) {
            return false;
        }
        final String base = stripScheme(url);
        final String[] elements = base.split("/");
        // String.split drops trailing empty strings, so a URL made only of slashes yields an empty
        // array.
        if (elements.length <= 0) {
            return false;
        }
        final String lastPart = elements[0];
        try {
            // The file is created empty on first use, since the Ini constructor reads it.
            if (!indexLastUpdFile.exists()) {
                indexLastUpdFile.createNewFile();
            }
            final Ini ini = new Ini(indexLastUpdFile);
            final Preferences prefs = new IniPreferences(ini);
            final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            prefs.node("TSL").put(lastPart, sdf.format(date));
            try {
                // sync pushes the preference change into the Ini object, and store writes that
                // object back to indexLastUpdFile.
                prefs.sync();
                ini.store();
                return true;
            } catch (final BackingStoreException e) {
                RootUpdater.logger.error("unable to update local date file " + e.getMessage(), e);
                return false;
            }
        } catch (final Exception e) {
            RootUpdater.logger.error("unable to get local date for " + url + " " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Every setter returns the builder so calls can be chained. Any field left unset reaches the
     * TSLUpdater as null.
     */
    public static class TSLUpdaterBuilder {

        private UpdateReportFileWriter reportWriter;
        private TSLDownloader downloader;
        private CertDb cdb;
        private CertDb euSignatureCertsCdb;
        private ManifestSigner manifestSigner;
        private CertDB oldFormatCdb;
        private TSLCache tslCache;
        private List<String> ignoreTsl;
        private List<String> fullSkipList;
        private List<String> ignoreVerificationTsl;
        private UpdaterProgress progress;
        private File indexLastUpdFile;
        private String debugTsl;

        /**
         * Package-private, so builders can only be made from inside this package.
         */
        TSLUpdaterBuilder() {
            super();
        }

        public TSLUpdaterBuilder setReportWriter(final UpdateReportFileWriter reportWriter) {
            this.reportWriter = reportWriter;
            return this;
        }

        public TSLUpdaterBuilder setTslDownloader(final TSLDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public TSLUpdaterBuilder setCdb(final CertDb cdb) {
            this.cdb = cdb;
            return this;
        }

        public TSLUpdaterBuilder setManifestSigner(final ManifestSigner manifestSigner) {
            this.manifestSigner = manifestSigner;
            return this;
        }

        public TSLUpdaterBuilder setOldFormatCdb(CertDB oldFormatCdb) {
            this.oldFormatCdb = oldFormatCdb;
            return this;
        }

        public TSLUpdaterBuilder setTslCache(TSLCache tslCache) {
            this.tslCache = tslCache;
            return this;
        }

        public TSLUpdaterBuilder setIgnoreTSL(List<String> ignoreTsl) {
            this.ignoreTsl = ignoreTsl;
            return this;
        }

        public TSLUpdaterBuilder setFullSkipList(List<String> fullSkipList) {
            this.fullSkipList = fullSkipList;
            return this;
        }

        public TSLUpdaterBuilder setIgnoreVerificationTSL(List<String> ignoreVerificationTsl) {
            this.ignoreVerificationTsl = ignoreVerificationTsl;
            return this;
        }

        public TSLUpdaterBuilder setProgress(UpdaterProgress progress) {
            this.progress = progress;
            return this;
        }

        public TSLUpdaterBuilder setIndexLastUpdFile(File indexLastUpdFile) {
            this.indexLastUpdFile = indexLastUpdFile;
            return this;
        }

        public TSLUpdaterBuilder setDebugTSL(String debugTsl) {
            this.debugTsl = debugTsl;
            return this;
        }

        public TSLUpdaterBuilder setEuSignatureCertsCdb(CertDb euSignatureCertsCdb) {
            this.euSignatureCertsCdb = euSignatureCertsCdb;
            return this;
        }

        /**
         * Copies the current field values into a new TSLUpdater. The list references are shared
         * rather than copied, so changes to them later can be seen by the updater.
         */
        public TSLUpdater build() {
            return new TSLUpdater(reportWriter, downloader, cdb, euSignatureCertsCdb, manifestSigner, oldFormatCdb, tslCache, ignoreTsl, fullSkipList, ignoreVerificationTsl, progress, indexLastUpdFile, debugTsl);
        }
    }
}
