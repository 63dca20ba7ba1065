/*
 * Decodes base64 text read from the wrapped stream into bytes, handing out one byte per call to
 * read. Each refill pulls four alphabet characters from a 4096-byte buffered view of the source
 * and turns them into one to three bytes in decoded. Later calls hand those bytes out until
 * decodedCount reaches zero. The static decodeTable maps each character code to its 6-bit value,
 * or to -1 when the character is not in the alphabet.
 */
package it.sellatec.ellips.capi.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64DecoderInputStream extends FilterInputStream {
	private InputStream bufferedIn;
	/**
	 * Holds the bytes from the last group of four characters; decodedPos is the next one to
	 * return.
	 */
	private int[] decoded = new int[3];
	private int decodedPos;
	private int decodedCount;
	private int[] quad = new int[4];

	private static final int[] decodeTable = new int[256];

	static {
		char ch;
		int index = 0;

		// Every code starts at -1, so line breaks, whitespace and '=' read as non-alphabet; the
		// loops that follow number A to Z, a to z and 0 to 9 from 0 to 61.
		for (ch = 0; ch < 256; ch++)
			decodeTable[ch] = -1;
		for (ch = 'A'; ch <= 'Z'; ch++)
			decodeTable[ch] = index++;
		for (ch = 'a'; ch <= 'z'; ch++)
			decodeTable[ch] = index++;
		for (ch = '0'; ch <= '9'; ch++)
			decodeTable[ch] = index++;
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}

	public Base64DecoderInputStream(InputStream inp) {
		super(inp);
		bufferedIn = new BufferedInputStream(inp, 4096);
	}

	/**
	 * Each decoded byte becomes one char, so byte values from 128 to 255 appear as those char
	 * codes and are not interpreted through any charset.
	 */
	public static String decode(String inputStr) throws java.io.IOException {
		Base64DecoderInputStream bis = new Base64DecoderInputStream(
				new ByteArrayInputStream(inputStr.getBytes()));

		try {
			int char1;
			StringBuffer retBuffer = new StringBuffer();

			while ((char1 = bis.read()) != -1) {
				retBuffer.append((char) char1);
			}
			return retBuffer.toString();
		}

		finally {
			bis.close();
		}
	}

	public int read() throws java.io.IOException {
		int chv;

		if (decodedCount == 0) {
			int chadded;

			for (chadded = 0; chadded < 4;) {
				if ((chv = bufferedIn.read()) == -1) {
					// If the current group has no characters yet, the stream reports end with -1;
					// a partly filled group raises an IOException instead.
					if (chadded % 4 != 0)
						throw new java.io.IOException(
								"InputStream did not end on a multiple of 4 bytes");
					else if (chadded == 0)
						return -1;
					else
						break;
				}

				quad[chadded] = decodeTable[chv];
				// characters outside the alphabet (except padding) are skipped
				if (quad[chadded] == -1 && chv != '=')
					continue;
				chadded++;
			}

			// For example, quad 19, 22, 4, -1 gives a first byte of 19<<2 | 22>>4 = 77 and a
			// second of (22<<4 & 0xf0) | 4>>2 = 97; the -1 in quad[3] stops a third byte.
			decoded[decodedCount++] = (quad[0] << 2) & 0xfc
					| (quad[1] >> 4) & 0x03;

			if (quad[2] != -1) {
				decoded[decodedCount++] = (quad[1] << 4) & 0xf0
						| (quad[2] >> 2) & 0x0f;
				if (quad[3] != -1)
					decoded[decodedCount++] = (quad[2] << 6) & 0xc0
							| (quad[3] & 0x3f);
			}
			decodedPos = 0;
		}

		// decodedCount counts the bytes still owed from the current group, so it drops by one each
		// time a byte is handed out.
		decodedCount--;

		return decoded[decodedPos++];
	}

	public int read(byte[] b, int off, int len) throws java.io.IOException {
		if (len == 0)
			return 0;
		int n = 0;
		int c;
		while (n < len && (c = read()) != -1)
			b[off + n++] = (byte) c;
		// -1 is returned only when not a single byte could be read.
		return n == 0 ? -1 : n;
	}

	/**
	 * Skipped bytes are fully decoded and discarded, so skipping costs as much as reading.
	 */
	public long skip(long n) throws java.io.IOException {
		long skipped = 0;
		while (skipped < n && read() != -1)
			skipped++;
		return skipped;
	}
}
