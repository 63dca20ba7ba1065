/*
 * Wraps a TCP socket as a byte-level channel. The constructor chain opens a socket on port 23
 * unless another port is given, and caches the socket's streams. read() pulls one byte at a time,
 * write() sends a whole buffer and flushes only when asked, and close() shuts both streams before
 * the socket.
 */
package zalmeno.dts.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Connection {

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	public static final int DEFAULT_PORT = 23;

	public Connection(String host) throws IOException {
		this(host, DEFAULT_PORT);
	}

	public Connection(String host, int port) throws IOException {
		this(new Socket(host, port));
	}

	public Connection(Socket socket) throws IOException {
		this.socket = socket;
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
	}

	public byte read() throws IOException {
		int res;
		// A -1 from the stream means end of input, so a frame cut short fails here instead of
		// returning a bogus byte.
		if ((res = inputStream.read()) == -1)
			throw new IOException("EOF reached.");
		if (res < 0 || res > 255)
			throw new IOException("Expected byte value; read " + res);
		// Values 128 to 255 come back negative; for example, 200 becomes -56.
		return (byte) res;
	}

	public void write(byte[] data) throws IOException {
		write(data, false);
	}

	public void write(byte[] data, boolean flush) throws IOException {
		outputStream.write(data);
		if (flush) outputStream.flush();
	}

	public void close() throws IOException {
		inputStream.close();
		outputStream.close();
		socket.close();
	}

}
