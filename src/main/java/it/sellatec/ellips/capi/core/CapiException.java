/*
 * Defines the checked exception raised by CAPI functions, carrying a numeric error code and an
 * optional detail reason alongside the message and cause. Every constructor ends in the
 * four-argument one, which stores both numbers and writes a debug line through a logger shared by
 * all instances. Each construction is therefore logged, subclasses included, whether or not the
 * exception is later thrown. The error code is fixed once built, while the detail reason can be
 * changed through its setter. The public int constants are the codes callers pass in and compare
 * against, grouped by name prefix into separate numeric ranges.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * Generic class of exception thrown by CAPI functions. 
 * It include an error code and an optional argument.
 * 
 *
 */
public class CapiException extends Exception {
	/**
	 * Static and shared by every instance and subclass; it is resolved once when the class loads,
	 * using the logger name from Constants.
	 */
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Leaves the detail reason at -1 and the cause null; for example, new CapiException("x",
	 * WRONG_ARGS) gives code 1002 and detail -1.
	 */
	public CapiException(String message, int errorCode) {
		this(message,errorCode,-1, null);
	}
	
	/**
	 * Adds a detail reason but leaves the cause null.
	 */
	public CapiException(String message, int errorCode, int detailReason) {
		this(message,errorCode,detailReason, null);
	}
	
	/**
	 * Wraps a cause while keeping the detail reason at -1, the same default as the two-argument
	 * form.
	 */
	public CapiException(String message, int errorCode, Throwable cause) {
		this(message, errorCode, -1, cause);
	}
	
	/**
	 * This is the only constructor that calls super, so every chain ends here. The field
	 * initializers run after super returns and before the two assignments, so their declared
	 * defaults never survive construction.
	 */
	public CapiException(String message, int errorCode, int detailReason, Throwable cause) {
		// Message and cause are handed to Exception, so getMessage and getCause behave as usual.
		super(message, cause);
		this.errorCode = errorCode;
		this.detailReason = detailReason;
		// The string is built before debug is called, so the concatenation happens even when debug
		// logging is off; for example, code 1002, message "bad" and detail -1 log "1002: bad(-1)".
		logger.debug(errorCode + ": " + message + "(" +detailReason + ")");
		// The cause is logged through its toString only when one was given, so a null cause adds
		// no second line.
		if (cause!=null)
			logger.debug("Inner exception is: " + cause);
	}
	
	/**
	 * No setter exists, so the code chosen at construction stays for the life of the exception.
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Returns -1 when no detail reason was given at construction or set later.
	 */
	public int getDetailReason() {
		return detailReason;
	}

	/**
	 * Changes only the stored value; the debug line already written at construction keeps the old
	 * detail reason.
	 */
	public void setDetailReason(int detailReason) {
		this.detailReason = detailReason;
	}

	/**
	 * These defaults are overwritten by the four-argument constructor, which every constructor
	 * reaches.
	 */
	private int errorCode = 0;
	private int detailReason = -1;

	/**
	 * Generic argument and internal errors use 1001 to 1008. The constructors accept any int and
	 * never check it against these constants.
	 */
	public static final int NULL_ARGS = 1001;
	public static final int WRONG_ARGS = 1002;
	public static final int INTERNAL_ERR = 1003;
	public static final int NOT_SUPPORTED = 1004;
	public static final int USER_CANCELED = 1005;
	public static final int WRONG_PAGE = 1006;
	public static final int WRONG_PAGE_OUT_OF_BOUNDS = 1007;
	public static final int NAN_NOT_FINITE_NUMBER = 1008;

	
	/**
	 * PIN, PUK and remote signature codes sit in the 2000s but are not contiguous, since no
	 * constant here uses 2002, 2004 or 2013. A membership test should therefore compare against
	 * the named constants rather than a numeric range.
	 */
	public static final int PIN_WRONG_OR_ALTERED = 2000;
	public static final int PIN_WRONG = 2001;
	public static final int PIN_BLOCK = 2003;
	public static final int PUK_WRONG = 2005;
	public static final int PIN_INVALID = 2006;
	public static final int PIN_EXPIRED = 2007; 
	public static final int PUK_BLOCK = 2008;
	public static final int PUK_INVALID = 2009;
	public static final int PUK_EXPIRED = 2010;
	public static final int PIN_NOT_BLOCKED = 2011;
	public static final int REMOTE_SIG_INVALID_CREDENTIALS = 2012;
	public static final int REMOTE_SIG_INVALID_OTP = 2014;
	public static final int REMOTE_SIG_INVALID_LOGIN = 2015;
	public static final int REMOTE_SIG_INVALID_PIN = 2016;
	public static final int REMOTE_SIG_PASSWORD_EXPIRED = 2017;
	public static final int REMOTE_SIG_INVALID_SESSION = 2018;
	public static final int REMOTE_SIG_OPERATIONAL_STATUS_BLOCKED = 2019;
	public static final int REMOTE_SIG_TIMEOUT = 2020;
	public static final int REMOTE_SIG_MAX_REQUEST_EXCEEDED = 2021;
	public static final int REMOTE_SIG_USER_LOCKED = 2022;
	public static final int REMOTE_SIG_INVALID_STATUS = 2023;
	public static final int REMOTE_SIG_INVALID_CERTIFICATE = 2024;
	public static final int REMOTE_SIG_INVALID_APP_CREDENTIALS = 2025;
	public static final int REMOTE_SIG_CERT_CHANGED = 2026;
	public static final int REMOTE_SIG_OPEN_SESSION_DENIED = 2027;
	public static final int REMOTE_SIG_PASSWORD_MISMATCH = 2028;
	public static final int REMOTE_SIG_INVALID_PASSWORD_LENGTH = 2029;
	public static final int REMOTE_SIG_TEMPORARY_SUSPENDED = 2030;
	public static final int INVALID_SIGNATURE_PARAMETERS = 2031;
	public static final int REMOTE_SIGN_INVALID_USER_LAST_UPDATE = 2032;
	public static final int	REMOTE_SIG_GRACEPERIOD_EXPIRED	= 2033;
	

