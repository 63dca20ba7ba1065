package it.sellatec.ellips.capi.provider;

import zalmeno.dts.DTSClient;
import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.SessionCredentials;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * General interface for any Remote Signature Server.
 */
public abstract class RemoteToken extends TokenSpi {

    /** The RemoteSignature Token name */
    public static final String TOKEN_RS = "RemoteSignatureToken";

    /**
     * Set to true by openPublicSession. Nothing in this class resets it.
     */
    protected boolean publicSessionOpen;

    protected String user;
    protected String domain;

    /**
     * This logger is static and shared by every RemoteToken subclass.
     */
    protected static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /** {@inheritDoc} */
    public void initializeLib(String[] strings) throws CapiException {
        //not needed here
    }

    /** {@inheritDoc} */
    public void initializeLib(String[] strings, boolean bln) throws CapiException {
        //not needed here
    }

    /** {@inheritDoc} */
    public void initializeLib(TokenParameters tp) throws CapiException {
        //not needed here
    }

    /** {@inheritDoc} */
    public void finalizeLib() {
        //Closing session
        try {
            // closeSession does nothing here, but subclasses may override it. Its failure is only
            // logged, so finalizeLib never throws.
            closeSession();
        } catch (CapiException e) {
            // Logged at debug level only, so a failed close is silent at normal log levels.
            logger.debug(new StringBuilder("Error closing session: ").append(e.getMessage()).toString());
        }
    }

    /**
     * Return general information
     *
     * @return an array with library information
     */
    public String[] getLibInfo() {
        // This is a fixed nine-entry array. Empty strings fill the unused positions, so callers
        // that index into it must not expect nulls.
        return new String[]{"Remote Signature", "", "Ellips Remote Signature Token", "1.0", "Sample Trust Services", "", "Sample Trust Services", "", "Sample Trust Services"};
    }

    /** {@inheritDoc} */
    public String getLibName() {
        //no need this information here
        return null;
    }

    /** {@inheritDoc} */
    public boolean isTokenInserted() throws CapiException {
        //there is no token to plug out
        return true;
    }

    /** {@inheritDoc} */
    public String getLabel() throws CapiException {
        //not supported by the RemoteToken
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    /** {@inheritDoc} */
    public String getSerialNumber() throws CapiException {
        //there is no serial number in the RemoteToken
        return "0";
    }

    /** {@inheritDoc} */
    public long getFreeSpace() throws CapiException {
        //there is no space available
        return -1;
    }

    /** {@inheritDoc} */
    public void changePIN(String string, String string1) throws CapiException {
        //not needed in the RemoteToken
        throw new CapiException("Remote Signature doesn't support PIN changing", 1004);
    }

    /** {@inheritDoc} */
    public void changePUK(String string, String string1) throws CapiException {
        //not needed in the RemoteToken
        throw new CapiException("Remote Signature doesn't support PUK changing", 1004);
    }

    /** {@inheritDoc} */
    public abstract DTSClient getAutomaticDTSClient();

    /** {@inheritDoc} */
    public boolean isAutomaticTimeStamp() {
        // Timestamps are never added automatically by this base class, even though subclasses must
        // still supply getAutomaticDTSClient.
        return false;
    }

    /** {@inheritDoc} */
    public long getMaxRSAKeyLength() throws CapiException {
        // The RSA key length range this token reports is 768 to 2048 bits.
        return 2048;
    }

    /** {@inheritDoc} */
    public long getMinRSAKeyLength() throws CapiException {
        return 768;
    }

    /** {@inheritDoc} */
    public void unblockPIN(String string, String string1) throws CapiException {
        //not needed in the RemoteToken
        throw new CapiException("Remote Signature doesn't support unblocking", 1004);
    }

    /** {@inheritDoc} */
    public long getMaxPINLen() throws CapiException {
        // The PIN length range is 0 to 100, so an empty PIN passes the length check.
        return 100;
    }

    /** {@inheritDoc} */
    public long getMinPINLen() throws CapiException {
        // Zero as the minimum means PIN length places no lower limit on input.
        return 0;
    }

    /** {@inheritDoc} */
    public void openSession(boolean bln, String string) throws CapiException {
        //not needed in the RemoteToken
    }

    /** {@inheritDoc} */
    public void openSession(boolean bln, String string, int i) throws CapiException {
        //not needed in the RemoteToken
        throw new CapiException("openSession not supported with slot information", 1004);
    }

    /** {@inheritDoc} */
    public void openSessionAuthPath(boolean bln) throws CapiException {
        //not needed in the RemoteToken
        throw new CapiException("authentication path not supported", 1004);
    }

    /** {@inheritDoc} */
    public void openPublicSession() throws CapiException {
        // This flag is only set here and never read or cleared in this class, and isSessionOpen
        // ignores it.
        publicSessionOpen = true;
    }

    /** {@inheritDoc} */
    public void closeSession() throws CapiException {
    }

    /** {@inheritDoc} */
    public boolean isSessionOpen() throws CapiException {
        // Always reports no open session, even after openPublicSession.
        return false;
    }

    /** {@inheritDoc} */
    public byte[] getData(String string) throws CapiException {
        throw new CapiException("Remote Signature doesn't support exporting certificates", 1004);
    }

    /** {@inheritDoc} */
    public void setData(String string, byte[] bytes, int i) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing genric data", 1004);
    }

