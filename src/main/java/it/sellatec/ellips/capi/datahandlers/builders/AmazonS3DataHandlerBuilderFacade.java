/*
 * Fluent facade for the AMAZON S3 variant, created by DataHandlerBuilder.getNewAmazonS3FacadeFrom.
 * Its setters store the user id and secret key in shared DataHandlerBuilder fields, and buildInput
 * and buildOutput pass them to the Amazon S3 handlers together with the bucket, file path and
 * name.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

/**
 * Data Handler Builder facade class for Amazon S3 data sources.
 */
public class AmazonS3DataHandlerBuilderFacade extends S3DataHandlerBuilderFacade {
    
    /**
     * No null check happens here; the value reaches the handler unchanged when it is built.
     */
    public AmazonS3DataHandlerBuilderFacade setUserId(final String as3UserId) {
        this.as3UserId = as3UserId;
        return this;
    }
    
    public AmazonS3DataHandlerBuilderFacade setSecretKey(final String as3SecretKey) {
        this.as3SecretKey = as3SecretKey;
        return this;
    }
    
    // Overriding inherited methods so that chained calls keep this facade type
    
    @Override
    public AmazonS3DataHandlerBuilderFacade setTotalSize(Long totalSize) {
        // The cast succeeds because the base setter returns this same object.
        return (AmazonS3DataHandlerBuilderFacade) super.setTotalSize(totalSize);
    }
    
    @Override
    public AmazonS3DataHandlerBuilderFacade setName(String name) {
        return (AmazonS3DataHandlerBuilderFacade) super.setName(name);
    }
    
    @Override
    public AmazonS3DataHandlerBuilderFacade setFilepath(String filepath) {
        return (AmazonS3DataHandlerBuilderFacade) super.setFilepath(filepath);
    }
    
    @Override
    public AmazonS3DataHandlerBuilderFacade setBucket(String bucket) {
        return (AmazonS3DataHandlerBuilderFacade) super.setBucket(bucket);
    }
    
}
