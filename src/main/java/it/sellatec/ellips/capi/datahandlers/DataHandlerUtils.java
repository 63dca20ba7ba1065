package it.sellatec.ellips.capi.datahandlers;

/**
 * Utility class providing methods that might be used by multiple {@link DataHandler}s.
 */
public abstract class DataHandlerUtils {
    
    /**
     * Computes the storage key of a file in S3 from its bucket name and filename.
     * 
     * @param bucket The S3 bucket containing the file. Can be optionally <code>null</code> or <code>"/"</code>, in which case no prefix is
     *            used.
     * @param filepath The S3 file path. Can contain multiple subdirectories, which are optional.
     * @return The computed S3 file storage key.
     */
    public static String getS3FileKey(String bucket, String filepath) {
        
        // A null bucket or a lone "/" means no prefix; without this, bucket + filepath would start
        // with "null" or an extra slash.
        if(bucket == null || "/".equals(bucket))
            bucket = "";
        
        // Adds one separator only when missing, e.g. ("docs", "a/b.pdf") gives "docs/a/b.pdf" and
        // ("docs/", "a/b.pdf") gives the same.
        if(!"".equals(bucket) && !bucket.endsWith("/"))
            bucket = bucket + "/";
        
        // filepath is appended unchanged, so a null filepath yields the text "null" and a leading
        // "/" in it stays in the key.
        String key = bucket + filepath;
        return key;
        
    }
    
    /**
     * Marks the default no-argument constructor of this class as private to prevent instantiations.
     */
    private DataHandlerUtils() {
    }
    
}
