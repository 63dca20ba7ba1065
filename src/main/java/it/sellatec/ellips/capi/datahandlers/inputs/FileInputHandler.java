/*
 * Input backed by an existing regular file. The constructor checks that the file is non-null,
 * exists and is not a directory. It records the file's length as total size and its file name as
 * the default name. Each stream request opens a new buffered FileInputStream.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Input specialization capable of reading
 * from a local resource filesystem
 */

public class FileInputHandler extends InputHandler implements FileHandler {

	protected File file;

	public FileInputHandler(File file, String name) throws FileNotFoundException {

		if(file == null){
			throw new IllegalArgumentException("Please specify a non-null file!");
		}

		if(!file.exists()){
			throw new FileNotFoundException("The specified file [" + file.getAbsolutePath() + "] doesn't exist!");
		}

		if(file.isDirectory()){
			throw new IllegalArgumentException("The specified file [" + file.getAbsolutePath() + "] is a directory!");
		}

		this.file = file;
		// The length is read once here, so a 2048-byte file gives a total size of 2048.
		initDataHandler(DataHandler.DATA_TYPE.FILE, name != null ? name : file.getName(), file.length());

	}

	public FileInputHandler(File file) throws FileNotFoundException {
		this(file, null);
	}

	@Override
	protected InputStream customGetInputAsNewStream() {
		BufferedInputStream bis = null;
		try {
			// Each call opens its own file stream, closed by the caller or, when tracked, by
			// close().
			bis = new BufferedInputStream( new FileInputStream(file) );
		} catch (FileNotFoundException e) {
			/* existence is checked in the constructor; a missing file yields null */
		}
		return bis;
	}

	@Override
	public File getFile(){ return file; }

}
