package it.sellatec.ellips.capi.core;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.slf4j.Logger;

/**
 * Basic interface which must be implemented by all tokens
 * <p>A token is object containing or implemening an interface to objects as certificates, CRLs, key pairs. The TokenSPI represents a generic interface to a CryptoKi compliant object, like a HSM or CNS, requiring and implement  the PKCS#11 interface.
 * <p> All implementations must be registered as {@link TokenManager}, declaring a token manager must implement two abstract methods:
 * <ul>
 * <li> {@link TokenSpi#initializeLib} (method responsible to initialize native library)
 * <li> {@link TokenSpi#finalizeLib} (method responsible to finalize native library)
 * </ul>

 */
public abstract class TokenSpi
{
	private static Logger		logger	= EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Identifier used to identify a token
	 */
	private String id = null;

	/**
	 * This method tries to load the cryptoki library, initializing a Ellips token
	 * @param args Array of String containing pkcs11 library path and an initialization flag
	 * @deprecated Use parametrized version
	 */
    @Deprecated
	public abstract void initializeLib(String[] args) throws CapiException;
    
	/**
	 * This method tries to load the cryptoki library, initializing a Ellips token
	 * @param args Array of String containing pkcs11 library path and an initialization flag
	 * @param force If <code>true</code> the token must be initialized, even declared as already initialized
	 * @deprecated Use parametrized version
	 */
    @Deprecated
    public abstract void initializeLib(String[] args, boolean force) throws CapiException;

    /** 
     * This method tries to perform an initialization of the library, according to some parameters retrieved from the token
     * @param args Parameters of the token
     * @throws CapiException
     */
    public abstract void initializeLib(TokenParameters args) throws CapiException;

    /**
     * Finalize the library closing resources
     */
	public abstract void finalizeLib();

	/**
	 * Print information about the token
	 * @return Array of string representing information about the token in a human readable form
	 */
    public abstract String[] getLibInfo();
	
	/**
	 * Retrieve the name of the library used to manage the token
	 * @return a String containing the name of the library used to manage the token
	 */
	public abstract String getLibName();
   
	/**
	 * Check if a token is inserted in the system
	 * @return <code>true</code> if the token is inserted, <code>false</code> in opposite case
	 * @throws CapiException if an error occurs
	 */
    public abstract boolean isTokenInserted() throws CapiException;

    /**
     * Retrieve the name of the token
     * @return a String containing the name of the token
     * @throws CapiException if an error occurrs
     */
    public abstract String getLabel() throws CapiException;
    
    /**
     * Retrieve the serial number of the token
     * @return A String representing the serial number of the token
     * @throws CapiException if an error occurs
     */
	public abstract String getSerialNumber() throws CapiException;
	
	/**
	 * Retrieve the free space available on the token
	 * @return Freespace on the token
	 * @throws CapiException if an error occurrs
	 */
	public abstract long getFreeSpace() throws CapiException;
	
	/**
	 * Change the PIN to access to the token objects
	 * @param oldPin The old PIN
	 * @param newPin The new PIN
	 * @throws CapiException if an error occurrs
	 */
	public abstract void changePIN(String oldPin, String newPin) throws CapiException;
	
	/**
     * Change the PUK to access to the token objects
     * @param newPin The new PIN
	 * @throws CapiException if an error occurrs
	 */
	public abstract void changePUK(String oldPuk, String newPin) throws CapiException;
	
	/**
	 * Retrieve the maximum RSA key available on the token
	 * @return long value representing the maximum supported key length
	 * @throws CapiException if an error occurrs
	 */
   	public abstract long getMaxRSAKeyLength() throws CapiException;
   	
   	/**
   	 * Retrieve the minumum RSA key available on the token
   	 * @return long value representing the minumum supported key length
   	 * @throws CapiException if an error occurrs
   	 */
	public abstract long getMinRSAKeyLength() throws CapiException;
	
