/*
 * Implements the SDK token over a native PKCS#11 library through two paths that share the
 * library's login state. The SunPKCS11 provider, set up by initializeLib for the chosen slot,
 * signs and decrypts with keys that have a certificate. Direct JNA calls handle everything else.
 * initializeLib must run first, and object operations need the session opened by openSession or
 * openPublicSession, which stays in the session field until closeSession; PIN management runs in
 * short sessions of its own. Objects are found by CKA_LABEL through find, read and written through
 * templates built by template, and every return code passes through check.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.SessionCredentials;
import it.sellatec.ellips.capi.core.TokenConstants;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.rsa.PSSUtils;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

import zalmeno.enroll.CSRUtils;
import zalmeno.enroll.bean.CertificateFields;
import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

/**
 * Token over a PKCS#11 library (smart card middleware or HSM).
 * <p>Login, the credentials with a certificate and their signatures and decryptions go through the
 * JDK's SunPKCS11 provider configured with the library and the slot. What that provider does not
 * give (PIN change and unblock, token objects with labels, token and slot information) is asked
 * to the library directly through JNA; both share the library loaded in the process and its login
 * state.
 * <p>Arguments of initializeLib: [0] library path, [1] slot, as index in the list of slots holding
 * a token (default 0), [2] flags, [3] timeout (read by {@link Token}).
 * <p>An object is named by its CKA_LABEL (the alias). A credential is a private key, its public key
 * and, once installed, its certificate, sharing label and CKA_ID.
 */
public class PKCS11Token extends TokenSpi {

	/**
	 * Library failures are logged here at debug level before they are turned into CapiException
	 * codes.
	 */
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	// PKCS#11 constants
	private static final long CKO_DATA = 0, CKO_CERTIFICATE = 1, CKO_PUBLIC_KEY = 2, CKO_PRIVATE_KEY = 3;
	/**
	 * Attribute, mechanism, user and return codes carry their PKCS#11 standard values. Only the
	 * codes this class uses are named.
	 */
	private static final long CKA_CLASS = 0, CKA_TOKEN = 1, CKA_PRIVATE = 2, CKA_LABEL = 3, CKA_APPLICATION = 0x10,
			CKA_VALUE = 0x11, CKA_CERTIFICATE_TYPE = 0x80, CKA_ISSUER = 0x81, CKA_SERIAL_NUMBER = 0x82, CKA_KEY_TYPE = 0x100,
			CKA_SUBJECT = 0x101, CKA_ID = 0x102, CKA_SENSITIVE = 0x103, CKA_ENCRYPT = 0x104, CKA_DECRYPT = 0x105,
			CKA_SIGN = 0x108, CKA_VERIFY = 0x10A, CKA_MODULUS = 0x120, CKA_MODULUS_BITS = 0x121, CKA_PUBLIC_EXPONENT = 0x122,
			CKA_EXTRACTABLE = 0x162;
	private static final long CKM_RSA_PKCS_KEY_PAIR_GEN = 0, CKM_RSA_PKCS = 1, CKM_RSA_X_509 = 3;
	private static final long CKU_SO = 0, CKU_USER = 1;
	/**
	 * check maps these return values to specific messages and codes. Any other non-zero value
	 * becomes error 10040.
	 */
	private static final long CKR_PIN_INCORRECT = 0xA0, CKR_PIN_INVALID = 0xA1, CKR_PIN_LEN_RANGE = 0xA2,
			CKR_PIN_LOCKED = 0xA4, CKR_TOKEN_NOT_PRESENT = 0xE0, CKR_USER_ALREADY_LOGGED_IN = 0x100,
			CKR_USER_NOT_LOGGED_IN = 0x101, CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;

	/**
	 * The functions of the library used beyond the provider
	 */
	public interface Cryptoki extends Library {
		/**
		 * Each function returns its CK_RV as a NativeLong, with 0 meaning success. JNA binds every
		 * method by name to the export of the loaded library.
		 */
		NativeLong C_Initialize(Pointer args);
		NativeLong C_GetInfo(Pointer info);
		NativeLong C_GetSlotList(byte tokenPresent, NativeLong[] slots, NativeLongByReference count);
		NativeLong C_GetSlotInfo(NativeLong slot, Pointer info);
		NativeLong C_GetTokenInfo(NativeLong slot, Pointer info);
		NativeLong C_GetMechanismInfo(NativeLong slot, NativeLong mech, Pointer info);
		NativeLong C_OpenSession(NativeLong slot, NativeLong flags, Pointer app, Pointer notify, NativeLongByReference session);
		NativeLong C_CloseSession(NativeLong session);
		NativeLong C_GetSessionInfo(NativeLong session, Pointer info);
		NativeLong C_Login(NativeLong session, NativeLong userType, byte[] pin, NativeLong len);
		NativeLong C_Logout(NativeLong session);
		NativeLong C_InitPIN(NativeLong session, byte[] pin, NativeLong len);
		NativeLong C_SetPIN(NativeLong session, byte[] oldPin, NativeLong oldLen, byte[] newPin, NativeLong newLen);
		NativeLong C_CreateObject(NativeLong session, Attr[] template, NativeLong count, NativeLongByReference object);
		NativeLong C_DestroyObject(NativeLong session, NativeLong object);
		NativeLong C_GetObjectSize(NativeLong session, NativeLong object, NativeLongByReference size);
		NativeLong C_GetAttributeValue(NativeLong session, NativeLong object, Attr[] template, NativeLong count);
		NativeLong C_SetAttributeValue(NativeLong session, NativeLong object, Attr[] template, NativeLong count);
		NativeLong C_FindObjectsInit(NativeLong session, Attr[] template, NativeLong count);
		NativeLong C_FindObjects(NativeLong session, NativeLong[] objects, NativeLong max, NativeLongByReference count);
		NativeLong C_FindObjectsFinal(NativeLong session);
		NativeLong C_GenerateKeyPair(NativeLong session, Attr mechanism, Attr[] pubTemplate, NativeLong pubCount,
				Attr[] privTemplate, NativeLong privCount, NativeLongByReference pub, NativeLongByReference priv);
		NativeLong C_SignInit(NativeLong session, Attr mechanism, NativeLong key);
		NativeLong C_Sign(NativeLong session, byte[] data, NativeLong len, byte[] out, NativeLongByReference outLen);
		NativeLong C_DecryptInit(NativeLong session, Attr mechanism, NativeLong key);
		NativeLong C_Decrypt(NativeLong session, byte[] data, NativeLong len, byte[] out, NativeLongByReference outLen);
	}

