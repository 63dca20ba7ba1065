/*
 * Output handler that writes to an output stream supplied by the caller, with an optional name and
 * size limit. Subclasses can use the protected no-argument constructor with
 * initStreamOutputHandler to provide the stream after construction.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.IOException;
import java.io.OutputStream;

public class StreamOutputHandler extends OutputHandler {

    protected final void initStreamOutputHandler(OutputStream outputStream, String name, Long totalSize, boolean allowNull) throws IOException {

        // The allowNull flag lets subclasses start without a stream. The public constructors
        // always pass false, so a null stream is rejected there with IllegalArgumentException.
        if (!allowNull && outputStream == null) {
            throw new IllegalArgumentException("Please specify a non-null stream!");
        }
        initDataHandler(DATA_TYPE.STREAM, name, totalSize);
        this.outputStream = outputStream;
    }
    
    protected final void initStreamOutputHandler(OutputStream outputStream, String name, Long totalSize) throws IOException {

        initStreamOutputHandler(outputStream, name, totalSize, false);
    }

    protected StreamOutputHandler() {

        // Intentionally left blank
    }

    public StreamOutputHandler(OutputStream outputStream, String name, Long totalSize) throws IOException {
        
        initStreamOutputHandler(outputStream, name, totalSize);
    }

    public StreamOutputHandler(OutputStream outputStream, String name) throws IOException {

        this(outputStream, name, null);
    }

    /**
     * Creates a handler with no name and no size limit.
     */
    public StreamOutputHandler(OutputStream outputStream) throws IOException {

        this(outputStream, null);
    }
}