	/**
	 * Unblocks the PIN.
	 * <p> If system is configured to allow PIN getting from PDG, PIN parameter can be blank. The device should be the one reponsible to retrieve the PIN from the appropriate PDG
	 * @param puk The PUK to be used
	 * @param newPin The PIN to be used
	 * @throws CapiException if an error occurrs
	 */
public abstract void unblockPIN(String puk, String newPin) throws CapiException;
    
   
    /**
     * Retrieve as value the maximum PIN length accepted by the device
     * @return A long value representing the maximum PIN length accepted by the devicee
	 * @throws CapiException if an error occurrs
     */
    public abstract long getMaxPINLen() throws CapiException;
    
    
    /**
  	 * Retrieve as value the minimum PIN length accepted by the device
     * @return A long value representing the minimum PIN length accepted by the device
	 * @throws CapiException if an error occurrs
     */
    public abstract long getMinPINLen() throws CapiException;
    
    
    /**
     * Open a session for dialogue with the token
     * @param noFork A boolean indicating if callback should generate processes or threads
     * 
	 * @throws CapiException if an error occurrs
     */
   	public abstract void openSession(boolean noFork, String pin) throws CapiException;
    
    /**
     * Initialize a session with the Toke
     * @param fork
     * @param pin
     * @param auth
     * @throws CapiException
     */
    public abstract void openSession(boolean fork, String pin, int auth) throws CapiException;
   	
	public abstract void openSessionAuthPath(boolean nofork) throws CapiException;
   	
   	public abstract void openPublicSession() throws CapiException;
    
	/**
	 * Close session
	 * @throws CapiException
	 */
	public abstract void closeSession() throws CapiException;
    
    /**
     * Check if a session is active
     * @return <code>true</code> if a session is active, <code>false</code> in opposite case
     * @throws CapiException
     */
	public abstract boolean isSessionOpen() throws CapiException;
	
	/**
	 * Retrieve X509Certificate data
	 * @return X509Certificate data
	 * @throws CapiException
	 */
	public abstract byte[] getData(String label) throws CapiException;
	
	/**
	 * Set X509Certificate data
	 * @param label
	 * @param data
	 * @throws CapiException
	 */
	public abstract void setData(String label, byte[] data, int keyUsage) throws CapiException;

    /**
     * Retrieve X509Certificate certificate
     * @return X509Certificate certificate, encoded in a form used by JDK
     * @throws CapiException
     */
	public abstract String getCert(String label) throws CapiException;
	
	/**
	 * Install X509Certificate certificate
	 * @param label Label of the certificate
	 * @param certificateEncoded The certificate encoded in PEM or BER fromat
	 * @param Usage The usage of certificate
	 * @deprecated  Use {@link #installCertificate(Certificate)}
	 */
	@Deprecated
	public abstract void setCert(String label, byte[] certificateEncoded, int Usage, boolean allowReplace) throws CapiException;
	
	/**
	 * Install a certificate into the token
	 * @param certificate The certificate to install
	 * @return The alias of the certificate
	 * @throws CapiException
	 */
	public abstract String installCertificate(Certificate certificate) throws CapiException;

	/**
	 * Checks if a certificate can be imported into a token
	 * @return <code>true</code> if it is possible to import certificates in the token, <code>false</code> in opposite case
	 */
	public abstract boolean canImport();
	
	/**
	 * Checks if a credential can be exported from a token
	 * @hide
	 * @param alias The alias of the credential
	 * @return <code>true</code> if it is possible to export the credential, <code>false</code> in opposite case
	 */
	public abstract boolean canExport(String alias);
	
	/**
	 * Checks if PIN or PUK can be unblocked remotely (with empty parameters)
	 * @return 0 = no unblock possible <br> 1 no local unblock, it would work remotely <br> 2 local unblock possible
	 */
	public abstract int canUnblock();
	