    /** {@inheritDoc} */
    public String getCert(String string) throws CapiException {
        // Returns null, not an exception, so callers must check the result.
        return null;
    }

    /** {@inheritDoc} */
    public void setCert(String string, byte[] bytes, int i, boolean bln) throws CapiException {
        //not needed in the RemoteToken
    }

    /** {@inheritDoc} */
    public String installCertificate(Certificate certificate) throws CapiException {
        //not needed here
        return null;
    }

    /** {@inheritDoc} */
    public boolean canImport() {
        //no importing available
        return false;
    }

    /** {@inheritDoc} */
    public boolean canExport(String string) {
        //no exporting available
        return false;
    }

    /** {@inheritDoc} */
    public int canUnblock() {
        //no unblocking capacity
        return 0;
    }

    /** {@inheritDoc} */
    public void genKeyPair(String string, int i, int i1, int i2) throws CapiException {
        //no key pairs here, please
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
    }

    /** {@inheritDoc} */
    public void genKeyPair(String string, KeyAlgo ka, int i, int i1, int i2) throws CapiException {
        //no key pairs here, please
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
    }

    /** {@inheritDoc} */
    public String impCred(String string, PrivateKey pk, int i, int i1) throws CapiException {
        //no importing credentials
        throw new CapiException("Remote Signature doesn't support importing credentials", 1004);
    }

    /** {@inheritDoc} */
    public PrivateKey expCred(String string) throws CapiException {
        //no exporting private keys
        throw new CapiException("Remote Signature doesn't support exporting a PrivateKey", 1004);
    }

    /** {@inheritDoc} */
    public PublicKey getPublicKey(String string) throws CapiException {
        // Fails with code 1004, the same code used across this class for unsupported operations.
        throw new CapiException("Remote Signature doesn't support retrieving public keys", 1004);
    }

    /** {@inheritDoc} */
    public PrivateKey getPrivateKey(String string) throws CapiException {
        //the private key never leaves the remote server
        return null;
    }

    /** {@inheritDoc} */
    public void instCert(String string, Certificate crtfct, boolean bln, boolean bln1) throws CapiException {
        //not needed in the RemoteToken
        throw new CapiException("Remote Signature doesn't support installing certificates", 1004);
    }

