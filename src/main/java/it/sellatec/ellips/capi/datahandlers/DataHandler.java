package it.sellatec.ellips.capi.datahandlers;

/**
 * Abstract class whose goal is to provide a common interface layer to all classes that perform either input or output data handling.
 */
public abstract class DataHandler {
    
    /**
     * Enumeration containing all possible data types, aka data sources/sinks.
     */
    public static enum DATA_TYPE {
        /**
         * TEMP and FILE both read fileData in the builder; TEMP also accepts a prefix and suffix
         * or nothing at all.
         */
        TEMP, BYTE, FILE, STREAM, URL, CLOUD
    }
    
    /**
     * Enumeration containing all possible cloud storage/input types.
     */
    public static enum CLOUD_TYPE {
        /**
         * Only S3 is given a branch when the builder creates handlers; GDRIVE and DROPBOX fall to
         * its default case and throw UnsupportedOperationException.
         */
        S3, GDRIVE, DROPBOX
    }
    
    /**
     * Enumeration containing all possible S3-compatible storage/input types.
     */
    public static enum S3_TYPE {
        /**
         * Selects which S3 handler the builder creates and which credential fields it reads: the
         * client builder for GENERIC, as3 fields for AMAZON, arubaCloud fields for ARUBA.
         */
        GENERIC, AMAZON, ARUBA
    }
    
    // ---
    
    /**
     * The type of data handled by this Data Handler
     */
    protected DATA_TYPE type = null;
    /**
     * The name assigned to the handled data
     */
    protected String name = null;
    /**
     * The total size of the handled data
     */
    protected Long totalSize = null;
    
    // ---
    
    /**
     * Gets the data type of this DataHandler.
     * <p>
     * This method provides a quick way for validating the type of this DataHandler without <code>instanceof</code> checks.
     * </p>
     * 
     * @return The type of this DataHandler, or <code>null</code> if no type was set.
     */
    public final DATA_TYPE getType() {
        return this.type;
    }
    
    /**
     * Gets the name of this DataHandler.
     * 
     * @return The name of this DataHandler, or <code>null</code> if a name was not set.
     * @see #setName(String)
     */
    public final String getName() {
        return this.name;
    }
    
    /**
     * Sets the name of this DataHandler.
     * 
     * @param name The name of this DataHandler, or <code>null</code> if a name was not set.
     * @see #getName()
     */
    protected final void setName(final String name) {
        this.name = name;
    }
    
    /**
     * Gets the total size of data handled by this DataHandler.
     * 
     * @return The total size of data handled by this DataHandler, in bytes, or <code>null</code> if this value is not known.
     * @see #setTotalSize(Long)
     */
    public final Long getTotalSize() {
        return this.totalSize;
    }
    
    /**
     * Sets the total size of data handled by this DataHandler.
     * 
     * @param totalSize The total size of data handled by this DataHandler, in bytes, or <code>null</code> if this value is not known.
     * @see #getTotalSize()
     */
    public final void setTotalSize(final Long totalSize) {
        this.totalSize = totalSize;
    }
    
    /**
     * Internal utility Data Handler initialization method.
     * <p>
     * This method should be invoked as part of a constructor.
     * </p>
     * 
     * @param type The data handler type.
     * @param name The data handler name.
     * @param totalSize The data handler total size.
     * @see DataHandler
     */
    protected final void initDataHandler(final DATA_TYPE type, final String name, final Long totalSize) {
        // All three fields are overwritten, so null arguments leave type, name or size unset even
        // if they had values before.
        this.type = type;
        this.name = name;
        this.totalSize = totalSize;
    }
    
}