	/**
	 * CK_ATTRIBUTE; CK_MECHANISM has the same layout (type, parameter, parameter length)
	 */
	@Structure.FieldOrder({ "type", "pValue", "ulValueLen" })
	public static class Attr extends Structure {
		// The CK_ULONG fields are NativeLong so that the structure follows the platform's unsigned
		// long width.
		public NativeLong type;
		public Pointer pValue;
		public NativeLong ulValueLen;
	}

	/**
	 * Set by initializeLib and left in place by finalizeLib.
	 */
	private Cryptoki ck = null;
	private String libName = null;
	/**
	 * The slot ID as the library numbers it, not the index given in args[1].
	 */
	private NativeLong slot = null;
	/**
	 * Null means the class is not initialized, which lets initializeLib run again without force.
	 */
	private Provider p11 = null;
	private KeyStore keyStore = null;
	// session on the library, open between openSession/openPublicSession and closeSession
	private NativeLong session = null;

	@Override
	public boolean exist(String label) throws CapiException {
		// Needs an open session. An object of any class with the label counts.
		return find(CKA_LABEL, label).length > 0;
	}

	@Override
	public String generateID(String[] args) {
		// Example: the arguments {"lib.so"} give "lib.so:null".
		return args[0] + ":" + (args.length > 1 ? args[1] : null);
	}

	@Override
	@Deprecated
	public void initializeLib(String[] args) throws CapiException {
		initializeLib(args, false);
	}

	@Override
	@Deprecated
	public void initializeLib(String[] args, boolean force) throws CapiException {
		// Token calls this again after TokenHelper has initialized the library
		if (p11 != null && !force) return;
		if (args == null || args.length == 0 || args[0] == null) throw new CapiException("Null parameters", 1001);
		try {
			libName = args[0];
			// Loads the library by name or path and binds the Cryptoki methods to its exports.
			ck = Native.load(libName, Cryptoki.class);
			// CK_C_INITIALIZE_ARGS with CKF_OS_LOCKING_OK, as the provider initializes it
			Memory initArgs = new Memory(5L * Native.POINTER_SIZE + NativeLong.SIZE);
			// Clearing leaves the four mutex function pointers and pReserved null, so the library
			// uses its own OS locking.
			initArgs.clear();
			// The flags field follows the four function pointers in CK_C_INITIALIZE_ARGS.
			initArgs.setNativeLong(4L * Native.POINTER_SIZE, new NativeLong(2));
			long rv = ck.C_Initialize(initArgs).longValue();
			// The provider, or an earlier call in this process, may already have initialized the
			// library.
			if (rv != CKR_CRYPTOKI_ALREADY_INITIALIZED) check(rv, false);
			NativeLongByReference count = new NativeLongByReference();
			// With tokenPresent set to 1, only slots that hold a token are listed. The first call,
			// with a null array, only reports how many there are.
			check(ck.C_GetSlotList((byte) 1, null, count), false);
			NativeLong[] slots = new NativeLong[count.getValue().intValue()];
			if (slots.length > 0) check(ck.C_GetSlotList((byte) 1, slots, count), false);
			// A non-numeric args[1] throws NumberFormatException, which the handler below turns
			// into error 10010.
			int index = (args.length > 1 && args[1] != null) ? Integer.parseInt(args[1].trim()) : 0;
			// Example: with one card present there is one slot, so an index of 1 fails with "No
			// smartcard".
			if (index >= slots.length) throw new CapiException("No smartcard", 10000);
			slot = slots[index];
			// configure returns a new provider instance bound to this library and slot ID, and the
			// key store reads through that instance.
			p11 = Security.getProvider("SunPKCS11").configure("--name=Ellips\nlibrary=" + libName + "\nslot=" + slot + "\n");
			keyStore = KeyStore.getInstance("PKCS11", p11);
			logger.debug("PKCS11Token on " + libName + " slot " + slot);
		} catch (CapiException e) {
			// p11 is cleared on any failure, so a later call retries from the start.
			p11 = null;
			throw e;
		} catch (Throwable e) {
			logger.debug(e.getMessage(), e);
			p11 = null;
			throw new CapiException("PKCS#11 library not initialized: " + e.getMessage(), 10010);
		}
	}

	@Override
	public void initializeLib(TokenParameters args) throws CapiException {
		throw new CapiException("Token parameters not supported", 1004);
	}

	/**
	 * Closes the session; the library stays initialized, since the JDK keeps it loaded for its
	 * provider and would not initialize it again.
	 */
	@Override
	public void finalizeLib() {
		try {
			// A failure to close is only logged, so finalizeLib does not throw.
			closeSession();
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
		}
		p11 = null;
		keyStore = null;
	}

	@Override
	public String[] getLibInfo() {
		try {
			Memory info = new Memory(128);
			check(ck.C_GetInfo(info), false);
			Memory ti = tokenInfo();
			// The elements are the type and the library, then from CK_INFO the library
			// description, the library version as major.minor and the manufacturer, and then from
			// CK_TOKEN_INFO the token's label, manufacturer, model and serial number.
			return new String[] { "PKCS11", libName, text(info, 48, 32), info.getByte(80) + "." + info.getByte(81), text(info, 2, 32),
					text(ti, 0, 32), text(ti, 32, 32), text(ti, 64, 16), text(ti, 80, 16) };
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			// On any failure only the first two elements are returned.
			return new String[] { "PKCS11", libName };
		}
	}

