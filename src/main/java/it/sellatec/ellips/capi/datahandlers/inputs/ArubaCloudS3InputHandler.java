/*
 * Reads an object from an ArubaCloud S3 endpoint, with the client builder made by
 * ArubaCloudS3Configuration from id, key and endpoint before the shared S3 initialisation runs.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.ArubaCloudS3Configuration;
import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;

/**
 * Input specialization capable of reading
 * from an ArubaCloud S3 object resource
 */
public class ArubaCloudS3InputHandler extends S3InputHandler {

	public ArubaCloudS3InputHandler(String userId, String secretKey, String endpoint, String bucket, String filepath, String name) throws IOException {
		initS3InputHandler(
				ArubaCloudS3Configuration.createAmazonS3ClientBuilder(
						userId, secretKey, endpoint),
				bucket, filepath, name);
		// Set after initS3InputHandler, which assigns GENERIC.
		s3CloudType = DataHandler.S3_TYPE.ARUBA;
	}
}
