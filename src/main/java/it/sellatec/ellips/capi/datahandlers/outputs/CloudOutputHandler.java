package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for handlers that write to remote storage through a proxy output stream.
 */
public abstract class CloudOutputHandler extends OutputHandler {

    /**
     * 
     * a class representing a proxy output stream towards a cloud-based storage service
     * 
     */
    protected abstract class CloudWriteProxyOutputStream extends OutputStream {
  
        @Override
        public abstract void flush() throws IOException;
    
        @Override
        public abstract void write(int byt) throws IOException;
    }

    protected CLOUD_TYPE cloudType = null;
    
    /**
     * Returns the type of cloud it applies to.
     * 
     * @return The cloud type this handler applies to. 
     * @see it.sellatec.ellips.capi.datahandlers.DataHandler.CLOUD_TYPE
     */
    public CLOUD_TYPE getCloudType() {
        
        return this.cloudType;
    }

    protected CloudOutputHandler() {

        // Intentionally left blank
    }
    
    /**
     * The proxy stream is created before initDataHandler. Subclasses must set up the state that
     * their getCloudUnderlyingProxyOutputStream needs before calling this.
     */
    protected final void initCloudOutputHandler(CLOUD_TYPE cloudType, String name, Long totalSize) {
        
        if (cloudType == null) {
            throw new IllegalArgumentException("Please specify a cloud type!");
        }
        this.outputStream = this.getCloudUnderlyingProxyOutputStream();
        initDataHandler(DATA_TYPE.CLOUD, name, totalSize);
        this.cloudType = cloudType;
    }
    
    /**
     * Gets the internal proxy output stream
     * 
     * @return The proxy output stream towards the remote cloud service
     */
    protected abstract CloudWriteProxyOutputStream getCloudUnderlyingProxyOutputStream();
}