	@Override
	public String getLibName() {
		return libName;
	}

	@Override
	public boolean isTokenInserted() throws CapiException {
		Memory info = new Memory(128);
		check(ck.C_GetSlotInfo(slot, info), false);
		// Offset 96 follows the 64-byte slot description and the 32-byte manufacturer in
		// CK_SLOT_INFO. Bit 1 of the flags there is CKF_TOKEN_PRESENT.
		return (info.getNativeLong(96).longValue() & 1) != 0;
	}

	@Override
	public String getLabel() throws CapiException {
		return text(tokenInfo(), 0, 32);
	}

	@Override
	public String getSerialNumber() throws CapiException {
		return text(tokenInfo(), 80, 16);
	}

	@Override
	public long getFreeSpace() throws CapiException {
		// After the 96 bytes of text in CK_TOKEN_INFO come CK_ULONG fields. Index 8 is the free
		// public memory, index 5 the maximum PIN length and index 6 the minimum PIN length.
		return tokenInfo().getNativeLong(96 + 8L * NativeLong.SIZE).longValue();
	}

	@Override
	public long getMaxPINLen() throws CapiException {
		return tokenInfo().getNativeLong(96 + 5L * NativeLong.SIZE).longValue();
	}

	@Override
	public long getMinPINLen() throws CapiException {
		return tokenInfo().getNativeLong(96 + 6L * NativeLong.SIZE).longValue();
	}

	@Override
	public long getMaxRSAKeyLength() throws CapiException {
		// The second CK_ULONG of the mechanism information is the maximum key size; the first,
		// read below, is the minimum.
		return rsaKeySizes().getNativeLong(NativeLong.SIZE).longValue();
	}

	@Override
	public long getMinRSAKeyLength() throws CapiException {
		return rsaKeySizes().getNativeLong(0).longValue();
	}

	@Override
	public void changePIN(String oldPin, String newPin) throws CapiException {
		// Changes the user PIN in a read/write session without an explicit login; the library
		// checks oldPin itself.
		withSession(false, null, null, s -> check(ck.C_SetPIN(s, pin(oldPin), len(oldPin), pin(newPin), len(newPin)), false));
	}

	@Override
	public void changePUK(String oldPuk, String newPuk) throws CapiException {
		// Logs in as security officer with the old PUK. Every failure, the login's included, is
		// reported as a PUK error.
		withSession(true, CKU_SO, oldPuk, s -> check(ck.C_SetPIN(s, pin(oldPuk), len(oldPuk), pin(newPuk), len(newPuk)), true));
	}

	@Override
	public void unblockPIN(String puk, String newPin) throws CapiException {
		// C_InitPIN, run as security officer, sets a new user PIN without touching the token's
		// objects, as canUnblock reports.
		withSession(true, CKU_SO, puk, s -> check(ck.C_InitPIN(s, pin(newPin), len(newPin)), false));
	}

	@Override
	public void openSession(boolean noFork, String pin) throws CapiException {
		login(pin);
	}

	@Override
	public void openSession(boolean fork, String pin, int auth) throws CapiException {
		// Like the overload above, this ignores its flags and only logs in.
		login(pin);
	}

	@Override
	public void openSessionAuthPath(boolean nofork) throws CapiException {
		// the PIN is entered on the reader (protected authentication path)
		login(null);
	}

	@Override
	public void openPublicSession() throws CapiException {
		// An open session is reused, so repeated calls keep one handle.
		if (session == null) session = openRw();
	}

	@Override
	public void closeSession() throws CapiException {
		if (session == null) return;
		// The result of C_Logout is ignored, so a session that never logged in still closes. Login
		// state is shared by every session of the process, so this logout also reaches the
		// provider.
		ck.C_Logout(session);
		ck.C_CloseSession(session);
		session = null;
	}

	@Override
	public boolean isSessionOpen() throws CapiException {
		// A handle the library no longer accepts, for example after the card is removed, gives a
		// non-zero return and false.
		return session != null && ck.C_GetSessionInfo(session, new Memory(64)).longValue() == 0;
	}

	@Override
	public byte[] getData(String label) throws CapiException {
		// When several data objects share the label, the first one found is used.
		long[] h = find(CKA_LABEL, label, CKA_CLASS, CKO_DATA);
		if (h.length == 0) throw new CapiException("Alias is not a data object", 10020);
		return attr(h[0], CKA_VALUE);
	}

	@Override
	public void setData(String label, byte[] data, int mode) throws CapiException {
		clearSlot(label, mode);
		// A private token object, readable only after login.
		create(CKA_CLASS, CKO_DATA, CKA_TOKEN, true, CKA_PRIVATE, true, CKA_LABEL, label, CKA_APPLICATION, "Ellips", CKA_VALUE, data);
	}

	@Override
	public String getCert(String label) throws CapiException {
		long[] h = find(CKA_LABEL, label, CKA_CLASS, CKO_CERTIFICATE);
		if (h.length == 0) throw new CapiException("Alias is not a cert", 10022);
		// The DER value of the certificate is returned Base64-encoded.
		return Util.base64EncodeStr(attr(h[0], CKA_VALUE));
	}

	@Override
	@Deprecated
	public void setCert(String label, byte[] certificateEncoded, int mode, boolean allowReplace) throws CapiException {
		clearSlot(label, mode);
		// The empty CKA_ID leaves the certificate without a link to any key.
		storeCert(label, new Certificate(certificateEncoded), new byte[0]);
	}

	@Override
	public void setCert(String label, Certificate cert, int keyUsage, byte[] id, boolean allowReplace) throws CapiException {
		// With allowReplace only certificates with the label are removed and keys keep it. Without
		// it, any object with the label makes the call fail.
		if (allowReplace) for (long h : find(CKA_LABEL, label, CKA_CLASS, CKO_CERTIFICATE)) destroy(h);
		else clearSlot(label, TokenConstants.MODE_WARNING);
		storeCert(label, cert, id);
	}

