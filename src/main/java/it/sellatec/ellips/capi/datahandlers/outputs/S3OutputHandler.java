package it.sellatec.ellips.capi.datahandlers.outputs;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import it.sellatec.ellips.capi.datahandlers.DataHandlerUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chaque partie vaut au moins 5MB sauf la dernière.
 */
public class S3OutputHandler extends CloudOutputHandler {

    /**
     * Taille minimum d'une partie du fichier envoyée au S3, sauf pour la dernière partie.
     */
    public static final int MIN_PART_SIZE = 5*1024*1024;
    
    
    /**
     * Proxy output stream buffering the data and uploading it part by part.
     */
    protected class S3WriteProxyOutputStream extends CloudWriteProxyOutputStream {

        private S3OutputHandler s3Handler;
        
        protected S3WriteProxyOutputStream() {

            this.s3Handler = S3OutputHandler.this;
        }
    
        /**
         * Envoie le contenu courant du buffer comme nouvelle partie.
         * 
         * @throws IOException
         */
        @Override
        public void flush() throws IOException {
    
            // An empty buffer sends no part, so repeated flushes do not create empty parts.
            if (this.s3Handler.partBufferIndex <= 0) {
                return;
            }
            // A full buffer is sent directly, and a partial one is copied to its used length.
            // Uploading the full buffer is safe because the index is reset only after the upload
            // returns.
            byte[] toSend = (this.s3Handler.partBufferIndex >= this.s3Handler.partBuffer.length ? this.s3Handler.partBuffer : Arrays.copyOfRange(this.s3Handler.partBuffer, 0, this.s3Handler.partBufferIndex));
            ByteArrayInputStream bais = new ByteArrayInputStream(toSend);
            
            try {
                UploadPartRequest uploadRequest = new UploadPartRequest()
                    .withBucketName(this.s3Handler.bucket)
                    .withKey(DataHandlerUtils.getS3FileKey(this.s3Handler.filepath, this.s3Handler.name))
                    .withInputStream(bais)
                    .withUploadId(this.s3Handler.uploadId)
                    .withPartNumber(this.s3Handler.partNumber)
                    .withPartSize(toSend.length);
    
                // Le but du partTag est de pouvoir re-assembler le fichier dans l'ordre exact après tout envoi
                this.s3Handler.partETags.add(this.s3Handler.s3Client.uploadPart(uploadRequest).getPartETag());
            }
            catch(RuntimeException e) {    
                // A runtime failure aborts the entire multipart upload before it is rethrown;
                // buffer state is left unchanged.
                this.s3Handler.abortUpload();
                throw e;
            }
            bais.close();
            // Resetting the buffer and advancing the part number only after success keeps the part
            // numbers contiguous from 1.
            this.s3Handler.partBufferIndex = 0;
            this.s3Handler.partNumber ++;
        }
    
        @Override
        public void write(int byt) throws IOException {
    
            // Single-byte writes go straight into the buffer, and a full buffer is uploaded at
            // once, so each part except the last is at least MIN_PART_SIZE.
            this.s3Handler.partBuffer[this.s3Handler.partBufferIndex ++] = (byte)byt;
            if (this.s3Handler.partBufferIndex >= this.s3Handler.partBuffer.length) {
                this.flush();
            }
        }
    }

    protected S3_TYPE s3CloudType = null;

    protected String bucket = null;
    protected String filepath = null;
    protected AmazonS3 s3Client = null;
    
    protected String uploadId = null;

    /* Données à stocker selon la taille minimum d'une partie du fichier */
    protected byte[] partBuffer = new byte[MIN_PART_SIZE];
    /* Index courant dans le buffer */
    protected int partBufferIndex = 0;
    /* Numéro de la partie */
    protected int partNumber = 1;

    /* Tags de toutes les parties envoyées */
    protected List<PartETag> partETags = new ArrayList<PartETag>();

    public S3_TYPE getS3CloudType() {
        
        return this.s3CloudType;
    }

    protected S3OutputHandler() {

        // Intentionally left blank
    }

    /**
     * filepath null is treated as an empty path. The client is built before initCloudOutputHandler
     * creates the proxy stream.
     */
    protected final void initS3OutputHandler(AmazonS3ClientBuilder s3ClientBuilder, String bucket, String filepath, String name, Long totalSize) {

        if (s3ClientBuilder == null) {
            throw new IllegalArgumentException("Please specify a non-null S3 client builder!");
        }
        this.s3Client = s3ClientBuilder.build();
        this.bucket = bucket;
        this.filepath = (filepath == null ? "" : filepath);
        initCloudOutputHandler(CLOUD_TYPE.S3, name, totalSize);
        this.s3CloudType = S3_TYPE.GENERIC;
    }
    
    /**
     * Tries to abort the upload process 
     */
    protected void abortUpload() {
        
        this.s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(this.bucket, DataHandlerUtils.getS3FileKey(this.filepath, this.name), this.uploadId));
    }

    public S3OutputHandler(AmazonS3ClientBuilder s3ClientBuilder, String bucket, String filepath, String name, Long totalSize) throws IOException {

        this.initS3OutputHandler(s3ClientBuilder, bucket, filepath, name, totalSize);
    }

    public S3OutputHandler(AmazonS3ClientBuilder s3ClientBuilder, String bucket, String filepath, String name) throws IOException {

        this(s3ClientBuilder, bucket, filepath, name, null);
    }

    @Override
    protected CloudWriteProxyOutputStream getCloudUnderlyingProxyOutputStream() {

        return new S3WriteProxyOutputStream();
    }
    
    
    /**
     * Starts the multipart upload on the first write, so an unused handler never contacts S3.
     */
    @Override
    protected void initBeforeFirstWrite() throws IOException {

        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(this.bucket, DataHandlerUtils.getS3FileKey(this.filepath, this.name));
        this.uploadId = this.s3Client.initiateMultipartUpload(initRequest).getUploadId();
    }
    
    @Override
    protected void finalizeBeforeClosing() throws IOException {

        // Runs after the close-time flush has sent the last partial part; any runtime failure
        // aborts the upload. Nothing to complete if no write began an upload.
        if (this.uploadId == null) {
            return;
        }
        try {
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(this.bucket, DataHandlerUtils.getS3FileKey(this.filepath, this.name), this.uploadId, this.partETags);
            this.s3Client.completeMultipartUpload(compRequest);
        }
        catch(RuntimeException e) {    
            this.abortUpload();
            throw e;
        }
    }
}
