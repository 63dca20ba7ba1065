package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.http.util.CacheOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream copying into a cache all it reads from a one-shot stream, so that the data can be
 * read again, as many times as wanted, through slave streams. The source is read only as far as
 * the readers need, and is closed when its end is reached.
 */
public class ClonerInputStream extends InputStream {

	private final InputStream master;
	private final CacheOutputStream cache;
	private boolean eof = false;

	public ClonerInputStream(InputStream master, CacheOutputStream cache) {
		this.master = master;
		this.cache = cache;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int n;
		// A single-byte read must return a byte or -1 and never 0, so a zero-length chunk from the
		// source is simply read again.
		while ((n = read(b, 0, 1)) == 0)
			;
		return n < 0 ? -1 : b[0] & 0xff;
	}

	/**
	 * Synchronized on the cloner, the same lock the slaves take, so a source read and its cache
	 * write are never interleaved with another reader's.
	 */
	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		// Once the end is seen the source is already closed and is never read again.
		if (eof)
			return -1;
		int n = master.read(b, off, len);
		if (n < 0) {
			eof = true;
			master.close();
		} else {
			// Every chunk is appended to the cache, including chunks read directly through this
			// stream, so slaves can read them later.
			cache.write(b, off, n);
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		master.close();
	}

	/**
	 * A new stream over all the data, from its first byte: it reads the cache, and the source
	 * through this stream where the cache ends.
	 */
	public InputStream getSlaveInputStream(CacheOutputStream cache) throws IOException {
		return new SlaveInputStream(cache);
	}

	private class SlaveInputStream extends InputStream {

		private final CacheOutputStream slaveCache;
		/**
		 * Offset of this slave in its cache, advanced by the bytes it has returned.
		 */
		private long pos = 0;
		private boolean closed = false;

		SlaveInputStream(CacheOutputStream slaveCache) {
			this.slaveCache = slaveCache;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			int n;
			while ((n = read(b, 0, 1)) == 0)
				;
			return n < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (closed)
				throw new IOException("Stream closed");
			if (len == 0)
				return 0;
			synchronized (ClonerInputStream.this) {
				int n;
				while ((n = slaveCache.read(pos, b, off, len)) < 0) {
					// the cache is behind: pull more of the source through the cloner
					if (ClonerInputStream.this.read(new byte[Math.max(len, 8192)]) < 0)
						return -1;
				}
				pos += n;
				return n;
			}
		}

		@Override
		public void close() {
			// Only this slave is marked closed; the cloner, its source and the cache stay open.
			closed = true;
		}
	}
}
