/*
 * Holds a provider's name and its TSPService list; both stay null until their protected setters
 * are called, so the getters can return null.
 */
package it.sellatec.ellips.capi.tsl;

import java.util.LinkedList;

public class TrustServiceProvider
{
	private String              name = null;
	private LinkedList<TSPService> tspServices = null;

	protected void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	protected void setTSPService(LinkedList<TSPService> tspServices)
	{
		this.tspServices = tspServices;
	}

	public LinkedList<TSPService> getTSPService()
	{
		return tspServices;
	}
}
