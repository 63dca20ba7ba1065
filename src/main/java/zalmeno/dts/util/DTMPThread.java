/*
 * Runs one request-response exchange on a daemon thread. run() opens a Connection, sends the
 * request bytes as a frame with flag 0, then reads the reply frame and keeps its flag and payload.
 * run() never throws; it stores each failure in one of three fields. getData() rethrows the first
 * non-null failure in the order I/O, protocol, Capi, and otherwise returns the payload. Call
 * getData() only after the thread has finished, because responseData stays null until run() sets
 * it.
 */
package zalmeno.dts.util;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;

public class DTMPThread extends Thread
{
	private String host;
	private int port;

	private byte[] requestData = null;
	private byte[] responseData = null;

	private byte flag;

	private IOException ioException = null;
	private DTMPException dtmpException = null;
	private CapiException capiException = null;



	/**
	 * Despite its name, the third argument becomes the request payload through setData.
	 */
	public DTMPThread(String host, int port, byte[] responseData) {
		super();
		this.host = host;
		this.port = port;
		setData(responseData);
        // As a daemon thread, it does not keep the JVM alive if the exchange hangs.
        setDaemon(true);
	}

	/* Helpers */
	public void setData(byte[] data) { this.requestData = data; }

	public void run()
	{
		DTMProtocol p = null;
		Connection c = null;
        try
        {
		    byte[] data = this.requestData;
		    DTMPThread parent = this;

		    try {
                c = new Connection(host, port);

                p = new DTMProtocol(data,(byte)0);
                c.write(p.toByteArray(),true);

                p.read(c);

                /*
                 * We have here the response.
                 * Get data field.
                 */
                this.flag = p.getFlag();
                this.responseData = p.getData();

                /*
                 * Check the flag value; if it indicates an error,
                 * raise an exception
                 */
                if (this.flag == 6)
                    throw new DTMPException(new String(this.responseData));
		    }
		    catch (final ConnectException e) {
		        parent.ioException = new IOException("Connection refused: " + host + ":" + port);
		    }
		    catch (final SocketException e) {
                parent.ioException = new IOException("Connection refused: " + host + ":" + port);
		    }
		    catch (final IOException e) {
                parent.ioException = e;
		    }
		    catch (final DTMPException e) {
		        parent.dtmpException = e;
		    }
		    catch (final CapiException e) {
		        parent.capiException = e;
		    }
		    finally {
		        // An IOException from close() escapes the inner try and is dropped by the outer
		        // catch, so any failure recorded earlier is kept.
		        if (c != null) c.close();
		    }
		    return;
        }
        catch(IOException e)
        {
            return;
        }
	}

	public byte[] getData() throws DTMPException, IOException, CapiException {
	    if (this.ioException != null) throw this.ioException;
	    if (this.dtmpException != null) throw this.dtmpException;
	    if (this.capiException != null) throw this.capiException;
		return this.responseData;
	}
}
