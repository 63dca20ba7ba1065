/*
 * A PrivateKey that carries an alias, an optional TokenSpi device and the matching public key
 * rather than key material: getEncoded, getFormat and getPrivateExponent all return null.
 * getAlgorithm asks the private key spi when the object is a PureSWKey. Otherwise it reads
 * publicInfo, so setPublicInfo must be called first.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.PureSWKey;
import it.sellatec.vol.utils.Constants;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.slf4j.Logger;

public class Sellatec_PrivateKey implements PrivateKey {
	protected static final Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);

	public TokenSpi getCryptoDev() {
		return cryptoDev;
	}

	public void setCryptoDev(TokenSpi cryptoDev) {
		this.cryptoDev = cryptoDev;
	}

	/**
	 * Stays null until setCryptoDev is called; this class only stores and returns it.
	 */
	private TokenSpi cryptoDev = null;

	public Sellatec_PrivateKey(String keyName) {
		this.alias = keyName;
	}

	public Sellatec_PrivateKey() {
	}

	public String getAlias() {
		return alias;
	}

	private String alias = null;

	public BigInteger getPrivateExponent() {
		return null;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getAlgorithm() {
		logger
				.debug("Sellatec_PrivateKey pubInfo : "
						+ (publicInfo != null ? publicInfo.getAlgorithm()
								: "null"));
		if (this instanceof PureSWKey) {
			return ((PureSWKey) this).getPrivateKeySpi().getAlgorithm();
		}
		return publicInfo.getAlgorithm();
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public String getFormat() {
		return null;
	}

	public PublicKey getPublicInfo() {
		return publicInfo;
	}

	public void setPublicInfo(PublicKey publicInfo) {
		this.publicInfo = publicInfo;
	}

	private PublicKey publicInfo = null;

}
