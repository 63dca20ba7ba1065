/*
 * Output handler that writes to a local file through a buffered stream. It creates missing parent
 * folders and rejects a parent that is not a folder. By default it then picks a free name by
 * inserting a counter before the extension. The name of the file actually chosen becomes the
 * handler name, and getFullPath reports its absolute path.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOutputHandler extends OutputHandler {

    protected File file = null;

    public FileOutputHandler(File file, Long totalSize, boolean makeUnique) throws FileNotFoundException, IOException {

        if (file == null) {
            throw new IllegalArgumentException("Please specify a non-null file!");
        }
        // Using the absolute form gives a non-null parent even for a bare relative name such as
        // "out.txt".
        File absoluteFile = new File(file.getAbsolutePath());
        File dir = absoluteFile.getParentFile();
        if (!dir.exists()) {
            boolean createdDirs = dir.mkdirs();
            if (!createdDirs) {
                throw new IOException("Unable to create the necessary directory structure for file " + file.getAbsolutePath() + ".");
            }
        }
        if ((dir.exists()) && (!dir.isDirectory())) {
            throw new IllegalArgumentException("Parent of " + file.getAbsolutePath() + " exists but it is not a folder.");
        }
        // When false, an existing file is not overwritten: a "(n)" suffix is added to the name instead
        if (!makeUnique) {
            
            int index;
            int i = 1;
            File possibleFile = file;
            boolean stop = false;
            
            // This is the directory part up to and including the last separator, reused to build
            // each candidate path.
            String dirPathS = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator) + 1);
            String token = file.getName();
            String ext = "";
            // The extension starts at the first dot. For example, "report.tar.gz" splits into
            // "report" and ".tar.gz", giving candidates "report(1).tar.gz", "report(2).tar.gz",
            // and so on.
            if ((index = file.getName().indexOf(".")) != -1) {
                token = token.substring(0, index);
                ext = file.getName().substring(index);
            }
            // The original name is tried first, then counters 1, 2 and upward until a path does
            // not exist. With "a.txt" and "a(1).txt" present, it stops at "a(2).txt".
            while(!stop) {
                
                if (possibleFile.exists()) {
                    if (index != -1) {
                        possibleFile = new File(dirPathS + token + "(" + i + ")" + ext);
                    }
                    else {
                        possibleFile = new File(dirPathS + token + "(" + i + ")");
                    }
                    i++;
                }
                else {
                    stop = true;
                    file = possibleFile;
                }
            }
        }
        this.file = file;
        // FileOutputStream truncates an existing file. That only happens when makeUnique is true,
        // because otherwise the chosen path did not exist.
        this.outputStream = new BufferedOutputStream(new FileOutputStream(this.file));
        initDataHandler(DATA_TYPE.FILE, file.getName(), totalSize);
    }

    public FileOutputHandler(File file, Long totalSize) throws FileNotFoundException, IOException {
        // By default an existing file is kept and a numbered sibling is created.
        this(file, totalSize, false);
    }

    public FileOutputHandler(File file) throws FileNotFoundException, IOException {

        this(file, null);
    }
    
    public String getFullPath() {
        
        return this.file.getAbsolutePath();
    }
        
}