	@Override
	public String installCertificate(Certificate certificate) throws CapiException {
		// Credentials are tried in listObjects order. The first whose public key encoding equals
		// the certificate's and whose usage fits gets the certificate.
		for (String label : listObjects(null, TokenConstants.ALL_CRED)) {
			if (Arrays.equals(getPublicKey(label).getEncoded(), certificate.getPublicKey().getEncoded())
					&& checkKeyUsage(getKeyUsage(label, true), certificate.getKeyUsageBits())) {
				instCert(label, certificate, true, false);
				return label;
			}
		}
		throw new CapiException("Public key not corresponding", 10033);
	}

	@Override
	@Deprecated
	public void instCert(String label, Certificate cert, boolean checkKeyUsage, boolean flip) throws CapiException {
		// The private key's CKA_ID is copied to the certificate so that the provider's key store
		// pairs the two.
		long[] key = find(CKA_LABEL, label, CKA_CLASS, CKO_PRIVATE_KEY);
		if (key.length == 0) throw new CapiException("Alias is not a credential", 10021);
		if (!Arrays.equals(getPublicKey(label).getEncoded(), cert.getPublicKey().getEncoded()))
			throw new CapiException("Public key not corresponding", 10033);
		if (checkKeyUsage && !checkKeyUsage(getKeyUsage(label, true), cert.getKeyUsageBits()))
			throw new CapiException("Key usage not corresponding", 10037);
		// Earlier certificates with the label are removed, so a credential keeps one certificate.
		for (long h : find(CKA_LABEL, label, CKA_CLASS, CKO_CERTIFICATE)) destroy(h);
		storeCert(label, cert, attr(key[0], CKA_ID));
	}

	@Override
	public boolean canImport() {
		return true;
	}

	@Override
	public boolean canExport(String alias) {
		// keys are made and imported sensitive and not extractable
		return false;
	}

	@Override
	public int canUnblock() {
		return TokenConstants.CAN_UNBLOCK_PRESERVING_DATA;
	}

	@Override
	public void genKeyPair(String label, int usage, int keyLen, int mode) throws CapiException {
		genKeyPair(label, KeyAlgo.RSA, usage, keyLen, mode);
	}

	@Override
	public void genKeyPair(String label, KeyAlgo algorithm, int usage, int keyLen, int mode) throws CapiException {
		if (algorithm != KeyAlgo.RSA) throw new CapiException("Key algorithm not supported: " + algorithm, 10031);
		clearSlot(label, mode);
		// The 16 random bytes become the CKA_ID of both halves, which makes them one credential.
		byte[] id = new byte[16];
		new SecureRandom().nextBytes(id);
		boolean sign = (usage & TokenConstants.USE_SIGN) != 0, ciph = (usage & TokenConstants.USE_CIPH) != 0;
		// The templates carry no CKA_CLASS because C_GenerateKeyPair fixes each half's class. The
		// exponent bytes 1, 0, 1 are 65537. Example: usage USE_SIGN sets verify and sign to true
		// and encrypt and decrypt to false.
		Attr[] pub = template(CKA_TOKEN, true, CKA_LABEL, label, CKA_ID, id, CKA_MODULUS_BITS, (long) keyLen,
				CKA_PUBLIC_EXPONENT, new byte[] { 1, 0, 1 }, CKA_VERIFY, sign, CKA_ENCRYPT, ciph);
		Attr[] priv = template(CKA_TOKEN, true, CKA_PRIVATE, true, CKA_LABEL, label, CKA_ID, id, CKA_SENSITIVE, true,
				CKA_EXTRACTABLE, false, CKA_SIGN, sign, CKA_DECRYPT, ciph);
		try {
			// clearSlot has already required the session, so only failures of the library itself
			// are wrapped into 10032.
			check(ck.C_GenerateKeyPair(session(), mechanism(CKM_RSA_PKCS_KEY_PAIR_GEN), pub, new NativeLong(pub.length), priv,
					new NativeLong(priv.length), new NativeLongByReference(), new NativeLongByReference()), false);
		} catch (CapiException e) {
			throw new CapiException("Key pair not generated: " + e.getMessage(), 10032, e);
		}
	}

	@Override
	public String impCred(String label, PrivateKey key, int keyUsage, int type) throws CapiException {
		// Only CRT keys are accepted, because all eight RSA components are written to the token.
		if (!(key instanceof RSAPrivateCrtKey)) throw new CapiException("Key not importable", 10038);
		clearSlot(label, type);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
		byte[] id = new byte[16];
		new SecureRandom().nextBytes(id);
		boolean sign = (keyUsage & TokenConstants.USE_SIGN) != 0, ciph = (keyUsage & TokenConstants.USE_CIPH) != 0;
		// CKA_KEY_TYPE 0 is CKK_RSA. Types 0x123 to 0x128 are the private exponent, the two
		// primes, their exponents and the CRT coefficient, in PKCS#11 order. u() gives unsigned
		// big-endian bytes without BigInteger's sign byte.
		create(CKA_CLASS, CKO_PRIVATE_KEY, CKA_KEY_TYPE, 0L, CKA_TOKEN, true, CKA_PRIVATE, true, CKA_SENSITIVE, true,
				CKA_EXTRACTABLE, false, CKA_LABEL, label, CKA_ID, id, CKA_SIGN, sign, CKA_DECRYPT, ciph,
				CKA_MODULUS, u(k.getModulus()), CKA_PUBLIC_EXPONENT, u(k.getPublicExponent()), 0x123L, u(k.getPrivateExponent()),
				0x124L, u(k.getPrimeP()), 0x125L, u(k.getPrimeQ()), 0x126L, u(k.getPrimeExponentP()),
				0x127L, u(k.getPrimeExponentQ()), 0x128L, u(k.getCrtCoefficient()));
		// The public half gets the same label and ID, so getPublicKey finds it before any
		// certificate is installed.
		create(CKA_CLASS, CKO_PUBLIC_KEY, CKA_KEY_TYPE, 0L, CKA_TOKEN, true, CKA_LABEL, label, CKA_ID, id,
				CKA_VERIFY, sign, CKA_ENCRYPT, ciph, CKA_MODULUS, u(k.getModulus()), CKA_PUBLIC_EXPONENT, u(k.getPublicExponent()));
		return label;
	}

