/*
 * Acts as a token with no private key, splitting signing into two passes around an external
 * signer. Built with only a certificate, doSign records the bytes and mode it is given and hands
 * the input back. The caller then reads them through getDataToSign and getMode and has them signed
 * elsewhere. Built with certificate, data and signature, the constructor first checks the
 * signature against the certificate's public key, and doSign then returns that signature for the
 * same bytes only. Key, PIN, storage and enrollment operations are refused with exceptions, and
 * sessions are only a flag with no PIN check.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class PreparedToken extends TokenSpi {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Signer certificate, and the source of every certificate, public key and RSA key handle this
     * token reports; set by both constructors.
     */
    private X509Certificate certificate = null;
    /**
     * Bytes captured by doSign in capture mode, or the bytes the preset signature was verified
     * against in replay mode.
     */
    private byte[] dataToSign = null;
    /**
     * Sign mode from the last capturing doSign call; stays -1 until then and for the whole life of
     * a replay-mode token.
     */
    private int mode = -1;
    /**
     * Null selects capture mode in doSign; a non-null value, set only by the three-argument
     * constructor, selects replay mode.
     */
    private byte[] signature = null;
    /**
     * The only state behind the session methods; no PIN, key or signing behaviour depends on it.
     */
    private boolean sessionOpen = false;

    @Override
    public void initializeLib(String[] paths) throws CapiException {
        // Setup happens only through the constructors, so each library initialization overload
        // throws an unchecked exception instead.
        throw new UnsupportedOperationException("Use Constructor");
    }

    @Override
    public void initializeLib(String[] paths, boolean activeThreading) throws CapiException {
        throw new UnsupportedOperationException("Use Constructor");
    }

    @Override
    public void initializeLib(TokenParameters parms) throws CapiException {
        throw new UnsupportedOperationException("Use Constructor");
    }

    public PreparedToken(X509Certificate signingCertificate) throws CapiException {
        logger.info("Prepared Token Initialized");
        // Capture-mode constructor; the certificate is rejected here because getCert and
        // getPublicKey read it without any null check.
        if (signingCertificate == null) {
            throw new CapiException("Invalid Cert Parameter", 50040);
        }
        this.certificate = signingCertificate;
    }

    /**
     * Replay-mode constructor; fields are assigned before verification, but a failed check throws,
     * so no unverified token reaches the caller.
     */
    public PreparedToken(X509Certificate signingCertificate,byte[] dataSigned, byte[] sign) throws CapiException {
        logger.info("Prepared Token Initialized");
        this.certificate = signingCertificate;
        this.dataToSign = dataSigned;
        this.signature = sign;
        try {
            // This local variable shadows the signature field, which already holds sign from the
            // assignment above.
            Signature signature=Signature.getInstance("RSA",ProvUtils.bcProvider);
            signature.initVerify(signingCertificate.getPublicKey());
            signature.update(dataSigned);
            // A mismatch thrown here is caught by the block below and rethrown with the same
            // message and code, as is any failure from the provider, the key or a null
            // certificate.
            if(!signature.verify(sign))
                throw new CapiException("Firma Specificata non valida",50040);
        } catch (Exception e) {
            throw new CapiException("Firma Specificata non valida",50040,e);
        }
    }

    @Override
    public String[] getLibInfo() {
        // Fixed descriptive strings; none of them depend on the certificate or the captured data.
        return new String[]{"Prepared Token","Ellips Prepared Token","1.0","Sample Vendor Inc."};
    }

    @Override
    public String getLibName() {
        return null;
    }

    @Override
    public boolean isTokenInserted() throws CapiException {
        // There is no physical device, so the token always reports itself as present.
        return true;
    }

    @Override
    public String getLabel() throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    @Override
    public String getSerialNumber() throws CapiException {
        // Fixed serial, not derived from the certificate.
        return "0";
    }

    @Override
    public void finalizeLib() {
        // closeSession only clears a flag; any failure is logged at debug level and not
        // propagated, so finalizeLib never throws.
        try {
            closeSession();
        } catch (CapiException e) {
            logger.debug("Error closing session: " + e.getMessage());
        }
    }

    @Override
    public long getFreeSpace() throws CapiException {
        return -1;
    }

    @Override
    public void changePIN(String oldPIN, String newPIN) throws CapiException {
        throw new CapiException("Remote Signature doesn't support PIN changing", 1004);
    }

    @Override
    public void changePUK(String oldPUK, String newPUK) throws CapiException {
        throw new CapiException("Remote Signature doesn't support PUK changing", 1004);
    }

    @Override
    public long getMaxRSAKeyLength() throws CapiException {
        return 2048;
    }

    @Override
    public long getMinRSAKeyLength() throws CapiException {
        return 768;
    }

    @Override
    public void unblockPIN(String puk, String newPIN) throws CapiException {
        throw new CapiException("Remote Signature doesn't support unblocking", 1004);
    }

    @Override
    public long getMaxPINLen() throws CapiException {
        return 100;
    }

    @Override
    public long getMinPINLen() throws CapiException {
        return 0;
    }

    @Override
    public void openSession(boolean readOnly, String pin) throws CapiException {
        // Both arguments are ignored: the session opens without any PIN check and without a
        // read-only distinction.
        this.sessionOpen = true;
    }

    @Override
    public void openSession(boolean readOnly, String carPin, int oaepMode) throws CapiException {
        throw new CapiException("openSession not supported with slot information", 1004);
    }

    @Override
    public void openSessionAuthPath(boolean readOnly) throws CapiException {
        throw new CapiException("authentication path not supported", 1004);
    }

    /**
     * Intentionally empty; a public session does not even set the session flag.
     */
    @Override
    public void openPublicSession() throws CapiException {

    }

    @Override
    public void closeSession() throws CapiException {
        this.sessionOpen = false;
    }

    @Override
    public boolean isSessionOpen() throws CapiException {
        return this.sessionOpen;
    }

    @Override
    public byte[] getData(String key) throws CapiException {
        throw new CapiException("Remote Signature doesn't support exporting certificates", 1004);
    }

    @Override
    public void setData(String key, byte[] blob, int type) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing genric data", 1004);
    }

    @Override
    public String getCert(String certID) throws CapiException {
        try {
            // certID is ignored, and the single certificate is always returned as the Base64 text
            // of its DER encoding.
            return Base64.toBase64String(this.certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new CapiException("Unable do encode Cert", 50040,e);
        }
    }

    @Override
    public void setCert(String certID, byte[] blob, int type, boolean seUsage) throws CapiException {
        throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
    }

    @Override
    public String installCertificate(Certificate cert) throws CapiException {
        throw new CapiException("Remote Signature doesn't support install certificates into the token", 1004);
    }

    @Override
    public boolean canImport() {
        return false;
    }

    @Override
    public boolean canExport(String keyID) {
        return false;
    }

    @Override
    public int canUnblock() {
        return 0;
    }

    @Override
    public void genKeyPair(String keyID, int keyType, int keyLen, int keyUsage) throws CapiException {
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
    }

    @Override
    public void genKeyPair(String keyID, KeyAlgo algo, int keyLen, int keyUsage, int expirationDays) throws CapiException {
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
    }

    @Override
    public String impCred(String nickName, PrivateKey privKey, int priKeyType, int keyUsage) throws CapiException {
        throw new CapiException("Remote Signature doesn't support importing credentials", 1004);
    }

    @Override
    public PrivateKey expCred(String keyID) throws CapiException {
        throw new CapiException("Remote Signature doesn't support exporting a PrivateKey",1004);
    }

    @Override
    public PublicKey getPublicKey(String keyID) throws CapiException {
        // keyID is ignored; every ID yields the certificate's public key.
        return this.certificate.getPublicKey();
    }

    @Override
    public PrivateKey getPrivateKey(String keyID) throws CapiException {
        if(this.certificate==null) return null;
         // Returns a key handle, not key material: it carries the certificate's RSA public key and
         // is linked to this token through setCryptoDev. The cast fails with ClassCastException
         // when the certificate's key is not RSA.
         Certificate cert=new Certificate(this.certificate);
        Sellatec_PrivateKey apk = new Sellatec_PrivateKey(keyID);
        apk.setPublicInfo((RSAPublicKey) cert.getInternalCert().getPublicKey());
        apk.setCryptoDev(this);
        return apk;
    }

    @Override
    public void instCert(String certID, Certificate cert, boolean overWrite, boolean b) throws CapiException {
        throw new CapiException("Remote Signature doesn't support installing certificates",1004);
    }

    @Override
    public int getKeyUsage(String keyId, boolean sealFlag) throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    @Override
    public int getKeyLength(String objectID) throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    @Override
    public byte[] doSign(byte[] in, String keyID, int signMode, byte[] seExtraData) throws CapiException {
        // Extra signature parameters are rejected with an unchecked exception before either mode
        // is chosen.
        if(seExtraData!=null) throw new UnsupportedOperationException("Not supported Signature Parameters");
        // Replay mode: keyID and signMode are ignored, and the preset signature is returned only
        // when in matches the verified bytes byte for byte. Example: built with data D and
        // signature S, doSign(D, ...) returns S, while any other input throws.
        if(this.signature!=null) {
            if(!Arrays.areEqual(in,this.dataToSign)) throw new CapiException("Signature not Match",50040);
            return this.signature;
        }
        // Capture mode: each call overwrites the stored bytes and mode and returns the input
        // itself in place of a signature. Example: doSign(H, id, m, null) returns H, after which
        // getDataToSign() gives H and getMode() gives m.
        this.dataToSign = in;
        this.mode = signMode;
        return in;
    }

    @Override
    public byte[] doDecrypt(byte[] data, String keyID, int keyMode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
    }

    @Override
    public String[] listObjects(String nextID, byte objectType) throws CapiException {
        // A single fixed object ID, the only one exist accepts, whatever nextID or objectType are.
        return new String[]{"PREPARED1"};
    }

    @Override
    public void deleteObject(String id) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    /**
     * Accepted and silently ignored, unlike the other setCert overload, which throws.
     */
    @Override
    public void setCert(String certId, Certificate cert, int certUsage, byte[] ckaId, boolean certPrivate) throws CapiException {

    }

    @Override
    public byte getObjectType(String id) throws CapiException {
        return 2;
    }

    @Override
    public void setCkaId(String keyID, String certID, byte[] ckaID) throws CapiException {


    }

    @Override
    public String getObjectID(String nickName) throws CapiException {
        // Nicknames are used directly as object IDs.
        return nickName;
    }

    @Override
    public int getObjectSize(String id) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    @Override
    public boolean exist(String path) throws CapiException {
        return "PREPARED1".equals(path);

    }

    @Override
    public void renameObject(String oldID, String newNickName, int type) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    @Override
    public String generateID(String[] IDs) {
        // Returns the same fixed ID whatever IDs are passed, and it differs from the one
        // listObjects reports.
        return "PREPARED TOKEN";
    }


    @Override
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey pub, PrivateKey priv) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean requiredExtendedAuth() {
        return false;
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean readOnly, String pin, ExtendedCredentials extraCred) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(X500Name subject, PublicKey pub, PrivateKey priv, String path) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(String keyID, X500Name subject) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo algorithm, int keyLengthBits, String x500PrincipalName, GeneralNames[] altNames, String altNameCritical) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(X500Name subject, PublicKey pub, PrivateKey priv, Provider provider) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void resetToken(String newPin) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void changePassword(String oldCred, String newCred, String credType) throws CapiException {
        throw new CapiException("Prepared token doesn't support password changing", 1004);
    }

    /**
     * Read after a capturing doSign to get the bytes for the external signer; null if no such call
     * has happened yet.
     */
    public byte[] getDataToSign() {
        return this.dataToSign;
    }
    /**
     * Sign mode passed to the last capturing doSign, or -1 if there was none.
     */
    public int getMode() {
        return this.mode;
    }
}
