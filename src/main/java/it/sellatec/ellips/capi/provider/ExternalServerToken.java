/*
 * Remote-signature token that forwards session, certificate, key lookup, signing, listing and
 * existence calls to a replaceable ExternalServerHelper. Until setCurrentHelper installs another
 * helper, the DummyExternalServerHelper makes each forwarded call fail with 1004. Private keys are
 * built locally as Sellatec_PrivateKey handles that carry the certificate's public key and are
 * bound to this token. Certificate requests are built with Bouncy Castle and signed with SHA-1
 * with RSA through the Sellatec provider. Operations the remote server lacks throw either
 * CapiException 1004 or UnsupportedOperationException.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.dts.DTSClient;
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
import it.sellatec.ellips.capi.core.Util;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

/**
 * Token di firma remota che delega le operazioni a un ExternalServerHelper
 * sostituibile a runtime.
 */
public class ExternalServerToken extends RemoteToken {

    public static final String TOKEN_RS = "ExternServerToken";

    /**
     * Every forwarding method reads this field at call time, so a helper swap takes effect on the
     * next call.
     */
    private ExternalServerHelper helper = new DummyExternalServerHelper();

    /**
     * The parameters are ignored; all three initializeLib overloads only call initProviders with
     * this token.
     */
    @Override
    public void initializeLib(String[] params) throws CapiException {
      initProviders(this);
    }

    @Override
    public void initializeLib(String[] params, boolean flag) throws CapiException {
       logger.debug("initializeLib() with tokenSoftSia parameter");
       this.initializeLib(params);
    }




    @Override
    public String[] getLibInfo() {
        return new String[]{"External Server Token", "",
                            "Ellips Remote Signature Token", "1.0",
                            "Example Vendor", "",
                            "Example Vendor", "",
                            "Example Vendor"};
    }

    @Override
    public void openSession(boolean isWritable, String userPIN) throws CapiException {
        helper.openSession(isWritable, userPIN);
    }

    @Override
    public void closeSession() throws CapiException {
        helper.closeSession();
    }

    @Override
    public boolean isSessionOpen() throws CapiException {
        return helper.isSessionOpen();
    }

    @Override
    public String getCert(String alias) throws CapiException {
        return helper.getCert(alias);
    }




    /**
     * Setting and installing certificates, decryption and password changes are refused with
     * CapiException 1004.
     */
    @Override
    public void setCert(String param1, byte[] param2, int param3, boolean param4) throws CapiException {
        throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
    }

    @Override
    public String installCertificate(Certificate certificate) throws CapiException {
        throw new CapiException("Remote Signature doesn't support install certificates into the token", 1004);
    }
    @Override
    public PublicKey getPublicKey(String keyId) throws CapiException {
        return helper.getPublicKey(keyId);
    }

    /**
     * Fetches the Base64 certificate for keyId from the helper and decodes it. It returns a handle
     * named keyId that holds the certificate's public key and is bound to this token. A null
     * certificate yields null, while the dummy helper throws instead.
     */
    @Override
    public PrivateKey getPrivateKey(String keyId) throws CapiException {
        String encodedCert = getCert(keyId);
        if(encodedCert != null)
        {
            Certificate cert = new Certificate(Base64.decode(encodedCert));
            Sellatec_PrivateKey pvk = new Sellatec_PrivateKey(keyId);
            pvk.setPublicInfo(cert.getInternalCert().getPublicKey());
            pvk.setCryptoDev(this);
            return pvk;
        }
        return null;
    }




    @Override
    public byte[] doSign(byte[] tbsData, String keyId, int usageKey, byte[] parameters) throws CapiException {
    	return helper.doSign(tbsData, keyId, usageKey, parameters);
    }

    @Override
    public byte[] doDecrypt(byte[] enc, String keyId, int decLen) throws CapiException  {
        throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
    }

    @Override
    public String[] listObjects(String usage, byte dataType) throws CapiException {
    	return helper.listObjects(usage, dataType);
    }

    @Override
    public boolean exist(String alias) throws CapiException {
        return helper.exist(alias);
    }

    public ExternalServerHelper getCurrentHelper() {
        return helper;
    }

    /**
     * No null check is made; a null helper makes every forwarding method throw
     * NullPointerException.
     */
    public void setCurrentHelper(ExternalServerHelper current) {
        helper = current;
    }


