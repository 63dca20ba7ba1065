package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;

/**
 * Builds subject and issuer strings in the form used to search the certificate database.
 */
public class CertDBUtils {

  private static Logger logger =
          EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  /**
   *
   * @param certificate
   * @return subject
   */
  public static String getSubjectFromCert(Certificate certificate) {
    // Logs the raw principal string by default.
    return getSubjectFromCert(certificate, true);
  }


  /**
   * Get a string representation of certificate subject, with blanks after
   * commas and around plus signs removed.
   *
   * @param cert
   * @param debug whether to log the raw principal string
   * @return a string representation of certificate subject
   */
  public static String getSubjectFromCert(Certificate cert, boolean debug) {
    // Throws NullPointerException if cert is null.
    X500Principal subject = cert.getInternalCert().getSubjectX500Principal();
    String sub = subject.toString();
    if(debug)
      logger.debug("Principal.toString: " + sub);

    // remove blanks after separators to resolve equality problem among
    // different string representations of the same name

    sub = sub.replaceAll(", ", ",");
    // Blanks are removed on both sides of a plus sign, for example "CN=a + OU=b, O=c" becomes
    // "CN=a+OU=b,O=c".
    sub = sub.replaceAll("\\+ ", "\\+");
    sub = sub.replaceAll(" \\+", "\\+");
    return sub;
  }

  /**
   * Get a string representation of certificate issuer, with blanks after
   * commas removed. The returned string can be used for searching in certdb.
   *
   * @param cert
   * @return a string
   */
  public static String getIssuerFromCert(Certificate cert) {
    // Only the blanks after commas are removed here, not those around plus signs, so issuer and
    // subject strings for the same name can differ.
    X500Principal issuer = cert.getInternalCert().getIssuerX500Principal();
    String iss = issuer.toString();

    // remove blanks after commas to resolve equality problem among
    // different string representations of the same name
    iss = iss.replaceAll(", ", ",");

    return iss;
  }
}
