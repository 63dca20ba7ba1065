package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

/**
 * Data Handler Builder facade class for choosing the cloud storage type.
 */
public class CloudChooserDataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {
    
    /**
     * Builds a new facade from this state; setters called on this object afterwards do not reach
     * the returned one.
     */
    public S3ChooserDataHandlerBuilderFacade setS3Service() {
        this.cloudType = DataHandler.CLOUD_TYPE.S3;
        // The new facade copies cloudType, so setting it here and again in getNewS3FacadeFrom
        // gives the same value.
        return DataHandlerBuilder.getNewS3FacadeFrom(this);
    }
    
    // Overriding inherited methods so that chained calls keep this facade type
    
    @Override
    public CloudChooserDataHandlerBuilderFacade setTotalSize(Long totalSize) {
        return (CloudChooserDataHandlerBuilderFacade) super.setTotalSize(totalSize);
    }
    
    @Override
    public CloudChooserDataHandlerBuilderFacade setName(String name) {
        return (CloudChooserDataHandlerBuilderFacade) super.setName(name);
    }
    
}