	/**
	 * Key, signature and algorithm codes sit in the 3000s, with CIPH_ERROR at 3103. File errors
	 * follow at 4000 to 4002, then B64_DECODE at 5001 and date and number codes at 6000 to 6002.
	 */
	public static final int KEY_FORMAT = 3000;
	public static final int SIGN_ERROR = 3003;
	public static final int INVALID_SIGNATURE = 3010;
	public static final int INVALID_ALGORITHM = 3011;

	public static final int CIPH_ERROR = 3103;

	public static final int FILE_READ_ERROR = 4000;
	public static final int FILE_WRITE_ERROR = 4001;
	public static final int FILE_NOT_FOUND = 4002;

	public static final int B64_DECODE = 5001;

	public static final int DATE_FORMAT = 6000;
	public static final int NUMBER_FORMAT = 6001;
	public static final int DATE_TIMEZONE = 6002;

	/**
	 * TK_ codes fill 10000 to 10040, split by tens: the 10000s, the alias codes at 10020 and up,
	 * the 10030s, and TK_INTERNAL_ERR at 10040.
	 */
	public static final int TK_NOT_FOUND = 10000;
	public static final int TK_ALREADY_INITED = 10002;
	public static final int TK_NOT_INITED = 10003;
	/**
	 * TK_NOT_INITED (10003) and TK_NOT_INITIALIZED (10010) are distinct values, so a check for one
	 * does not match the other.
	 */
	public static final int TK_NOT_INITIALIZED = 10010;
	public static final int TK_NOT_INSERTED = 10011;
	public static final int TK_REMOVED = 10012;
	public static final int TK_NOT_LOGGED = 10013;
	public static final int TK_SLOT_UNVAILABLE = 10014;
	public static final int TK_SLOT_NOT_EXPECTED_OBJECT = 10015;
	

	public static final int TK_ALIAS_NOT_DATA = 10020;
	public static final int TK_ALIAS_NOT_KEY = 10021;
	public static final int TK_ALIAS_NOT_CERT = 10022;
	public static final int TK_ALIAS_NOT_EXIST = 10023;
	public static final int TK_ALIAS_ALREADY_EXIST = 10024;
	public static final int TK_ALIAS_NOT_KEY_CERT = 10025;

	public static final int TK_MEMORY_FULL = 10030;
	public static final int TK_UNSUPPORTED_KEY_LEN = 10031;
	public static final int TK_KEY_GEN_ERR = 10032;
	public static final int TK_CERT_NOT_MATCHING = 10033;
	public static final int TK_UNSUPPORTED_MODE = 10034;
	public static final int TK_PKCS12_FORMAT = 10035;
	public static final int TK_PKCS12_WRONG_PIN = 10036;
	public static final int TK_WRONG_KEY_USAGE = 10037;
	public static final int TK_INVALID_USE = 10038;

	public static final int TK_INTERNAL_ERR = 10040;
	

	/**
	 * The FS_ codes (12000s) are declared before the P11_ codes (11000s), so declaration order
	 * does not follow numeric order here.
	 */
	public static final int FS_PATH_NOT_EXIST = 12000;
	public static final int FS_PATH_NOT_A_DIR = 12001;
	public static final int FS_FILE_FORMAT = 12003;
	public static final int FS_FILE_SAVE = 12004;
	public static final int FS_NOT_SAME_TKID = 12005;
	public static final int FS_NOT_SAME_HMAC = 12006;
	
