/*
 * OutputStream that silently discards every byte written and never throws; flush and close keep
 * OutputStream's no-op defaults.
 */
package it.sellatec.vol.volstream;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{

    @Override
    public void write(int b) throws IOException
    {

    }

    @Override
    public void write(byte[] b) throws IOException
    {

    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {

    }
}
