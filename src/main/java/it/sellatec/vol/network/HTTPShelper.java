/*
 * Downloads data over HTTP(S) with UrlClient, using proxy settings and a connection timeout read
 * from configuration into a NetworkConfig. The shorter constructors chain to two full ones, one
 * per configuration type. Proxy host, port, credentials and excluded hosts are set only when
 * http.proxy is true and usePrivateProxy is false; otherwise they are blanked. retrieveData and
 * postAuthData build a new UrlClient on that NetworkConfig for each call and turn any status other
 * than OK into a null result.
 */
package it.sellatec.vol.network;

import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.vol.exception.NetworkException;
import it.sellatec.vol.utils.ConfigFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPShelper implements Helper {

	private NetworkConfig networkConfig = null;
	private Logger logger = null;
	private String url = null;

	public HTTPShelper(ConfigFile config, Logger l) {
		// The timeout comes from crl.http.timeout with 5000 as the default, and no private proxy
		// is used.
		this(config, config.getIntElement("crl.http.timeout", 5000), l);
	}

	public HTTPShelper(ConfigFile config, int timeout, Logger l) {
		this(config, timeout, l, false);
	}
	
	public HTTPShelper(ConfigFile config, Logger l, boolean usePrivateProxy) {
		this(config, config.getIntElement("crl.http.timeout", 5000), l, usePrivateProxy);
	}
	
	public HTTPShelper(ValidatorConfig config, Logger l, boolean usePrivateProxy) {
		this(config, config.getIntElement("crl.http.timeout", 5000), l, usePrivateProxy);
	}

	public HTTPShelper(ConfigFile config, int timeout, Logger l, boolean usePrivateProxy) {
		// A null logger falls back to one named after this class.
		if (l == null)
			this.logger = LoggerFactory.getLogger(HTTPShelper.class);
		else
			this.logger = l;
		// Recupero impostazioni per la configurazione della rete
		String proxy = config.getElement("http.proxy.host", null);
		int proxyPort = config.getIntElement("http.proxy.port", 8080);
		String proxyUser = config.getElement("http.proxy.user", null);
		String proxyPass = config.getElement("http.proxy.pass", null);
		String noProxyHosts = config.getElement("http.proxy.noProxyHosts", null);
		// Split on commas without trimming: "a.com, b.com" gives "a.com" and " b.com".
		String[] noProxyHostsAsArray = noProxyHosts != null ? noProxyHosts.split(",") : null;
		// Boolean.valueOf is true only for "true" in any letter case; a value such as "yes" turns
		// the proxy off.
		boolean useAProxy = Boolean.valueOf(config.getElement("http.proxy", "false")).booleanValue();
		boolean hasAutodiscoveryProxy = Boolean.valueOf(config.getElement("http.proxy.auto", "false")).booleanValue();

		// Configurazione classe per l'uso di NetworkConfig
		networkConfig = new NetworkConfig(logger, false);

		// Either a false http.proxy or usePrivateProxy sets all proxy fields to empty strings and
		// clears the exclusion list.
		if (useAProxy && !usePrivateProxy) {
			networkConfig.setProxy(proxy);
			networkConfig.setProxyPort(new StringBuilder().append(proxyPort)
					.toString());
			networkConfig.setPasswordProxy(proxyPass);
			networkConfig.setUserProxy(proxyUser);
			networkConfig.setProxynohosts(noProxyHostsAsArray);
		} else {
			networkConfig.setProxy("");
			networkConfig.setProxyPort("");
			networkConfig.setPasswordProxy("");
			networkConfig.setUserProxy("");
			networkConfig.setProxynohosts(null);
		}

		// Auto-discovery is set in both branches, regardless of http.proxy.
		networkConfig.setAutomaticProxyDiscovery(hasAutodiscoveryProxy);
		// The int is passed as text, so 5000 becomes "5000".
		networkConfig.setConnectionTimeOut(new StringBuilder().append(timeout)
				.toString());
	}

	public HTTPShelper(ValidatorConfig config, int timeout, Logger l, boolean usePrivateProxy) {
		if (l == null)
			this.logger = LoggerFactory.getLogger(HTTPShelper.class);
		else
			this.logger = l;
		// Recupero impostazioni per la configurazione della rete
		networkConfig = config.getNetConfiguration(); 
		String proxy = config.getElement("http.proxy.host", null);
		int proxyPort = config.getIntElement("http.proxy.port", 8080);
		String proxyUser = config.getElement("http.proxy.user", null);
		String proxyPass = config.getElement("http.proxy.pass", null);
		String proxyType = config.getElement("http.proxy.type", null);
		String noProxyHosts = config.getElement("http.proxy.noProxyHosts", null);
		String[] noProxyHostsAsArray = noProxyHosts != null ? noProxyHosts.split(",") : null;
		boolean useAProxy = Boolean.valueOf(config.getElement("http.proxy", "false")).booleanValue();
		boolean hasAutodiscoveryProxy = Boolean.valueOf(config.getElement("http.proxy.auto", "false")).booleanValue();

		// Configurazione classe per l'uso di NetworkConfig
		if (networkConfig == null)
			networkConfig = new NetworkConfig(logger, false);

		if (useAProxy && !usePrivateProxy) {
			networkConfig.setProxy(proxy);
			// Unlike the ConfigFile constructor, this one also sets the proxy type from
			// http.proxy.type.
			networkConfig.setProxyType(proxyType);
			networkConfig.setProxyPort(new StringBuilder().append(proxyPort).toString());
			networkConfig.setPasswordProxy(proxyPass);
			networkConfig.setUserProxy(proxyUser);
			networkConfig.setProxynohosts(noProxyHostsAsArray);
		} else {
			networkConfig.setProxy("");
			networkConfig.setProxyType("");
			networkConfig.setProxyPort("");
			networkConfig.setPasswordProxy("");
			networkConfig.setUserProxy("");
			networkConfig.setProxynohosts(null);
		}

		networkConfig.setAutomaticProxyDiscovery(hasAutodiscoveryProxy);
		networkConfig.setConnectionTimeOut(new StringBuilder().append(timeout).toString());
	}

	/**
	 * Uses the URL stored by setUrl, which is null until it is set.
	 */
	public byte[] retrieveData() throws NetworkException {
		return retrieveData(url);
	}

	/**
	 * A failure comes back as null, with the status code logged.
	 */
	public byte[] retrieveData(String url) throws NetworkException {
		// Instanziazione del client url
		UrlClient urlClient = new UrlClient(networkConfig, logger);
		UrlReturn resp = urlClient.downloadUrl(url, null, null);
		// Download del dato utilizzando la classe UrlClient
		if (!resp.getStatus().equals("OK")) {
			logger.error("Errore Download code :" + resp.getStatus_code());
			return null;
		} else
			return resp.getData();
	}

	/**
	 * Sends postData with contentType and the username and password as URLCredentials. As in
	 * retrieveData, a status other than OK gives null.
	 */
	public byte[] postAuthData(String url, String username, String password, byte[] postData, String contentType) throws NetworkException {
		UrlClient urlClient = new UrlClient(networkConfig, logger);
		URLCredentials credentials = new URLCredentials(username, password, null, null);

		RequestData requestData = new RequestData();
		requestData.setContentType(contentType);
		requestData.setPostdata(postData);

		UrlReturn resp = urlClient.downloadUrl(url, requestData, credentials);
		// Download del dato utilizzando la classe UrlClient
		if (!resp.getStatus().equals("OK")) {
			logger.error("Errore Download code :" + resp.getStatus_code());
			return null;
		} else
			return resp.getData();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

}
