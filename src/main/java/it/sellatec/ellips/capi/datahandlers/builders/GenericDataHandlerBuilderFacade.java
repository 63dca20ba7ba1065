package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.net.URL;
import java.util.Arrays;

/**
 * The Generic Data Handler Builder Facade.
 * <p>
 * The Generic Builder is the main entry point of this Builder interface. All other builders, if not specific enough for many data source
 * options, will trace back to this base builder until a precise data source option is set.
 * </p>
 */
public class GenericDataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {
    
    /**
     * Each setter both records data and switches type, so when several are chained the last call
     * decides which handler is built.
     */
    public GenericDataHandlerBuilderFacade setBytes(byte[] data) {
        this.type = DataHandler.DATA_TYPE.BYTE;
        this.byteData = data;
        return this;
    }
    
    public GenericDataHandlerBuilderFacade setFile(File file) {
        this.type = DataHandler.DATA_TYPE.FILE;
        this.fileData = file;
        return this;
    }
    
    public GenericDataHandlerBuilderFacade setTemp(File file) {
        this.type = DataHandler.DATA_TYPE.TEMP;
        this.fileData = file;
        return this;
    }
    
    public GenericDataHandlerBuilderFacade setTemp(String prefix, String suffix) {
        this.type = DataHandler.DATA_TYPE.TEMP;
        this.prefix = prefix;
        this.suffix = suffix;
        return this;
    }
    
    /**
     * Clears fileData so a file set earlier does not override the default temp file, but prefix
     * and suffix are left as they were.
     */
    public GenericDataHandlerBuilderFacade setTemp() {
        this.type = DataHandler.DATA_TYPE.TEMP;
        this.fileData = null;
        return this;
    }
    
    /**
     * Returns a different facade; later setters on this generic facade do not change the URL
     * facade's copied state.
     */
    public URLDataHandlerBuilderFacade setUrl(URL url) {
        this.type = DataHandler.DATA_TYPE.URL;
        this.urlEndpoint = url;
        return DataHandlerBuilder.getNewURLFacadeFrom(this);
    }
    
    public GenericDataHandlerBuilderFacade setInputStream(InputStream input) {
        return this.setInputStream(input, false);
    }
    
    public GenericDataHandlerBuilderFacade setInputStream(InputStream input, boolean forceAsStream) {
        
        boolean processedAsSpecificType = false;
        
        // The buffer is read through reflection on a private JDK field; if the field cannot be
        // reached, the stream falls back to STREAM handling.
        if(!forceAsStream && input instanceof ByteArrayInputStream) {
            // Trying to access the ByteArrayInputStream internal buffer, then re-set it as byte array ---
            try {
                ByteArrayInputStream byteInput = (ByteArrayInputStream) input;
                
                Field bufField = ByteArrayInputStream.class.getDeclaredField("buf");
                Field posField = ByteArrayInputStream.class.getDeclaredField("pos");
                Field countField = ByteArrayInputStream.class.getDeclaredField("count");
                // Only the stream's remaining content, from its position up to count, is taken.
                bufField.setAccessible(true);
                posField.setAccessible(true);
                countField.setAccessible(true);
                
                byte[] buf = (byte[]) bufField.get(byteInput);
                int pos = posField.getInt(byteInput);
                int count = countField.getInt(byteInput);
                
                // Reset the data type to byte array using the raw extracted data
                this.setBytes(Arrays.copyOfRange(buf, pos, Math.max(pos, count)));
                processedAsSpecificType = true;
            } catch(IllegalAccessException | NoSuchFieldException | InaccessibleObjectException e) {
                processedAsSpecificType = false;
            }
        }
        
        if(!forceAsStream && !processedAsSpecificType && input instanceof FileInputStream) {
            // Trying to access the FileInputStream internal path, then re-set it as file ---
            try {
                FileInputStream fileInput = (FileInputStream) input;
                
                Field pathField = FileInputStream.class.getDeclaredField("path");
                pathField.setAccessible(true);
                // The path may be null for streams not opened from a named file; new File(null)
                // would then throw NullPointerException, which is not caught here.
                String pathName = (String) pathField.get(fileInput);
                
                // Reset the data type to a regular file using the raw extracted data
                this.setFile(new File(pathName));
                processedAsSpecificType = true;
            } catch(IllegalAccessException | NoSuchFieldException | InaccessibleObjectException e) {
                processedAsSpecificType = false;
            }
        }
        
        // If anything has failed, then consider this InputStream as a StreamInputHandler candidate
        if(forceAsStream || !processedAsSpecificType) {
            this.type = DataHandler.DATA_TYPE.STREAM;
            this.streamInputData = input;
        }
        
        return this;
    }
    
    public GenericDataHandlerBuilderFacade setOutputStream(OutputStream output) {
        this.type = DataHandler.DATA_TYPE.STREAM;
        this.streamOutputData = output;
        return this;
    }
    
    public GenericDataHandlerBuilderFacade setByteOutput() {
        // Output BYTE handlers do not read byteData; the empty array only sets the type to BYTE.
        return this.setBytes(new byte[0]);
    }
    
    /**
     * The type is also set again by getNewCloudFacadeFrom, so returning the new facade keeps CLOUD
     * either way.
     */
    public CloudChooserDataHandlerBuilderFacade setCloud() {
        this.type = DataHandler.DATA_TYPE.CLOUD;
        return DataHandlerBuilder.getNewCloudFacadeFrom(this);
    }
    
    // Overriding inherited methods so that chained calls keep this facade type
    
    @Override
    public GenericDataHandlerBuilderFacade setTotalSize(Long totalSize) {
        return (GenericDataHandlerBuilderFacade) super.setTotalSize(totalSize);
    }
    
    @Override
    public GenericDataHandlerBuilderFacade setName(String name) {
        return (GenericDataHandlerBuilderFacade) super.setName(name);
    }
    
    /**
     * Only buildOutput() without arguments reads this flag, and it is not copied into URL or cloud
     * facades.
     */
    public GenericDataHandlerBuilderFacade setReplace(boolean replace) {
        this.replace = replace;
        return this;
    }
    
}
