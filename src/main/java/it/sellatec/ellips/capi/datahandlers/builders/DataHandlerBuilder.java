package it.sellatec.ellips.capi.datahandlers.builders;

import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.AmazonS3InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.ArubaCloudS3InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.S3InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.TempFileInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.URLInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.AmazonS3OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ArubaCloudS3OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ByteOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.FileOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.S3OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.StreamOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.URLOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * Main Data Handler Builder abstract class.
 * <p>
 * This class offers a way of building multiple types of DataHandlers in an elegant, fluent way. This main abstract class only defines building
 * methods that are common to all different data types (e.g. {@link #buildInput()}).
 * </p>
 * <p>
 * The aim of this builder is to pack all possible combination required to correctly build all input and output data handlers, and offer a way
 * for validating these combinations while maintaining a fluent user-friendly interface for the user.
 * </p>
 */
public abstract class DataHandlerBuilder {
    
    /**
     * Creates and builds a new Generic Data Handler Builder Facade.
     * <p>
     * The Generic Builder is the main entry point of this Builder interface. All other builder facades, if not specific enough for many data
     * source options, will trace back to this base builder until a precise data source is set.
     * </p>
     * <p>
     * By building the Generic Builder, it will usually be passed through its public methods to decide where the data source should be read
     * from.
     * </p>
     * <p>
     * For more information, please see {@link GenericDataHandlerBuilderFacade}.
     * </p>
     * 
     * @return The built (not used) Generic Data Handler Builder Facade object.
     */
    protected static GenericDataHandlerBuilderFacade getNewGenericFacade() {
        // Every field starts at its default; type stays null until a setter chooses a data type,
        // and buildInput or buildOutput throw NullPointerException on a null type.
        return new GenericDataHandlerBuilderFacade();
    }
    
    /**
     * Creates and builds a new URL Data Handler Builder Facade.
     * <p>
     * The URL Builder provides all information that applies to the HTTP transmission details, including network options (through
     * {@link NetworkConfig}) and credentials (through {@link URLCredentials}).
     * </p>
     * <p>
     * For more information, please see {@link URLDataHandlerBuilderFacade}.
     * </p>
     * 
     * @param genericBuilderFacade The generic builder facade currently in use. It will be used to keep additional information about the data
     *            handler being built.
     * @return The built URL Data Handler Builder Facade object.
     */
    protected static URLDataHandlerBuilderFacade getNewURLFacadeFrom(final DataHandlerBuilder genericBuilderFacade) {
        // Each transition creates a fresh facade and copies state into it, so the earlier facade
        // stays independent but shares the same referenced objects.
        URLDataHandlerBuilderFacade urlFacade = new URLDataHandlerBuilderFacade();
        urlFacade.copyInfoFrom(genericBuilderFacade);
        // Setting the type after copyInfoFrom matters, because the copy would otherwise replace it
        // with the source facade's type.
        urlFacade.type = DataHandler.DATA_TYPE.URL;
        return urlFacade;
    }
    
    /**
     * Creates and builds a new Cloud Data Handler Builder Facade, from a generic facade already in use.
     * <p>
     * The Cloud Builder allows the choice of a cloud storage service among all supported ones.
     * </p>
     * <p>
     * For more information, please see {@link CloudChooserDataHandlerBuilderFacade}.
     * </p>
     * 
     * @param genericBuilderFacade The generic builder facade currently in use. It will be used to keep additional information about the data
     *            handler being built.
     * @return The built Cloud Data Handler Builder Facade object.
     */
    protected static CloudChooserDataHandlerBuilderFacade getNewCloudFacadeFrom(final DataHandlerBuilder genericBuilderFacade) {
        CloudChooserDataHandlerBuilderFacade cloudFacade = new CloudChooserDataHandlerBuilderFacade();
        cloudFacade.copyInfoFrom(genericBuilderFacade);
        cloudFacade.type = DataHandler.DATA_TYPE.CLOUD;
        return cloudFacade;
    }
    
    /**
     * Creates and builds a new S3 Data Handler Builder Facade, from a generic facade already in use.
     * <p>
     * The S3 Builder allows to set options specific to the S3 cloud storage service, including the requested variant (generic, Amazon or Aruba
     * Cloud).
     * </p>
     * <p>
     * For more information, please see {@link S3ChooserDataHandlerBuilderFacade}.
     * </p>
     * 
     * @param genericBuilderFacade The generic builder facade currently in use. It will be used to keep additional information about the data
     *            handler being built.
     * @return The built S3 Data Handler Builder Facade object.
     */
    protected static S3ChooserDataHandlerBuilderFacade getNewS3FacadeFrom(final DataHandlerBuilder genericBuilderFacade) {
        S3ChooserDataHandlerBuilderFacade s3Facade = new S3ChooserDataHandlerBuilderFacade();
        s3Facade.copyInfoFrom(genericBuilderFacade);
        // Type and cloudType are forced after the copy so that buildInput reaches the S3 branch
        // whatever the source facade held.
        s3Facade.type = DataHandler.DATA_TYPE.CLOUD;
        s3Facade.cloudType = DataHandler.CLOUD_TYPE.S3;
        return s3Facade;
    }
    
    /**
     * Creates and builds a new Generic S3 Data Handler Builder Facade, from a generic S3 facade already in use.
     * <p>
     * The Generic S3 Builder allows to set options specific to the generic S3 cloud storage service, such as a manually configured S3 client
     * builder.
     * </p>
     * <p>
     * For more information, please see {@link GenericS3DataHandlerBuilderFacade}.
     * </p>
     * 
     * @param cloudBuilderFacade The generic builder facade currently in use. It will be used to keep additional information about the data
     *            handler being built.
     * @return The built Generic S3 Data Handler Builder Facade object.
     */
    protected static GenericS3DataHandlerBuilderFacade getNewGenericS3FacadeFrom(final DataHandlerBuilder cloudBuilderFacade) {
        GenericS3DataHandlerBuilderFacade s3Facade = new GenericS3DataHandlerBuilderFacade();
        s3Facade.copyInfoFrom(cloudBuilderFacade);
        s3Facade.type = DataHandler.DATA_TYPE.CLOUD;
        s3Facade.cloudType = DataHandler.CLOUD_TYPE.S3;
        // s3Type picks the handler in the CLOUD/S3 branch; GENERIC uses genericS3ClientBuilder and
        // ignores the Amazon and Aruba credentials.
        s3Facade.s3Type = DataHandler.S3_TYPE.GENERIC;
        return s3Facade;
    }
    
    /**
     * Creates and builds a new Amazon S3 Data Handler Builder Facade, from a generic S3 facade already in use.
     * <p>
     * The Amazon S3 Builder allows to set options specific to the Amazon S3 cloud storage service, with all its supported authentication
     * parameters.
     * </p>
     * <p>
     * For more information, please see {@link AmazonS3DataHandlerBuilderFacade}.
     * </p>
     * 
     * @param cloudBuilderFacade The generic builder facade currently in use. It will be used to keep additional information about the data
     *            handler being built.
     * @return The built Amazon S3 Data Handler Builder Facade object.
     */
    protected static AmazonS3DataHandlerBuilderFacade getNewAmazonS3FacadeFrom(final DataHandlerBuilder cloudBuilderFacade) {
        AmazonS3DataHandlerBuilderFacade s3Facade = new AmazonS3DataHandlerBuilderFacade();
        s3Facade.copyInfoFrom(cloudBuilderFacade);
        s3Facade.type = DataHandler.DATA_TYPE.CLOUD;
        s3Facade.cloudType = DataHandler.CLOUD_TYPE.S3;
        s3Facade.s3Type = DataHandler.S3_TYPE.AMAZON;
        return s3Facade;
    }
    
    /**
     * Creates and builds a new Aruba Cloud Data Handler Builder Facade, from a generic S3 facade already in use.
     * <p>
     * The Aruba Cloud Builder allows to set options specific to the Aruba Cloud service, such as the cloud endpoint, and all of its supported
     * authentication parameters.
     * </p>
     * <p>
     * For more information, please see {@link ArubaCloudDataHandlerBuilderFacade}.
     * </p>
     * 
     * @param cloudBuilderFacade The generic builder facade currently in use. It will be used to keep additional information about the data
     *            handler being built.
     * @return The built Aruba Cloud Data Handler Builder Facade object.
     */
    protected static ArubaCloudDataHandlerBuilderFacade getNewArubaCloudFacadeFrom(final DataHandlerBuilder cloudBuilderFacade) {
        ArubaCloudDataHandlerBuilderFacade s3Facade = new ArubaCloudDataHandlerBuilderFacade();
        s3Facade.copyInfoFrom(cloudBuilderFacade);
        s3Facade.type = DataHandler.DATA_TYPE.CLOUD;
        s3Facade.cloudType = DataHandler.CLOUD_TYPE.S3;
        s3Facade.s3Type = DataHandler.S3_TYPE.ARUBA;
        return s3Facade;
    }
    
    /**
     * Creates the Generic Data Handler Builder for this facade.
     * <p>
     * <strong>Note:</strong> This method creates a new {@link GenericDataHandlerBuilderFacade}, not the Data Handler Builder Facade itself.
     * </p>
     * 
     * @return The Generic Data Handler Builder Facade, ready for configuration and use.
     */
    public static GenericDataHandlerBuilderFacade get() {
        return DataHandlerBuilder.getNewGenericFacade();
    }
    
    // ---
    
    /**
     * The name assigned to the handled data to build
     */
    protected String name = null;
    /**
     * The total size of the handled data to build
     */
    protected Long totalSize = null;
    /**
     * If the file should be replaced, if existing
     */
    protected boolean replace = false;
    
    /**
     * The type of data handled by this Data Handler
     */
    protected DataHandler.DATA_TYPE type = null;
    
    // ---
    
    /**
     * The bytes to be given as data input to the handler.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#BYTE}.
     * </p>
     */
    protected byte[] byteData;
    /**
     * The file to be given as data input to the handler.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#FILE} or {@link DataHandler.DATA_TYPE#TEMP}.
     * </p>
     */
    protected java.io.File fileData;
    
    /**
     * The prefix of the generated temporary file.
     */
    protected String prefix;
    /**
     * The suffix of the generated temporary file.
     */
    protected String suffix;
    
    /**
     * The {@link InputStream} to be given as data input to the handler.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#STREAM}.
     * </p>
     */
    protected InputStream streamInputData;
    
    /**
     * The {@link OutputStream} to be used by the handler as data output.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#STREAM}.
     * </p>
     */
    protected OutputStream streamOutputData;
    
    /**
     * The URL endpoint to be used as input/output for the handled data.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#URL}.
     * </p>
     */
    protected URL urlEndpoint;
    /**
     * The URL credentials to use for HTTP authentication.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#URL}.
     * </p>
     */
    protected URLCredentials urlCreds;
    /**
     * The URL network config used to provide more HTTP settings.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#URL}.
     * </p>
     */
    protected NetworkConfig urlNetConf;
    
    // ---
    
    /**
     * The cloud storage type used as data input/output for the handled data.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD}.
     * </p>
     */
    protected DataHandler.CLOUD_TYPE cloudType;
    /**
     * The cloud storage sub-type used to provide more specific data access options.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD} and {@link DataHandler.CLOUD_TYPE#S3}.
     * </p>
     */
    protected DataHandler.S3_TYPE s3Type;
    
    /**
     * The specific Amazon S3 client builder used internally to access the S3 storage, and which can be set by the user.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD}, {@link DataHandler.CLOUD_TYPE#S3} and
     * {@link DataHandler.S3_TYPE#GENERIC}.
     * </p>
     */
    protected AmazonS3ClientBuilder genericS3ClientBuilder;
    
    /**
     * The Amazon S3 bucket containing the data source/sink for the handled data.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD}, {@link DataHandler.CLOUD_TYPE#S3} and any other S3 subtype.
     * </p>
     */
    protected String s3Bucket;
    /**
     * The Amazon S3 filepath of the data source/sink for the handled data.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD}, {@link DataHandler.CLOUD_TYPE#S3} and any other S3 subtype.
     * </p>
     */
    protected String s3Filepath;
    
    /**
     * The Amazon S3 user id, used for authentication with the Amazon S3 infrastructure, to handle the data.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD}, {@link DataHandler.CLOUD_TYPE#S3} and
     * {@link DataHandler.S3_TYPE#AMAZON}.
     * </p>
     */
    protected String as3UserId;
    /**
     * The Amazon S3 secret key, used for authentication with the Amazon S3 infrastructure, to handle the data.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD}, {@link DataHandler.CLOUD_TYPE#S3} and
     * {@link DataHandler.S3_TYPE#AMAZON}.
     * </p>
     */
    protected String as3SecretKey;
    
    /**
     * The Aruba Cloud user id, used for authentication with the Aruba Cloud infrastructure, to handle the data.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD}, {@link DataHandler.CLOUD_TYPE#S3} and
     * {@link DataHandler.S3_TYPE#ARUBA}.
     * </p>
     */
    protected String arubaCloudUserId;
    /**
     * The Aruba Cloud secret key, used for authentication with the Aruba Cloud infrastructure, to handle the data.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD}, {@link DataHandler.CLOUD_TYPE#S3} and
     * {@link DataHandler.S3_TYPE#ARUBA}.
     * </p>
     */
    protected String arubaCloudSecretKey;
    /**
     * The Aruba Cloud endpoint address, to be used as endpoint for the Aruba Cloud service.
     * <p>
     * <strong>Data type:</strong> {@link DataHandler.DATA_TYPE#CLOUD}, {@link DataHandler.CLOUD_TYPE#S3} and
     * {@link DataHandler.S3_TYPE#ARUBA}.
     * </p>
     */
    protected String arubaCloudEndpoint;
    
    // ---
    
    /**
     * Instantiates a new {@link DataHandlerBuilder}.
     * <p>
     * This constructor is <code>protected</code>: builders are obtained through the corresponding static methods (e.g. {@link #get()}).
     * </p>
     */
    protected DataHandlerBuilder() {
    }
    
    /**
     * A shallow copy: arrays, files, streams and credentials are shared, not duplicated. replace,
     * prefix and suffix are not copied, so they reset to defaults in the new facade.
     */
    protected void copyInfoFrom(final DataHandlerBuilder original) {
        this.type = original.type;
        
        this.name = original.name;
        this.totalSize = original.totalSize;
        
        this.byteData = original.byteData;
        this.fileData = original.fileData;
        this.streamInputData = original.streamInputData;
        this.streamOutputData = original.streamOutputData;
        
        this.urlCreds = original.urlCreds;
        this.urlEndpoint = original.urlEndpoint;
        this.urlNetConf = original.urlNetConf;
        
        this.cloudType = original.cloudType;
        this.s3Type = original.s3Type;
        this.s3Bucket = original.s3Bucket;
        this.s3Filepath = original.s3Filepath;
        this.genericS3ClientBuilder = original.genericS3ClientBuilder;
        
        this.as3UserId = original.as3UserId;
        this.as3SecretKey = original.as3SecretKey;
        
        this.arubaCloudUserId = original.arubaCloudUserId;
        this.arubaCloudSecretKey = original.arubaCloudSecretKey;
        this.arubaCloudEndpoint = original.arubaCloudEndpoint;
    }
    
    /**
     * Builds and returns the specific type of Input Handler of the data originally sent by the previous data input source configuration call.
     * <p>
     * All options constricted by previous methods are taken in consideration to validate the data source and to possibly show an error if one
     * or more settings are incompatible or missing.
     * </p>
     * 
     * @return The newly built InputHandler, according to all previous chained configuration settings.
     * @throws FileNotFoundException If the file for a temporary/S3 input handler can't be found or read.
     * @throws IOException If the streams for a temporary/S3 input handler can't be opened or read.
     * @throws MalformedURLException If the given URL endpoint/input is invalid.
     * @throws KeyStoreException If the provided key store is invalid or of unknown type.
     * @throws NoSuchAlgorithmException If the given key store cannot be found or accessed.
     * @throws UnrecoverableKeyException If the password to the key store, or any item inside the store, cannot be correctly validated and
     *             accessed.
     * @throws KeyManagementException If the given data cannot be used to build the required key management.
     * @throws URISyntaxException If the given URL is malformed or invalid (related to some of its component parts).
     */
    public InputHandler buildInput()
            throws FileNotFoundException, IOException,
            MalformedURLException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            KeyManagementException, URISyntaxException {
        // A null type throws NullPointerException from this switch, not the
        // UnsupportedOperationException below.
        switch(this.type) {
            case TEMP:
                // Priority order: an explicit file wins, then a prefix or suffix (either may be
                // null), then a fully default temporary file.
                if(this.fileData != null)
                    return new TempFileInputHandler(this.fileData);
                else if(this.suffix != null || this.prefix != null)
                    return new TempFileInputHandler(this.prefix, this.suffix);
                else
                    return new TempFileInputHandler();
            
            case BYTE:
                // The byte array is passed by reference, so later changes made by the caller to it
                // are seen by the handler.
                return new ByteInputHandler(this.byteData, this.name);
            
            case FILE:
                return new FileInputHandler(this.fileData, this.name);
            
            case STREAM:
                return new StreamInputHandler(this.streamInputData, this.name);
            
            case URL:
                return new URLInputHandler(this.urlEndpoint, this.urlNetConf, this.urlCreds);
            
            case CLOUD:
                // Like type, a null cloudType or s3Type makes the nested switch throw
                // NullPointerException.
                switch(this.cloudType) {
                    case S3:
                        switch(this.s3Type) {
                            case GENERIC:
                                return new S3InputHandler(this.genericS3ClientBuilder, this.s3Bucket, this.s3Filepath, this.name);
                            case AMAZON:
                                return new AmazonS3InputHandler(this.as3UserId, this.as3SecretKey, this.s3Bucket, this.s3Filepath, this.name);
                            case ARUBA:
                                return new ArubaCloudS3InputHandler(this.arubaCloudEndpoint, this.arubaCloudUserId, this.arubaCloudSecretKey,
                                        this.s3Bucket, this.s3Filepath, this.name);
                            default:
                                throw new UnsupportedOperationException(
                                        "Unable to create input handler with the given data, try to add more configuration properties!");
                        }
                    default:
                        throw new UnsupportedOperationException(
                                "Unable to create input handler with the given data, try to add more configuration properties!");
                }
            default:
                throw new UnsupportedOperationException(
                        "Unable to create input handler with the given data, try to add more configuration properties!");
        }
    }
    
    /**
     * Builds and returns the specific type of Output Handler of the data originally sent by the previous data output source configuration
     * call.
     * <p>
     * All options constricted by previous methods are taken in consideration to validate the data source and to possibly show an error if one
     * or more settings are incompatible or missing.
     * </p>
     * 
     * @return The newly built OutputHandler, according to all previous chained configuration settings.
     * @throws IOException If the streams for a temporary/S3 output handler can't be opened or written.
     * @throws URISyntaxException If the given URL is malformed or invalid (related to some of its component parts).
     * @throws MalformedURLException If the given URL endpoint/input is invalid.
     * @throws KeyStoreException If the provided key store is invalid or of unknown type.
     * @throws NoSuchAlgorithmException If the given key store cannot be found or accessed.
     * @throws UnrecoverableKeyException If the password to the key store, or any item inside the store, cannot be correctly validated and
     *             accessed.
     * @throws KeyManagementException If the given data cannot be used to build the required key management.
     */
    public OutputHandler buildOutput()
            throws IOException,
            URISyntaxException, MalformedURLException,
            KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, KeyManagementException {
        // Same dispatch as buildInput, but the data type's own input fields are not passed; BYTE,
        // for instance, ignores byteData and uses only name and totalSize.
        switch(this.type) {
            case TEMP:
                if(this.fileData != null)
                    return new TempFileOutputHandler(this.fileData);
                else if(this.suffix != null || this.prefix != null)
                    return new TempFileOutputHandler(this.prefix, this.suffix);
                else
                    return new TempFileOutputHandler();
            
            case BYTE:
                return new ByteOutputHandler(this.name, this.totalSize);
            
            case FILE:
                // Uses the replace flag stored on the builder; buildOutput(boolean) ignores that
                // field and uses its argument instead.
                return new FileOutputHandler(this.fileData, this.totalSize, this.replace);
            
            case STREAM:
                return new StreamOutputHandler(this.streamOutputData, this.name, this.totalSize);
            
            case URL:
                return new URLOutputHandler(this.urlEndpoint, this.urlNetConf, this.urlCreds, this.name, this.totalSize);
            
            case CLOUD:
                switch(this.cloudType) {
                    case S3:
                        switch(this.s3Type) {
                            case GENERIC:
                                return new S3OutputHandler(this.genericS3ClientBuilder, this.s3Bucket, this.s3Filepath, this.name, this.totalSize);
                            case AMAZON:
                                return new AmazonS3OutputHandler(this.as3UserId, this.as3SecretKey, this.s3Bucket, this.s3Filepath, this.name,
                                        this.totalSize);
                            case ARUBA:
                                return new ArubaCloudS3OutputHandler(this.arubaCloudEndpoint, this.arubaCloudUserId, this.arubaCloudSecretKey, this.s3Bucket, this.s3Filepath,
                                        this.name, this.totalSize);
                            default:
                                throw new UnsupportedOperationException(
                                        "Unable to create input handler with the given data, try to add more configuration properties!");
                        }
                    default:
                        throw new UnsupportedOperationException(
                                "Unable to create input handler with the given data, try to add more configuration properties!");
                }
            default:
                throw new UnsupportedOperationException(
                        "Unable to create input handler with the given data, try to add more configuration properties!");
        }
    }
    
    /**
     * Builds and returns the specific type of Output Handler of the data originally sent by the previous data output source configuration
     * call.
     * <p>
     * All options constricted by previous methods are taken in consideration to validate the data source and to possibly show an error if one
     * or more settings are incompatible or missing.
     * </p>
     * 
     * @param replaceFile If the file should replace the already existing one (if existing).
     * @return The newly built OutputHandler, according to all previous chained configuration settings.
     * @throws IOException If the streams for a temporary/S3 output handler can't be opened or written.
     * @throws URISyntaxException If the given URL is malformed or invalid (related to some of its component parts).
     * @throws MalformedURLException If the given URL endpoint/input is invalid.
     * @throws KeyStoreException If the provided key store is invalid or of unknown type.
     * @throws NoSuchAlgorithmException If the given key store cannot be found or accessed.
     * @throws UnrecoverableKeyException If the password to the key store, or any item inside the store, cannot be correctly validated and
     *             accessed.
     * @throws KeyManagementException If the given data cannot be used to build the required key management.
     */
    public OutputHandler buildOutput(final boolean replaceFile)
            throws IOException,
            URISyntaxException, MalformedURLException,
            KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, KeyManagementException {
        switch(this.type) {
            case TEMP:
                if(this.fileData != null)
                    return new TempFileOutputHandler(this.fileData);
                else if(this.suffix != null || this.prefix != null)
                    return new TempFileOutputHandler(this.prefix, this.suffix);
                else
                    return new TempFileOutputHandler();
            
            case BYTE:
                return new ByteOutputHandler(this.name, this.totalSize);
            
            case FILE:
                // The argument overrides the replace field for FILE outputs only; every other type
                // ignores it.
                return new FileOutputHandler(this.fileData, this.totalSize, replaceFile);
            
            case STREAM:
                return new StreamOutputHandler(this.streamOutputData, this.name, this.totalSize);
            
            case URL:
                return new URLOutputHandler(this.urlEndpoint, this.urlNetConf, this.urlCreds, this.name, this.totalSize);
            
            case CLOUD:
                switch(this.cloudType) {
                    case S3:
                        switch(this.s3Type) {
                            case GENERIC:
                                return new S3OutputHandler(this.genericS3ClientBuilder, this.s3Bucket, this.s3Filepath, this.name, this.totalSize);
                            case AMAZON:
                                return new AmazonS3OutputHandler(this.as3UserId, this.as3SecretKey, this.s3Bucket, this.s3Filepath, this.name,
                                        this.totalSize);
                            case ARUBA:
                                return new ArubaCloudS3OutputHandler(this.arubaCloudEndpoint, this.arubaCloudUserId, this.arubaCloudSecretKey, this.s3Bucket, this.s3Filepath,
                                        this.name, this.totalSize);
                            default:
                                throw new UnsupportedOperationException(
                                        "Unable to create input handler with the given data, try to add more configuration properties!");
                        }
                    default:
                        throw new UnsupportedOperationException(
                                "Unable to create input handler with the given data, try to add more configuration properties!");
                }
            default:
                throw new UnsupportedOperationException(
                        "Unable to create input handler with the given data, try to add more configuration properties!");
        }
    }
    
}