	public abstract void genKeyPair(String label, int mechanism, int usage, int keyLen) throws CapiException;
	public abstract void genKeyPair(String label, KeyAlgo algorithm, int usage, int keyLen, int keyType) throws CapiException;	
	public abstract String impCred(String alias, PrivateKey key, int keyUsage, int type) throws CapiException;
	public abstract PrivateKey expCred(String alias) throws CapiException;
	public abstract PublicKey getPublicKey(String label) throws CapiException;
	public abstract PrivateKey getPrivateKey(String label) throws CapiException;
	@Deprecated
	public abstract void instCert(String alias, Certificate cert, boolean overwrite, boolean flip) throws CapiException;
	public abstract int getKeyUsage(String label, boolean incN) throws CapiException;
	public abstract int getKeyLength(String label) throws CapiException;	
	public abstract byte[] doSign(byte[] pIn, String alias, int mechanism, byte[] param) throws CapiException;
	public abstract byte[] doDecrypt(byte[] pIn, String alias, int mechanism) throws CapiException;
	public abstract String[] listObjects(String alias, byte obj_class) throws CapiException;
	public abstract void deleteObject(String alias) throws CapiException;
	public abstract byte getObjectType(String alias) throws CapiException;
	public abstract String getObjectID(String alias) throws CapiException;
	public abstract int getObjectSize(String alias) throws CapiException;
	public abstract void renameObject(String oldLabel, String newLabel, int type) throws CapiException;
	public abstract void setCert(String alias, Certificate cert, int keyUsage, byte[] id, boolean allowReplace) throws CapiException;
	public abstract void setCkaId(String alias, String subjectDN, byte[] snBytes) throws CapiException;
	public abstract boolean exist(String obj) throws CapiException;
	public abstract String generateID(String[] gen) ;
		
	public abstract boolean requiredExtendedAuth();
	public abstract SessionCredentials openSessionWithExtendedAuth(boolean nofork, String pin, ExtendedCredentials extCred) throws CapiException;
	public abstract void resetToken(String puk) throws CapiException;
	public abstract void changePassword(String oldPassword, String newPassword, String ckaId) throws CapiException;
	
	/**
	 * Builds a renewal request for an existing credential, reusing the subject name of its
	 * installed certificate.
	 */
	public String reqRenew(String oldLabel, boolean newKp, String newLabel, int newKeyLen) throws CapiException {
		
		// bit 4 of the object type marks a credential with an installed certificate
		if ((getObjectType(oldLabel) & 4) == 0) {
			throw new CapiException("Alias is not a credential with installed cert", 10025);
		}		
		// getCert returns a String, which is turned back into bytes to parse the certificate.
		Certificate oldCert = new Certificate(Util.getBytes(getCert(oldLabel)));
		
		if (newKp) {			
			// The implementations take genKeyPair(label, usage, keyLen, mode): the new pair has the
			// old key's usage and length, and the last argument is the mode that
			// Token.requestRenewal passes.
			genKeyPair(newLabel, getKeyUsage(oldLabel, false), getKeyLength(oldLabel), newKeyLen);
			return this.certReq(newLabel, oldCert.getX500SubjectName());
		}
		// Without newKp the request is signed with the existing key pair under the old label.
		return this.certReq(oldLabel, oldCert.getX500SubjectName());
	}
	
