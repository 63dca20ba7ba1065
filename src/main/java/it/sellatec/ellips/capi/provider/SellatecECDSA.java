/*
 * Signs data with elliptic-curve keys behind the JCA Signature API, with one nested subclass per
 * digest. engineInitSign picks the key and resets the digest, and engineUpdate feeds bytes into
 * that digest. engineSign finishes the hash and signs it, either in software through Bouncy Castle
 * or on the key's token device. Verification and parameters are not supported and throw
 * UnsupportedOperationException. Each nested subclass only fixes the digest (and, for ecDetDSA,
 * the deterministic flag), so all of them share the same signing path.
 */
package it.sellatec.ellips.capi.provider;

import com.amazonaws.util.Base64;

import zalmeno.statistics.util.StatisticKeyEnum;
import zalmeno.statistics.util.StatisticsInfoUtils;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.slf4j.Logger;

public class SellatecECDSA extends SignatureSpi {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Key chosen by engineInitSign; engineSign checks whether it is a PureSWKey to choose software
     * signing over the token.
     */
    private Sellatec_PrivateKey pk;
    /**
     * Hash of everything passed to engineUpdate since the last init or sign; the constructor fixes
     * it per subclass.
     */
    protected Digest digest;
    /**
     * Set by ecDetDSA: a software key signs with the deterministic k of RFC 6979, so the same
     * data and key always give the same signature.
     */
    protected boolean deterministic;

    /**
     * Package-private; the nested subclasses pass in the digest their algorithm uses.
     */
    SellatecECDSA(Digest digest) {
        this.digest = digest;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey)
            throws InvalidKeyException {

        // Verification is not implemented, so Signature.initVerify on this engine fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();

    }

    @Override
    protected void engineInitSign(PrivateKey privatekey)
            throws InvalidKeyException {

        // The Sellatec_PrivateKey check comes first, so a key that is also an ECPrivateKey is
        // signed on its token. A plain ECPrivateKey is wrapped in PureSWKey so engineSign signs it
        // in software.
        if (privatekey instanceof Sellatec_PrivateKey) {
            pk = (Sellatec_PrivateKey) privatekey;
        } else if (privatekey instanceof ECPrivateKey) {
            pk = new PureSWKey("SW", null, privatekey);
        } else {
            throw new InvalidKeyException("Key not valid");
        }
        // Clears bytes left from an earlier, unfinished operation, so the next signature covers
        // only the data fed after this init.
        digest.reset();
    }

    @Override
    protected void engineUpdate(byte byte0)
            throws SignatureException {

        digest.update(byte0);
    }

    @Override
    protected void engineUpdate(byte abyte0[], int i, int j)
            throws SignatureException {

        digest.update(abyte0, i, j);
    }

    @Override
    protected byte[] engineSign()
            throws SignatureException {

        byte signatureBytes[] = null;

        // doFinal writes the hash into out and leaves the Bouncy Castle digest reset, so a second
        // sign after more updates hashes only the new data. With ecDSAnone, the NullDigest size is
        // the number of bytes fed so far, so out is the caller's data unchanged, for example a
        // 32-byte SHA-256 value the caller supplies.
        byte out[] = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);

