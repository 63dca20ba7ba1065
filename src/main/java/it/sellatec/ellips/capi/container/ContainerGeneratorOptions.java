/*
 * Holds the list of per-entry signature options and the output handler that a ContainerGenerator
 * works from. The list starts empty. setSignEntriesOptions stores whatever list it is given, null
 * included, and ContainerGenerator.validateOptions later rejects a null or empty list.
 */
package it.sellatec.ellips.capi.container;

import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.signature.SignatureOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class that provides parameters to the container generator.
 *
 * @param <T> The signature options class
 */
public abstract class ContainerGeneratorOptions<T extends SignatureOptions>
{
	protected List<T> signEntriesOptions = new ArrayList<T>();
	/**
	 * Stays null until setOutDoc is called.
	 */
	protected OutputHandler outDoc = null;

	public List<T> getSignEntriesOptions()
	{
		return signEntriesOptions;
	}

	public void setSignEntriesOptions(final List<T> signEntriesOptions)
	{
		this.signEntriesOptions = signEntriesOptions;
	}

	public OutputHandler getOutDoc()
	{
		return outDoc;
	}

	public void setOutDoc(final OutputHandler outDoc)
	{
		this.outDoc = outDoc;
	}

	public ContainerGeneratorOptions()
	{
		signEntriesOptions = new ArrayList<T>();
	}
}
