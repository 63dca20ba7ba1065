/*
 * Gives access to the local File behind a handler.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.File;

public interface FileHandler {
	File getFile();
}