	@Deprecated
	public abstract CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey k, PrivateKey signature) throws Exception;
	@Deprecated
	public abstract String certReq(X500Name subject, PublicKey k, PrivateKey kpriv, String keyProvider) throws CapiException;
	@Deprecated
	public abstract String certReq(X500Name subject, PublicKey k, PrivateKey kpriv, Provider provider) throws CapiException;
	@Deprecated
	public abstract String certReq(String alias, X500Name subject) throws CapiException;
	public abstract byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keyLength, String commonName, GeneralNames[] alternativeName, String challengePwd) throws CapiException;
	
	/**
	 * Verify if a key type is compliant with a given key usage
	 * @param kpType
	 * @param keyUsage
	 * @return <code>true</code> if the key usage fits the key pair type
	 */
	public boolean checkKeyUsage(int kpType, int keyUsage) {
		logger.debug("checkKeyUsage type="+kpType+" keyUsage="+keyUsage);
		
		// Type 1 accepts a usage with bit 0 or 1 set (mask 0x03); type 2 accepts bits 2, 3, 4, 7
		// or 8 (mask 0x19C). For example usage 0x04 passes type 2 but fails type 1. Any other type
		// accepts every usage.
		switch (kpType) {
		case 1:
			if ((keyUsage & ( (1<<0) | (1<<1) ) ) > 0) return true;
			else return false;

		case 2:
			if ((keyUsage & ( (1<<2) | (1<<3) | (1<<4) | (1<<7) | (1<<8) ) ) > 0) return true;
			else return false;

		default:
			return true;
		}
	}

	/**
	 * Adds a Java security provider
	 * @param prov Security provider to insert
	 * @param prio Position on the preference list
	 * @throws CapiException
	 */
	public static final void addProvider (final Provider prov, final int prio) throws CapiException
	{
		logger.debug("getting system properties ...");
		
		// The Java version is only read for the log; a failure to read it is logged and ignored.
		try {
			String jver = System.getProperty("java.version");
			logger.debug("Java version is " + jver);
		} catch (Exception e) {
			logger.debug(e.getMessage());
		}

		logger.debug("adding provider ");
		addProvider(prov, prio, null);
	}
	
	/**
	 * Adds a Java security provider
	 * @param provider Security provider to insert
	 * @param priority Position on preference list
	 * @param dir_java_install Java install directory (unused)
	 * @throws CapiException
	 */
	public static final synchronized void addProvider (final Provider provider, final int priority, final String dir_java_install) throws CapiException
	{
		// SunRsaSign is always removed before the requested provider is placed, whatever the
		// requested provider is.
		if (Security.getProvider("SunRsaSign") != null)
			removeProvider("SunRsaSign");

		String 		pName 	= provider.getName();
		Provider[] 	prov 	= Security.getProviders();
		
		int idx = 0;
		// Positions are compared against the array index, which is zero-based. If the provider is
		// already at or before the requested position it is left in place and nothing else
		// changes.
		for (idx = 0; idx < prov.length; idx++) 
			if (prov[idx].getName().compareToIgnoreCase(pName) == 0) {
				logger.debug("found Provider " + pName +" at idx "+ idx + ". Comparing to requested position " + priority);
				if (idx < priority) {
					logger.debug("already present Provider name = "+ pName +" at position " + priority);
					return;	
				}
			}

		// Remove first so insertProviderAt can add it again; it returns -1 when a provider with
		// that name is already installed.
		removeProvider(pName);

		logger.debug("addingProvider name=" + pName);
		// insertProviderAt counts positions from 1, while the loop above counts from 0. It returns
		// the position actually used, which can be lower than requested when the list is shorter,
		// so any mismatch counts as failure (code 1003).
		if ((idx = Security.insertProviderAt(provider, priority)) < 0 || idx != priority)
			throw new CapiException("Cannot set JCE provider at position " + priority + " result is " + idx, 1003);
	}
	
	/**
	 * Removes a Java security provider
	 * @param name Provider to remove
	 */
	public static final void removeProvider (String name) {
		ProvUtils.removeProvider(name);
	}
	
	/**
	 * Generates a soft key pair 
	 * @param algo Algorithm
	 * @param keyLen Key length
	 * @return The generated key pair
	 * @throws CapiException
	 */
	public static KeyPair genSoftKeyPair(KeyAlgo algo, int keyLen) throws CapiException
	{
		logger.debug(System.currentTimeMillis() + ":[TokenSpi] genSoftKeyPair bits=" + keyLen);
		try {
			KeyPairGenerator kpGen;
			// Any algorithm other than RSA is generated as EC; keyLen then gives the curve size in
			// bits, not an RSA modulus length.
			if (algo == KeyAlgo.RSA) {	
				kpGen = KeyPairGenerator.getInstance("RSA", ProvUtils.bcProvider);
				kpGen.initialize(keyLen, new SecureRandom());
			} else {
				kpGen = KeyPairGenerator.getInstance("EC", ProvUtils.bcProvider);
				kpGen.initialize(keyLen, new SecureRandom());				
			}

			java.security.KeyPair kp = kpGen.generateKeyPair();
			
			logger.debug(System.currentTimeMillis() + ":[TokenSpi] key pair generated");
			return kp;
		} catch (InvalidParameterException e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Invalid key length " + keyLen, 10031);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Error during key pair generation", 10032);
		}
	}

	/**
	 * Generates an encrypted PKCS#8 structure starting from an input private key 
	 * @param key Key of which generate the PKCS#8
	 * @param password Password used in the generation of the PKCS#8
	 * @return byte array representing the PKCS#8 of the key
	 * @throws CapiException
	 */
	public static byte[] toPKCS8 (PrivateKey key, String password) throws CapiException
	{
		logger.debug(System.currentTimeMillis() + ":[TokenSpi] toPKCS8");		
		
		String sAlg = "1.2.840.113549.1.12.1.3";
		byte salt[] = new byte[10];
		int ic;
		
		// the salt is stored in the encoded structure, so it can be random
		new SecureRandom().nextBytes(salt);
		ic = 10000;
		
				
		// Compute the object identifier of the password-based encryption
		// algorithm as well as the 
		// parameters of the algorithm.
		
		PBEParameterSpec pbeps = new PBEParameterSpec(salt, ic);
		
		try {
			AlgorithmParameters algps = AlgorithmParameters.getInstance(sAlg, ProvUtils.bcProvider);
			algps.init(pbeps);
					 
			// Generate key from password based on PBE algorithm
			// and wrap the private key with it.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray());
			SecretKeyFactory skf = SecretKeyFactory.getInstance(sAlg, ProvUtils.bcProvider);
			Cipher cipher = Cipher.getInstance(sAlg, ProvUtils.bcProvider);
			// The same OID names the key factory, the cipher and the parameters, so all three must
			// come from the same provider.
			cipher.init(Cipher.WRAP_MODE, skf.generateSecret(spec), algps);			
			byte eKey[] = cipher.wrap(key);
			
			// Build the EncryptedPrivateKeyInfo
			EncryptedPrivateKeyInfo pfx = new EncryptedPrivateKeyInfo(algps, eKey);	
				
			return pfx.getEncoded();
				
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException(e.getMessage(), 1003);		
		}
		
	}


	/** 
	 * Extract the PKCS8 specification of an encrypted key
	 * @param enc The encoded encrypted key
	 * @param password The password used to encrypt the key
	 * @return A {@link PKCS8EncodedKeySpec} containing the decrypted key
	 * @throws CapiException
	 */
	public static PKCS8EncodedKeySpec fromPKCS8 (byte[] enc, String password) 
	throws CapiException {
		String alg = "1.2.840.113549.1.12.1.3";

		logger.debug(System.currentTimeMillis() + ":[TokenSpi] fromPKCS8");

		//	Parse bytes into EncryptedPrivateKeyInfo
		EncryptedPrivateKeyInfo pInfo;
		try {
			pInfo = new EncryptedPrivateKeyInfo(enc);
			PBEKeySpec ps = new PBEKeySpec(password.toCharArray());
			logger.debug("pInfo.getAlgName(): " + pInfo.getAlgName());
			// The cipher follows the algorithm named in the data, but the key factory is always
			// built for the fixed OID, so data written with another PBE scheme fails with code
			// 3000.
			Cipher cipher = Cipher.getInstance(pInfo.getAlgName(), ProvUtils.bcProvider);
			SecretKeyFactory skf = SecretKeyFactory.getInstance(alg, ProvUtils.bcProvider);
			SecretKey pbeKey = skf.generateSecret(ps);
			cipher.init(Cipher.DECRYPT_MODE,pbeKey, pInfo.getAlgParameters());
			PKCS8EncodedKeySpec keySpec = pInfo.getKeySpec(cipher);
			return keySpec;
		}  catch (Exception e) {
			logger.debug(e.getMessage(), e);
			// A wrong password, corrupt data or null input all give the same code 3000.
			throw new CapiException("Invalid encrypted key", 3000);
		}
	}  
	
	/**
	 * Computes the SHA-1 digest of the input
	 */
	public byte[] hash (byte[] pIn) throws CapiException
	{
		logger.debug("calculating hash");
		try {
			MessageDigest sha1 = null;
			// A new digest is created on every call, so concurrent calls share no state.
			sha1 = MessageDigest.getInstance("SHA-1", ProvUtils.bcProvider);			
			sha1.update(pIn);
			return sha1.digest();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 1003);
		}
	}
	
	/**
	 * Initializes the security providers needed by the token
	 * @param leaf
	 * @throws CapiException
	 */
	public void initProviders(TokenSpi leaf) throws CapiException {
		//Nothing to do here: normal behavior
		logger.debug("init security providers");
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}

}
