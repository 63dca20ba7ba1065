package it.ralvanex.ca.utils;

import it.ralvanex.ca.constants.SysProps;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.tsa.TSAData;

/**
 * Settings of an application: the logger status and the TSA that time stamps are asked of.
 */
public class ConfigParameter {

	/** The user the stored passwords are bound to. */
	public static final String USER_NAME = System.getProperty(SysProps.USER_NAME);

	/** The salt the stored passwords are encrypted with; the product's own value is not held here. */
	public static final String CRYPT_SALT = "SALT_PLACEHOLDER";

	/** 0 disables logging, 1 logs at INFO, 2 at DEBUG. */
	private final int loggerLevelStatus;

	/**
	 * All TSA settings are null until set, and getTSAData passes them on as they stand, nulls
	 * included.
	 */
	private String tsaUrl;
	private String tsaUser;
	private String tsaPassword;
	private String tsaPolicy;
	private String tsaAlternativeUrl;
	private String tsaAlternativeUser;
	private String tsaAlternativePassword;

	/**
	 * Starts with no logger and no proxy discovery. setNetConf may replace it with null, which is
	 * then returned as is.
	 */
	private NetworkConfig netConf = new NetworkConfig();

	public ConfigParameter(final int loggerLevelStatus) {
		this.loggerLevelStatus = loggerLevelStatus;
	}

	public int getLoggerLevelStatus() {
		return loggerLevelStatus;
	}

	/**
	 * A new TSAData is built on each call, in the order URL, alternative URL, policy, user,
	 * password, alternative user, alternative password. Setters called later do not change one
	 * already returned.
	 */
	public TSAData getTSAData() {
		return new TSAData(tsaUrl, tsaAlternativeUrl, tsaPolicy, tsaUser, tsaPassword, tsaAlternativeUser,
				tsaAlternativePassword);
	}

	public NetworkConfig getNetConf() {
		return netConf;
	}

	public void setNetConf(final NetworkConfig netConf) {
		this.netConf = netConf;
	}

	/** The TSA URL that a request goes to first. */
	public String getRequestTsaUrl() {
		// The same value as getTSAUrl. The alternative URL reaches callers only through
		// getTSAData.
		return tsaUrl;
	}

	public String getTSAUrl() {
		return tsaUrl;
	}

	public void setTSAUrl(final String tsaUrl) {
		this.tsaUrl = tsaUrl;
	}

	public String getTSAUser() {
		return tsaUser;
	}

	public void setTSAUser(final String tsaUser) {
		this.tsaUser = tsaUser;
	}

	public String getTSAPassword() {
		return tsaPassword;
	}

	public void setTSAPassword(final String tsaPassword) {
		this.tsaPassword = tsaPassword;
	}

	public String getTSAPolicy() {
		return tsaPolicy;
	}

	public void setTSAPolicy(final String tsaPolicy) {
		this.tsaPolicy = tsaPolicy;
	}

	public String getTSAAlternativeUrl() {
		return tsaAlternativeUrl;
	}

	public void setTSAAlternativeUrl(final String tsaAlternativeUrl) {
		this.tsaAlternativeUrl = tsaAlternativeUrl;
	}

	public String getTSAAlternativeUser() {
		return tsaAlternativeUser;
	}

	public void setTSAAlternativeUser(final String tsaAlternativeUser) {
		this.tsaAlternativeUser = tsaAlternativeUser;
	}

	public String getTSAAlternativePassword() {
		return tsaAlternativePassword;
	}

	public void setTSAAlternativePassword(final String tsaAlternativePassword) {
		this.tsaAlternativePassword = tsaAlternativePassword;
	}
}
