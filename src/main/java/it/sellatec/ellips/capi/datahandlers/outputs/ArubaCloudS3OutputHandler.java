/*
 * S3 output handler for an Aruba Cloud endpoint. The client builder comes from
 * ArubaCloudS3Configuration, built from the given credentials and endpoint URL, before the shared
 * S3 setup runs with the bucket, path, name and optional size limit.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.datahandlers.ArubaCloudS3Configuration;

import java.io.IOException;

public class ArubaCloudS3OutputHandler extends S3OutputHandler {

    public ArubaCloudS3OutputHandler(String arubaUserId, String arubaSecretKey, String arubaS3EndpointURL, String bucket, String filepath, String name, Long totalSize) throws IOException {
        
        initS3OutputHandler(ArubaCloudS3Configuration.createAmazonS3ClientBuilder(arubaUserId, arubaSecretKey, arubaS3EndpointURL), bucket, filepath, name, totalSize);
        // Set after initS3OutputHandler, which assigns GENERIC, so ARUBA is the value that
        // remains.
        this.s3CloudType = S3_TYPE.ARUBA;
    }

    public ArubaCloudS3OutputHandler(String arubaUserId, String arubaSecretKey, String arubaS3EndpointURL, String bucket, String filepath, String name) throws IOException {
        
        this(arubaUserId, arubaSecretKey, arubaS3EndpointURL, bucket, filepath, name, null);
    }
}
