/*
 * Template for producing signatures: sign, addSign and updateSign are final, run fixed checks,
 * then hand the work to abstract inner methods that subclasses supply. sign and addSign validate
 * the options and reject an expired signer certificate unless that is allowed. They may then
 * switch on automatic timestamping by rewriting the options, run the inner step, and put back the
 * caller's signature level. updateSign follows a separate validation that demands a timestamped
 * level and a signature path. The protected helpers read the signer certificate, private key and
 * provider from the options' keystore by alias, and build a resolver only for levels above T.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.provider.RemoteToken;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Base class for signature generators
 */
public abstract class SignatureGenerator<T extends SignatureOptions> extends BaseGenerator<T> {

	/**
	 * Holds the caller's level while automatic timestamping has raised it; null means nothing to
	 * restore. It is reset at the start of each timestamp setup, so only the call that set it
	 * restores it.
	 */
	private SignatureLevel previousSignatureLevel;

	@Override
	public void validateOptions(T options) throws CapiException {

	}

	/**
	 * The order matters: the expiry check and the timestamp setup use the alias, keystore and
	 * level that parameterValidation has already checked for null, and restoreSignatureLevel
	 * undoes only what setupTimeStamp changed in this call.
	 */
	public final void sign(T options) throws CapiException {
		parameterValidation(options);
		validateCertificateExpiry(options);
		setupTimeStamp(options);
		innerSign(options);
		restoreSignatureLevel(options);
	}

	/**
	 * Same sequence as sign, but the final step is innerAddSign.
	 */
	public final void addSign(T options) throws CapiException {
		parameterValidation(options);
		validateCertificateExpiry(options);
		setupTimeStamp(options);
		innerAddSign(options);
		restoreSignatureLevel(options);
	}

	/**
	 * datasource : InputStream
	 * output : OutputStream
	 *
	 * @param options SignatureOptions signature source and destination,
	 *                digest algorithm, signature type and mode
	 * @throws CapiException if an error occurs during sign operation
	 */
	public final void updateSign(T options) throws CapiException {
		// No expiry check or automatic timestamping runs here, so the caller must already supply
		// timestamp options and, for LT or LTA, a certdb.
		updateParameterValidation(options);
		innerUpdateSign(options);
	}

	protected abstract void innerSign(T options) throws CapiException;

	protected abstract void innerAddSign(T options) throws CapiException;

	protected abstract void innerUpdateSign(T options) throws CapiException;

	@Override
	protected void doGenerate(T options) throws CapiException {
		// Always performs a new signature through sign, so the full validation and timestamp setup
		// apply.
		sign(options);
	}

	protected final X509Certificate retrieveCert(T options) throws CapiException {
		X509Certificate cert;

		try {
			// KeyStore.getCertificate returns null when the alias has no certificate; that case
			// and any KeyStoreException both end as CapiException code 1003.
			cert = (X509Certificate) options.getKeyStore().getCertificate(options.getAlias());
		} catch (KeyStoreException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error: " + e.getMessage(), 1003, e);
		}

		if (cert == null) {
			throw new CapiException("Internal error: unable to get signer X509 certificate", 1003);
		}

		return cert;
	}

	protected final Certificate retrieveCertCapi(T options) throws CapiException {
		var certificate = retrieveCert(options);

		return new Certificate(certificate);
	}

	protected final PrivateKey retrieveKey(T options) throws CapiException {
		PrivateKey key;

		try {
			// A null password is passed to getKey as null rather than as an empty char array.
			if (options.getKeyStorePassword() != null)
				key = (PrivateKey) options.getKeyStore().getKey(options.getAlias(),
						options.getKeyStorePassword().toCharArray());
			else
				key = (PrivateKey) options.getKeyStore().getKey(options.getAlias(), null);
		} catch (Exception e) {
			// Every exception, including a failed cast to PrivateKey, is logged and rethrown with
			// code 1003.
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error: " + e.getMessage(), 1003, e);
		}

		// getKey returns null when the alias has no key entry.
		if (key == null) {
			throw new CapiException("Internal error. Unable to get signer key", 1003);
		}

		return key;
	}

	protected final Provider retrieveProvider(T options) throws CapiException {
		// The provider comes from the keystore itself, not from a separate option.
		return options.getKeyStore().getProvider();
	}

