package zalmeno.dts.util;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * Frame format: 4-byte big-endian length, 1 flag byte, then data; the length counts the flag plus
 * the data.
 */
public class DTMProtocol
{
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * The data field.
	 */
	private byte[] data;
	/**
	 * The flag field.
	 */
	private byte flag;

	/**
	 * Create a new empty protocol object.
	 */
	public DTMProtocol()
	{}

	/**
	 * Create a new protocol object with given data and flag.
	 * @param data The data field.
	 * @param flag The flag field.
	 * @throws DTMPException If the given data is null.
	 */
	public DTMProtocol(byte[] data, byte flag) throws DTMPException
	{
		super();

		// The flag is set before validation, so it is assigned even when construction fails.
		this.flag = flag;

		if (data == null)
			throw new DTMPException("Expected a value");

		// Copies the input so later changes to the caller's array do not alter the frame.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);

	}

	/**
	 * Read a DTMP protocol frame from the given connection.
	 * @param c The connection which will be used to read the frame.
	 * @throws IOException If some error occurs during the network communication.
	 * @throws DTMPException If the received frame is invalid.
	 */
	public void read(final Connection c) throws IOException, DTMPException, CapiException
	{
	    // No length or flag checks are applied on this path.
	    readPdu(false, c, 0, 0, 0);
	}

	/**
	 * Read a DTMP protocol frame from the given connection.
	 * This frame is checked that its total length fits between two values.
	 * @param c The connection which will be used to read the frame.
	 * @param minLength The minimum acceptable length of the frame.
	 * @param maxLength The maximum acceptable length of the frame.
	 * @throws IOException If some error occurs during the network communication.
	 * @throws DTMPException If the received frame is invalid.
	 */
	public void readPDUZero(final Connection c, final int minLength, final int maxLength, final int defaultflag) throws IOException,
	DTMPException, CapiException
	{
	    readPdu(true, c, minLength, maxLength, defaultflag);
	}

	/**
	 * Get the content of the data field.
	 * @return The data field of the frame.
	 */
	public byte[] getData()
	{
		return this.data;
	}

	/**
	 * Set the flag field of the frame.
	 * @param flag The flag to set.
	 */
	public void setFlag(final byte flag) {
		this.flag = flag;
	}

	/**
	 * Get the flag field of the frame.
	 * @return The flag field of the frame.
	 */
	public byte getFlag() {
		return this.flag;
	}

	/**
	 * Set the data field of the frame.
	 * @param data The data to set.
	 */
	public void setData(final byte[] data) {
		// Copies the input into a new array, replacing the current data; data must not be null.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	/**
	 * Return a byte array representation of the frame.
	 * @return The byte array containing the frame.
	 */
	public byte[] toByteArray()
	{
		// Returns null only for an object built with the empty constructor.
		if (this.data == null) return null;

		// Length includes the flag byte; for 3 data bytes the header is 00 00 00 04.
		int length = this.data.length + 1;
		final byte[] ret = new byte[4];
		for (int i = 3; i >= 0; i--) {
			ret[i] = (byte) length;
			length >>>= 8;
		}

		length = ret.length;

		// Total size is 4 header bytes plus 1 flag byte plus data; 3 data bytes give 8.
		byte[] PKIMessage = new byte[ length + 1 + this.data.length];

		// copy header
		System.arraycopy(ret,0,PKIMessage,0,ret.length);

		// copy flag
		PKIMessage[ret.length] = this.flag;

		// then data
		System.arraycopy(this.data,0,PKIMessage,ret.length + 1, this.data.length);
		return PKIMessage;
	}

	/**
	 * Return a string representation of the frame
	 * @return The string representation.
	 */
	public String toString()
	{
		// Returns null for an object built with the empty constructor, because toByteArray returns
		// null.
		return new String(this.toByteArray());
	}

	/**
	 * Parse the byte array containing the length of the frame
	 * and return the total frame length.
	 * @param buf The buffer containing the length of the frame.
	 * @return The total length of the frame.
	 */
	private static int decodeLength(final byte[] buf)
	{
		int retval = 0;

		for (int i = 0; i < 4; i++) {
			retval |= (buf[i] & 0xFF) << ((3 - i) << 3);
		}
		return retval;
	}

	/**
	 * Read a DTMP protocol frame from the given connection.
	 * @param checkLength If <code>true</code> then the frame length is checked to fit between
	 * the given two values.
	 * @param c The connection which will be used to read the frame.
	 * @param minLength The minimum acceptable length of the frame.
	 * @param maxLength The maximum acceptable length of the frame.
	 * @param flagValue The non-zero flag value accepted when checking is enabled.
	 * @throws IOException If some error occurs during the network communication.
	 * @throws DTMPException If the received frame is invalid.
	 */
	private void readPdu(final boolean checkLength, final Connection c, final int minLength, final int maxLength,
                         final int flagValue)
	throws IOException, DTMPException, CapiException
	{
		/*
		 * reads the first 4 bytes - the PDU_Length
		 */
		final byte[] b = new byte[4];

		for (int i = 0; i < 4; i++)
			b[i] = c.read();

		int toRead = decodeLength(b);
		logger.debug("toRead= " + toRead);

		// Rejects zero and negative lengths, since a frame needs at least the flag byte.
		if (toRead < 1)
		{
			throw new DTMPException("PKI length:" + toRead + " invalid");
		}

		// Bounds apply to the length field, which includes the flag, not to the data alone.
		if (checkLength)
		{
			if (toRead < minLength)
			{
				throw new DTMPException("PKI length:" + toRead + " less than " + minLength);
			}
			if (toRead > maxLength)
			{
				throw new DTMPException("PKI length:" + toRead + " greater than " + maxLength);
			}
		}

		/*
		 * taking care of the flag
		 */

		this.flag = c.read();
		// The flag has been consumed, so the remainder is pure data.
		toRead--;

		logger.debug("flag=" + this.flag + " toRead= " + toRead);

		// With checking on, only 0 or the caller's flag are accepted; without checking, any flag
		// passes.
		if (checkLength && (this.flag != 0) && (this.flag != (byte) flagValue))
		{
			throw new DTMPException("PKI flag invalid:" + this.flag);
		}

		/*
		 * then the data field
		 */
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// Reads byte by byte until exactly the declared count arrives; a short stream ends in an
		// EOF IOException.
		for (int i = 0; i < toRead; i++)
			buffer.write(c.read());

		this.data = buffer.toByteArray();

		// With debug logging on, every frame is written to fixed files in the working directory,
		// overwriting earlier ones.
		if(logger.isDebugEnabled())
		{
			String output = "./readpdudata.der";
			logger.debug("saving to file " + output);
			Util.saveToFile(this.data,output);

			output = "./alldata.der";
			logger.debug("saving to file " + output);
			// save header + flag
			byte[] totalData = new byte[4 + 1 + this.data.length];
			System.arraycopy(b,0,totalData,0,b.length);
			totalData[4] = this.flag; // set flag
			System.arraycopy(this.data,0,totalData,5,this.data.length);
			Util.saveToFile(totalData,output);
		}

	}
}
