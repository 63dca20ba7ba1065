package it.sellatec.ellips.capi.datahandlers;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Utility class whose goal is to provide access to Aruba Cloud S3 cloud storage
 */
public class ArubaCloudS3Configuration {
    
    /**
     * Creates the Amazon S3 Client Builder for the given Aruba Cloud S3 configuration.
     * 
     * @param arubaCloudEndpoint The Aruba Cloud endpoint URL.
     * @param arubaCloudUserId The Aruba Cloud user id.
     * @param arubaCloudSecretKey The Aruba Cloud associated secret key.
     * @return The necessary Amazon S3 Client Builder, using the provided config.
     * @throws IllegalArgumentException If any of the given arguments is <code>null</code>.
     */
    public static AmazonS3ClientBuilder createAmazonS3ClientBuilder(String arubaCloudEndpoint,
                                                                    String arubaCloudUserId,
                                                                    String arubaCloudSecretKey) {
        // The three null checks run before any SDK object is built, so a missing value fails here
        // with a named message rather than later inside the client.
        if(arubaCloudEndpoint == null)
            throw new IllegalArgumentException("Please specify a non-null Aruba Cloud URL endpoint!");
        if(arubaCloudUserId == null)
            throw new IllegalArgumentException("Please specify a non-null Aruba Cloud user id!");
        if(arubaCloudSecretKey == null)
            throw new IllegalArgumentException("Please specify a non-null Aruba Cloud secret key!");
        
        // Set the ClientConfiguration settings for Aruba Cloud support: S3SignerType
        final ClientConfiguration opts = new ClientConfiguration();
        // Every client built from this builder signs requests with the signer named "S3SignerType"
        // instead of the SDK default.
        opts.setSignerOverride("S3SignerType");
        
        // Set the endpoint configuration for Aruba Cloud support: mandatory region parameter setting
        // The region is empty
        AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(arubaCloudEndpoint, "");
        
        // Create the AmazonS3ClientBuilder
        return AmazonS3ClientBuilder
                .standard()
                .withEndpointConfiguration(endpointConfiguration)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(arubaCloudUserId,
                                                                                          arubaCloudSecretKey)))
                .withClientConfiguration(opts);
    }
    
}
