/*
 * Builder step for sources read over HTTP: stores endpoint, credentials and network configuration
 * in inherited fields and narrows the common setters by cast so the chain keeps its URL type.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;

import java.net.URL;

public class URLDataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {

	public URLDataHandlerBuilderFacade setUrlCredentials(URLCredentials urlCreds){ this.urlCreds = urlCreds; return this; }
	public URLDataHandlerBuilderFacade setUrlNetConf(NetworkConfig urlNetConf){ this.urlNetConf = urlNetConf; return this; }
	/**
	 * Only setUrl marks the data type as URL; setting credentials or network configuration alone
	 * leaves the type unchanged.
	 */
	public URLDataHandlerBuilderFacade setUrl(URL urlEndpoint){ type = DataHandler.DATA_TYPE.URL; this.urlEndpoint = urlEndpoint; return this; }

	@Override
	public URLDataHandlerBuilderFacade setTotalSize(Long totalSize) { return (URLDataHandlerBuilderFacade) super.setTotalSize(totalSize); }

	@Override
	public URLDataHandlerBuilderFacade setName(String name) { return (URLDataHandlerBuilderFacade) super.setName(name); }
}
