/*
 * Reads an Amazon S3 object with fixed access credentials. The constructor rejects a null id or
 * key, wraps them in a static credentials provider on a standard client builder, and passes that
 * builder to the shared S3 initialisation.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;

/**
 * Input specialization capable of reading
 * from an Amazon S3 object resource
 */
public class AmazonS3InputHandler extends S3InputHandler {

    public AmazonS3InputHandler(String userId, String secretKey, String bucket, String filepath, String name) throws IOException {

        if(userId == null){ throw new IllegalArgumentException("Please specify a non-null Amazon user id!"); }
        if(secretKey == null){ throw new IllegalArgumentException("Please specify a non-null Amazon secret key!"); }

        initS3InputHandler(
                AmazonS3ClientBuilder.standard()
                        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(userId, secretKey))),
                bucket, filepath, name);
        // Must come after initS3InputHandler, which assigns GENERIC and would otherwise overwrite
        // this value.
        s3CloudType = DataHandler.S3_TYPE.AMAZON;
    }
}
