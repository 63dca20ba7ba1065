/*
 * Fetches a binary attribute from the LDAP entry named by an LDAP URL. Each constructor reads
 * ldap.proxy, and only when it is true takes a proxy host, the timeout from crl.ldap.timeout and a
 * NetworkConfig. retrieveData passes that NetworkConfig to LdapClient. Without the proxy, the
 * client gets no NetworkConfig and the timeout keeps its initial 0.
 */
package it.sellatec.vol.network;

import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.ldap.LdapEntry;
import it.sellatec.ellips.capi.ldap.LdapException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.NetworkException;
import it.sellatec.vol.utils.ConfigFile;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

public class LDAPhelper implements Helper {

	private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private int timeout = 0;
	private String proxyHost = null;
	private boolean useProxy = false;
	private NetworkConfig netConfig = null;
	private String url = null;

	public LDAPhelper(ConfigFile config) {
		useProxy = Boolean.valueOf(config.getElement("ldap.proxy", "false")).booleanValue();

		if (useProxy) {
			logger.info("Use ldap proxy");
			// The proxy reaches the LDAP client through the network configuration built below from
			// the ldap.proxy.* keys, as the ValidatorConfig constructor has it.
			proxyHost = config.getElement("ldap.proxy.host");
			config.getElement("ldap.proxy.port");
			config.getElement("ldap.proxy.user");
			config.getElement("ldap.proxy.pass");
			config.getElement("ldap.proxy.type");
			timeout = config.getIntElement("crl.ldap.timeout", 5000);

			// The crl.ldap.proxy.host key is used only when ldap.proxy.host yields null.
			if (proxyHost == null) {
				logger.info("ldap.proxy.host == null use crl.ldap.proxy.host");
				proxyHost = config.getElement("crl.ldap.proxy.host");
				config.getElement("crl.ldap.proxy.port");
				config.getElement("crl.ldap.proxy.user");
				config.getElement("crl.ldap.proxy.pass");
				timeout = config.getIntElement("crl.ldap.timeout", 5000);
			}

			// Wraps the ConfigFile in a ValidatorConfig to get its network configuration.
			netConfig = new ValidatorConfig(config).getNetConfiguration();
		}
	}

	public LDAPhelper(ValidatorConfig config) {
		useProxy = Boolean.valueOf(config.getElement("ldap.proxy", "false")).booleanValue();

		if (useProxy) {
			logger.info("Use ldap proxy");
			proxyHost = config.getElement("ldap.proxy.host");
			config.getElement("ldap.proxy.port");
			config.getElement("ldap.proxy.user");
			config.getElement("ldap.proxy.pass");
			config.getElement("ldap.proxy.type");
			timeout = config.getIntElement("crl.ldap.timeout", 5000);

			if (proxyHost == null) {
				logger.info("ldap.proxy.host == null use crl.ldap.proxy.host");
				proxyHost = config.getElement("crl.ldap.proxy.host");
				config.getElement("crl.ldap.proxy.port");
				config.getElement("crl.ldap.proxy.user");
				config.getElement("crl.ldap.proxy.pass");
				timeout = config.getIntElement("crl.ldap.timeout", 5000);
			}
			
			netConfig = config.getNetConfiguration();
		}
	}

	public byte[] retrieveData() throws NetworkException {
		return retrieveData(url);
	}
	
	/**
	 * Only LdapException is wrapped in NetworkException; a non-numeric port makes Integer.parseInt
	 * throw NumberFormatException out of this method unwrapped.
	 */
	public byte[] retrieveData(String url) throws NetworkException {
		try {
			// parseUrl gives the host, the port, the entry DN and the attribute name.
			String[] l = LdapClient.parseUrl(url);
			LdapClient client = null;
			LdapEntry entry;

			// The port is the URL's (389 when it gives none); the bind DN is empty.
			if (useProxy)
				client = new LdapClient(l[0], Integer.parseInt(l[1]), "", timeout, netConfig);
			else
				client = new LdapClient(l[0], Integer.parseInt(l[1]), "", timeout);

			// Reads the entry at the URL's DN, then asks for index 0 of the attribute named in the
			// URL.
			entry = client.getEntry(l[2]);
			return entry.getBinAttribute(0, l[3]);
		} catch (LdapException e) {
			throw new NetworkException(e);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
