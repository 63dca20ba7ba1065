/*
 * Gathers the optional pieces for constructing a RootUpdater around two mandatory values, the TSL
 * location and the validator configuration, which are fixed when the builder is created. Each
 * setter stores its argument and returns the same builder so calls can be chained. build passes
 * every field straight to the RootUpdater constructor, so anything never set arrives there as
 * null.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.sqllite.ManifestSigner;
import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.KeyStore;

import org.slf4j.Logger;

/**
 * Root Updater with config Builder
 */
public class RootUpdaterWithConfigBuilder {
    private ManifestSigner manifestSigner;

    private Logger logger;

    private KeyStore keyStore;
    private String caKeyStorePassword;
    private final ValidatorConfig validatorConfig;
    private CertDb euSignatureCertsCdb;
    private final String tslLocation;

    /**
     * Package-private, so only code in this package can create a builder.
     */
    RootUpdaterWithConfigBuilder(String tslLocation, ValidatorConfig validatorConfig) {
        this.validatorConfig = validatorConfig;
        this.tslLocation = tslLocation;
    }

    public RootUpdaterWithConfigBuilder setManifestSigner(ManifestSigner manifestSigner) {
        this.manifestSigner = manifestSigner;
        return this;
    }

    public RootUpdaterWithConfigBuilder setLog(Logger logger) {
        this.logger = logger;
        return this;
    }

    public RootUpdaterWithConfigBuilder setCaKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
        return this;
    }

    public RootUpdaterWithConfigBuilder setCaKeyStorePassword(String caKeyStorePassword) {
        this.caKeyStorePassword = caKeyStorePassword;
        return this;
    }

    public RootUpdaterWithConfigBuilder setEuSignatureCertsCdb(CertDb euSignatureCertsCdb) {
        this.euSignatureCertsCdb = euSignatureCertsCdb;
        return this;
    }

    /**
     * Can be called more than once; each call creates a separate RootUpdater from the field values
     * at that moment.
     */
    public RootUpdater build() throws CapiException {
        return new RootUpdater(tslLocation, validatorConfig, logger, manifestSigner, keyStore, caKeyStorePassword, euSignatureCertsCdb);
    }
}