	/**
	 * P11_ codes occupy 11000 to 11004 and 11010 to 11014.
	 */
	public static final int P11_LIBRARY = 11000;
	public static final int P11_DEVICE_ERROR = 11001;
	public static final int P11_NOT_SUPPORTED = 11002;
	public static final int P11_INVALID_SLOT = 11003;
	public static final int P11_INVALID_TOKEN = 11004;
	public static final int P11_ATTR_READ_ONLY = 11010;
	public static final int P11_ATTR_SENSITIVE = 11011;
	public static final int P11_KEY_UNEXTRACTABLE = 11012;
	public static final int P11_INVALID_MECHANISM = 11013;
	public static final int P11_LOGIN_ERROR = 11014;
	
	
	/**
	 * Certificate codes start at 30000. CertificateExpiredException and
	 * CertificateNotYetValidException build their instances with CERT_EXPIRED and
	 * CERT_NOT_YET_VALID.
	 */
	public static final int CERT_EXPIRED = 30000;
	public static final int CERT_NOT_YET_VALID = 30001;
	public static final int CERT_FORMAT = 30002;
	public static final int CERT_VERIFY = 30003;
	public static final int CERT_VERIFY_ISS = 30004;
	public static final int CERT_INTERNAL_ERR = 30005;
	public static final int CERT_SUBJ_KEYID_INVALID = 30006;
	public static final int CERT_ALTERED = 30007;
	public static final int CERT_NOT_FOUND = 30008;

	/**
	 * CRL and OCSP codes share the 31000s.
	 */
	public static final int CRL_FORMAT = 31000;
	public static final int CRL_VERIFY = 31001;
	public static final int CRL_VERIFY_ISS = 31002;
	public static final int CRL_INTERNAL_ERR = 31003;
	public static final int CRL_NOT_REVOKED = 31004;
	public static final int CRL_RETRIEVE_ERR = 31005;
	public static final int CRL_EXPIRED = 31006;
	public static final int CRL_NOT_YET_VALID = 31007;
	public static final int OCSP_FAILED = 31008;
	public static final int CRL_WITHOUT_EXPIRED_CERTS = 31009;
	public static final int CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD = 31012;
	/**
	 * Declared after 31012 but numbered 31010 and 31011, so numerically they fall between
	 * CRL_WITHOUT_EXPIRED_CERTS and CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD.
	 */
	public static final int OCSP_WITHOUT_ARCHIVE_CUTOFF = 31010;
	public static final int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 31011;

	/**
	 * ENV_ codes span 50000 to 50053 in subgroups by tens. The ENV_ cipher codes at 51001 to 51010
	 * form their own range.
	 */
	public static final int ENV_NO_DATA = 50000;
	public static final int ENV_NOT_SIGNED = 50001;
	public static final int ENV_ALREADY_SIGNED = 50002;
	public static final int ENV_PDF_ALREADY_CLOSED = 50003;
	public static final int ENV_PDF_ERR = 50004;
	public static final int ENV_INVALID_SIGNER = 50010;

	public static final int ENV_WRONG_TYPE = 50021;
	public static final int ENV_ENCODING_ERR = 50022;
	public static final int ENV_FORMAT = 50023;
	public static final int ENV_IO_OR_ENCODING_ERR = 50025;
	public static final int ENV_NOT_ALLOWED = 50026;

	public static final int ENV_FATAL = 50040;
	public static final int ENV_ALG_SHA1_FORBIDDEN = 50041;
	public static final int ENV_INTERNAL_ERR = 50050;
	public static final int ENV_RESOURCE_RETRIEVE_ERR = 50051;
	public static final int ENV_INTERRUPTED = 50052;
	public static final int ENV_CANNOT_GET_TIMESTAMP = 50053;

	
	
	public static final int ENV_NOT_CIPHERED = 51001;
	public static final int ENV_ALREADY_CIPHERED = 51002;
	public static final int ENV_INVALID_CIPHER = 51010;

	/**
	 * CDB_ codes sit in the 80000s, with the chain codes at 80020 and 80021.
	 */
	public static final int CDB_INTERNAL_ERR = 80000;
	public static final int CDB_PWD_WRONG_OR_ALTERED = 80001;
	public static final int CDB_PWD_WRONG = 80002;
	public static final int CDB_FILE_FORMAT = 80003;
	public static final int CDB_FILE_NOT_FOUND = 80004;
	public static final int CDB_READ_ERROR = 80005;
	public static final int CDB_WRITE_ERROR = 80006;
	public static final int CDB_FILE_ALTERED = 80007;
	public static final int CDB_INVALID_TYPE = 80008;
	public static final int CDB_INVALID_TRUST = 80009;
	public static final int CDB_CANNOT_ADD = 80010;
	public static final int CDB_ALREADY_IN = 80011;
	public static final int CDB_UNKNOWN_TYPE = 80012;