    /** {@inheritDoc} */
    public int getKeyUsage(String string, boolean bln) throws CapiException {
        //no information about any keys here
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    /** {@inheritDoc} */
    public int getKeyLength(String string) throws CapiException {
        //no information about any keys here
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    /** {@inheritDoc} */
    public byte[] doSign(byte[] bytes, String string, int i, byte[] bytes1) throws CapiException {
        // Returns an empty signature instead of throwing, so callers of this base version get zero
        // bytes and no error. Subclasses are expected to override it for real signing.
        return new byte[0];
    }

    /** {@inheritDoc} */
    public byte[] doDecrypt(byte[] bytes, String string, int i) throws CapiException {
        //not needed here
        return new byte[0];
    }

    /** {@inheritDoc} */
    public String[] listObjects(String string, byte type) throws CapiException {
        //no objects available
        return new String[0];
    }

    /** {@inheritDoc} */
    public void deleteObject(String string) throws CapiException {
        //no objects allowed in the RemoteToken
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    /** {@inheritDoc} */
    public byte getObjectType(String string) throws CapiException {
        //certificate type id
        return 2;
    }

    /** {@inheritDoc} */
    public String getObjectID(String string) throws CapiException {
        //the alias is the ID
        return string;
    }

    /** {@inheritDoc} */
    public int getObjectSize(String string) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    /** {@inheritDoc} */
    public void renameObject(String string, String string1, int i) throws CapiException {
        //only for objects
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    /** {@inheritDoc} */
    public void setCert(String string, Certificate crtfct, int i, byte[] bytes, boolean bln) throws CapiException {
        //not needed in the RemoteToken
    }

    /** {@inheritDoc} */
    public void setCkaId(String string, String string1, byte[] bytes) throws CapiException {
        //not needed in the RemoteToken
    }

    /** {@inheritDoc} */
    public boolean exist(String string) throws CapiException {
        // Membership is checked against listObjects with type 2, the same value getObjectType
        // reports. In this class listObjects returns an empty array, so exist is false unless a
        // subclass overrides listObjects.
        for (String al : this.listObjects(null, (byte) 2)) {
            // Calling equals on the argument means a null alias throws NullPointerException as
            // soon as there is at least one listed object.
            if (string.equals(al)) {
                return true;
            }
        }
        return false;
    }

    protected String argsResolver(String[] args, int index) {
        // Returns null both when the array is too short and when the slot holds null. For example,
        // index 3 needs length 4 or more. A null args array is not handled and throws.
        if (args.length >= index + 1 && args[index] != null) {
            return args[index];
        }
        return null;
    }

    /** {@inheritDoc} */
    public String generateID(String[] args) {
        // Missing parts come out as the text "null", so args of length 3 gives an ID like
        // "x@null". Indexes 0 and 1 are ignored.
        return argsResolver(args, 2) + "@" + argsResolver(args, 3);
    }

    /** {@inheritDoc} */
    public boolean requiredExtendedAuth() {
        return false;
    }

    /** {@inheritDoc} */
    public SessionCredentials openSessionWithExtendedAuth(boolean bln, String string, ExtendedCredentials ec) throws CapiException {
        return null;
    }

    /** {@inheritDoc} */
    public CertificationRequest generatePKCS10CertificationRequest(X500Name xn, PublicKey pbk, PrivateKey pk) throws Exception {
        // Throws the unchecked UnsupportedOperationException, not CapiException, so handlers that
        // only catch CapiException will not catch it. The same applies to the certReq overloads
        // and resetToken.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** {@inheritDoc} */
    public String certReq(X500Name xn, PublicKey pbk, PrivateKey pk, String string) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** {@inheritDoc} */
    public String certReq(String string, X500Name xn) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** {@inheritDoc} */
    public byte[] generateCertificateRequest(KeyType kt, KeyAlgo ka, int i, String string, GeneralNames[] gns, String string1) throws CapiException {
        // Returns an empty request instead of failing, unlike the certReq methods, which throw.
        return new byte[0];
    }

    /** {@inheritDoc} */
    public String certReq(X500Name xn, PublicKey pbk, PrivateKey pk, Provider prvd) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** {@inheritDoc} */
    public void resetToken(String string) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The Remote Signature invocations may require an either hashed or non-hashed
     * format. Getting some parameters we can discriminate the right format to use in
     * the given context.
     *
     * @param data			The signature target data
     * @param alreadyhashed	The flag stating whenever the doSign() receives an hash
     *						(nonnull)
     * @return					The byte sequence to be submitted to the signature
     * engine (either hashed or not hashed)
     */
    protected byte[] retrieveHash(byte[] data, byte[] alreadyhashed) {
        // When alreadyhashed is non-null the caller passed a digest, so data is returned
        // unchanged; only when it is null is data parsed as a DER DigestInfo and the bare digest
        // extracted.
        byte[] res = data;
        if (alreadyhashed == null) {
            logger.debug(new StringBuilder("DigestInfo:").append(new String(Base64.encode(data))).toString());
            ASN1Sequence myPk;
            // Data that is not a DER-encoded ASN.1 sequence makes getInstance throw at runtime;
            // the method declares no checked exception, so callers get an unchecked failure.
            myPk = ASN1Sequence.getInstance(data);
            DigestInfo digestInfo = new DigestInfo(myPk);
            logger.debug(new StringBuilder("digest:").append(new String(Base64.encode(digestInfo.getDigest()))).toString());
            // Only the digest octets go on; the algorithm identifier in the DigestInfo is dropped,
            // so the remote engine must know the hash algorithm by other means.
            res = digestInfo.getDigest();
        }
        return res;
    }

}
