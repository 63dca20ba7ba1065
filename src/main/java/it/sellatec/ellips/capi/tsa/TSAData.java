/*
 * Holds a mutable bundle of time stamp authority settings: a primary URL with its user, password
 * and policy, an alternative URL with its own user and password, and the name of the client class
 * to use. No value is validated or copied.
 */
package it.sellatec.ellips.capi.tsa;

/**
 * A TSA to ask time stamps of: its URL, credentials and policy, an alternative URL with its own
 * credentials, and the DTSClient class that talks to it.
 */
public class TSAData {

	/** The client DTSClientFactory builds when none is named: RFC 3161 over HTTP. */
	public static final String DEFAULT_DTS_CLIENT = "it.sellatec.ellips.capi.tsa.ArubaDTSClient";

	/**
	 * Primary endpoint; TSAUser and TSAPassword belong to it.
	 */
	private String TSAUrl;
	/**
	 * Second endpoint, paired with TSAAlternativeUser and TSAAlternativePassword.
	 */
	private String TSAAlternativeUrl;
	private String TSAPolicy;
	private String TSAUser;
	private String TSAPassword;
	private String TSAAlternativeUser;
	private String TSAAlternativePassword;
	/**
	 * A fully qualified class name. Both constructors keep the default, so only setDtsClient
	 * changes it.
	 */
	private String dtsClient = DEFAULT_DTS_CLIENT;

	/**
	 * Every field starts null except dtsClient.
	 */
	public TSAData() {
	}

	/**
	 * The arguments come in this order: primary URL, alternative URL, policy, primary credentials,
	 * then alternative credentials.
	 */
	public TSAData(final String tsaUrl, final String tsaAlternativeUrl, final String tsaPolicy, final String tsaUser,
			final String tsaPassword, final String tsaAlternativeUser, final String tsaAlternativePassword) {
		this.TSAUrl = tsaUrl;
		this.TSAAlternativeUrl = tsaAlternativeUrl;
		this.TSAPolicy = tsaPolicy;
		this.TSAUser = tsaUser;
		this.TSAPassword = tsaPassword;
		this.TSAAlternativeUser = tsaAlternativeUser;
		this.TSAAlternativePassword = tsaAlternativePassword;
	}

	public String getTSAUrl() {
		return TSAUrl;
	}

	public void setTSAUrl(final String tsaUrl) {
		this.TSAUrl = tsaUrl;
	}

	public String getTSAAlternativeUrl() {
		return TSAAlternativeUrl;
	}

	public void setTSAAlternativeUrl(final String tsaAlternativeUrl) {
		this.TSAAlternativeUrl = tsaAlternativeUrl;
	}

	public String getTSAPolicy() {
		return TSAPolicy;
	}

	public void setTSAPolicy(final String tsaPolicy) {
		this.TSAPolicy = tsaPolicy;
	}

	public String getTSAUser() {
		return TSAUser;
	}

	public void setTSAUser(final String tsaUser) {
		this.TSAUser = tsaUser;
	}

	public String getTSAPassword() {
		return TSAPassword;
	}

	public void setTSAPassword(final String tsaPassword) {
		this.TSAPassword = tsaPassword;
	}

	public String getTSAAlternativeUser() {
		return TSAAlternativeUser;
	}

	public void setTSAAlternativeUser(final String tsaAlternativeUser) {
		this.TSAAlternativeUser = tsaAlternativeUser;
	}

	public String getTSAAlternativePassword() {
		return TSAAlternativePassword;
	}

	public void setTSAAlternativePassword(final String tsaAlternativePassword) {
		this.TSAAlternativePassword = tsaAlternativePassword;
	}

	public String getDtsClient() {
		return dtsClient;
	}

	public void setDtsClient(final String dtsClient) {
		this.dtsClient = dtsClient;
	}
}
