/*
 * Input held wholly in memory: the array is kept as given, its length becomes the total size, and
 * each stream request returns a fresh ByteArrayInputStream over it.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Input specialization wrapping a
 * byte array
 */
public class ByteInputHandler extends InputHandler {

	protected byte[] data = null;

	public ByteInputHandler(byte[] data, String name){
		if(data == null){
			throw new IllegalArgumentException("Please specify a non-null byte array!");
		}
		this.data = data;
		initDataHandler(DataHandler.DATA_TYPE.BYTE, name, (long)data.length);
	}

	public ByteInputHandler(byte[] data) {
		this(data, null);
	}

	@Override
	protected InputStream customGetInputAsNewStream() {
		// Every stream reads the same array, so changes to it after construction appear in later
		// streams.
		return new ByteArrayInputStream(data);
	}


}
