/*
 * Name and total size setters inherited by the facades; they write DataHandlerBuilder fields that
 * copyInfoFrom carries across facade switches.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

/**
 * Main Data Handler Builder base facade class.
 */
public abstract class BaseDataHandlerBuilderFacade extends DataHandlerBuilder {
    
    public BaseDataHandlerBuilderFacade setName(String name) {
        this.name = name;
        // Returning this lets subclass overrides cast the result to their own type.
        return this;
    }
    
    public BaseDataHandlerBuilderFacade setTotalSize(Long totalSize) {
        this.totalSize = totalSize;
        return this;
    }
    
}
