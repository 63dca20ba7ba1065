package it.sellatec.ellips.capi.http.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Output stream keeping all that is written so that it can be read back at any position: in
 * memory up to MEMORY_LIMIT bytes, then in a temporary file deleted by close().
 */
public class CacheOutputStream extends OutputStream {

	/**
	 * 4 MiB (4,194,304 bytes); the in-memory buffer never grows past it.
	 */
	public static final int MEMORY_LIMIT = 4 * 1024 * 1024;

	private byte[] buffer = new byte[8192];
	private long size = 0;
	private File file = null;
	private RandomAccessFile raf = null;
	private boolean closed = false;

	/**
	 * The cache to read back from, this very stream.
	 */
	public CacheOutputStream getCache() {
		return this;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("Cache is closed");
		// A write that would pass the limit first moves the buffered bytes to a temporary file;
		// from then on everything goes to the file.
		if (raf == null && size + len > MEMORY_LIMIT) {
			file = File.createTempFile("cache_", ".tmp");
			file.deleteOnExit();
			raf = new RandomAccessFile(file, "rw");
			raf.write(buffer, 0, (int) size);
			buffer = null;
		}
		if (raf != null) {
			// Reads move the file pointer, so each write seeks back to the end.
			raf.seek(size);
			raf.write(b, off, len);
		} else {
			// Doubles, at least to size + len, at most to MEMORY_LIMIT: 8000 bytes used of 8192
			// plus 500 more grows the buffer to 16384.
			if (size + len > buffer.length)
				buffer = Arrays.copyOf(buffer, (int) Math.min(MEMORY_LIMIT, Math.max(buffer.length * 2L, size + len)));
			System.arraycopy(b, off, buffer, (int) size, len);
		}
		size += len;
	}

	/**
	 * Number of bytes written so far.
	 */
	public synchronized long size() {
		return size;
	}

	/**
	 * Reads up to len cached bytes from position pos.
	 * @return the number of bytes read, -1 when pos is at or after the end of the cache
	 */
	public synchronized int read(long pos, byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("Cache is closed");
		if (pos >= size)
			return -1;
		int n = (int) Math.min(len, size - pos);
		if (raf != null) {
			raf.seek(pos);
			raf.readFully(b, off, n);
		} else {
			System.arraycopy(buffer, (int) pos, b, off, n);
		}
		return n;
	}

	/**
	 * Frees the cache and deletes its temporary file.
	 */
	@Override
	public synchronized void close() throws IOException {
		// A repeated close does nothing.
		if (closed)
			return;
		closed = true;
		buffer = null;
		if (raf != null) {
			raf.close();
			file.delete();
		}
	}
}
