/*
 * java.io.File subclass whose delete, when it succeeds, drops its absolute path from the temporary
 * files registered in TmpFileUtils, so later cleanup does not try that path again.
 */
package it.sellatec.ellips.util;

import java.net.URI;

public class File 
       extends java.io.File {

	public File(String arg0) {
		super(arg0);
	}

	public File(String arg0, String arg1) {
		super(arg0, arg1);
	}

	public File(java.io.File arg0, String arg1) {
		super(arg0, arg1);
	}

	public File(URI arg0) {
		super(arg0);
	}

	@Override
	public boolean delete() {
		boolean result = false;
		if ((result = super.delete())) {
			TmpFileUtils.unregisterTmpFile(this);
		}
		return result;
	}
	
}
