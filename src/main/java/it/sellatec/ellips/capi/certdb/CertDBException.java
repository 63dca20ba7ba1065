/*
 * Carries a certificate database error as a message and a numeric code, optionally with a
 * certificate chain, a status array for that chain, and a certificate status. The public
 * constructor leaves chain and chainStatus null and certStatus at 82112. fromIniFileException
 * turns an INI file error into one of two codes.
 */
package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ini.IniFileException;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

public class CertDBException extends CapiException {

  private static Logger logger =
          EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  public CertDBException(String message, int errorCode) {
    super(message, errorCode);
  }

  /**
   * Passes the same default certStatus that the field initializer uses.
   */
  CertDBException(String message, int errorCode,
                  CertDBItem[] chain, int[] chainStatus) {
    this(message, errorCode, chain, chainStatus,
            82112);
  }

  CertDBException(String message, int errorCode,
                  CertDBItem[] chain, int[] chainStatus, int certStatus) {
    super(message, errorCode);
    this.chain = chain;
    this.chainStatus = chainStatus;
    this.certStatus = certStatus;
  }

  static CertDBException fromIniFileException(IniFileException iniFileException) {

    logger.debug(new StringBuilder()
            .append("[CapiException] converting from IniFile exception ")
            .append(iniFileException.getErrorCode())
            .append(":\n")
            .append(iniFileException.getMessage())
            .toString());

    int myErrorCode = 0;
    // INI codes 0, 1 and 2 map to 80007, and any other code maps to 80003. For example, code 2
    // gives 80007 and code 5 gives 80003.
    switch(iniFileException.getErrorCode()) {
      case 0:
      case 1:
      case 2:
        myErrorCode = 80007;
        break;
      default:
        myErrorCode = 80003;
    }

    // The message is null, so the INI error text survives only in the debug log above.
    return new CertDBException(null, myErrorCode);
  }

  public CertDBItem[] getChain() {
    return this.chain;
  }

  public int[] getChainStatus() {
    return this.chainStatus;
  }

  public int getCertStatus() {
    return this.certStatus;
  }

  private CertDBItem[] chain = null;
  private int[] chainStatus = null;
  private int certStatus = 82112;
}
