package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * This is the template for signature generators, where T is the options type each generator
 * accepts.
 */
public abstract class BaseGenerator<T> {
    protected final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Check if all the options needed by the generator are set to their proper
     * value.
     * 
     * @param options
     *            the options for signature
     * @throws CapiException
     *             if the options are not sufficient or not correct
     */
    abstract public void validateOptions(final T options) throws CapiException;

    /**
     * Generate a signature after having called {@link #validateOptions(Object)}.
     * 
     * @param options
     *            the options for signature
     * @throws CapiException
     *             if having an error during signature generation
     */
    public void generate(final T options) throws CapiException {
        // Validation always runs first, so doGenerate never receives options that validateOptions
        // rejected. Any exception stops generation before output is produced.
        validateOptions(options);
        doGenerate(options);
    }

    /**
     * Perform the actual signature generation.
     * 
     * @param options
     *            the options for signature
     * @throws CapiException
     *             if having an error during signature generation
     */
    abstract protected void doGenerate(final T options) throws CapiException;
}
