/*
 * Encodes the bytes of the wrapped stream as base64 characters, returning one character per call
 * to read. Input bytes enter bitBuffer eight bits at a time. Each read takes the top six bits,
 * maps them through EncodeLookUp and shifts them out. At the end of input, any leftover bits are
 * written out filled with zeros, and '=' characters follow until charCount is a multiple of four.
 */
package it.sellatec.ellips.capi.core;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that encodes the bytes of the underlying stream to base64
 */
public class Base64EncoderInputStream extends FilterInputStream {
	/**
	 * Indexed by a 6-bit value from 0 to 63, giving the character code written for it.
	 */
	public static final int[] EncodeLookUp = { 65, 66, 67, 68, 69, 70, 71, 72,
			73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89,
			90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109,
			110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
			48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };
	/**
	 * bitCount is the number of unread bits in bitBuffer and goes to zero or below once the last
	 * partial sextet has been written; charCount counts every character returned, padding
	 * included.
	 */
	private int bitCount;
	private int charCount;
	private int bitBuffer;
	private int sextet;
	private InputStream bufferedIn = null;

	public Base64EncoderInputStream(InputStream inp)
			throws java.io.IOException {
		super(inp);
		bitCount = charCount = 0;
		bufferedIn = new BufferedInputStream(inp, 4096);
	}

	public int read() throws java.io.IOException {
		// For example, with bitCount 0 and input byte 77, bitBuffer becomes 77<<8, the sextet
		// (bitBuffer>>10)&63 is 19, and 2 bits are left for the next call.
		if (bitCount < 6) {
			sextet = bufferedIn.read();

			if (sextet < 0) {
				// With 1 to 5 bits left, the code falls through and writes them out filled with
				// zero bits; the multiplication by zero adds nothing to '=' but still advances
				// charCount.
				if (bitCount <= 0) {
					// pad with '=' until the output length is a multiple of 4
					return (charCount & 3) == 0 ? sextet : '='
							+ (0 * charCount++);
				}
			}

			else {
				bitBuffer |= sextet << (8 - bitCount);
				bitCount += 8;
			}
		}

		sextet = (bitBuffer >> 10) & 63;
		// Bits shifted above bit 15 stay in bitBuffer but are removed by the & 63 on later reads.
		bitBuffer <<= 6;
		bitCount -= 6;
		charCount++;

		return (EncodeLookUp[sextet]);
	}

	public int read(byte b[]) throws java.io.IOException {
		return (read(b, 0, b.length));
	}

	/**
	 * Fills b with encoded characters and returns -1 only when none could be produced.
	 */
	public int read(byte b[], int off, int len) throws java.io.IOException {
		int count = 0;
		int ich = 0;

		while (ich < len) {
			if ((sextet = read()) < 0) {
				if (count == 0)
					return -1;
				break;
			}

			if (sextet > 127)
				b[off + ich] = (byte) (sextet - 256);
			else
				b[off + ich] = (byte) sextet;
			count++;
			ich++;
		}

		return count;
	}

	public int available() throws java.io.IOException {
		// Counts the unread source bytes, plus one if a complete sextet is already held in
		// bitBuffer.
		return (bufferedIn.available() + ((bitCount >= 6) ? 1 : 0));
	}

	public void close() throws java.io.IOException {
		bufferedIn.close();
	}

	public boolean markSupported() {
		return (false);
	}

	public long skip(long n) throws java.io.IOException {
		long ich = 0L;
		long chv;

		while (ich < n) {
			if ((chv = read()) < 0)
				break;
			ich++;
		}

		return ich;
	}
}
