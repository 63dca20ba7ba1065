/*
 * Reads PEM text line by line through a BouncyCastle PemReader. Each body line is Base64-decoded
 * into a buffer, and the single-byte read serves that buffer one byte at a time. The array read
 * methods loop over that single-byte read. The decoded buffer and its index are state shared
 * across calls, so each decoded byte is returned exactly once, in order.
 */
package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Stream returning the Base64-decoded body of a PEM input, skipping header, footer and blank lines.
 */
public class PEMInputStream extends FilterInputStream {

    private PemReader pemReader;
    private byte[] decodedData = null;
    private int index = 0;

    public PEMInputStream(InputStream inputStream) {
        super(inputStream);
        pemReader = new PemReader(new InputStreamReader(inputStream));
    }

    @Override
    public int read() throws IOException {
        String line;
        // Refill when nothing is buffered yet or the byte at index was the last one. For a 3-byte
        // line, successive calls return indexes 0, 1 and 2, and the call made with index at 2
        // (length-1) reads a new line.
        if (decodedData == null || index >= (decodedData.length - 1)) {
            if ((line = pemReader.readLine()) == null) {
                return -1;
            }
            else {
                // Boundary lines starting with five dashes and blank lines carry no data, so the
                // method recurses to read the following line instead.
                if (line.startsWith("-----") || line.trim().equals("")) {
                    return read();
                }
                decodedData = Base64.decode(line);
                index = 0;
            }
        }
        else {
            // The index advances before the byte is returned, so it always points at the byte most
            // recently handed out.
            index++;
        }
        // The mask maps the byte to 0..255, so a decoded 0xFF is not mistaken for the -1
        // end-of-stream value.
        return (decodedData[index] & 0xff);
    }

    @Override
    public void close() throws IOException {

        // Both the reader and the wrapped stream are closed even if the first close fails; if both
        // fail, the second exception is the one thrown.
        IOException lastException = null;
        try {
            pemReader.close();
        }
        catch (IOException ioEx) {
            lastException = ioEx;
        }
        try {
            super.close();
        }
        catch (IOException ioEx) {
            lastException = ioEx;
        }

        if (lastException != null) {
            throw lastException;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        
        if (buffer == null) {
            throw new NullPointerException();
        }
        else if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        else if (length == 0) {
            return 0;
        }

        // This local shadows the field and counts the bytes copied into the buffer.
        int index = 0;
        int c1;
        if ((c1 = read()) == -1) {
            return -1;
        }
        buffer[offset] = (byte)c1;
        index++;
        // An IOException after the first byte ends the copy and returns the bytes already copied;
        // only the first read can propagate an error.
        try {
            while (index < length && (c1 = read()) != -1) {
                buffer[offset + index] = (byte)c1;
                index++;
            }
        }
        catch (IOException e) {}
        return index;        
    }
    
    
}
