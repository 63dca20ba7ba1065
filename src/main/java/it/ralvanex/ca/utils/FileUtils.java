package it.ralvanex.ca.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.slf4j.Logger;

public class FileUtils {

	
	/**
	 * Functions to copy a single file.
	 * @param from original file
	 * @param to destination file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyfile(File from, File to) throws FileNotFoundException, IOException {
		
		// A symlink is copied as a link rather than followed, and any existing destination file is
		// replaced.
		Files.copy(from.toPath(), to.toPath(), LinkOption.NOFOLLOW_LINKS, StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * Internal recursive function to copy directory and all children in a folder
	 */
	private static void copyFilesRecursively(File[] src, File dest) throws IOException 
	{
	    for (int i = 0 ; i < src.length; i++) {
	        File target = src[i];
	        // Symlinked directories are copied as links instead of being recursed into, which
	        // avoids loops and copying outside the tree.
	        if(target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
	            File child = new File(dest.getAbsolutePath() + File.separator + target.getName());
	            if(!child.exists())
	                child.mkdirs();
	            File[] childFiles = target.listFiles();
	            copyFilesRecursively(childFiles, child);
	        }
	        else {
	            File destFile = new File(dest.getAbsolutePath() + File.separator + target.getName());
	            copyfile(target, destFile);
	        }
	    }
	}
	
	/**
	 * Copies all files under srcDir to dstDir.
	 * @throws IOException if source or target is not a directory
	 */
	public static void copyDirAll(File src, File dest) throws FileNotFoundException, IOException
	{
	    // Both arguments must be real, non-symlinked directories, and dest must already exist.
	    if(!dest.isDirectory() || !src.isDirectory() || Files.isSymbolicLink(src.toPath()) || Files.isSymbolicLink(dest.toPath()))
	        throw new IOException("Only Directory support");

	    File[] files = src.listFiles();
	    copyFilesRecursively(files, dest);        
	}

	/**
	 * Deletes the content of a directory, leaving update.tmp and tmp.txt files.
	 * @param dir directory or file to delete
	 * @param self if true the directory itself is deleted too
	 * @return false if a file could not be deleted
	 */
	public static boolean emptyDir(File dir, boolean self) {
		boolean result = true;

		/** DIRECTORY */
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
			File[] children = dir.listFiles();

			/** Children Management */
			for (File f: children) {
				result = emptyDir(f, true);
				// Stops at the first file that fails to delete. The remaining siblings are left in
				// place.
				if (!result)
					return false;
			}

			/** Self Management */
			if (self)
				dir.delete();
		} else {
			/** Leave the update.tmp and tmp.txt files */
			if(!(dir.getAbsoluteFile().getName().endsWith("update.tmp")) && !(dir.getAbsoluteFile().getName().endsWith("tmp.txt"))) {
				result = dir.delete();
			}
		}

