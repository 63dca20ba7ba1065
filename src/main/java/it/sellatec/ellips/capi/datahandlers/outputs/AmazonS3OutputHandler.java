/*
 * S3 output handler for AWS. It builds a standard S3 client builder with static key credentials,
 * then hands it to the shared S3 setup together with the bucket, path, name and optional size
 * limit. Null user id or secret key is rejected before any client is built.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.IOException;

public class AmazonS3OutputHandler extends S3OutputHandler {

    public AmazonS3OutputHandler(String amazonUserId, String amazonSecretKey, String bucket, String filepath, String name, Long totalSize) throws IOException {
        
        if (amazonUserId == null) {
            throw new IllegalArgumentException("Please specify a non-null Amazon user id!");
        }
        if (amazonSecretKey == null) {
            throw new IllegalArgumentException("Please specify a non-null Amazon secret key!");
        }
        
        initS3OutputHandler(AmazonS3ClientBuilder.standard().withCredentials(
            new AWSStaticCredentialsProvider(new BasicAWSCredentials(amazonUserId, amazonSecretKey))), bucket, filepath, name, totalSize);
        // This must come after initS3OutputHandler, which sets the type to GENERIC; this
        // assignment is the one that sticks.
        this.s3CloudType = S3_TYPE.AMAZON;
    }

    public AmazonS3OutputHandler(String amazonUserId, String amazonSecretKey, String bucket, String filepath, String name) throws IOException {
        
        // A null total size leaves the handler without a size limit.
        this(amazonUserId, amazonSecretKey, bucket, filepath, name, null);
    }
}
