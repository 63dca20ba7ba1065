/*
 * Reads one S3 object through the cloud input machinery. initS3InputHandler builds the client and
 * stores bucket and path. It then calls initCloudInputHandler, which immediately calls
 * getCloudReadProxyInputStream, so the object is fetched during construction. The proxy stream
 * delegates every call to the handler's current s3InputStream, and the cloned streams handed out
 * later all come from that single download. Subclasses call initS3InputHandler and then overwrite
 * s3CloudType.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.datahandlers.DataHandlerUtils;

import java.io.IOException;

/**
 * Input specialization capable of reading
 * from an S3 object resource
 */
public class S3InputHandler extends CloudInputHandler {

	protected DataHandler.S3_TYPE s3CloudType = null;
	public DataHandler.S3_TYPE getS3CloudType(){ return s3CloudType; }

	protected String bucket = null;
	protected String filepath = null;

	protected AmazonS3 s3Client = null;
	protected S3Object s3Object = null;
	protected S3ObjectInputStream s3InputStream = null;

	protected S3InputHandler(){
		s3Client = null;
		s3Object = null;
		s3InputStream = null;
	}
	/**
	 * Order matters: client, bucket and path must be set before initCloudInputHandler, because
	 * that call fetches the object using them.
	 */
	protected final void initS3InputHandler(AmazonS3ClientBuilder builder, String bucket, String filepath, String name) throws IOException {

		if(builder == null){ throw new IllegalArgumentException("Please specify a non-null S3 client builder!"); }

		this.s3Client = builder.build();
		this.bucket = bucket;
		// A null path becomes an empty string before the object key is built from it.
		this.filepath = filepath != null ? filepath : "";

		initCloudInputHandler(DataHandler.CLOUD_TYPE.S3, name);
		// Assigned last, so subclasses must set their own type after calling this method.
		s3CloudType = DataHandler.S3_TYPE.GENERIC;
	}

	public S3InputHandler(AmazonS3ClientBuilder builder, String bucket, String filepath, String name) throws IOException {
		initS3InputHandler(builder, bucket, filepath, name);
	}

	protected class S3ReadProxyInputStream extends CloudReadProxyInputStream {

		/**
		 * Refers back to the handler instead of holding the stream, so every call reads the
		 * handler's current s3InputStream field.
		 */
		private S3InputHandler s3Handler;

		protected S3ReadProxyInputStream(){
			s3Handler = S3InputHandler.this;
		}

		@Override
		public int available() throws IOException { return s3Handler.s3InputStream.available(); }
		@Override
		public int read() throws IOException { return s3Handler.s3InputStream.read(); }
		@Override
		public int read(byte[] b) throws IOException { return s3Handler.s3InputStream.read(b); }
		@Override
		public int read(byte[] b, int off, int len) throws IOException { return s3Handler.s3InputStream.read(b, off, len); }
		@Override
		public void reset() throws IOException { s3Handler.s3InputStream.reset(); }
		@Override
		public void close() throws IOException { s3Handler.s3InputStream.close(); s3Handler.s3Object.close(); }
		@Override
		public long skip(long n) throws IOException { return s3Handler.s3InputStream.skip(n); }
		@Override
		public synchronized void mark(int readlimit) { s3Handler.s3InputStream.mark(readlimit); }
		@Override
		public boolean markSupported() { return s3Handler.s3InputStream.markSupported(); }
	}

	@Override
	protected CloudReadProxyInputStream getCloudReadProxyInputStream(){
		// Runs inside initCloudInputHandler after initDataHandler, so the key combines the stored
		// path with the name field as set there.
		s3Object = s3Client.getObject(new GetObjectRequest(bucket, DataHandlerUtils.getS3FileKey(filepath, name)));
		s3InputStream = s3Object.getObjectContent();
		return new S3ReadProxyInputStream();
	}

}
