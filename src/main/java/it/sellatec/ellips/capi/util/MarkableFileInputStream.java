/*
 * Wraps a file stream so that mark and reset work by saving and restoring the position of the
 * file's channel, which lets the stream be reread from a mark without buffering.
 */
package it.sellatec.ellips.capi.util;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MarkableFileInputStream extends FilterInputStream {
    private FileChannel channel;
    private long markPosition = 0L;

    public MarkableFileInputStream(FileInputStream fis) {
        super(fis);
        channel = fis.getChannel();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            markPosition = channel.position();
        } catch (IOException ex) {
            markPosition = -1L;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        // With no mark set yet, the saved position starts at 0, so reset rewinds to the start of
        // the file.
        if (markPosition == -1L) {
            throw new IOException("not marked");
        }

        channel.position(markPosition);
    }
}