        if (pk instanceof PureSWKey) {
            try {
                // This branch returns directly: k comes from an HMAC with SHA-1 over the key and
                // the hash, and the (r, s) pair is DER-encoded against the curve order. Only
                // ecDetDSA sets the flag, and token keys ignore it.
                if (deterministic) {
                    ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(DigestFactory.createSHA1()));
                    signer.init(true, ECUtil.generatePrivateKeyParameter(((PureSWKey) pk).getPrivateKeySpi()));
                    BigInteger[] rs = signer.generateSignature(out);
                    return StandardDSAEncoding.INSTANCE.encode(signer.getOrder(), rs[0], rs[1]);
                }
                // NONEwithECDSA signs out as given, so the already-computed hash is not hashed a
                // second time.
                Signature sig = Signature.getInstance("NONEwithECDSA", ProvUtils.bcProvider);
                sig.initSign(((PureSWKey) pk).getPrivateKeySpi());
                sig.update(out);
                signatureBytes = sig.sign();
            } catch (NoSuchAlgorithmException e) {
                logger.error("Signature error", e);
            } catch (InvalidKeyException e) {
                logger.error("Signature error", e);
            } catch (IOException e) {
                logger.error("Signature error", e);
            }
        } else {
            try {
                // The token signs the hash under the key's alias; a CapiException becomes
                // CapiError rather than a SignatureException.
                signatureBytes = pk.getCryptoDev().doSign(out, pk.getAlias(), 0, null);
            } catch (CapiException ce) {
                logger.debug(ce.getMessage(), ce);
            	throw new CapiError(ce);
            } finally {
                // Ends the SIGN_TIME measurement whether doSign returns or throws.
                StatisticsInfoUtils.end(StatisticKeyEnum.SIGN_TIME);
            }
            System.out.println(Base64.encodeAsString(signatureBytes));
        }

        // Catches a null result from either branch, so callers never receive a null array.
        if (signatureBytes == null) {
            throw new CapiError("Invalid signature", 3003);
        }
        return signatureBytes;
    }

    @Override
    protected boolean engineVerify(byte abyte0[])
            throws SignatureException {

        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec spec) {
        // No algorithm parameters are accepted; all three parameter methods throw.
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String s, Object obj) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    protected Object engineGetParameter(String s) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    // NR

    public static class ecNR extends SellatecECDSA {

        /**
         * Each nested class only passes its digest to the shared constructor; the NR and CVC
         * groups sign through the same engineSign as the DSA group.
         */
        public ecNR() {
            super(DigestFactory.createSHA1());

        }
    }

    public static class ecNR224 extends SellatecECDSA {

        public ecNR224() {
            super(DigestFactory.createSHA224());
        }
    }

    public static class ecNR256 extends SellatecECDSA {

        public ecNR256() {
            super(DigestFactory.createSHA256());
        }
    }

    public static class ecNR384 extends SellatecECDSA {

        public ecNR384() {
            super(DigestFactory.createSHA384());
        }
    }

    public static class ecNR512 extends SellatecECDSA {

        public ecNR512() {
            super(DigestFactory.createSHA512());
        }
    }

    // DSA

    public static class ecDSA extends SellatecECDSA {

        public ecDSA() {

            super(DigestFactory.createSHA1());
        }
    }

    /**
     * Deterministic ECDSA (RFC 6979) with SHA-1.
     */
    public static class ecDetDSA extends SellatecECDSA {

        public ecDetDSA() {

            super(DigestFactory.createSHA1());
            // Set after super returns; engineSign reads it only at sign time, so this order is
            // enough.
            deterministic = true;
        }
    }

    public static class ecDSAnone extends SellatecECDSA {

        public ecDSAnone() {

            // NullDigest keeps the raw input, so callers of this variant must hash the data
            // themselves.
            super(new NullDigest());
        }
    }

    public static class ecDSA224 extends SellatecECDSA {

        public ecDSA224() {
            super(DigestFactory.createSHA224());
        }
    }

    public static class ecDSA256 extends SellatecECDSA {

        public ecDSA256() {
            super(DigestFactory.createSHA256());
        }
    }

    public static class ecDSA384 extends SellatecECDSA {

        public ecDSA384() {
            super(DigestFactory.createSHA384());
        }
    }

    public static class ecDSA512 extends SellatecECDSA {

        public ecDSA512() {
            super(DigestFactory.createSHA512());
        }
    }

    // DSA with SHA-3

    public static class ecDSASha3_224 extends SellatecECDSA {

        public ecDSASha3_224() {

            super(DigestFactory.createSHA3_224());
        }
    }

    public static class ecDSASha3_256 extends SellatecECDSA {

        public ecDSASha3_256() {

            super(DigestFactory.createSHA3_256());
        }
    }

    public static class ecDSASha3_384 extends SellatecECDSA {

        public ecDSASha3_384() {

            super(DigestFactory.createSHA3_384());
        }
    }

    public static class ecDSASha3_512 extends SellatecECDSA {

        public ecDSASha3_512() {

            super(DigestFactory.createSHA3_512());
        }
    }

    // CVC

    public static class ecCVCDSA extends SellatecECDSA {

        public ecCVCDSA() {

            super(DigestFactory.createSHA1());
        }
    }

    public static class ecCVCDSA224 extends SellatecECDSA {

        public ecCVCDSA224() {

            super(DigestFactory.createSHA224());
        }
    }

    public static class ecCVCDSA256 extends SellatecECDSA {

        public ecCVCDSA256() {

            super(DigestFactory.createSHA256());
        }
    }

    public static class ecCVCDSA384 extends SellatecECDSA {

        public ecCVCDSA384() {

            super(DigestFactory.createSHA384());
        }
    }

    public static class ecCVCDSA512 extends SellatecECDSA {

        public ecCVCDSA512() {

            super(DigestFactory.createSHA512());
        }
    }

}
