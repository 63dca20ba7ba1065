package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for all output handlers: it enforces the optional size limit, counts written bytes and runs
 * lazy initialization before the first write.
 */
public abstract class OutputHandler extends DataHandler implements Closeable, Flushable {

    /**
     * Output stream delegating every call to the enclosing handler.
     */
    public class ProxyOutputStreamHandler extends OutputStream {
        
        private OutputHandler outputHandler;
        
        public ProxyOutputStreamHandler() {
            
            this.outputHandler = OutputHandler.this;
        }

        @Override
        public void close() throws IOException {
            
            this.outputHandler.close();
        }

        @Override
        public void flush() throws IOException {
            
            this.outputHandler.flush();
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            
            this.outputHandler.write(bytes, offset, length);
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            
            this.outputHandler.write(bytes);
        }

        @Override
        public void write(int b) throws IOException {
            
            this.outputHandler.write(b);
        }
    }
    
    /* Proxy output stream */
    protected ProxyOutputStreamHandler proxyOutputStream = null;

    /* Actual underlying output stream */
    protected OutputStream outputStream = null;

    /* Tells if this handler has been initialized or not */
    protected boolean isInit = false;
    
    /* Actual size written */
    protected Long writtenSize = 0L;

    /* Tells if the stream has been closed or not */
    protected boolean closed = false;
    
    public Long getWrittenSize() {
        
        return writtenSize;
    }

    public boolean isSizeConstrained() {
        
        if (this.totalSize != null) {
            return true;
        }
        return false;
    }

    public boolean isFull() {
        
        // totalSize is an upper limit; writtenSize never goes past it because writes that would
        // exceed it are rejected first.
        if (this.totalSize != null && this.writtenSize >= this.totalSize) {
            return true;
        }
        return false;
    }

    public void write(int b) throws IOException {

        // The size check runs before initialization, so a write that is too large fails without
        // starting, for example, a remote upload.
        throwExIfNecessary(1);
        this.initIfNeeded();
        this.outputStream.write(b);
        this.writtenSize ++;
    }

    public void write(byte[] b) throws IOException {

        // A null array throws NullPointerException here, before anything is written.
        throwExIfNecessary(b.length);
        this.initIfNeeded();
        this.outputStream.write(b);
        this.writtenSize += b.length;
    }

    public void write(byte[] b, int off, int len) throws IOException {

        throwExIfNecessary(len);
        this.initIfNeeded();
        this.outputStream.write(b, off, len);
        this.writtenSize += len;
    }

    private void initIfNeeded() throws IOException {

        if(!this.isInit) {
            // The flag is set before the hook runs, so an initialization that fails is not tried
            // again on the next write.
            this.isInit = true;
            this.initBeforeFirstWrite();
        }
    }

    /**
     * Initialise la sortie avant l'écriture du premier octet, ceci pour pallier le déclenchement d'erreur uniqument au moment de l'écriture:
     * garanti que l'exception est déclenchée à partir du moment où on essaie d'écrire quelque chose.
     * Cela vaut surtout pour les handlers dont l'initialisation nécessite l'appel à des API tierces qui peuvent déclencher une exception.
     * Toutes ces exceptions sont déclenchées à l'initialisation.
     * 
     * @throws IOException
     */
    protected void initBeforeFirstWrite() throws IOException {

        // Intentionally left blank
    }

    protected void finalizeBeforeClosing() throws IOException {

        // Intentionally left blank
    }

    protected void throwExIfNecessary(int newSize) throws IOException {

        // With totalSize 10 and writtenSize 8, writing 3 bytes fails (8+3 > 10) and writing 2
        // bytes succeeds.
        if (this.totalSize != null && (this.writtenSize + newSize) > this.totalSize) {
                throw new IOException("Unable to write " + newSize + " byte(s) because specified final size is " + this.totalSize + " and actual written size is " + this.writtenSize + ".");
        }
    }

    /**
     * Return the current stream as a normal output stream.
     * 
     * @return An output stream representing the same handler.
     */
    public OutputStream getAsOutputStream() throws IOException {
        
        if (!this.closed) {
            
            if (this.proxyOutputStream == null) {
                this.proxyOutputStream = new ProxyOutputStreamHandler();
            }
            return this.proxyOutputStream;
        }
        throw new IOException("Handler is Closed");
    }

    @Override
    public void flush() throws IOException {
        
        if (this.outputStream != null) {
            this.outputStream.flush();
        }
    }

    @Override
    public void close() throws IOException {

        if (!this.closed) {
    
            // The flush comes before finalization, so any buffered data reaches the underlying
            // stream before the last step, such as completing an S3 upload.
            this.flush();
            // Possiblement lancer la dernière étape de mise à jour
            this.finalizeBeforeClosing();
            // Close everything
            Util.closeQuietly(this.outputStream);
            this.proxyOutputStream = null;
            // The handler is marked closed only after finalization succeeds, so a failing
            // finalizeBeforeClosing leaves it unclosed and a later close runs it again.
            this.closed = true;
        }
    }
}
