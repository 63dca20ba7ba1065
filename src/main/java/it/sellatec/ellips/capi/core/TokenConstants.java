package it.sellatec.ellips.capi.core;

public class TokenConstants {
	
	/*
	 * Flags Constants
	 * 
	 */
	
	/**
	 * FLAG_RESET 
	 * No firmware modifications: just reset token at finish, if required
	 */
	public static final int FLAG_RESET = 0;	
	/**
	 * FLAG_NO_IMPORT
	 * Just allow export of imported keys: FLAG_NO_IMPORT present => can be set only if imported
	 */
	public static final int FLAG_NO_IMPORT = 0x00000001; 
	/**
	 * FLAG_NO_EXPORT
	 */
	public static final int FLAG_NO_EXPORT = 0x00000002;
	/**
	 * FLAG_SENSITIVE: Do not allow to export keys
	 */
	public static final int FLAG_SENSITIVE = 0x00000004;	
	/**
	 * FLAG_NO_UNBLOCK
	 * Token will be locked forever after PIN error
	 */
	public static final int FLAG_NO_UNBLOCK = 0x00000008;
	/**
	 * FLAG_NO_PRESERVE
	 * PKCS11 variant, if present PIN error cause token reset. 
	 * If it is composed with FLAG_NO_UNBLOCK reset after first PIN error
	 */
	public static final int FLAG_NO_PRESERVE = 0x00000010;
	/**
	 * FLAG_IDENTRUS
	 */
	public static final int FLAG_IDENTRUS = 0x00000020;
	/**
	 * FLAG_ELLIPS_SN
	 * Token Serial Number will be in Ellips SN format
	 */
	public static final int FLAG_ELLIPS_SN = 0x00000040;
	
	/**
	 * These option flags are bits above the protection flags, so they can be OR-ed with them.
	 */
	public static final int FLAG_OPT_GETINFO = 0x00000080;
	public static final int FLAG_OPT_LOAD = 0x00000100;
	
	/**
	 * FLAG_NO_CKPRIV and FLAG_CKPRIV have the same value, 0x200, so a bit test cannot tell them
	 * apart.
	 */
	public static final int FLAG_NO_CKPRIV = 0x00000200;
	
	public static final int FLAG_CKPRIV = 0x00000200;

	
	
	
	/*
	 * Objects Constants
	 * 
	 */

	public static final byte OBJ_DATA = 0x01;

	/**
	 * Object type bits; the ALL_ masks below OR them together for filtering.
	 */
	public static final byte OBJ_CERT = 0x02;

	public static final byte OBJ_CRED_WITH_CERT = 0x04;

	public static final byte OBJ_CRED_KEYS_ONLY = 0x08;

	public static final byte OBJ_OTHER = 0x10;

	/**
	 * Combines 0x02 and 0x04 to give 0x06: every object that carries a certificate.
	 */
	public static final byte ALL_CERT = OBJ_CERT | OBJ_CRED_WITH_CERT;

	/**
	 * Combines 0x08 and 0x04 to give 0x0C: every credential, whether or not it has a certificate.
	 */
	public static final byte ALL_CRED = OBJ_CRED_KEYS_ONLY | OBJ_CRED_WITH_CERT;

	/**
	 * Equals 0x0F. It leaves out OBJ_OTHER (0x10), which only ALL matches.
	 */
	public static final byte ALL_SELLATEC = OBJ_DATA | OBJ_CERT |
		OBJ_CRED_KEYS_ONLY | OBJ_CRED_WITH_CERT;

	/**
	 * The cast is needed because 0xff is outside the byte range; the stored value is -1, so all
	 * bits are set.
	 */
	public static final byte ALL = (byte) 0xff;
	
	/**
	 * MODE_CERTINST (0x9) shares bits with MODE_OVERWRITE, so compare these modes by equality, not
	 * as bit flags.
	 */
	public static final int MODE_WARNING = 0x0;
	public static final int MODE_OVERWRITE = 0x1;
	public static final int MODE_MULTIPLE = 0x2;
	public static final int MODE_CERTINST = 0x9;

	public static final int USE_SIGN = 0x1;
	public static final int USE_CIPH = 0x2;
	/**
	 * Equals 3, meaning a key may be used for signing or ciphering.
	 */
	public static final int USE_ANY = USE_SIGN | USE_CIPH;
	
	public static final String TOKEN_PKCS11 = "PKCS11Token";
	public static final String TOKEN_SOFT = "SoftToken";
	public static final String TOKEN_NETWORK = "NetworkToken";
	public static final String TOKEN_EXT = "ExternalServerToken";

	/**
	 * Ordered values 0 to 2, where a higher value allows more data to be kept when unblocking.
	 */
	public static final int CANNOT_UNBLOCK = 0;
	public static final int CAN_UNBLOCK_NOT_PRESERVING_DATA = 1;
	public static final int CAN_UNBLOCK_PRESERVING_DATA = 2;
	
}