	@Override
	public PrivateKey expCred(String alias) throws CapiException {
		throw new CapiException("Key not exportable", 10038);
	}

	@Override
	public PublicKey getPublicKey(String label) throws CapiException {
		long[] h = find(CKA_LABEL, label, CKA_CLASS, CKO_PUBLIC_KEY);
		// When only a certificate carries the label, its public key is returned.
		if (h.length == 0) {
			if (find(CKA_LABEL, label, CKA_CLASS, CKO_CERTIFICATE).length == 0) throw new CapiException("Error getting key", 10021);
			return new Certificate(Util.base64DecodeStr(getCert(label))).getPublicKey();
		}
		try {
			// The modulus and exponent are read as unsigned big-endian integers (signum 1).
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
					new BigInteger(1, attr(h[0], CKA_MODULUS)), new BigInteger(1, attr(h[0], CKA_PUBLIC_EXPONENT))));
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Error getting key", 10021);
		}
	}

	/**
	 * @return a handle to the private key of the credential, signing through {@link #doSign}
	 */
	@Override
	public PrivateKey getPrivateKey(String label) throws CapiException {
		if (find(CKA_LABEL, label, CKA_CLASS, CKO_PRIVATE_KEY).length == 0) throw new CapiException("Error getting key", 10021);
		// The key holds only the label and public information, and its signing comes back through
		// this token.
		Sellatec_PrivateKey key = new Sellatec_PrivateKey(label);
		key.setCryptoDev(this);
		key.setPublicInfo(getPublicKey(label));
		return key;
	}

	@Override
	public int getKeyUsage(String label, boolean incN) throws CapiException {
		long[] h = find(CKA_LABEL, label, CKA_CLASS, CKO_PRIVATE_KEY);
		if (h.length == 0) throw new CapiException("Not a credential", 10021);
		// A CK_BBOOL is one byte, and non-zero means true. Example: a key generated with USE_SIGN
		// gives USE_SIGN alone.
		return (attr(h[0], CKA_SIGN)[0] != 0 ? TokenConstants.USE_SIGN : 0) | (attr(h[0], CKA_DECRYPT)[0] != 0 ? TokenConstants.USE_CIPH : 0);
	}

	@Override
	public int getKeyLength(String label) throws CapiException {
		return ((RSAPublicKey) getPublicKey(label)).getModulus().bitLength();
	}

	/**
	 * Signs with the private key of the credential: mechanism 3 (or a PSS hash algorithm in param)
	 * is a raw RSA operation, any other a PKCS#1 v1.5 one over the given bytes.
	 */
	@Override
	public byte[] doSign(byte[] pIn, String alias, int mechanism, byte[] param) throws CapiException {
		try {
			if (param != null) {
				// PSSUtils builds the encoded block for the key's modulus, and that block is then
				// signed raw.
				pIn = PSSUtils.calculate(pIn, param, (RSAPublicKey) getPublicKey(alias));
				mechanism = SellatecRSACipher.ENCRYPT_MODE_RSA_X_509;
			}
			boolean raw = mechanism == SellatecRSACipher.ENCRYPT_MODE_RSA_X_509;
			Key key = providerKey(alias);
			// A key with no certificate is not in the provider's store, so it signs through the
			// library on the shared session.
			if (key == null) return single(true, raw ? CKM_RSA_X_509 : CKM_RSA_PKCS, alias, pIn);
			if (raw) {
				// NoPadding in ENCRYPT_MODE with a private key performs the raw private RSA
				// operation.
				Cipher c = Cipher.getInstance("RSA/ECB/NoPadding", p11);
				c.init(Cipher.ENCRYPT_MODE, key);
				return c.doFinal(pIn);
			}
			// NONEwithRSA applies PKCS#1 v1.5 padding to the given bytes without hashing them.
			Signature s = Signature.getInstance("NONEwithRSA", p11);
			s.initSign((PrivateKey) key);
			s.update(pIn);
			return s.sign();
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			// Every other error, such as a provider failure, becomes 3010 after a debug log.
			throw new CapiException("Invalid signature", 3010);
		}
	}

	@Override
	public byte[] doDecrypt(byte[] pIn, String alias, int mechanism) throws CapiException {
		try {
			boolean raw = mechanism == SellatecRSACipher.DECRYPT_MODE_RSA_X_509;
			Key key = providerKey(alias);
			// As in doSign, a key without a certificate falls back to the library.
			if (key == null) return single(false, raw ? CKM_RSA_X_509 : CKM_RSA_PKCS, alias, pIn);
			Cipher c = Cipher.getInstance(raw ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding", p11);
			c.init(Cipher.DECRYPT_MODE, key);
			return c.doFinal(pIn);
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Invalid decryption", 3110);
		}
	}

	@Override
	public String[] listObjects(String alias, byte objClass) throws CapiException {
		Set<String> labels = new LinkedHashSet<String>();
		// find with no template lists every object the session can see, at most 256 of them.
		for (long h : find()) {
			byte[] l = attr(h, CKA_LABEL);
			// Objects without a label are skipped. A label shared by a key, its public key and its
			// certificate appears once.
			if (l != null) labels.add(new String(l, StandardCharsets.UTF_8));
		}
		Set<String> out = new LinkedHashSet<String>();
		for (String l : labels)
			if ((getObjectType(l) & objClass) != 0 && (alias == null || l.indexOf(alias) >= 0)) out.add(l);
		return out.toArray(new String[0]);
	}

	@Override
	public void deleteObject(String alias) throws CapiException {
		long[] h = find(CKA_LABEL, alias);
		if (h.length == 0) throw new CapiException("Object not found", 10023);
		// Every object with the label is destroyed, so a whole credential is removed at once.
		for (long o : h) destroy(o);
	}

	@Override
	public byte getObjectType(String alias) throws CapiException {
		// The checks run in order of precedence: a private key makes a credential, with or without
		// a certificate, then come certificate, data, and any other labelled object.
		boolean cert = find(CKA_LABEL, alias, CKA_CLASS, CKO_CERTIFICATE).length > 0;
		if (find(CKA_LABEL, alias, CKA_CLASS, CKO_PRIVATE_KEY).length > 0)
			return cert ? TokenConstants.OBJ_CRED_WITH_CERT : TokenConstants.OBJ_CRED_KEYS_ONLY;
		if (cert) return TokenConstants.OBJ_CERT;
		if (find(CKA_LABEL, alias, CKA_CLASS, CKO_DATA).length > 0) return TokenConstants.OBJ_DATA;
		if (exist(alias)) return TokenConstants.OBJ_OTHER;
		throw new CapiException("Wrong alias", 10023);
	}

	@Override
	public String getObjectID(String alias) throws CapiException {
		long[] h = find(CKA_LABEL, alias);
		if (h.length == 0) throw new CapiException("Object not found", 10023);
		byte[] id = attr(h[0], CKA_ID);
		// This is the hex CKA_ID of the first object with the label, or null when the object has
		// no ID.
		return id == null ? null : Hex.toHexString(id);
	}

	@Override
	public int getObjectSize(String alias) throws CapiException {
		long[] h = find(CKA_LABEL, alias);
		if (h.length == 0) throw new CapiException("Object not found", 10023);
		NativeLongByReference size = new NativeLongByReference();
		// Any non-zero return gives -1 instead of an exception.
		return ck.C_GetObjectSize(session(), new NativeLong(h[0]), size).longValue() == 0 ? size.getValue().intValue() : -1;
	}

	@Override
	public void renameObject(String oldLabel, String newLabel, int type) throws CapiException {
		long[] h = find(CKA_LABEL, oldLabel);
		if (h.length == 0) throw new CapiException("Object not found", 10023);
		// The new label is cleared according to type, and then every object with the old label is
		// relabelled, which moves a whole credential.
		clearSlot(newLabel, type);
		for (long o : h) setAttr(o, CKA_LABEL, newLabel);
	}

	@Override
	public void setCkaId(String alias, String subjectDN, byte[] snBytes) throws CapiException {
		// Every object with the label gets snBytes as its CKA_ID, so the key and the certificate
		// stay linked.
		for (long o : find(CKA_LABEL, alias)) setAttr(o, CKA_ID, snBytes);
	}

	@Override
	public boolean requiredExtendedAuth() {
		return false;
	}

	@Override
	public SessionCredentials openSessionWithExtendedAuth(boolean nofork, String pin, ExtendedCredentials extCred) throws CapiException {
		throw new CapiException("Extended authentication not supported", 1004);
	}

	@Override
	public void resetToken(String puk) throws CapiException {
		// C_InitToken needs every session of the process closed, which the provider keeps open
		throw new CapiException("Token reset not supported", 1004);
	}

	@Override
	public void changePassword(String oldPassword, String newPassword, String ckaId) throws CapiException {
		throw new CapiException("PKCS#11 token doesn't support password changing", 1004);
	}

	@Override
	@Deprecated
	public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey k, PrivateKey signature) throws Exception {
		// The signer uses the SDK provider, so a token key signs through doSign.
		return new JcaPKCS10CertificationRequestBuilder(subject, k)
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(ProvUtils.sellatecProvider).build(signature)).toASN1Structure();
	}

	@Override
	@Deprecated
	public String certReq(X500Name subject, PublicKey k, PrivateKey kpriv, String keyProvider) throws CapiException {
		return certReq(subject, k, kpriv, Security.getProvider(keyProvider));
	}

	@Override
	@Deprecated
	public String certReq(X500Name subject, PublicKey k, PrivateKey kpriv, Provider provider) throws CapiException {
		try {
			return Util.objectToPEMString(new JcaPKCS10CertificationRequestBuilder(subject, k)
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider).build(kpriv)));
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Certificate request not made", 1003);
		}
	}

	@Override
	@Deprecated
	public String certReq(String alias, X500Name subject) throws CapiException {
		return certReq(subject, getPublicKey(alias), getPrivateKey(alias), ProvUtils.sellatecProvider);
	}

	@Override
	public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keyLength, String commonName,
			GeneralNames[] alternativeName, String challengePwd) throws CapiException {
		// The label is "GenericKey" followed by the current milliseconds.
		String label = "GenericKey" + System.currentTimeMillis();
		try {
			// The fields are built before the key, so an invalid CN fails before any key exists.
			CertificateFields fields = new CertificateFields(commonName);
			genKeyPair(label, keyAlgo, TokenConstants.USE_SIGN, keyLength, TokenConstants.MODE_WARNING);
			KeyPair kp = new KeyPair(getPublicKey(label), getPrivateKey(label));
			return CSRUtils.generateCertificateRequest(ProvUtils.sellatecProvider, kp, fields, alternativeName).getEncoded();
		} catch (IllegalArgumentException e) {
			throw new CapiException("Invalid CN: " + commonName, 1003);
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			// The generated key pair is deleted when the request fails after generation.
			deleteObject(label);
			throw new CapiException("Unable To Generate Csr", 1003, e);
		}
	}

	// ---------------------------------------------------------------- helpers

	private interface SessionTask {
		void run(NativeLong s) throws CapiException;
	}

	/**
	 * Logs the user in through the library and loads the provider's key store, which then finds
	 * the user already logged in. A null PIN uses the protected authentication path.
	 */
	private void login(String pin) throws CapiException {
		// Remembers whether this call opened the session, so that a refused login closes only a
		// session it opened.
		boolean opened = session == null;
		openPublicSession();
		long rv = ck.C_Login(session, new NativeLong(CKU_USER), pin(pin), len(pin)).longValue();
		try {
			// Login state is shared across sessions, so an earlier login, the provider's included,
			// counts as success.
			if (rv != CKR_USER_ALREADY_LOGGED_IN) check(rv, false);
		} catch (CapiException e) {
			// a refused login leaves no session open
			if (opened) closeSession();
			throw e;
		}
		try {
			// Once loaded, the store lists the keys that have certificates. Loading relies on the
			// login just made.
			keyStore.load(null, pin == null ? null : pin.toCharArray());
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Key store not loaded: " + e.getMessage(), 10040);
		}
	}

	/**
	 * Runs a task in a read/write session of its own, logged in as the given user when asked
	 */
	private void withSession(boolean login, Long userType, String pin, SessionTask task) throws CapiException {
		// This session is separate from the shared one, which stays untouched.
		NativeLong s = openRw();
		try {
			// For CKU_SO a failed login is reported as a PUK error.
			if (login) check(ck.C_Login(s, new NativeLong(userType), pin(pin), len(pin)), userType == CKU_SO);
			try {
				task.run(s);
			} finally {
				// The logout runs before the close even when the task fails.
				if (login) ck.C_Logout(s);
			}
		} finally {
			ck.C_CloseSession(s);
		}
	}

	private NativeLong openRw() throws CapiException {
		NativeLongByReference s = new NativeLongByReference();
		check(ck.C_OpenSession(slot, new NativeLong(6), null, null, s), false); // CKF_RW_SESSION | CKF_SERIAL_SESSION
		return s.getValue();
	}

	private NativeLong session() throws CapiException {
		// Most object operations go through here, so they need openSession or openPublicSession
		// first.
		if (session == null) throw new CapiException("Session not opened", 10013);
		return session;
	}

	/**
	 * @return the private key of the credential from the provider's key store, null when the key
	 *         has no certificate (the store lists only those)
	 */
	private Key providerKey(String alias) throws Exception {
		// The store is reloaded when the alias is unknown, for example when a certificate was
		// installed after login loaded the store.
		if (!keyStore.containsAlias(alias)) keyStore.load(null, null);
		return keyStore.isKeyEntry(alias) ? keyStore.getKey(alias, null) : null;
	}

	/**
	 * Signs or decrypts in one step through the library, with the private key of the label
	 */
	private byte[] single(boolean sign, long mech, String label, byte[] in) throws CapiException {
		// The first private key with the label is used.
		long[] key = find(CKA_LABEL, label, CKA_CLASS, CKO_PRIVATE_KEY);
		if (key.length == 0) throw new CapiException("Error getting key", 10021);
		NativeLong s = session();
		NativeLongByReference outLen = new NativeLongByReference();
		NativeLong n = new NativeLong(in.length);
		check(sign ? ck.C_SignInit(s, mechanism(mech), new NativeLong(key[0])) : ck.C_DecryptInit(s, mechanism(mech), new NativeLong(key[0])), false);
		// The first call, with a null output, only asks for the length. The second call produces
		// the result, and copyOf trims it to the length that call reports.
		check(sign ? ck.C_Sign(s, in, n, null, outLen) : ck.C_Decrypt(s, in, n, null, outLen), false);
		byte[] out = new byte[outLen.getValue().intValue()];
		check(sign ? ck.C_Sign(s, in, n, out, outLen) : ck.C_Decrypt(s, in, n, out, outLen), false);
		return Arrays.copyOf(out, outLen.getValue().intValue());
	}

	private void storeCert(String label, Certificate cert, byte[] id) throws CapiException {
		X509Certificate c = cert.getInternalCert();
		try {
			// CKA_CERTIFICATE_TYPE 0 is CKC_X_509. With CKA_PRIVATE false the certificate is
			// readable without login. The serial number is stored as a DER INTEGER.
			create(CKA_CLASS, CKO_CERTIFICATE, CKA_CERTIFICATE_TYPE, 0L, CKA_TOKEN, true, CKA_PRIVATE, false, CKA_LABEL, label,
					CKA_ID, id, CKA_SUBJECT, c.getSubjectX500Principal().getEncoded(), CKA_ISSUER, c.getIssuerX500Principal().getEncoded(),
					CKA_SERIAL_NUMBER, new ASN1Integer(c.getSerialNumber()).getEncoded(), CKA_VALUE, c.getEncoded());
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			// Other failures, such as an encoding error, become 30002.
			throw new CapiException("Certificate format unknown or not implemented", 30002);
		}
	}

	/**
	 * Mode 0 refuses a label in use, mode 1 replaces the objects holding it, mode 2 adds to them
	 */
	private void clearSlot(String label, int mode) throws CapiException {
		// The session is required first, so a missing session fails with 10013 whatever the mode.
		session();
		if (mode == TokenConstants.MODE_WARNING && exist(label)) throw new CapiException("Object already exist", 10024);
		if (mode == TokenConstants.MODE_OVERWRITE) for (long h : find(CKA_LABEL, label)) destroy(h);
	}

	private Memory tokenInfo() throws CapiException {
		Memory info = new Memory(320);
		check(ck.C_GetTokenInfo(slot, info), false);
		return info;
	}

	/**
	 * CK_MECHANISM_INFO holds the minimum key size, the maximum key size and the flags, hence
	 * three native longs.
	 */
	private Memory rsaKeySizes() throws CapiException {
		Memory info = new Memory(3L * NativeLong.SIZE);
		check(ck.C_GetMechanismInfo(slot, new NativeLong(CKM_RSA_PKCS_KEY_PAIR_GEN), info), false);
		return info;
	}

	private long[] find(Object... typeValues) throws CapiException {
		NativeLong s = session();
		Attr[] t = template(typeValues);
		// A null template with a count of 0 matches every object.
		check(ck.C_FindObjectsInit(s, t, new NativeLong(t == null ? 0 : t.length)), false);
		try {
			// There is a single C_FindObjects call, so a search returns at most 256 handles.
			NativeLong[] found = new NativeLong[256];
			NativeLongByReference count = new NativeLongByReference();
			check(ck.C_FindObjects(s, found, new NativeLong(found.length), count), false);
			long[] out = new long[count.getValue().intValue()];
			for (int i = 0; i < out.length; i++) out[i] = found[i].longValue();
			return out;
		} finally {
			// The search is always ended, since no new search can start on the session until the
			// current one ends.
			ck.C_FindObjectsFinal(s);
		}
	}

	/**
	 * @return the value of the attribute, null when the object has none
	 */
	private byte[] attr(long object, long type) throws CapiException {
		Attr[] t = template(type, new byte[0]);
		// A null pValue asks the library only for the length.
		t[0].pValue = null;
		long rv = ck.C_GetAttributeValue(session(), new NativeLong(object), t, new NativeLong(1)).longValue();
		long len = t[0].ulValueLen.longValue();
		// CK_UNAVAILABLE_INFORMATION, all bits set, reads as -1 in the signed NativeLong. It gives
		// null before the return code is checked, for example for a sensitive attribute.
		if (len < 0) return null;
		check(rv, false);
		t = template(type, new byte[(int) len]);
		// The second call reads into a buffer of the reported length.
		check(ck.C_GetAttributeValue(session(), new NativeLong(object), t, new NativeLong(1)), false);
		return t[0].pValue.getByteArray(0, t[0].ulValueLen.intValue());
	}

	private void setAttr(long object, long type, Object value) throws CapiException {
		check(ck.C_SetAttributeValue(session(), new NativeLong(object), template(type, value), new NativeLong(1)), false);
	}

	private void create(Object... typeValues) throws CapiException {
		Attr[] t = template(typeValues);
		check(ck.C_CreateObject(session(), t, new NativeLong(t.length), new NativeLongByReference()), false);
	}

	private void destroy(long object) throws CapiException {
		check(ck.C_DestroyObject(session(), new NativeLong(object)), false);
	}

	/**
	 * Builds a contiguous CK_ATTRIBUTE array from type/value pairs; a value is a Boolean
	 * (CK_BBOOL), a Long (CK_ULONG), a String (UTF-8) or a byte array.
	 */
	private static Attr[] template(Object... typeValues) {
		if (typeValues.length == 0) return null;
		// toArray lays the structures out contiguously, as the C array needs. Integer division
		// takes the pairs, so an unpaired last element is ignored.
		Attr[] t = (Attr[]) new Attr().toArray(typeValues.length / 2);
		for (int i = 0; i < t.length; i++) {
			Object v = typeValues[2 * i + 1];
			// A value of any other type fails the cast with ClassCastException.
			byte[] b = v instanceof Long ? null : v instanceof Boolean ? new byte[] { (byte) ((Boolean) v ? 1 : 0) }
					: v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
			long len = b == null ? NativeLong.SIZE : b.length;
			// JNA Memory cannot have size zero, so at least one byte is allocated, while an empty
			// array still declares length 0.
			Memory m = new Memory(Math.max(1, len));
			if (b == null) m.setNativeLong(0, new NativeLong((Long) v));
			else m.write(0, b, 0, b.length);
			// The type may be any Number, such as the 0x123L used by impCred.
			t[i].type = new NativeLong(((Number) typeValues[2 * i]).longValue());
			t[i].pValue = m;
			t[i].ulValueLen = new NativeLong(len);
		}
		return t;
	}

	private static Attr mechanism(long mech) {
		Attr m = new Attr();
		m.type = new NativeLong(mech);
		// The mechanism takes no parameter, so pValue stays null.
		m.ulValueLen = new NativeLong(0);
		return m;
	}

	private static byte[] u(BigInteger i) {
		return BigIntegers.asUnsignedByteArray(i);
	}

	private static byte[] pin(String pin) {
		// A null PIN gives a null pointer and length 0, which the protected authentication path
		// uses.
		return pin == null ? null : pin.getBytes(StandardCharsets.UTF_8);
	}

	private static NativeLong len(String pin) {
		return new NativeLong(pin == null ? 0 : pin.getBytes(StandardCharsets.UTF_8).length);
	}

	private static String text(Memory m, long offset, int len) {
		// trim removes the blank padding of PKCS#11 fixed-length text fields.
		return new String(m.getByteArray(offset, len), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Turns a return value of the library into the matching CapiException
	 * @param so the PIN involved is the security officer's one (the PUK)
	 */
	private static void check(NativeLong rv, boolean so) throws CapiException {
		check(rv.longValue(), so);
	}

	private static void check(long rv, boolean so) throws CapiException {
		if (rv == 0) return;
		// Example: CKR_PIN_INCORRECT gives 2005 "Wrong PUK" when so is true and 2001 "Wrong PIN"
		// otherwise.
		if (rv == CKR_PIN_INCORRECT) throw new CapiException(so ? "Wrong PUK" : "Wrong PIN", so ? 2005 : 2001);
		if (rv == CKR_PIN_LOCKED) throw new CapiException(so ? "PUK blocked" : "PIN blocked", so ? 2008 : 2003);
		if (rv == CKR_PIN_INVALID || rv == CKR_PIN_LEN_RANGE) throw new CapiException(so ? "Invalid PUK" : "Invalid PIN", so ? 2009 : 2006);
		if (rv == CKR_TOKEN_NOT_PRESENT) throw new CapiException("Token not inserted", 10011);
		if (rv == CKR_USER_NOT_LOGGED_IN) throw new CapiException("Session not opened", 10013);
		// Example: a return of 0x30 gives "PKCS#11 error 0x30".
		throw new CapiException("PKCS#11 error 0x" + Long.toHexString(rv), 10040);
	}
}
