/*
 * Input backed by a temporary file that is deleted when the handler closes, unless
 * setDeleteOnClose(false) is called first. It either creates a new empty temp file through
 * TmpFileUtils or adopts an existing regular file. Each read opens a fresh buffered stream. Total
 * size is the file length at construction.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.util.TmpFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input specialization capable of reading
 * from a temporary local resource filesystem
 * And deleting it on close
 */

public class TempFileInputHandler extends InputHandler implements FileHandler {

	private File file;
	protected boolean deleteOnClose = true;

	public TempFileInputHandler() throws FileNotFoundException, IOException {
		// Both no-argument style constructors make a new empty temp file; the second one names it
		// with the given prefix and suffix.
		file = TmpFileUtils.createTempFile("handler", ".tmp");
		// A freshly created temp file is empty, so the total size recorded here is 0.
		initDataHandler(DataHandler.DATA_TYPE.FILE, name != null ? name : file.getName(), file.length());
	}

	public TempFileInputHandler(String s, String s1) throws FileNotFoundException, IOException {
		file = TmpFileUtils.createTempFile(s, s1);
		initDataHandler(DataHandler.DATA_TYPE.FILE, name != null ? name : file.getName(), file.length());
	}

	/**
	 * An adopted file is deleted on close by default, just like a created one.
	 */
	public TempFileInputHandler(File file) throws FileNotFoundException {

		this.file = file;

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
		// Length taken at this moment, for example 512 for a 512-byte file.
		initDataHandler(DataHandler.DATA_TYPE.FILE, name != null ? name : file.getName(), file.length());

	}

	@Override
	protected InputStream customGetInputAsNewStream() {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream( new FileInputStream(file) );
		} catch (FileNotFoundException e) {
			/* a missing file yields null */
		}
		// Null when the file is missing, for instance after deletion on close.
		return bis;
	}

	@Override
	public File getFile(){ return file; }

	public void setDeleteOnClose(boolean deleteOnClose) throws IOException { this.deleteOnClose = deleteOnClose; }

	@Override
	public void close() {
		// super.close() sets closed, so a second call skips everything and deletion happens at
		// most once.
		if(!closed) {
			try {
				super.close();
			} catch (Throwable ex) {
				// The file is still deleted when closing tracked streams fails, and the failure is
				// rethrown.
				if (deleteOnClose) {
					file.delete();
				}
				throw ex;
			}
			if (deleteOnClose) {
				file.delete();
			}
		}
	}

}
