/*
 * Output handler that gathers all written bytes in memory; getData returns a copy of everything
 * written so far.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.ByteArrayOutputStream;

public class ByteOutputHandler extends OutputHandler {

    public ByteOutputHandler(String name, Long totalSize) {
        initDataHandler(DATA_TYPE.BYTE, name, totalSize);
        this.outputStream = new ByteArrayOutputStream();
    }

    public ByteOutputHandler(String name) {
        this(name, null);
    }

    /**
     * Creates an unnamed handler with no size limit.
     */
    public ByteOutputHandler() {
        this(null);
    }

    public byte[] getData() {
        return ((ByteArrayOutputStream)this.outputStream).toByteArray();
    }
}