		return result;
	}
	
	/**
	 * Svuota una directory escludendo la lista di file passata come parametro.
	 * @param dir directory da svuotare
	 * @param excludes lista di file da escludere dall'eliminazione
	 * @throws IOException
	 */
	public static void emptyDirExcept(File dir, List<File> excludes, Logger logger) throws IOException {

		/** DIRECTORY */
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {

			File [] children = dir.listFiles();

			/** Children Management */
			for (File child: children) {
				boolean isToBeExcluded = false;
				// Exclusions are matched by absolute path and apply only to direct children of
				// dir.
				for(Iterator<File> it = excludes.iterator(); !isToBeExcluded && it.hasNext(); ) {
					File f = it.next();
					if(f.getAbsolutePath().equals(child.getAbsolutePath())) {
						isToBeExcluded = true;
					}
				}
				if(!isToBeExcluded) {
					if (child.isDirectory()) {
						// Excluded names are not checked inside subdirectories. emptyDir still
						// keeps its own tmp files there.
						emptyDir(child, true);
					} else {
						child.delete();
					}
				}
			}
		} 
		else {
			throw new IOException(dir.getAbsolutePath() + " is not directory");
		}
	}

	public static boolean removeDirSkip(File dir, boolean self, List<String> except) {
		boolean result = true;

		/** DIRECTORY */
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
			File[] children = dir.listFiles();

			/** Children Management */
			for(int i = 0; i < children.length; i++) {
				result = removeDirSkip(children[i], true, except);
				if (!result)
					return false;
			}

			/** Self Management */
			if (self)
				dir.delete();
		} else {
			/** Leave update.tmp and tmp.txt files */
			if(!(dir.getAbsoluteFile().getName().endsWith("update.tmp")) && !(dir.getAbsoluteFile().getName().endsWith("tmp.txt"))) {
				boolean skip = false;
				for(int i = 0; i < except.size(); i++) {
					// Exceptions are matched by bare file name at any depth, so any file with that
					// name is kept.
					if(except.get(i).equals(dir.getAbsoluteFile().getName())) {
						skip = true;
						break;
					}
				}
				if(!skip)
					result = dir.delete();
			}
		}

		return result;
	}

	public static boolean isWritablePath(File dir) {
        boolean isWritable = true;
	    // Checks writability by creating and then deleting a probe file. An existing dummy.info in
	    // the directory is removed first.
	    File file = new File(dir.getAbsolutePath() + File.separator + "dummy.info");

        try {
            if (file.exists())
                file.delete();
            file.createNewFile();
            file.delete();
        } catch (Exception e) {
            isWritable = false;
        }

	    return isWritable;
    }

    /**
     * Compares the contents byte for byte with both files fully loaded in memory. A missing file
     * raises an exception rather than returning false.
     */
    public static boolean contentEquals(File f1, File f2) throws IOException, CapiException {

        if( f1.exists() && f2.exists() ) {
            byte[] content1 = Util.readFile(f1.getAbsolutePath());
            byte[] content2 = Util.readFile(f2.getAbsolutePath());
            return java.util.Arrays.equals(content1, content2);
        } else {
            throw new IOException("Uno o entrambi dei seguenti file non esiste: " + f1.getCanonicalPath() + " "+ f2.getAbsolutePath());
        }
    }
    
    public static boolean areIdenticalFile(File file1, File file2) throws FileNotFoundException, NoSuchAlgorithmException, IOException {

    	FileInputStream streamFile1 = null;
    	FileInputStream streamFile2 = null;
    	
    	try {
    		
        	streamFile1 = new FileInputStream(file1);
	        streamFile2 = new FileInputStream(file2);
	        
	        // Compares SHA-256 digests instead of raw bytes, so memory use does not grow with file
	        // size.
	        return Utils.calculateDigest(streamFile1, Constants.SHA256)
	        		.equals(Utils.calculateDigest(streamFile2, Constants.SHA256));
	        
    	} finally {
    		Util.closeQuietly(streamFile1);
    		Util.closeQuietly(streamFile2);
    	}
    }

	/**
     * Get hex-string of MD5 of the given file
     * 
     * @param file
     * @return Hex String of MD5(16 byte)
     * @throws IOException
     */
    public static String getMD5(File file) throws IOException {
        MD5Digest md5digest = new MD5Digest();
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);

            byte[] buffer = new byte[1024 * 4];
            int read;

            md5digest.reset();

            read = input.read(buffer);

            while (read != -1) {
                md5digest.update(buffer, 0, read);
                read = input.read(buffer);
            }

            byte[] md5Bytes = new byte[md5digest.getDigestSize()];
            md5digest.doFinal(md5Bytes, 0);

            // For example, a 16-byte digest becomes a 32-character lowercase hex string.
            byte[] forHex = org.bouncycastle.util.encoders.Hex.encode(md5Bytes);

            return new String(forHex);

        } finally {
            if (input != null) {
                input.close();
            }
        }
    }
    
    public static void unZipIt(File zipFile, String outputFolder, Logger logger) throws IOException {
    	
    	logger.info("Unzip " + zipFile.getAbsolutePath());
        byte[] buffer = new byte[4096];

		// create output directory is not exists
		File folder = new File(outputFolder);
		if(!folder.exists()){
			folder.mkdir();
		}
		// The trailing separator stops a sibling folder, such as "out2" next to "out", from
		// passing the prefix test.
		String canonicalOutput = folder.getCanonicalPath() + File.separator;


		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));

		ZipEntry ze = zis.getNextEntry();

    	while(ze!=null){

    		String fileName = ze.getName();
    		File newFile = new File(outputFolder + File.separator + fileName);

            logger.info("file unzip : " + newFile.getAbsoluteFile());

            // reject entries that would be written outside the output folder
            if (!(newFile.getCanonicalPath() + File.separator).startsWith(canonicalOutput)) {
                zis.close();
                throw new IOException("Zip entry outside target directory: " + fileName);
            }

             //create all non exists folders
             //else you will hit FileNotFoundException for compressed folder
             
    		if(fileName.endsWith("/"))
    			newFile.mkdirs();
    		else {
    			new File(newFile.getParent()).mkdirs();

    			FileOutputStream fos = new FileOutputStream(newFile);

    			int len;
    			// Reads stop at the end of the current entry, and the next getNextEntry moves on
    			// to the following entry.
    			while ((len = zis.read(buffer)) > 0) {
    				fos.write(buffer, 0, len);
    			}

    			fos.close();   
    		}
    		ze = zis.getNextEntry();
    	}
    	
        zis.closeEntry();
    	zis.close();

        logger.info("Done");  	
    }
}
