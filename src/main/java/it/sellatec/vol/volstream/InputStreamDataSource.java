/*
 * Exposes a caller-supplied InputStream as a read-only javax.activation DataSource with a given
 * content type and optional name.
 */
package it.sellatec.vol.volstream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class InputStreamDataSource implements DataSource
{
    private String contentType;
    private InputStream stream;
    private String name;


    public InputStreamDataSource(InputStream stream, String contentType)
    {
        // name stays null with this constructor.
        this.stream = stream;
        this.contentType = contentType;

    }

    public InputStreamDataSource(InputStream stream, String contentType, String name)
    {
        this.stream = stream;
        this.contentType = contentType;
        this.name=name;

    }

    @Override
    public String getContentType()
    {
        return this.contentType;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // Returns the same stream object on every call, so data read through one call is gone for
        // later callers.
        return this.stream;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // Writing is not supported; this throws an unchecked exception rather than the declared
        // IOException.
        throw new UnsupportedOperationException();
    }

}