	public static final int CDB_NO_CHAIN = 80020;
	public static final int CDB_BROKEN_OR_UNTRUSTED_CHAIN = 80021;
	
	/**
	 * The CDB_VERIFYSTATUS_ values stand apart at 82100 to 82114, away from the other CDB_ codes.
	 */
	public static final int CDB_VERIFYSTATUS_VERIFIED = 82100;
	public static final int CDB_VERIFYSTATUS_TRUSTED = 82101;
	public static final int CDB_VERIFYSTATUS_UNTRUSTED = 82111;
	public static final int CDB_VERIFYSTATUS_NOT_EVAL_OR_INHERIT = 82112;
	public static final int CDB_VERIFYSTATUS_UNSUPPORTED_CRIT_EXT = 82113;
	public static final int CDB_VERIFYSTATUS_NO_ISSUER_FOUND = 82114;
	
	
	/**
	 * LDAP codes start at 90000, HTTP at 91000, HTTPS at 92000 and DTS_ at 93000.
	 */
	public static final int LDAP_NO_USER = 90000;
	public static final int LDAP_WRONG_PWD = 90001;
	public static final int LDAP_UNAVAILABLE = 90002;
	public static final int LDAP_UNKNOWN = 90003;
	public static final int LDAP_WRONG_TYPE = 90004;
	public static final int LDAP_CONNECTION = 90005;
	public static final int LDAP_NO_SUCH_FIELD = 90006;
	
	public static final int LDAP_MALFORMED_URL = 90010;
	
	public static final int LDAP_INTERRUPTED = 90020;

	public static final int HTTP_NO_LOCALHOSTNAME = 91000;
	public static final int HTTP_FAILED_RECOVER = 91001;
	public static final int HTTP_FAILED_CONNECT = 91002;
	public static final int HTTP_FAILED_IO = 91003;
	/**
	 * HTTP_404, HTTP_403 and HTTP_407 hold CAPI codes 91004 to 91006, not the HTTP status numbers,
	 * so a caller holding a raw status must map it.
	 */
	public static final int HTTP_404 = 91004;
	public static final int HTTP_403 = 91005;
	public static final int HTTP_407 = 91006;
	public static final int HTTP_ERROR = 91007;
	public static final int HTTP_PROXY_ERROR = 91008; 

	
	public static final int HTTPS_SSLHANDSHAKE_ERROR = 92000;
	public static final int HTTPS_SERVER_NOT_AUTHENTICATED = 92001;
	public static final int HTTPS_SSL_PROTOCOL_ERROR = 92002;
	public static final int HTTPS_SSL_KEY_ERROR = 92003;
	
	public static final int DTS_ERROR = 93000;
	public static final int DTS_NO_SRV = 93001;
	public static final int DTS_NO_ALG = 93002;

	
	
	
	/*
	 * Active Server ERRORS
	 */

	/**
	 *  Error code of Active Server
	 */

	public static final int AS_VENDOR_NET_ERR = 0x80000200;
	/**
	 * These hex literals have the top bit set, so as Java ints they are negative. For example,
	 * 0x80000201 equals -2147483135, so a test such as errorCode > 0, or a range check on the
	 * positive codes, excludes them.
	 */
	public static final int AS_VENDOR_NET_UNK = 0x80000201;
	public static final int AS_VENDOR_NET_CONN = 0x80000202;
	public static final int AS_VENDOR_NET_RCV = 0x80000203;
	public static final int AS_VENDOR_NET_SND = 0x80000204;
	public static final int AS_VENDOR_NET_NOSOCK = 0x80000205;
	public static final int AS_VENDOR_NET_ARGS = 0x80000206;
	public static final int AS_VENDOR_NET_LIB = 0x80000207;
	public static final int AS_VENDOR_NET_MEM = 0x80000208;
	public static final int AS_VENDOR_NET_MSGS = 0x80000209;
	public static final int AS_VENDOR_NET_TIMEOUT = 0x8000020A;
	public static final int AS_VENDOR_NET_WND = 0x8000020B;
	public static final int AS_VENDOR_NET_AGAIN = 0x8000020C;
	public static final int AS_VENDOR_NET_QUIT = 0x8000020D;
	public static final int AS_VENDOR_NO_SERVER = 0x8000020E;
	public static final int AS_VENDOR_NOCARD_FOUND = 0x8000020F;

	/**
	 * A second block starts at 0x80000210; no constant here uses 0x80000211 or 0x80000212.
	 */
	public static final int AS_VENDOR_REMOTE_CALLE = 0x80000210;
	public static final int AS_VENDOR_INVALID_MAC = 0x80000213;
	public static final int AS_VENDOR_NO_MAC_KEY = 0x80000214;
	
}
