/*
 * Fluent builder that collects settings and creates a CertDb of the chosen kind. Start with get(),
 * call the setters in any order, then call build(). The memory kind needs only the network config,
 * while the SQLite kind also needs a file and a manifest validator. A missing required setting
 * makes build() throw IOException.
 */
package zalmeno.tsl;

import zalmeno.tsl.memory.MemoryCdb;
import zalmeno.tsl.sqllite.ManifestValidator;
import zalmeno.tsl.sqllite.SqlLiteCdb;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.io.IOException;

public class CertDbBuilder {
	private File file;
	private CertDbType type;
	private ManifestValidator validator;
	private NetworkConfig networkConfig;

	private CertDbBuilder() {
	}

	public static CertDbBuilder get() {
		return new CertDbBuilder();
	}

	public CertDbBuilder setNetworkConfig(final NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
		return this;
	}

	public CertDbBuilder setFile(final File file) {
		this.file = file;
		return this;
	}

	public CertDbBuilder setType(final CertDbType type) {
		this.type = type;
		return this;
	}

	public CertDbBuilder setManifestValidator(final ManifestValidator validator) {
		this.validator = validator;
		return this;
	}

	/**
	 * Returns null, not an exception, when no type was set.
	 */
	public CertDb build() throws IOException {
		if (type == CertDbType.MEMORY)
			return initMemory();

		if (type == CertDbType.SQLLITE)
			return initSqlLite();

		return null;
	}

	private CertDb initMemory() throws IOException {
		if (networkConfig == null) {
			throw new IOException("Invalid Parameter networkConfig");
		}
		return new MemoryCdb(networkConfig);
	}

	/**
	 * The checks run in this order, so when several settings are missing the message names the
	 * network config first.
	 */
	private CertDb initSqlLite() throws IOException {
		if (networkConfig == null) {
			throw new IOException("Invalid Parameter networkConfig");
		}
		if (file == null) {
			throw new IOException("Invalid Parameter file");
		}
		if (validator == null) {
			throw new IOException("Invalid Parameter ManifestValidator");
		}

		return new SqlLiteCdb(networkConfig, file, validator);
	}
}
