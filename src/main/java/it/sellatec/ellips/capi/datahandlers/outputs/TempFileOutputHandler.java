/*
 * Output handler that writes to a temporary file through a buffered stream opened at construction.
 * The file is either created through TmpFileUtils from a prefix and suffix, or given by the
 * caller. By default the file is deleted when the handler closes, whether closing succeeds or
 * throws. setDeleteOnClose(false) keeps the file so it can be read later through getFile.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.util.TmpFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TempFileOutputHandler extends OutputHandler {

    protected File file = null;
    protected boolean deleteOnClose = true;

    public TempFileOutputHandler() throws IOException {

        // Default prefix and suffix for the created temporary file.
        this("handler", ".tmp");
    }

    public TempFileOutputHandler(String prefix, String suffix) throws IOException {

        this.file = TmpFileUtils.createTempFile(prefix, suffix);
        openOutputStream();
    }
    
    public TempFileOutputHandler(File file) throws FileNotFoundException, IOException {

        if (file == null) {
            throw new IllegalArgumentException("Please specify a non-null file!");
        }
        this.file = file;
        openOutputStream();
    }

    /**
     * Creates the parent folders if needed and opens the output stream on the file.
     */
    private void openOutputStream() throws FileNotFoundException, IOException {

        // The absolute form ensures a parent folder can be found even for a bare relative name.
        File absoluteFile = new File(this.file.getAbsolutePath());
        File dir = absoluteFile.getParentFile();
        if (!dir.exists()) {
            boolean createdDirs = dir.mkdirs();
            if (!createdDirs) {
                throw new IOException("Unable to create the necessary directory structure for file " + this.file.getAbsolutePath() + ".");
            }
        }
        if ((dir.exists()) && (!dir.isDirectory())) {
            throw new IllegalArgumentException("Parent of " + this.file.getAbsolutePath() + " exists but it is not a folder.");
        }
        // Unlike FileOutputHandler, an existing file is simply truncated here, with no renaming.
        this.outputStream = new BufferedOutputStream(new FileOutputStream(this.file));
        // A null total size means writes to a temporary file are never size-limited.
        initDataHandler(DATA_TYPE.FILE, this.file.getName(), null);
    }
    
    /**
     * This only matters if set before close completes; after the handler is closed, close does
     * nothing.
     */
    public void setDeleteOnClose(boolean deleteOnClose) throws IOException {

        this.deleteOnClose = deleteOnClose;
    }

    @Override
    public void close() throws IOException {

        // Once the base close has marked the handler closed, later calls skip both closing and
        // deletion.
        if (!this.closed) {
            try {
                super.close();
            }
            catch(Throwable t) {
                // The file is deleted even when flushing or finalising fails, then the same
                // throwable is rethrown. Java's precise rethrow lets this compile, because only
                // IOException or unchecked throwables can reach here.
                if (this.deleteOnClose) {
                    this.file.delete();
                }
                throw t;
            }
            if (this.deleteOnClose) {
                this.file.delete();
            }
        }
    }
    
    public File getFile() {
        
        return this.file;
    }
    
    
    public String getFullPath() {
        
        return this.file.getAbsolutePath();
    }
}
