/*
 * Implements a software token that keeps its objects as named sections of a SignedIniFile. The
 * file is either loaded from a token file in a directory or built in memory from a PKCS#12 stream
 * or a KeyStore. With a directory, the caller runs initializeLib, then openSession with the PIN,
 * then object calls, then closeSession, and writes go through store, which rewrites the whole file
 * under the session PIN. Private keys are kept encoded under the PIN and rebuilt as AbstractSWKey
 * instances that sign or decrypt, and public keys are derived from the stored private key. The
 * "class" property drives type checks: 1 data, 2 certificate, 8 key pair, 4 key pair with
 * certificate, so mask 0xc selects the credentials.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.enroll.CSRUtils;
import zalmeno.enroll.bean.CertificateFields;
import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.rsa.PSSUtils;
import it.sellatec.ellips.capi.util.KeyUtils;
import it.sellatec.ellips.capi.util.ini.IniFileException;
import it.sellatec.ellips.capi.util.ini.SignedIniFile;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class SoftToken extends TokenSpi{
    
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME); 
    
    /**
     * Answers from the in-memory object list of the open session, not from disk, so it fails with
     * "Session not opened" until openSession, or a PKCS#12/KeyStore constructor, has set iniFile.
     */
    @Override
    public boolean exist(String id) throws CapiException {
        if (iniFile==null) throw new CapiException("Session not opened",10013);
        return iniFile.containsObject(id);
    }
    
    /**
     * Records the first libInfo entry as the token path and returns it unchanged. Unlike
     * initializeLib it does not check that the path exists or is a directory.
     */
    public String generateID(String[] libInfo) {
        tokenPath = libInfo[0];
        return tokenPath;
    }
    
    /**
     * When true, resolveTokenFile prefers the alternate token file name over the default one, both
     * for new tokens and when neither file exists yet.
     */
    private boolean siaSecure= false;
    
    /**
     * The flag is set before delegating so that the resolveTokenFile call inside initializeLib
     * already sees it.
     */
    public void initializeLib(String[] libInfo, boolean siaSecure) throws CapiException{
        this.siaSecure= siaSecure;
        initializeLib(libInfo);
    }
    
    /**
     * Validates libInfo[0] as an existing directory, derives the directory path with a trailing
     * separator and chooses the token file. A non-empty libInfo[1] marks the token as new, which
     * lets openSession start from an empty in-memory file when the token file is missing.
     */
    public void initializeLib(String[] libInfo) throws CapiException{
        if (libInfo == null || libInfo.length==0 || libInfo[0]==null){
            throw new CapiException("Wrong args", 1001);
        }
        tokenPath = libInfo[0];
        String path_no_sep;
        tokenDirPath=null;
        // Normalises the path in both directions. On a system using "/", "dir/" gives path_no_sep
        // "dir" and tokenDirPath "dir/", and "dir" gives the same pair, so later code can always
        // append the file name to tokenDirPath.
        if (tokenPath.endsWith(File.separator)){
            path_no_sep=tokenPath.substring(0,tokenPath.length()-1);
            tokenDirPath=tokenPath;
        } else {
            path_no_sep=tokenPath;
            tokenDirPath=tokenPath+File.separator;
        }
        
        logger.debug("path_nosep :"+ path_no_sep);
        logger.debug("path_sep   :"+ tokenDirPath);

        // Both spellings are tried because either one may be the only form the file system
        // accepts. The call fails only when neither form exists, or neither form is a directory.
        if (!fileExists(tokenDirPath) && !fileExists(path_no_sep)) {
            throw new CapiException(tokenPath + " not exist",12000);
        }
        if (!isDirectory(tokenDirPath) && !isDirectory(path_no_sep)) {
            throw new CapiException(tokenPath + " is not a directory",12001);
        }
            
        newToken=false;
        if (libInfo.length>1 && libInfo[1] != null && libInfo[1].length()>0){
            newToken=true;
        }
        // Forcing resets fallbackTried, so a re-initialisation recomputes the token file name even
        // if an earlier isTokenInserted call has already resolved it.
        resolveTokenFile(true);
        
        initProviders(this);
        logger.debug("init softToken");
    }
    
    /**
     * Only the path is cleared. Any open session, PIN and file name remain until closeSession or a
     * new initializeLib.
     */
    public void finalizeLib() {
        tokenPath=null;
    }

    /**
     * Builds an in-memory token from PKCS#12 bytes. Providers are initialised first because
     * loadPkcs12 opens the keystore through the library's provider.
     */
    public SoftToken (byte[] pkcs12, String pin) throws CapiException {
        initProviders(this);
        loadPkcs12(new ByteArrayInputStream(pkcs12), pin);
    }
    
    public SoftToken (InputStream pkcs12, String pin) throws CapiException {
        loadPkcs12(pkcs12, pin);
    }
    
    /**
     * Turns a PKCS#12 stream into a one-credential in-memory token. It loads the keystore with the
     * PIN, picks the first key entry that has both a private key and a certificate, stores the key
     * wrapped under the same PIN and attaches the certificate. It then registers the token under a
     * random id. Nothing is written to disk: the SignedIniFile is created without a path and store
     * is never called here.
     */
    private void loadPkcs12(InputStream pkcs12, String pin) throws CapiException
    {
        logger.debug("init security providers");
        if (pkcs12 == null || pin == null) throw new CapiException("Null parameters",1001);
        KeyStore ks=null;
        PrivateKey key=null;
        Certificate cert=null;
        String alias=null;
        try {
            // Each loading failure is mapped to a CapiException code: 10035 for format and
            // keystore problems, 10036 for I/O (often a wrong password on PKCS#12), and 1003 for
            // anything else.
            ks = KeyStore.getInstance("PKCS12",ProvUtils.bcProvider);
            ks.load(pkcs12, pin.toCharArray());
        } catch (KeyStoreException e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("KeyStoreException",10035,e);
        } catch (IllegalArgumentException e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("IllegalArgumentException-Cannot instance PKCS12",10035,e);
        } catch (IOException e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException(e.getMessage(),10036,e);
        } catch (NoSuchAlgorithmException e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("NoSuchAlgorithmException",10035);
        } catch (CertificateException e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("CertificateException",10035);
        } catch (ClassCastException e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Invalid PKCS12",10035);
        } catch (Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Internal error",1003);
        }

        try {
            //Key
            for (Enumeration e=ks.aliases(); e.hasMoreElements(); ){
                // key is reset on every iteration, so after the loop a non-null cert always comes
                // with the key read from the same alias. Entries whose key or certificate is
                // missing are skipped rather than failing.
                key = null;
                String tmp_alias=(String)e.nextElement();
                if (ks.isKeyEntry(tmp_alias)){
                    key = (PrivateKey)ks.getKey(tmp_alias, pin.toCharArray() );
                    if(key != null) {
                        java.security.cert.Certificate x=ks.getCertificate(tmp_alias);
                        if (x!=null) {
                            cert=new Certificate(x.getEncoded());
                            alias = tmp_alias;
                            break;
                        }
                    }
                }
            }
            if (cert==null) throw new CapiException("PKCS12 Key and Certificate not found",10035);
            // Used only for logging. RSA keys report their modulus size; for other keys the curve
            // OID is read from the PKCS#8 algorithm parameters and looked up in the named-curve
            // table to log its name.
            if (key.getAlgorithm().equalsIgnoreCase("RSA")){
                RSAKey rsaKey = (RSAKey)key;
                BigInteger keyinfo=rsaKey.getModulus();
                logger.debug("[SoftToken]pkcs12 key length="+keyinfo.bitLength());
            } else {
                ASN1ObjectIdentifier aoid=null;
                ASN1Encodable apki=ASN1Primitive.fromByteArray(key.getEncoded());
                PrivateKeyInfo apkibis=PrivateKeyInfo.getInstance(apki);
                AlgorithmIdentifier f=apkibis.getPrivateKeyAlgorithm();
                ASN1Encodable aid=f.getParameters();
                aoid=(ASN1ObjectIdentifier)aid.toASN1Primitive();
                String curveName=ECNamedCurveTable.getName(aoid);
                logger.debug("[SoftToken]pkcs12 Curve name ="+curveName);
            }
            
            logger.debug("[SoftToken]pkcs12alias="+alias);
            
            
            try {
                // The chain is re-parsed through the platform X.509 CertificateFactory so that
                // getP12SignerChain returns standard X509Certificate objects. Any failure here
                // only leaves the chain null and does not abort loading.
                java.security.cert.Certificate[] list=ks.getCertificateChain(alias);
                if (list != null && list.length > 0) {
                    //se ho certificati li setto come capi Cert
                    p12SignerChain = new X509Certificate[list.length];  
                    CertificateFactory cf=CertificateFactory.getInstance("X.509");
                    for (int i = 0; (list != null) && (i < list.length); i++) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(list[i].getEncoded());
                        p12SignerChain[i]=(X509Certificate)cf.generateCertificate(bais);
                    }
                }
            } catch (Exception e) {
               e.printStackTrace();
               p12SignerChain = null;
            }
        } catch (CapiException e){
            logger.debug(e.getMessage(),e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Internal error",1003);
        }

        //store key
        try {
            // The PIN is kept because storePrivateKey wraps the key under it, and later
            // getPrivateKey calls unwrap with this.pin.
            this.pin=pin;
            iniFile = new SignedIniFile();
            storePrivateKey(alias,key,pin);
            // The alias is first marked as a key pair (class 8). This is needed because the
            // credential check below reads the class before the certificate is attached.
            iniFile.setProperty(alias,"class","8");
            iniFile.setProperty(alias,"usage",Integer.toString(3));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error setting cred property",10040);
        }

        logger.debug("[SoftToken]pkcs12 instcert...");
        //Certificate
        try
        {
            // The class was just set to 8, so the mask 0xc passes. The key is then read back
            // through getPublicKey, which proves the stored wrapped key can be unwrapped with the
            // PIN and matches the certificate.
            if ( (getObjectType(alias) & 0xc) <=0 ){
                throw new CapiException("Alias is not a credential",10021);
            }
            PublicKey publicKey = getPublicKey(alias);
            if (!cert.getPublicKey().equals(publicKey)) {
                throw new CapiException("Public key not corresponding",10033);
            }
            try {
                // Promotes the object to class 4, a credential with its certificate, storing the
                // certificate encoding under "certificate".
                iniFile.setProperty(alias,"class","4");
                iniFile.setProperty(alias,"certificate",cert.getEncoded());
            } catch (Exception e) {
                logger.debug(e.getMessage(),e);
                throw new CapiException("Error setting cert property",10040);
            }
        }
        catch(CapiException ce)
        {
            logger.debug("[SoftToken]install cert KO. "+ce.getMessage());
            throw ce;
        }

        //instanza session
        SecureRandom rand=new SecureRandom();
        // A 130-bit random number printed in base 32 gives an id of at most 26 characters, used as
        // the key of the shared Token.tokenTable so the token can be looked up later and removed
        // by destroy.
        setId(new BigInteger(130,rand).toString(32));
        Token.tokenTable.put(getId(),this);

        // fromKeyStore makes openSession a no-op and isTokenInserted always true, since there is
        // no file to open or check. newToken is set as well.
        fromKeyStore=true;
        newToken=true;

        logger.debug("[SoftToken]pkcs12 instcert ok");
    }
    
    /**
     * Same flow as loadPkcs12, but starting from an already loaded KeyStore. Keys are read with
     * the same PIN that then wraps them in the in-memory token, and the key size is logged only
     * for RSA keys.
     */
    public SoftToken (KeyStore ks, String pin) throws CapiException {
        logger.debug("init security providers");
        initProviders(this);
        if (ks == null || pin == null) throw new CapiException("Null parameters",1001);
        PrivateKey key=null;
        Certificate cert=null;
        String alias=null;
        try {
            //Key
            for (Enumeration e=ks.aliases(); e.hasMoreElements(); ){
                key = null;
                String tmp_alias=(String)e.nextElement();
                if (ks.isKeyEntry(tmp_alias)){
                    key = (PrivateKey)ks.getKey(tmp_alias, pin.toCharArray() );
                    if(key != null) {
                        java.security.cert.Certificate x=ks.getCertificate(tmp_alias);
                        if (x!=null) {
                            cert=new Certificate(x.getEncoded());
                            alias = tmp_alias;
                            break;
                        }
                    }
                }
            }
            // Reached when no alias offers both a recoverable private key and a certificate,
            // including an empty keystore.
            if (cert==null) throw new CapiException("PKCS12 Key and Certificate not found",10035);

            if (key instanceof RSAKey){
                RSAKey rsaKey = (RSAKey)key;
                BigInteger keyinfo=rsaKey.getModulus();
                logger.debug("[SoftToken]pkcs12 key length="+keyinfo.bitLength());
                logger.debug("[SoftToken]pkcs12alias="+alias);
            }

            try {
                java.security.cert.Certificate[] list=ks.getCertificateChain(alias);
                if (list != null && list.length > 0) {
                    // As in loadPkcs12, the chain is copied into X509Certificate objects, and a
                    // failure only leaves p12SignerChain null.
                    p12SignerChain = new X509Certificate[list.length];  
                    CertificateFactory cf=CertificateFactory.getInstance("X.509");
                    for (int i = 0; (list != null) && (i < list.length); i++) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(list[i].getEncoded());
                        p12SignerChain[i]=(X509Certificate)cf.generateCertificate(bais);
                    }
                }
            } catch (Exception e) {
               e.printStackTrace();
               p12SignerChain = null;
            }
        } catch (CapiException e){
            logger.debug(e.getMessage(),e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Internal error",1003);
        }

        //store key
        try {
            this.pin=pin;
            iniFile = new SignedIniFile();
            storePrivateKey(alias,key,pin);
            iniFile.setProperty(alias,"class","8");
            iniFile.setProperty(alias,"usage",Integer.toString(3));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error setting cred property",10040);
        }

        logger.debug("[SoftToken]pkcs12 instcert...");
        //Certificate
        try
        {
            // The class was just set to 8, so this passes. getPublicKey unwraps the stored key
            // with the PIN, and the result must equal the certificate's key before the certificate
            // is attached.
            if ( (getObjectType(alias) & 0xc) <=0 ){
                throw new CapiException("Alias is not a credential",10021);
            }
            
            PublicKey publicKey = getPublicKey(alias);
            if (!cert.getPublicKey().equals(publicKey)) {
                throw new CapiException("Public key not corresponding",10033);
            }
            try {
                iniFile.setProperty(alias,"class","4");
                iniFile.setProperty(alias,"certificate",cert.getEncoded());
            } catch (Exception e) {
                logger.debug(e.getMessage(),e);
                throw new CapiException("Error setting cert property",10040);
            }
        }
        catch(CapiException ce)
        {
            logger.debug("[SoftToken]install cert KO. "+ce.getMessage());
            throw ce;
        }

        //instanza session
        SecureRandom rand=new SecureRandom();
        // Random id of at most 26 base-32 characters under which the token is put in the shared
        // Token.tokenTable.
        setId(new BigInteger(130,rand).toString(32));
        Token.tokenTable.put(getId(),this);

        fromKeyStore=true;
        newToken=true;

        logger.debug("[SoftToken]pkcs12 instcert ok");
    }

    /**
     * Unregisters the token from Token.tokenTable and drops the signer chain. The in-memory file
     * and the PIN stay until closeSession, and exceptions are only logged.
     */
    public void  destroy( ) {
        try
        {
            Token.tokenTable.remove(getId());
            p12SignerChain=null;
            logger.debug("[SoftToken] destroy done.");
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
        }
    }
    
    /**
     * Returns the chain found by a PKCS#12 or KeyStore constructor, or null when there was none,
     * it could not be parsed, or destroy has run.
     */
    public X509Certificate[] getP12SignerChain()
    {
        return p12SignerChain;
    }
    
    public SoftToken() {};
    
    /**
     * Returns a fixed nine-element description in which the path appears twice and the resolved
     * token file name appears once. The path and file name reflect the last initializeLib and
     * resolveTokenFile.
     */
    @Override
    public String[] getLibInfo() {
        return new String[] {
            "Software",
            tokenPath,
            "Ellips software Token", "1.0", "Example Vendor Ltd.",
            tokenPath, "Example Vendor Ltd.",
            tokenFileName, "Example Vendor Ltd."
        };
    }
    
    /**
     * Resolves the token file name at most once between forced resolutions, then reports presence.
     * Keystore-backed tokens always count as present, and a new token only needs its directory to
     * exist. An existing token needs its token file to exist as a regular file.
     */
    @Override 
    public boolean isTokenInserted() throws CapiException {
        resolveTokenFile(false);
        try {
            if (fromKeyStore) return true;
            if (newToken){
                return fileExists(tokenPath);
            } else {
                if (fileExists(tokenFilePath) && isRegularFile(tokenFilePath)){
                   return true;
                } else return false;
            }
        }catch (Exception e){
            logger.debug(e.getMessage(),e);
            return false;
        }
    }
    
    /**
     * There is no hardware serial, so a constant is returned.
     */
    @Override
    public String getSerialNumber() throws CapiException {
        return "0";
    }
    
    /**
     * The label is the header stored in the token file, decoded as ISO-8859-1. With no open
     * session, a throwaway SignedIniFile is used just to read the header, so the label can be read
     * without the PIN.
     */
    @Override
    public String getLabel() throws CapiException {
        if (!isTokenInserted()) throw new CapiException("Token not inserted",10011);
        try {
            byte[] header;
            if (iniFile==null) {
                SignedIniFile tmpFile = new SignedIniFile("dummyID");
                header=tmpFile.loadHeader(tokenFilePath,false);
            } else {
                header=iniFile.loadHeader(tokenFilePath,false);
            }
            tokenLabel = new String(header,"ISO8859_1");

            return tokenLabel;
        }catch (IniFileException e){
            logger.debug(e.getMessage(),e);
            throw e.toCapiException();
        }catch (Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("TokenID cannot be retrieved",12003);
        }
    }
    
    /**
     * The fixed RSA key size range this token advertises, 768 to 4096 bits; its key generation
     * code does not check it here.
     */
    @Override
    public long getMaxRSAKeyLength() throws CapiException {
        return 4096;
    }
    
    @Override
    public long getMinRSAKeyLength() throws CapiException {
        return 768;
    }
    
    /**
     * -1 reports that free space is not tracked for a file-based token.
     */
    @Override
    public long getFreeSpace() throws CapiException {
        return -1;
    }
    
    /**
     * The flags are ignored, and the call behaves like the two-argument openSession.
     */
    public void openSession(boolean authenticate, String pin, int flags) throws CapiException {
        openSession(authenticate,pin);
    }
    
    /**
     * For a keystore-backed token the session already exists from the constructor, so it returns
     * at once. Otherwise the session PIN is recorded and the file is loaded with the PIN bytes. A
     * new token whose file does not exist yet starts as an empty in-memory file with a fixed
     * header, and it reaches disk only at the first store.
     */
    @Override
    public void openSession(boolean authenticate, String pin) throws CapiException {
        if (fromKeyStore) return;
        resolveTokenFile(false);
        this.pin=pin;
        if (newToken && fileExists(tokenFilePath) == false ) {
            iniFile = new SignedIniFile("Ellips Software Token v1.0");
        } else {
            try {
                iniFile = new SignedIniFile(tokenFilePath, Util.getBytes(pin));
            } catch (UnrecoverableKeyException e){
                logger.debug(e.getMessage(),e);
                throw new CapiException("Wrong PIN",2000);
            } catch (FileNotFoundException e){
                logger.debug(e.getMessage(),e);    
                throw new CapiException("Token not initalized",10010);
            } catch (Exception e) {
                logger.debug(e.getMessage(),e);
                throw new CapiException("Wrong token format",12003);
            }
        }
    }

    public void openSessionAuthPath(boolean flags) throws CapiException {
        throw new CapiException("authentication path not supported",1004);
    }
    
    public void openPublicSession() throws CapiException {
        throw new CapiException("openPublicSession not supported",1004);
    }
    
    /**
     * Ending the session drops every cached object and the PIN. Calls that need iniFile then fail,
     * or throw on null, until openSession runs again.
     */
    @Override
    public void closeSession() throws CapiException {
        iniFile = null;
        pin = null;
    }

    /**
     * Beyond checking that a file is loaded, it confirms the token is still present and that the
     * header on disk still verifies. Any failure closes the session, so a removed or replaced
     * token file ends the session on the next check.
     */
    @Override
    public boolean isSessionOpen() throws CapiException {

        if (iniFile == null) return false;
        if (!isTokenInserted()) {
            logger.debug("Token not inserted");
            closeSession();
            return false;
        }

        if (fromKeyStore) return true;
        
        try {
            // A new token whose file has not been written yet has no header to compare, so the
            // in-memory session counts as open.
            if (newToken && fileExists(tokenFilePath)==false) {
                logger.debug("create new to check ..."); 
                return true;
            } else {
                iniFile.loadHeader(tokenFilePath,true);
                return true;
            }
        } catch (IniFileException e) {
            logger.debug(e.getMessage(),e);
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            logger.debug("token probably removed ");
        }
        closeSession();
        return false;
    }
    
    /**
     * Data objects store their bytes base64-encoded under "data". Any failure, such as a missing
     * alias or an object without that property, is reported as "not a data object".
     */
    @Override
    public byte[] getData(String alias) throws CapiException {
        try {
            return Util.base64DecodeStr(iniFile.getProperty(alias,"data"));
        } catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Alias is not a data object",10020);
        }
    }

    /**
     * clearObjectSlot applies the multiple_mode rules and removes any previous object of that
     * name, and then the class 1 data object is written. The whole file is saved under the session
     * PIN.
     */
    @Override
    public void setData(String alias, byte[] data, int multiple_mode) throws CapiException {
        clearObjectSlot(alias, multiple_mode);
        try {
            iniFile.setProperty(alias,"class","1");
            iniFile.setProperty(alias,"data",Util.base64EncodeStr(data));
            iniFile.store(tokenFilePath,Util.getBytes(pin));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error writing file",12004);
        }
    }
    
    /**
     * Returns the stored certificate string as kept in the file, for objects of class 2 or 4,
     * without decoding it.
     */
    @Override
    public String getCert(String alias) throws CapiException {
        try {
            return iniFile.getProperty(alias,"certificate");
        } catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Alias is not a cert",10022);
        }
    }

    /**
     * The bytes are parsed into a Certificate first, so malformed input fails before anything is
     * written. The object becomes a standalone certificate (class 2) with no key attached, and
     * changeID is not used.
     */
    public void setCert(String alias, byte[] cert, int multiple_mode, boolean changeID) throws CapiException {
        clearObjectSlot(alias, multiple_mode);
        //Certificate with keyUsage
        Certificate x509_cert = new Certificate(cert);
        
        try {
            iniFile.setProperty(alias,"class","2");
            iniFile.setProperty(alias,"certificate",x509_cert.getEncoded());
            iniFile.store(tokenFilePath,Util.getBytes(pin));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error writing file",12004);
        }
    }

    /**
     * Finds the credential for a certificate by scanning every class 4 or 8 object for one whose
     * derived public key equals the certificate's key and whose stored usage fits the
     * certificate's key-usage bits. The first match wins, and errors while comparing a candidate
     * just skip that candidate. The certificate is then installed with the usage check repeated.
     */
    @Override
    public String installCertificate(Certificate cert) throws CapiException {
        logger.debug("installCertificate find alias ...");
        PublicKey publicKey = null;
        String alias = null;
        String[] objList = iniFile.getObjectList2();
        for (String obj : objList) {
            if ((getObjectType(obj) & 0xc) > 0) {
                PublicKey key = getPublicKey(obj);    
                try {
                        if (!cert.getPublicKey().equals(key)) continue;
                        if (checkKeyUsage(getKeyUsage(obj,true),cert.getKeyUsageBits())){
                            publicKey = key;
                            alias = obj;
                            break;
                        }
                } catch (Exception e) {}
            }
        }
        if (publicKey==null) throw new CapiException("Public key not corresponding",10033);
        logger.debug("Public key Found {}",alias);
        
        instCert(alias, cert, true, false);
        return alias;
    }

    /**
     * Re-wraps every credential key (mask 12, classes 4 and 8) from the old PIN to the new one in
     * memory. The file is saved once, under the new PIN, only after all keys succeed, so a failure
     * part-way leaves the file on disk under the old PIN. A session it opened itself is closed
     * afterwards; one that was already open stays open with the new PIN.
     */
    @Override
    public void changePIN(String old_password, String new_password) throws CapiException {
        boolean open_session = false;
        if (!isTokenInserted()){
            throw new CapiException("Token not inserted",10011);
        } else if (!isSessionOpen()) openSession(false,old_password);
        else open_session=true;
        // recipherPrivateKey only changes the in-memory entries. The store call below is what
        // makes the change durable.
        String[] objs = listObjects(null, (byte) 12);
        for (int i=0; i<objs.length;i++){    
            recipherPrivateKey(objs[i], old_password, new_password);
        }
        
        try {
            iniFile.store(tokenFilePath,Util.getBytes(new_password));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error writing file",12004);
        }
        pin = new_password;
        if (!open_session) closeSession();
    }

    public void changePUK(String old_password, String new_password) throws CapiException {
        throw new CapiException("Change PUK not supported",1004);
    }
    
    public void unblockPIN(String password, String pin) throws CapiException {
        throw new CapiException("Unblock not supported",1004);
    }
    
    /**
     * Key import through impCred and export through expCred are both offered for every alias.
     */
    @Override
    public boolean canImport() {
        return true;
    }
    
    public boolean canExport(String alias) {
        return true;
    }
    
    /**
     * 0 reports no unblock support, matching unblockPIN, which always throws.
     */
    public int canUnblock() {
        return 0;
    }
    
    /**
     * Defaults the algorithm to RSA.
     */
    public void genKeyPair(String alias, int keyusage, int bits, int multiple_mode) 
            throws CapiException {
        genKeyPair(alias, KeyAlgo.RSA, keyusage, bits, multiple_mode);
    }
    
    /**
     * PureSWKey generates the key pair and its encoding, wrapped under the session PIN. No
     * "keyclass" property is written, which getPrivateKey treats as PureSWKey, so the key reads
     * back through the PureSWKey path. The usage value is stored as given and later compared by
     * checkKeyUsage.
     */
    @Override
    public void genKeyPair(String alias, KeyAlgo algo, int keyusage, int bits, int multiple_mode) 
            throws CapiException {
        clearObjectSlot(alias, multiple_mode);
        PureSWKey ret_pure_sw = new PureSWKey(alias, algo, pin, bits);
        byte[] encoded = ret_pure_sw.getEncoded();
        try {
            iniFile.setProperty(alias,"class", "8");
            iniFile.setProperty(alias,"usage",Integer.toString(keyusage));            
            iniFile.setProperty(alias,"keys",Util.base64EncodeStr(encoded));
            iniFile.store(tokenFilePath,Util.getBytes(pin));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error writing file",12004);
        }
    }
    
    /**
     * Imports an external private key as a key pair object (class 8). storePrivateKey wraps it
     * under the session PIN and records its key class before the file is saved.
     */
    public String impCred(String id, PrivateKey prik, int keyusage, int multiple_mode) 
            throws CapiException {
        clearObjectSlot(id, multiple_mode);
        storePrivateKey(id, prik, pin);
        try {
            iniFile.setProperty(id,"class","8");
            iniFile.setProperty(id,"usage",Integer.toString(keyusage));
            iniFile.store(tokenFilePath,Util.getBytes(pin));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error writing file",12004);
        }
        return id;
    }
    
    /**
     * Returns the raw platform private key unwrapped with the session PIN, not the AbstractSWKey
     * wrapper.
     */
    public PrivateKey expCred(String id) throws CapiException {
        PrivateKey priKey = getPrivateKeySpi(id,pin);
        return priKey;
    }
    
    /**
     * There is no stored public key. It is rebuilt from the unwrapped private key, so this fails,
     * with code 10021, for any alias without a "keys" property or when the PIN cannot unwrap it.
     */
    @Override
    public PublicKey getPublicKey(String alias) throws CapiException {
        try {
            AbstractSWKey privateKey = (AbstractSWKey)getPrivateKey(alias, pin);
            java.security.PublicKey  pubk = KeyUtils.rebuildPublicKeyFromPrivate(privateKey);
            return pubk;
        }catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error getting key",10021);
        }
    }

    /**
     * Rebuilds the key object named by the "keyclass" property. A missing property or the
     * PureSWKey class name gives a PureSWKey decoded with the PIN. Any other name is loaded
     * through the thread context class loader, instantiated with its no-argument constructor, and
     * given the alias, encoded bytes and PIN in that order. In every case the key is bound to this
     * token through setCryptoDev.
     */
    public PrivateKey getPrivateKey(String alias, String pin) throws CapiException {
        try {
            String encoded =iniFile.getProperty(alias,"keys");
            String keyclass = iniFile.getProperty(alias, "keyclass");
            AbstractSWKey key;
            
            logger.debug("[getPrivateKey] keyclass is: " + keyclass);
            if (keyclass != null && keyclass.compareTo("it.sellatec.ellips.capi.provider.PureSWKey") !=0) {
                logger.debug("[getPrivateKey] AbstractSWKey");
                key = (AbstractSWKey) Class.forName(keyclass, false, Thread.currentThread().getContextClassLoader()).newInstance();
                key.setAlias(alias);
                key.setEncoded(Util.base64DecodeStr(encoded));
                key.setPin(pin);

            } else {
                logger.debug("[getPrivateKey] PureSWKey ... TokenSpi.fromPKCS8");
                key =  new PureSWKey(alias,pin,Util.base64DecodeStr(encoded));
            }
            key.setCryptoDev(this);
            return key;
        } catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error getting key",10021);
        }
    }
    
    /**
     * Changes the PIN protecting one stored key in memory only; the caller must store the file.
     * For a custom key class the same instance is switched to the new PIN and re-encoded. For
     * PureSWKey the key is decoded under the old PIN to a plain private key and wrapped anew under
     * the new PIN.
     */
    public void recipherPrivateKey(String alias, String oldPin, String newPin) throws CapiException {
        try {
            String encoded =iniFile.getProperty(alias,"keys");
            String keyclass = iniFile.getProperty(alias, "keyclass");
            
            AbstractSWKey oldKey, newKey;
            
            logger.debug("[recipherPrivateKey] keyclass is: " + keyclass);
            if (keyclass != null && keyclass.compareTo("it.sellatec.ellips.capi.provider.PureSWKey") !=0) {
                logger.debug("[recipherPrivateKey] AbstractSWKey");
                oldKey = (AbstractSWKey) Class.forName(keyclass, false, Thread.currentThread().getContextClassLoader()).newInstance();
                oldKey.setAlias(alias);
                oldKey.setEncoded(Util.base64DecodeStr(encoded));
                oldKey.setPin(oldPin);
                oldKey.setCryptoDev(this);

                newKey = oldKey;
                newKey.setCryptoDev(this);
                newKey.setPin(newPin);

            } else {
                logger.debug("[recipherPrivateKey] PureSWKey ... TokenSpi.fromPKCS8");
                logger.debug("keys for "+alias+": "+(encoded == null ? 0 : encoded.length())+" chars");
                oldKey =  new PureSWKey(alias, oldPin, Util.base64DecodeStr(encoded));
                oldKey.setCryptoDev(this);
                newKey = new PureSWKey(alias, newPin, oldKey.getPrivateKeySpi());
                newKey.setCryptoDev(this);
            }
            
            // The new encoding and the key class name overwrite the old properties. The class name
            // is rewritten too, so a key without "keyclass" gains one here.
            byte[] sk = newKey.getEncoded();
            logger.debug((sk == null ? "[recipherPrivateKey] sk is null" : "[setPrivateKey] sk is not null"));

            logger.debug("[recipherPrivateKey][ini.setProperty] alias:" + alias + " keyclass:" + newKey.getClass().getName());
            iniFile.setProperty(alias, "keyclass", newKey.getClass().getName());
            logger.debug("[ini.setProperty] alias:" + alias + " keys:" + (sk == null ? 0 : sk.length) + " bytes");
            iniFile.setProperty(alias, "keys", Util.base64EncodeStr(sk));
        
        } catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error getting key",10021);
        }
    }

    
    /**
     * Unwraps the stored "keys" value with the given PIN through fromPKCS8 and builds the private
     * key with the RSA KeyFactory. CapiExceptions from unwrapping, such as a wrong PIN, pass
     * through unchanged.
     */
    public PrivateKey getPrivateKeySpi(String id, String pin) throws CapiException {
        try {
            String key;
            key = iniFile.getProperty(id,"keys");
            
            PKCS8EncodedKeySpec    asn_key = fromPKCS8(Util.base64DecodeStr(key),pin);
            KeyFactory             keyFact = KeyFactory.getInstance("RSA");
            PrivateKey pri_key = keyFact.generatePrivate(asn_key);
            return pri_key;
        } catch (CapiException ce){
            logger.debug(ce.getMessage(),ce);
            throw ce;
        } catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error getting key",10021);
        }
    }
    
    /**
     * Attaches a certificate to an existing credential (class 4 or 8) after checking that the
     * certificate's public key equals the stored one and, when checkCheyUsage is true, that the
     * key-usage bits agree. The object becomes class 4, and the file is saved under the session
     * PIN.
     */
    public void instCert(String alias, Certificate cert, boolean checkCheyUsage, boolean setID) throws CapiException{
        if ((getObjectType(alias) & 0xc) > 0) {
            PublicKey publicKey = getPublicKey(alias);
            if (!cert.getPublicKey().equals(publicKey)) {
                throw new CapiException("Public key not corresponding",10033);
            }
            if (checkCheyUsage){
                if (!checkKeyUsage(getKeyUsage(alias,true),cert.getKeyUsageBits()) ) 
                throw new CapiException("Key usage not corresponding",10037);
            }
            try {
                iniFile.setProperty(alias,"class","4");
                iniFile.setProperty(alias,"certificate",cert.getEncoded());
                iniFile.store(tokenFilePath,Util.getBytes(pin));
            } catch (Exception e) {
                logger.debug(e.getMessage(),e);
                throw new CapiException("Error writing file",12004);
            }
        } else {
            throw new CapiException("Alias is not a credential",10021);
        }
    }

    /**
     * Parses the "usage" property written at key creation or import. only_token has no effect
     * here, and a missing or non-numeric value means "Not a credential".
     */
    public int getKeyUsage(String alias, boolean only_token) throws CapiException {
        try {
            String key = iniFile.getProperty(alias,"usage");
            return Integer.parseInt(key);
        }catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Not a credential",10021);
        }
    }

    /**
     * Reports the RSA modulus size rounded up to a multiple of 256 bits: a 2047-bit modulus gives
     * (2047+255)/256 = 8, shifted left by 8 = 2048, while 2049 bits gives 9 << 8 = 2304. Keys that
     * are not RSA fail the cast and are reported as an internal error.
     */
    public int getKeyLength(String alias) throws CapiException {
        try {
            PublicKey key = getPublicKey(alias);
            RSAKey rsa = (RSAKey) key;
            int value = rsa.getModulus().bitLength();
            // round up to a multiple of 256 bits
            int retvalue = ((value + 255)/256) << 8;
            logger.debug("getKeyLength alias="+alias+" value="+value+" ->"+retvalue);
            return retvalue;
        }catch(CapiException ce){
            logger.debug(ce.getMessage(),ce);
            throw ce;
        }catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Internal error",10040);
        }
    }

    /**
     * For RSA keys the padding is chosen before signing. When hashAlgo is given, the input is
     * first PSS-encoded by PSSUtils against the public key rebuilt from the private key and then
     * raw-encrypted. flags 3 also uses no padding, and otherwise PKCS#1 padding applies. Keys of
     * other algorithms skip init and rely on doFinal with the flags.
     */
    public byte[] doSign(byte[] bytes, String alias, int flags, byte[] hashAlgo) throws CapiException {
        logger.debug("doSign alias="+alias);
        try {
            AbstractSWKey key = (AbstractSWKey)getPrivateKey(alias, pin);
            logger.debug("signing RSA LENGTH: in="+bytes.length);
            logger.debug("hash  : "+new String(Hex.encode(bytes)));
            
            if (key.getAlgorithm().equalsIgnoreCase("RSA")) {
                if (hashAlgo != null) {
                    PublicKey pk=KeyUtils.rebuildPublicKeyFromPrivate(key);
                    // PSS encoding needs the modulus size, which is why the public key is rebuilt
                    // here. The encoded block already fills the modulus, so the cipher must not
                    // add padding.
                    bytes=PSSUtils.calculate(bytes, hashAlgo, (RSAPublicKey)pk);
                    key.init("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE);
                } else if (flags==3) {
                    key.init("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE);
                } else key.init("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE);
            }
            
            byte[] result = key.doFinal(bytes, flags);
            logger.debug("result: "+new String(Hex.encode(result)));
            return result;
        } catch(CapiException ce){
            throw ce;
        } catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Invalid signature",3010);
        }
    }

    /**
     * Decrypts with the stored key: flags 4 selects raw RSA without padding, and any other value
     * selects PKCS#1 padding. The flags are also passed on to doFinal.
     */
    public byte[] doDecrypt(byte[] bytes, String strid, int flags) throws CapiException {
        logger.debug("doDecrypt alias="+strid);
        try {
            AbstractSWKey key = (AbstractSWKey)getPrivateKey(strid, pin);
            logger.debug("RSA LENGTH: in="+bytes.length);
            logger.debug("digest: "+new String(Hex.encode(bytes)));

            if (flags==4) {
                key.init("RSA/ECB/NoPadding", Cipher.DECRYPT_MODE);
            } else key.init("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE);
            
            byte[] result = key.doFinal(bytes, flags);
            logger.debug("result length: "+(result == null ? 0 : result.length));
            return result;
        } catch(CapiException ce){
            throw ce;
        } catch(Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("Invalid signature",3010);
        }
    }

    /**
     * Return an array of objects matching the Search term
     * @param term - the search term. If the term is null return all objects
     * @param objectType - the type of the object to search for
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public String[] listObjects(String term, byte objectType) throws CapiException {
        // Keeps objects whose class shares a bit with objectType, so 12 returns classes 4 and 8
        // and 1 returns data only. When term is set, the name must also contain it as a substring.
        // Matches go into an oversized array that is then copied to an exact-size result, and no
        // match gives an empty array, never null.
        try {
            String[] objList = iniFile.getObjectList2();
            if (objList==null) return new String[0];
            String[] tmpList = new String[objList.length];
            int count=0;
            for (int j=0; j<objList.length;j++){
                if ( (getObjectType(objList[j]) & objectType) !=0 ) {
                    if (term==null || objList[j].indexOf(term)>=0)
                        tmpList[count++]=objList[j];
                }
            }
            if (count==0) return new String[0];
            String[] ret = new String[count];
            for (int i=0;i<count;i++){
                ret[i]=tmpList[i];
            }
            return ret;
        } catch (Exception e){
            logger.debug(e.getMessage(),e);
            throw new CapiException("internal error",1003);
        }
    }
    
    /**
     * The file is rewritten only when an object was actually removed. Deleting an unknown alias is
     * a silent no-op.
     */
    @Override
    public void deleteObject(String alias) throws CapiException {
        try {
            if (iniFile.removeObject(alias))
                iniFile.store(tokenFilePath,Util.getBytes(pin));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error writing file",12004);
        }
    }

    public long getMaxPINLen() throws CapiException {
        return 80;
    }

    public long getMinPINLen() throws CapiException {
        return 8;
    }

    /**
     * Parses the "class" property into a byte. It fails with "Wrong alias" for unknown names or
     * unparsable values, and callers relying on it, such as instCert, inherit that failure.
     */
    public byte getObjectType(String alias) throws CapiException {
        try {
            String val=iniFile.getProperty(alias,"class");
            return (byte)(Integer.valueOf(val).intValue());
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Wrong alias",10023);
        }
    }

    /**
     * Object sizes are not tracked, so -1 is returned.
     */
    public int getObjectSize(String id) throws CapiException {
        return -1;
    }

    /**
     * The source must exist, and the target name is cleared under the multiple_mode rules, so mode
     * 0 refuses an existing target and other allowed modes overwrite it. The file is saved only if
     * the rename succeeded.
     */
    public void renameObject(String actual_name, String new_name, int multiple_mode) throws CapiException {
        if (!iniFile.containsObject(actual_name)) throw new CapiException("Object not found",10023);
        clearObjectSlot(new_name, multiple_mode);
        try {
            if (iniFile.renameObject(actual_name, new_name))            
                iniFile.store(tokenFilePath,Util.getBytes(pin));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error writing file",12004);
        }
    }
    
    public String getObjectID(String alias) throws CapiException {
        return null;
    }

    public String getLibName() {
        return null;
    }
    
    /**
     * Chooses tokenFileName and tokenFilePath under tokenDirPath. Unless forced, it works only on
     * the first call after a forced one, so later file changes are not noticed until initializeLib
     * runs again. A new token uses the alternate name only when siaSecure is set. An existing
     * token keeps the default name if that file exists, else switches to the alternate name if
     * that file exists. If neither exists, siaSecure picks between the two names.
     */
    private void resolveTokenFile(boolean force) {
        logger.debug("trying fallback "+force);
        if (force){
            fallbackTried=false;
        } else if (fallbackTried) return;
        else fallbackTried=true;

        tokenFileName="Ellips.tok";
        tokenFilePath=tokenDirPath+tokenFileName;
            
        if (newToken){
            if (siaSecure) {
                tokenFileName="SIAsecure.tok";
                tokenFilePath=tokenDirPath+tokenFileName;
            }
        } else if (!( fileExists(tokenFilePath) && isRegularFile(tokenFilePath) )){
            tokenFileName="SIAsecure.tok";
            tokenFilePath=tokenDirPath+tokenFileName;
            if (!( fileExists(tokenFilePath) && isRegularFile(tokenFilePath) )){
                if (siaSecure) tokenFileName="SIAsecure.tok";
                else           tokenFileName="Ellips.tok";
                tokenFilePath=tokenDirPath+tokenFileName;
        
                logger.debug("path full  :"+tokenFilePath);
            }

        }
        return ;
    }
    
    /**
     * Last label read by getLabel, decoded from the token file header.
     */
    private String tokenLabel=null;
    
    /**
     * Set by a non-empty second libInfo entry or by the PKCS#12/KeyStore constructors. It allows a
     * session to start without an existing token file.
     */
    private boolean newToken= false;
    /**
     * True only for tokens built from PKCS#12 or a KeyStore, which have no backing file, so
     * session and presence checks short-circuit.
     */
    private boolean fromKeyStore= false;
    private String tokenFileName= "Ellips.tok";
    /**
     * Always ends with a separator once initializeLib succeeds, so the file name can be appended
     * directly.
     */
    private String tokenDirPath= null;
    /**
     * Guards resolveTokenFile so the file name is resolved once per forced initialisation, not on
     * every isTokenInserted call.
     */
    private boolean fallbackTried= false;
    private String tokenPath= null;
    private String tokenFilePath= null;
    /**
     * Session PIN, used both to unwrap keys and to sign the stored file. It is null after
     * closeSession.
     */
    private String pin=null;
    private X509Certificate[] p12SignerChain=null;
    /**
     * The whole token contents for the current session. A null value means no session is open.
     */
    private SignedIniFile iniFile=null;
    
    /**
     * Existence check that logs the absolute path and turns any exception into false, so the path
     * checks above never throw.
     */
    private static boolean fileExists(String fileName){
        try {
            File f = new File(fileName);
            logger.debug("exists? "+f.getAbsolutePath());
            return f.exists();
        } catch (Exception e){
            logger.debug(e.getMessage(),e);
        }
        return false;
    }
    /**
     * Like fileExists, but checks for a directory. Resolving the canonical path for the log can
     * itself throw, which is likewise reported as false.
     */
    private static boolean isDirectory(String fileName){
        try {
            File f = new File(fileName);
            logger.debug("canonical dir:"+f.getCanonicalPath());
            return f.isDirectory();
        } catch (Exception e){
            logger.debug(e.getMessage(),e);
        }
        return false;
    }
    
    /**
     * True only for an existing regular file. Failures, including canonical-path errors raised
     * while logging, count as false.
     */
    private static boolean isRegularFile(String fileName){
        try {
            File f = new File(fileName);
            logger.debug("canonical file:"+f.getCanonicalPath());
            return f.isFile();
        } catch (Exception e){
            logger.debug(e.getMessage(),e);
        }
        return false;
    }
    
    /**
     * Writes the key class name and the base64 encoding of a key into the in-memory file without
     * saving it. An AbstractSWKey is stored through its own getEncoded. Any other private key is
     * wrapped in a PureSWKey under the given PIN, and getForcedEncoded encodes it under that PIN,
     * so getPrivateKey can read it back by class name.
     */
    private void storePrivateKey(String alias, PrivateKey key, String pin) throws CapiException {
        try {
            AbstractSWKey sk;
            if (key instanceof AbstractSWKey) {
                logger.debug("[setPrivateKey] key instanceof AbstractSWKey");
                sk = (AbstractSWKey) key;
            } else {
                logger.debug("[setPrivateKey] key instanceof PureSWKey");
                sk = new PureSWKey(alias, pin, key);
            }
            sk.setCryptoDev(this);

            byte[] encoded;
            if (key instanceof AbstractSWKey) {
                logger.debug("[setPrivateKey] AbstractSWKey.getEncoded()");
                encoded = sk.getEncoded();
            }
            else {
                logger.debug("[setPrivateKey] PureSWKey.getForcedEncoded()");
                encoded = sk.getForcedEncoded(pin);
            }

            //Setting of the raw or wrapped key

            logger.debug("[ini.setProperty] alias:" + alias + " keyclass:" + sk.getClass().getName());
            iniFile.setProperty(alias, "keyclass", sk.getClass().getName());
            logger.debug("[ini.setProperty] alias:" + alias + " keys:" + (encoded == null ? 0 : encoded.length) + " bytes");
            iniFile.setProperty(alias, "keys", Util.base64EncodeStr(encoded));
        } catch (Exception e) {
            logger.debug(e.getMessage(),e);
            throw new CapiException("Error writing file",12004);
        }
    }
    /**
     * Enforces the naming rules shared by every create or rename. A session is required, and mode
     * 2 is refused. Mode 0 refuses an existing name, while any other mode removes the existing
     * object so the caller can overwrite it. The removal is only in memory until the caller stores
     * the file.
     */
    private void clearObjectSlot(String id_new, int multiple_mode) throws CapiException {
        if (iniFile==null) throw new CapiException("Session not opened",10013);
        if (multiple_mode == 2)
            throw new CapiException("Unsupported multiple mode on token software",10034);
        if (iniFile.containsObject(id_new)){
            if (multiple_mode == 0) throw new CapiException("Object already exist",10024);
        }
        iniFile.removeObject(id_new);
    }

    /**
     * Convenience overload that uses the session PIN.
     */
    public PrivateKey getPrivateKey(String id) throws CapiException {
        return getPrivateKey(id, pin);
    }

    public void setCert(String string, Certificate crtfct, int i, byte[] bytes, boolean bln) throws CapiException {
    }

    public void setCkaId(String string, String string1, byte[] bytes) throws CapiException {
    }
    
        /**
     * generate a PKCS10 CertificationRequest.
     * 
     * @see org.bouncycastle.asn1.pkcs.CertificationRequestInfo
     * @see org.bouncycastle.asn1.pkcs.CertificationRequest
     * @see org.bouncycastle.jce.PKCS10CertificationRequest
     * @see java.security.Signature
     * 
     * @param subject the X509 Name to be set to Certification Request Subject
     * @param publicKey
     *            the Public Key to be set to Certification Request
     * @param privateKey
     *            the Private Key to sign the Certificate Request
     * @return the new Certification Request
     */
    @Override
    public CertificationRequest generatePKCS10CertificationRequest(
            X500Name subject,
            PublicKey publicKey,
            PrivateKey privateKey)
            throws Exception
    {
        // Validates the inputs and builds the request body from the subject and the DER
        // SubjectPublicKeyInfo, with no attributes. The body is signed with SHA-1/RSA through the
        // provider returned by SellatecSingleton, and the algorithm identifier carries a DER NULL
        // parameter as RSA identifiers normally do.
        if (subject == null) {
            throw new IllegalArgumentException("subject must not be null");
        }

        if (publicKey == null) {
            throw new IllegalArgumentException("public key must not be null");
        }

        SubjectPublicKeyInfo publicKeyInfo;
        CertificationRequestInfo info;
        try {
            publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
            info = new CertificationRequestInfo(subject, publicKeyInfo, null);
        } catch (Exception e) {
            throw new IllegalArgumentException("can't encode public key");
        }

        // privateKey is not checked for null, so a missing key surfaces from initSign as the
        // library's own exception.
        Signature signature = Signature.getInstance("SHA1withRSA", SellatecSingleton.getSellatecProvider());;
        signature.initSign(privateKey);

        try {
            signature.update(info.getEncoded("DER"));
        } catch (Exception e) {
            throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
        }

        // Generate Signature
        CertificationRequestInfo info1 = new CertificationRequestInfo(subject, publicKeyInfo, null); 
        CertificationRequest request = new CertificationRequest(
            info1,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE),
            new DERBitString(signature.sign()));
        return request;
    } 
    
           
    @Override
    public String certReq(X500Name x500name, PublicKey publickey, PrivateKey privatekey, String providerName)
        throws CapiException
    {
        // Resolves the provider by its registered name through the platform Security registry and
        // delegates to the Provider overload.
        Provider provider = Security.getProvider(providerName);
        return certReq(x500name, publickey, privatekey, provider);
    }
    
    /**
     * Builds a PEM certificate request for a stored credential, using its derived public key and
     * the private key unwrapped with the session PIN.
     */
    public String certReq(String id, X500Name subject) throws CapiException {
        return certReq(subject, getPublicKey(id), getPrivateKey(id), ProvUtils.sellatecProvider);
    }
    
    /**
     * Generates a fresh key pair under the first free name among GenericKey0, GenericKey1 and
     * GenericKey2, then returns the DER bytes of a CSR built from it. Because genKeyPair runs with
     * multiple_mode 0, an existing name fails with "Object already exist" and the next index is
     * tried. A CNS key type stops at the first failure, and error 11002 always aborts at once.
     */
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keyLength, String cn, 
            GeneralNames[] san, String trustedTierId) throws CapiException {
        PKCS10CertificationRequest certificationRequest;
        CertificateFields certFields;
        KeyPair keyPair;
        String regex = "GenericKey%d";
        String keyName = "";

        try {
            // CertificateFields rejects a bad CN with IllegalArgumentException, which the outer
            // catch reports as "Invalid CN". The loop's own catch blocks handle the other
            // exceptions, so they never reach that catch.
            certFields = new CertificateFields(cn);
            keyPair = null;

            for (int i = 0; i < 3; i++) {
                try {
                    keyName = String.format(regex, i);
                    // Usage 1 is stored for the generated key, which is then read back by name so
                    // the pair holds this token's own key objects.
                    genKeyPair(keyName, keyAlgo, 1, keyLength, 0);
                    keyPair = new KeyPair(getPublicKey(keyName), getPrivateKey(keyName));

                    break;
                } catch (CapiException ex) {
                    if (ex.getErrorCode() == 11002)
                        throw ex;
                    logger.error(ex.getMessage(), ex);
                    if (keyType == KeyType.CNS)
                        throw new CapiException("Unable To Generate Key", 10032, ex);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    if (keyType == KeyType.CNS)
                        throw new CapiException("Unable To Generate Key", 10032, ex);
                }
            }
            if (keyPair == null)
                throw new CapiException("Unable To Generate Key", 10032);
        } catch (IllegalArgumentException ex) {
            logger.error(ex.getMessage(), ex);
            throw new CapiException("Invalid CN: " + cn, 1003);
        }
        try {
            certificationRequest = CSRUtils.generateCertificateRequest(ProvUtils.sellatecProvider, keyPair, certFields, san);
            return certificationRequest.getEncoded();
        } catch (NoSuchAlgorithmException | OperatorCreationException | IOException ex) {
            // If the CSR cannot be built, the key generated for it is deleted so a failed request
            // does not leave a stray key object in the token file.
            deleteObject(keyName);
            throw new CapiException("Unable To Generate Csr", 1003, ex);
        }
    }

    @Override
    public void initializeLib(TokenParameters tp) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This token never asks for extended authentication; the matching open call is unsupported.
     */
    @Override
    public boolean requiredExtendedAuth() {
        return false;        
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean forSign, String username, ExtendedCredentials extCredentials) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(X500Name x500name, PublicKey publickey, PrivateKey privatekey, Provider provider)
        throws CapiException
    {
        // Builds the request with the library's JCA builder, signed with SHA-1/RSA through the
        // given provider, and returns it PEM-encoded. Any build failure other than
        // IllegalStateException is reported with the message "NoSuchProviderException", whatever
        // its real cause.
        PKCS10CertificationRequest certificationRequest = null;
        try {
            logger.debug("creating and signing certreq...");
            logger.debug("subject: " + x500name.toString());

            // subject, publickey, attributeset
            PKCS10CertificationRequestBuilder requestBuilder = 
                new JcaPKCS10CertificationRequestBuilder(x500name, publickey);

            certificationRequest = requestBuilder.build(
                new JcaContentSignerBuilder("SHA1WithRSAEncryption")
                    .setProvider(provider)
                    .build(privatekey));
            logger.debug("certRequest ok");
        } catch (IllegalStateException illegalstateexception) {
            logger.debug(illegalstateexception.getMessage(), illegalstateexception);
            throw new CapiException("IllegalStateException", 1003); 
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("NoSuchProviderException", 1003); 
        }
        
        try {
            return Util.objectToPEMString(certificationRequest);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Exception saving PEM certificate Request", 1003); 
        }
    }
 
    @Override
    public void resetToken(String label) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void changePassword(String arg0, String arg1, String arg2) throws CapiException {
        // PIN changes go through changePIN. This three-argument password change always fails with
        // code 1004.
        throw new CapiException("Soft service doesn't support password changing", 1004);
    }
}
