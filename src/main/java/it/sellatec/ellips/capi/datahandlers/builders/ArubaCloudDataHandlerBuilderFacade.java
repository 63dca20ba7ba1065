/*
 * Fluent facade for the ARUBA S3 variant, created by
 * DataHandlerBuilder.getNewArubaCloudFacadeFrom. The endpoint, user id and secret key it stores in
 * shared builder fields are passed by buildInput and buildOutput to the Aruba Cloud S3 handlers,
 * along with the bucket, file path and name.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

/**
 * Data Handler Builder facade class for Aruba Cloud data sources.
 */
public class ArubaCloudDataHandlerBuilderFacade extends S3DataHandlerBuilderFacade {
    
    public ArubaCloudDataHandlerBuilderFacade setUserId(final String arubaCloudUserId) {
        this.arubaCloudUserId = arubaCloudUserId;
        return this;
    }
    
    public ArubaCloudDataHandlerBuilderFacade setSecretKey(final String arubaCloudSecretKey) {
        this.arubaCloudSecretKey = arubaCloudSecretKey;
        return this;
    }
    
    /**
     * The endpoint is only read in the ARUBA branch; copyInfoFrom carries it to other facades, but
     * the generic and Amazon branches ignore it.
     */
    public ArubaCloudDataHandlerBuilderFacade setEndpoint(final String arubaCloudEndpoint) {
        this.arubaCloudEndpoint = arubaCloudEndpoint;
        return this;
    }
    
    // Overriding inherited methods so that chained calls keep this facade type
    
    @Override
    public ArubaCloudDataHandlerBuilderFacade setTotalSize(Long totalSize) {
        return (ArubaCloudDataHandlerBuilderFacade) super.setTotalSize(totalSize);
    }
    
    @Override
    public ArubaCloudDataHandlerBuilderFacade setName(String name) {
        return (ArubaCloudDataHandlerBuilderFacade) super.setName(name);
    }
    
    @Override
    public ArubaCloudDataHandlerBuilderFacade setFilepath(String filepath) {
        return (ArubaCloudDataHandlerBuilderFacade) super.setFilepath(filepath);
    }
    
    @Override
    public ArubaCloudDataHandlerBuilderFacade setBucket(String bucket) {
        return (ArubaCloudDataHandlerBuilderFacade) super.setBucket(bucket);
    }
    
}
