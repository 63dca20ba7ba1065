/*
 * Drives the building of a container in a fixed order through hooks that subclasses fill in.
 * validateOptions checks the top-level options and then each entry. doGenerate calls
 * specificPreProcessEntries once, then specificPackEntry for every entry in list order, then
 * specificPostProcessEntries once. pack hands the options to the inherited generate. update sends
 * a single entry's options straight to innerUpdate, with no checks made here.
 */
package it.sellatec.ellips.capi.container;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.BaseGenerator;
import it.sellatec.ellips.capi.signature.SignatureOptions;

/**
 * Defines an abstract class that can drive the generation of a container.
 *
 * @param <T>
 * The class of the container parameters.
 * @param <K>
 * The class of the options of signatures that are placed in the container.
 */
public abstract class ContainerGenerator<T extends ContainerGeneratorOptions<K>, K extends SignatureOptions> extends
		BaseGenerator<T>
{
	protected abstract void innerUpdate(final K options) throws CapiException;

	protected abstract void specificValidateOptions(final T options) throws CapiException;

	protected abstract void specificValidateEntryOptions(final K options) throws CapiException;

	protected abstract void specificPreProcessEntries(final T options) throws CapiException;

	protected abstract void specificPackEntry(final K options) throws CapiException;

	protected abstract void specificPostProcessEntries(final T options) throws CapiException;

	/**
	 * A null entry fails with code 1001 before the subclass check runs, so
	 * specificValidateEntryOptions never receives null.
	 */
	protected final void validateEntryOptions(final K options) throws CapiException
	{
		if (options == null)
			throw new CapiException("Entry options are null.", 1001);

		specificValidateEntryOptions(options);
	}

	public final void pack(final T options) throws CapiException
	{
		generate(options);
	}

	public void update(final K options) throws CapiException
	{
		innerUpdate(options);
	}

	@Override
	public final void validateOptions(final T options) throws CapiException
	{
		// Null options or a null list fail with code 1001, and an empty list fails with 1002. The
		// subclass check runs before any entry is examined. Entries are then checked in list
		// order, and checking stops at the first failure.
		if (options == null)
			throw new CapiException("Options are null.", 1001);

		if (options.getSignEntriesOptions() == null)
			throw new CapiException("ASiC options: list of signing entries is null.",
					1001);

		if (options.getSignEntriesOptions().isEmpty())
			throw new CapiException("ASiC options: list of signing entries is empty.",
					1002);

		specificValidateOptions(options);

		for (K entryOptions : options.getSignEntriesOptions())
			validateEntryOptions(entryOptions);
	}

	@Override
	protected void doGenerate(T options) throws CapiException
	{
		specificPreProcessEntries(options);

		for (K entryOptions : options.getSignEntriesOptions())
			specificPackEntry(entryOptions);

		specificPostProcessEntries(options);
	}
}