    /**
     * Checks that subject and public key are not null, then signs the DER encoding of the request
     * info with SHA1withRSA. It assembles the request under a sha1WithRSAEncryption identifier
     * with NULL parameters, which matches the signing algorithm. The request carries no
     * attributes.
     */
    @Override
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey pubkey, PrivateKey prvkey) throws Exception
    {
      if(subject == null)
        throw new IllegalArgumentException("subject must not be null");
      if(pubkey == null)
        throw new IllegalArgumentException("public key must not be null");
      SubjectPublicKeyInfo subkeyinfo;
      CertificationRequestInfo requestInfo;
      try
      {
        subkeyinfo = SubjectPublicKeyInfo.getInstance(pubkey.getEncoded());
        requestInfo = new CertificationRequestInfo(subject, subkeyinfo, null);
      }
      catch(Exception e)
      {
        throw new IllegalArgumentException("can't encode public key");
      }

      // If the Sellatec provider lacks SHA1withRSA, this throws NoSuchAlgorithmException, which
      // propagates through the method's throws clause.
      Signature signature = Signature.getInstance("SHA1withRSA", SellatecSingleton.getSellatecProvider());
      signature.initSign(prvkey);
      try
      {
        signature.update(requestInfo.getEncoded("DER"));
      }
      catch(Exception e)
      {
        throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
      }

      // Built from the same subject and key info as the signed info, so the embedded bytes match
      // the bytes that were signed.
      CertificationRequestInfo _requestInfo = new CertificationRequestInfo(subject, subkeyinfo, null);

      CertificationRequest pkcs10 = new CertificationRequest(
          _requestInfo,
          new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE),
          new DERBitString(signature.sign()) );

      return pkcs10;
    }

    @Override
    public void initializeLib(TokenParameters params) throws CapiException {
        initProviders(this);
    }

    /**
     * These throw the unchecked UnsupportedOperationException, which handlers that catch only
     * CapiException do not catch.
     */
    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean readWrite, String slot, ExtendedCredentials credentials) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The four-argument overload always signs with SellatecSingleton's provider, so a provider
     * name unknown to Security, which yields null here, does not fail the call.
     */
    @Override
    public String certReq(X500Name subject, PublicKey pubkey, PrivateKey prvkey,  String prvName) throws CapiException {
        Provider prv = Security.getProvider(prvName);
        return certReq(subject, pubkey, prvkey, prv);
    }

    /**
     * Both keys come through the helper. If no certificate exists, the private key is null and the
     * build fails, which is reported as 1003.
     */
    @Override
    public String certReq(String alias, X500Name subject) throws CapiException {
        PublicKey pubkey = getPublicKey(alias);
        PrivateKey prvkey = getPrivateKey(alias);
        Provider prv = ProvUtils.sellatecProvider;
        return certReq(subject, pubkey, prvkey, prv);
    }

    @Override
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keysize, String subject, GeneralNames[] genNames, String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }





    /**
     * The prv argument is not used. IllegalStateException maps to 1003 "IllegalStateException",
     * and any other exception maps to 1003 "NoSuchProviderException" whatever its real type. For
     * example, a null subject throws NullPointerException in the log call and ends up as that
     * second error.
     */
    @Override
    public String certReq(X500Name subject, PublicKey pubkey, PrivateKey prvkey, Provider prv) throws CapiException {

        PKCS10CertificationRequest request;
        try {
            logger.debug("creating and signing certreq...");
            logger.debug("subject: " + subject.toString());
            JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, pubkey);

            try {

                JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA1WithRSAEncryption");
                ContentSigner signer = csBuilder.setProvider(SellatecSingleton.getSellatecProvider()).build(prvkey);
                request = builder.build(signer);
            } catch (Exception ex) {
                throw ex;
            }
            logger.debug("certRequest ok");

        } catch (IllegalStateException ex) {
            logger.debug(ex.getMessage(),ex);
            throw new CapiException("IllegalStateException",1003);

        } catch (Exception ex) {
            logger.debug(ex.getMessage(),ex);
            throw new CapiException("NoSuchProviderException",1003);

        }
        try {
            // Returns the request as PEM text; a conversion failure is reported as 1003.
            return Util.objectToPEMString(request);
        } catch (Exception ex) {
            logger.debug(ex.getMessage(),ex);
            throw new CapiException("Exception saving PEM certificate Request",1003);
        }
    }

    @Override
    public DTSClient getAutomaticDTSClient() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void changePassword(String alias, String oldPassword, String newPassword) throws CapiException {
        throw new CapiException("External Server doesn't support password changing", 1004);
    }
}
