/*
 * First stage of a staged builder. get stores a name, and then withConfig or withoutConfig passes
 * that name on to a builder that carries either a ValidatorConfig or a home folder path.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.validator.ValidatorConfig;

public class RootUpdaterBuilder
{
	private final String name;

	public static RootUpdaterBuilder get(String name)
	{
		return new RootUpdaterBuilder(name);
	}

	private RootUpdaterBuilder(String name)
	{
		this.name = name;
	}

	public RootUpdaterWithConfigBuilder withConfig(ValidatorConfig config)
	{
		return new RootUpdaterWithConfigBuilder(name, config);
	}

	public RootUpdaterNoConfigBuilder withoutConfig(String homeFolder)
	{
		return new RootUpdaterNoConfigBuilder(name, homeFolder);
	}

}