	/**
	 * Levels compare by declaration order, BES < T < LT < LTA. For example, T with forceResolve
	 * false returns null, while LT, or T with forceResolve true, builds a resolver. The level must
	 * be non-null.
	 */
	protected final LTResourceResolver getLTResourceResolver(T options, boolean forceResolve) {
		// if signature level is T or lower and no external hints no resources are
		// needed
		if (!((options.getSignatureLevel().compareTo(SignatureLevel.T) > 0) || forceResolve))
			return null;

		// Falls back to the shared HTTP.defaultConfig when the options carry no network config.
		NetworkConfig networkConfig = HTTP.defaultConfig;
		if (options.getNetworkConfig() != null) {
			networkConfig = options.getNetworkConfig();
		}
		return new LTResourceResolver(networkConfig, logger, options.getCertdb());
	}

	/*
	 * Parameter validation
	 */
	protected void parameterValidation(T options) throws CapiException {
		// Checks run in this order and the first failure throws. Every failure here uses code 1001
		// except the digest check.
		if (options == null) {
			throw new CapiException("Invalid Signature Options", 1001);
		}

		// Input may be absent when detached content is given, or when the profile's text form is
		// AGID_ID_AUTH_REST_02; that profile passes with neither.
		if (options.getInput() == null && options.getDetachedContent() == null) {
			boolean errore = true;
			// caso authRest
			if (options.getSignatureProfile() != null && options.getSignatureProfile().toString().equals("AGID_ID_AUTH_REST_02")) {
				errore = false;
			}
			if (errore)
				throw new CapiException("Invalid Input NULL", 1001);
		}

		if (options.getOutput() == null) {
			throw new CapiException("Invalid Output NULL", 1001);
		}
		if (options.getAlias() == null) {
			throw new CapiException("Invalid Alias NULL", 1001);
		}
		if (options.getDigestAlgorithm() == null) {
			throw new CapiException("Invalid DigestAlgorithm NULL", 1001);
		}
		if (options.getKeyStore() == null) {
			throw new CapiException("Invalid KeyStore NULL", 1001);
		}
		if (options.getSignatureLevel() == null) {
			throw new CapiException("Invalid SignatureLevel NULL", 1001);
		}
		if (options.getSignatureMode() == null) {
			throw new CapiException("Invalid SignatureMode NULL", 1001);
		}
		// MD5, GOST3411 and the three RIPEMD variants are refused with code 3011.
		if (options.getDigestAlgorithm() == DigestAlgorithm.MD5 || options.getDigestAlgorithm() == DigestAlgorithm.GOST3411
				|| options.getDigestAlgorithm() == DigestAlgorithm.RIPEMD128 || options.getDigestAlgorithm() == DigestAlgorithm.RIPEMD160
				|| options.getDigestAlgorithm() == DigestAlgorithm.RIPEMD256) {
			throw new CapiException("Unsupported Digest Algorithm", 3011);
		}


	}

	/**
	 * Does not check alias, keystore or digest. BES is refused, timestamp options are always
	 * required, and LT or LTA also need a certdb.
	 */
	protected void updateParameterValidation(T options) throws CapiException {
		if (options == null) {
			throw new CapiException("Invalid Signature Options", 1001);
		}
		if (options.getInput() == null && options.getDetachedContent() == null) {
			throw new CapiException("Invalid Input NULL", 1001);
		}
		if (options.getOutput() == null) {
			throw new CapiException("Invalid Output NULL", 1001);
		}

		if (options.getSignatureLevel() == null || options.getSignatureLevel().equals(SignatureLevel.BES)) {
			throw new CapiException("Invalid SignatureLevel " + options.getSignatureLevel(), 1001);
		}

		if (options.getTimeStampOptions() == null) {
			throw new CapiException("Invalid TimeStampOptions NULL but signature level T LT LTA", 1001);
		}

		if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0 && options.getCertdb() == null) {
			throw new CapiException("Invalid Certdb NULL but signature level LT LTA", 1001);
		}

