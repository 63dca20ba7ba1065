package it.sellatec.ellips.capi.container;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Defines an abstract class that can reconstruct the instance of a container from an
 * InputHandler.
 *
 * @param <T>
 * The class representing the container. If there are several different types of containers, T
 * must be a common superclass or interface of those classes.
 */
public abstract class ContainerParser<T>
{
	/**
	 * Creates a container by parsing an input source.
	 * @param inDoc The input source.
	 * @return The parsed container object.
	 * @throws CapiException If an error occurs.
	 */
	public abstract T parse(final InputHandler inDoc) throws CapiException;
}
