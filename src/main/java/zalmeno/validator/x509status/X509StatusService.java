/*
 * Builds a revocation-checking service from configuration and checks a certificate by asking its
 * OCSP and CRL validators in turn. getInstance reads verify.mode, which defaults to OCSPFIRST, to
 * decide which validators exist and in what order. It uses the caller's cache managers when given
 * and default ones otherwise. checkStatus walks the resulting array and stops at the first answer
 * whose status is neither OFFLINE nor NOT FOUND. The logger is a static field, so each getInstance
 * call replaces it for every instance.
 */
package zalmeno.validator.x509status;

import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.constants.RevocationVerifyMode;
import zalmeno.validator.x509status.crl.CRLCacheManager;
import zalmeno.validator.x509status.crl.CRLX509StatusValidator;
import zalmeno.validator.x509status.crl.DefaultCrlCacheManager;
import zalmeno.validator.x509status.ocsp.DefaultOCSPCacheManager;
import zalmeno.validator.x509status.ocsp.OCSPCacheManager;
import zalmeno.validator.x509status.ocsp.OCSPX509StatusValidator;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.util.Date;

import org.slf4j.Logger;

public class X509StatusService {

  private static Logger logger = null;

  private X509StatusValidator[] validators = null;

  /**
   * A null logger leaves the static logger as getInstance already set it.
   */
  private X509StatusService(X509StatusValidator[] validators, Logger logger) {
    if (logger != null) {
      X509StatusService.logger = logger;
    }

    this.validators = validators;

  }

  /**
   * Null config, cache and logger arguments each fall back to a default, so every argument may be
   * null.
   */
  public static X509StatusService getInstance(ValidatorConfig config, CRLCacheManager crlCache, OCSPCacheManager ocspCache, Logger logger) throws CapiException {
    X509StatusService.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    if (logger != null) {
      X509StatusService.logger = logger;
    }

    ValidatorConfig cfg = config;
    if (cfg == null) {
      cfg = new ValidatorConfig();
    }

    CRLCacheManager crlCacheManager;

    if (crlCache != null) {
      crlCacheManager = crlCache;
    } else {
      crlCacheManager = DefaultCrlCacheManager.getInstance(cfg, X509StatusService.logger);
    }

    OCSPCacheManager ocspCacheManager;

    if (ocspCache != null) {
      ocspCacheManager = ocspCache;
    } else {
      ocspCacheManager = new DefaultOCSPCacheManager(cfg, X509StatusService.logger);
    }

    X509StatusValidator[] validators;
    // The comparisons below use equals, so they are case-sensitive: "ocspfirst" matches no branch
    // and ends in the exception.
    String verifyMode = cfg.getElement("verify.mode", RevocationVerifyMode.OCSPFIRST.name());

    if (RevocationVerifyMode.OCSPFIRST.name().equals(verifyMode)) {
      validators = new X509StatusValidator[2];
      validators[0] = new OCSPX509StatusValidator(cfg, ocspCacheManager, X509StatusService.logger);
      validators[1] = new CRLX509StatusValidator(cfg, crlCacheManager, X509StatusService.logger);
    } else if (RevocationVerifyMode.CRLFIRST.name().equals(verifyMode)) {
      // CRLFIRST fills the same two slots as OCSPFIRST, but with the CRL validator at index 0, so
      // it is asked first.
      validators = new X509StatusValidator[2];
      validators[1] = new OCSPX509StatusValidator(cfg, ocspCacheManager, X509StatusService.logger);
      validators[0] = new CRLX509StatusValidator(cfg, crlCacheManager, X509StatusService.logger);
    } else if (RevocationVerifyMode.OCSPONLY.name().equals(verifyMode)) {
      validators = new X509StatusValidator[1];
      validators[0] = new OCSPX509StatusValidator(cfg, ocspCacheManager, X509StatusService.logger);
    } else if (RevocationVerifyMode.CRLONLY.name().equals(verifyMode)) {
      validators = new X509StatusValidator[1];
      validators[0] = new CRLX509StatusValidator(cfg, crlCacheManager, X509StatusService.logger);
    } else {
      throw new CapiException("Invalid verify.mode", 1003);
    }

    // Passes the caller's logger, which may be null; the constructor then keeps the factory logger
    // chosen above.
    return new X509StatusService(validators, logger);

  }

  /**
   * Passes null caches, so default CRL and OCSP cache managers are built from the config.
   */
  public static X509StatusService getInstance(ValidatorConfig config, Logger logger) throws CapiException {
    CRLCacheManager crlCacheManager = null;
    OCSPCacheManager ocspCacheManager = null;

    return getInstance(config, crlCacheManager, ocspCacheManager, logger);
  }

  public static X509StatusService getInstance(ValidatorConfig config) throws CapiException {
    CRLCacheManager crlCacheManager = null;
    OCSPCacheManager ocspCacheManager = null;

    return getInstance(config, crlCacheManager, ocspCacheManager, null);
  }

  public static X509StatusService getInstance() throws CapiException {
    CRLCacheManager crlCacheManager = null;
    OCSPCacheManager ocspCacheManager = null;

    return getInstance(null, crlCacheManager, ocspCacheManager, null);
  }

  /**
   * Replaces the array built by getInstance; a null value makes checkStatus answer MISSING
   * CONFIGURATION.
   */
  public void setX509StatusHelper(X509StatusValidator[] validator) {
    this.validators = validator;
  }

  public CertificateStatus checkStatus(Certificate cert, ValidationDate certStatusDate) throws CapiException {

    CertificateStatus certificateStatus = new CertificateStatus();

    if (validators == null) {
      certificateStatus.setCertValid(false);
      certificateStatus.setInvalidityReason("MISSING CONFIGURATION");
      certificateStatus.setCrlStatus("NO_CHECK");

      return certificateStatus;
    }

    // A missing date means "check as of now", with the source marked SYSTEM.
    if (certStatusDate == null) {
      certStatusDate = new ValidationDate(new Date(), DateSource.SYSTEM);
    }

    for (X509StatusValidator validator : validators) {

      certificateStatus = validator.checkStatus(cert, certStatusDate);

      // The loop falls through to the next validator only on a null result or an OFFLINE or NOT
      // FOUND status. For example, in OCSPFIRST mode an OFFLINE OCSP answer leads to the CRL
      // check, and the CRL result is returned whatever its status, because it is the last
      // validator.
      if (certificateStatus != null && !certificateStatus.getCrlStatus().equals("OFFLINE") && !certificateStatus.getCrlStatus().equals("NOT FOUND")) {
        break;
      }

    }

    return certificateStatus;
  }

}