		// An empty signature path is treated the same as a missing one.
		if (options.getSignaturePath() == null || options.getSignaturePath().isEmpty()) {
			throw new CapiException("Invalid SignaturePath NULL", 1001);
		}
	}

	private void validateCertificateExpiry(T options) throws CapiException {
		if (options.isSignWithExpiredCertificate()) {
			return;
		}
		// Only notAfter is compared with the current time, so a certificate that expired one
		// second ago fails with code 30000.
		X509Certificate c = retrieveCert(options);
		Date expDate = c.getNotAfter();
		if (expDate.before(new Date())) {
			throw new CapiException("Expired certificate", 30000);
		}
	}

	/**
	 * Any failure while probing for automatic timestamping, such as a key that is not an
	 * Sellatec_PrivateKey, is logged and treated as manual mode, so validation is still enforced.
	 */
	private void setupTimeStamp(T options) throws CapiException {
		previousSignatureLevel = null;
		try {
			// When automatic mode is on, the options now hold fresh timestamp options and a
			// certdb, so validateTimeStampOptions would pass and is skipped.
			if (!enableAutomaticTimeStamp(options)) {
				validateTimeStampOptions(options);
			}
		} catch (Exception er) {
			logger.error(er.getMessage(), er);
			validateTimeStampOptions(options);
		}
	}

	private static void validateTimeStampOptions(SignatureOptions options) throws CapiException {

		// BES needs no timestamp, so nothing else is checked for it.
		if (options.getSignatureLevel().equals(SignatureLevel.BES)) {
			return;
		}

		if (options.getTimeStampOptions() == null) {
			throw new CapiException("Invalid TimeStampOptions NULL but signature level T LT LTA", 1001);
		}

		// Because compareTo follows declaration order, only LT and LTA need a certdb.
		if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0 && options.getCertdb() == null) {
			throw new CapiException("Invalid Certdb NULL but signature level LT LTA", 1001);
		}
	}

	/**
	 * Returns true only for an Sellatec-provider key on a RemoteToken with automatic timestamp on,
	 * no caller timestamp options and a certdb present. It then mutates options: BES or null
	 * becomes T when the max level is T, otherwise LT. Explicit caller timestamp options always
	 * win.
	 */
	private boolean enableAutomaticTimeStamp(T options) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// Only keys from the sellatec provider are probed; any other keystore provider leaves the
		// options untouched and returns false.
		if (ProvUtils.sellatecProvider.getName().equals(
				options.getKeyStore().getProvider().getName())) {
			// Uses the same null-password handling as retrieveKey.
			Sellatec_PrivateKey key = (Sellatec_PrivateKey) options.getKeyStore().getKey(options.getAlias(),
					options.getKeyStorePassword() != null ? options.getKeyStorePassword().toCharArray() : null);

			if (!(key.getCryptoDev() instanceof RemoteToken))
				return false;

			RemoteToken remoteToken = (RemoteToken) key.getCryptoDev();
			if (!remoteToken.isAutomaticTimeStamp())
				return false;

			logger.debug("User has automatic timestamp enabled");

			// Check parameter in input
			if (options.getTimeStampOptions() != null) {
				logger.warn(
						"TimeStampOptions are not included into signature options. Automatic timestamp signature will be skipped");
				return false;
			}

			if (options.getCertdb() == null) {
				logger.warn("cdb is not included into signature options. Automatic timestamp signature will be skipped");
				return false;
			}

			logger.debug("Setup automatic timestamp");
			// Saved before any change so restoreSignatureLevel can undo it; parameterValidation in
			// this class has already rejected a null level.
			previousSignatureLevel = options.getSignatureLevel();

			// Example: BES with max level T becomes T, and BES with max level LTA becomes LT. A
			// level that is already T, LT or LTA is kept.
			if (options.getSignatureLevel() == null || SignatureLevel.BES == options.getSignatureLevel()) {
				if (SignatureLevel.T == options.getMaxSignatureLevel()) {
					options.setSignatureLevel(SignatureLevel.T);
				} else {
					options.setSignatureLevel(SignatureLevel.LT);
				}
			}

			// Replaces the null timestamp options with ones that use the token's timestamp client
			// and SHA256 digest and ask for the TSA certificate.
			options.setTimeStampOptions(new TimeStampOptions());
			options.getTimeStampOptions().setTSAClient(remoteToken.getAutomaticDTSClient());
			options.getTimeStampOptions().setTSADigestAlgorithm(DigestAlgorithm.SHA256);
			options.getTimeStampOptions().setTSACertReq(true);
			return true;
		}
		return false;
	}

	private void restoreSignatureLevel(T options) {
		if (previousSignatureLevel != null) {
			// Setting the timestamp options back to null matches the caller's state, because
			// automatic mode only proceeds when they were null.
			options.setTimeStampOptions(null);
			options.setSignatureLevel(previousSignatureLevel);
		}
	}
}
