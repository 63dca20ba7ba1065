/*
 * Signs and verifies data streams with RSA through ISO9796d2PSSSignerEngine, which is given a
 * SellatecRSACipher set to no padding and a Bouncy Castle digest picked from the name the
 * constructor accepted. Both sign and verify read the caller's stream in blocks of byteLen bytes,
 * pass each block to the engine, close the stream and then finish the signature. verify stores
 * whether the full message was recovered, and the recovered bytes, in instance fields that
 * hasFullMessage and getRecoveredMessage return afterwards. Because each call overwrites these
 * fields, the getters only describe the latest call made on this instance.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.slf4j.Logger;

public class Crypto_ISO9796d2PSSSigner
{
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Hash Algorithm SHA-1
     */
    public static final String HASH_ALG_SHA1 = "SHA-1";
    /**
     * Hash Algorithm SHA-256
     */
    public static final String HASH_ALG_SHA256 = "SHA-256";
    /**
     * Hash Algorithm RIPEMD160
     */
    public static final String HASH_ALG_RIPEMD160 = "RIPEMD160";
    /**
     * Keeps the caller's spelling, so "sha-256" is stored as given; every later test uses
     * equalsIgnoreCase, so it still selects SHA256Digest.
     */
    private  String digestAlgorithm = "SHA-1";
    /**
     * Both result fields are reset to false and null just before each engine run in sign and
     * verify. Only verify sets them again afterwards, so after sign they always read false and
     * null.
     */
    private boolean fullMessage = false;
    private byte[] recoveredMessage = null;

    /**
     * Crypto_ISO9796d2PSSSigner
     * @param digestAlgo digest Algorithm use in the signature
     * @exception CapiException if the digest algorithm is not SHA1, SHA256 OR RIPEMD160
     */
    public Crypto_ISO9796d2PSSSigner(String digestAlgo) throws CapiException
    {
        // A null name throws NullPointerException here and not CapiException, because
        // equalsIgnoreCase is called on the argument.
        if ( digestAlgo.equalsIgnoreCase(HASH_ALG_SHA1)||
             digestAlgo.equalsIgnoreCase(HASH_ALG_SHA256)||
             digestAlgo.equalsIgnoreCase(HASH_ALG_RIPEMD160))
        {
            digestAlgorithm = digestAlgo;
        }
        else
        {
            throw new CapiException( "Digest Algorithm: "+digestAlgo+" not supported" , 3011 );
        }
        logger.debug("constructor OK");
    }
    public void setImplicit(boolean implicit)
    {}
    /**
     * Verify
     */
    public void verify( InputStream tbsStream, byte[] sigBytes, byte[] certBytes,
                        int byteLen) throws CapiException
    {
        logger.debug("verify");
        // This parse is outside the try block, so its failures reach the caller unwrapped. The key
        // is cast to RSAPublicKey below, and a non-RSA key fails that cast and is reported as
        // 3010.
        Certificate cert = new Certificate( certBytes);
        PublicKey pubKey = cert.getPublicKey();
        boolean verify = false;
        try
        {
            BigInteger e = ((RSAPublicKey)pubKey).getPublicExponent();
            BigInteger m = ((RSAPublicKey)pubKey).getModulus();
            SellatecRSACipher sellatecRSACipher = new SellatecRSACipher(); 
            // The engine builds and checks the padded block itself, so the cipher must do raw RSA
            // only.
            sellatecRSACipher.engineSetPadding("NOPADDING");
            Digest dig = null;
            if(digestAlgorithm.equalsIgnoreCase(HASH_ALG_SHA1))
            {
                dig = new SHA1Digest();
            }
            else if(digestAlgorithm.equalsIgnoreCase(HASH_ALG_SHA256))
            {
                dig = new SHA256Digest();
            }
            else if(digestAlgorithm.equalsIgnoreCase(HASH_ALG_RIPEMD160))
            {
                dig = new RIPEMD160Digest();
            }
            else
            {
                throw new CapiException( "Digest Algorithm: "+digestAlgorithm+" not supported" , 3011 );
            }
            // false marks these as public-key parameters, which verification needs.
            RSAKeyParameters keyPar = new RSAKeyParameters(false, m, e);
            recoveredMessage = null;
            fullMessage = false;
            // The last argument is the digest output size in bytes: 20 for SHA-1 and RIPEMD160, 32
            // for SHA-256.
            ISO9796d2PSSSignerEngine sig = new ISO9796d2PSSSignerEngine(  sellatecRSACipher, dig, ((GeneralDigest)dig).getDigestSize() );
            sig.init(false, keyPar, pubKey);
            // byteLen must be greater than zero. A negative value throws
            // NegativeArraySizeException, and with an empty buffer read returns 0 on every call,
            // so -1 is never reached.
            byte[] buffer = new byte[byteLen];
            int len;
            while((len = tbsStream.read(buffer)) != -1)
            {
                if(len != 0)
                {
                    // Both branches pass exactly the len bytes that were read. A short read need
                    // not be the last one, because InputStream.read may return fewer bytes at any
                    // point, so the split only adds a debug message.
                    if(len == byteLen)
                    {
                        sig.update(buffer, 0, byteLen);
                    }
                    else
                    {
                        logger.debug("Crypto: hash last block read;len =" + len);
                        sig.update(buffer, 0, len);
                    }
                }
            }
            tbsStream.close();
            // A false result does not throw at this point. The recovered-message fields below are
            // still set, and the 3010 error is raised after the try block, so the getters can be
            // read after that exception.
            if(sig.verifySignature(sigBytes))
            {
                verify = true;
                logger.debug("signature successfully verified");
            }
            else
            logger.debug("signature verify failed");
            logger.debug("hasFullMessage: "+sig.hasFullMessage());
            fullMessage = sig.hasFullMessage();
            byte[] rm = sig.getRecoveredMessage();
            recoveredMessage = rm;
        }
        catch (CapiException ex)
        {
                // This clause must come before the catch of Exception; otherwise the 3011 error
                // would be wrapped again as 3010.
                logger.debug(ex.getMessage(), ex);
                throw ex;
            }
            catch (NoSuchAlgorithmException ex)
            {
                logger.debug(ex.getMessage(), ex);
                // Failures to find an algorithm or padding are reported as internal error 1003.
                throw new CapiException( "Internal error. " + ex.getMessage() , 1003 );
            }
            catch (NoSuchPaddingException ex)
            {
                logger.debug(ex.getMessage(), ex);
                throw new CapiException( "Internal error. " + ex.getMessage() , 1003 );
            }
            catch (BadPaddingException ex)
            {
                logger.debug(ex.getMessage(), ex);
                throw new CapiException( "Invalid signature. " + ex.getMessage() , 3010 );
            }
            catch (IllegalBlockSizeException ex)
            {
                logger.debug(ex.getMessage(), ex);
                throw new CapiException( "Invalid signature. " + ex.getMessage() , 3010 );
            }
            catch (InvalidKeyException ex)
            {
                logger.debug(ex.getMessage(), ex);
                throw new CapiException( "Invalid key format. " + ex.getMessage() , 3000 );
            }
            catch (Exception ex)
            {
                logger.debug(ex.getMessage(), ex);
                // Any other failure is reported as invalid signature 3010, including a key that
                // fails the RSA cast and an IOException from the stream.
                throw new CapiException( "Invalid signature. " + ex.getMessage() , 3010 );
            }
            // This point is reached only when no exception was thrown, so verify is false only
            // when the engine rejected the signature.
            if( !verify)
            {
                throw new CapiException( "Invalid signature" , 3010 );
            }
        }

        /**
         * Sign
         */
        public byte[] sign(String tokenAlias, InputStream tbsinput, int byteLen) throws CapiException
        {
            try
            {
                // A token alias that is not registered yields null, which becomes error 10003.
                TokenSpi tkSpi = Token.getTokenSpi(tokenAlias);
                if(tkSpi == null)
                {
                    throw new CapiException( "Token not initialized" , 10003);
                }
                PrivateKey prv = null;
                PublicKey pub = null;
                // Both key lookups run while holding the token object's lock, so they cannot
                // interleave with other code that locks the same token. The signing itself runs
                // outside the lock.
                synchronized(tkSpi)
                {
                    prv = tkSpi.getPrivateKey(tokenAlias);
                    logger.debug("getPrivateKey done.");
                    pub = tkSpi.getPublicKey(tokenAlias);
                    logger.debug("getPublicKey done.");
                }
            	// The token's public key must be RSA; any other type fails the cast and is
            	// reported as 50040.
            	BigInteger e = ((RSAPublicKey)pub).getPublicExponent();
        		BigInteger m = ((RSAPublicKey)pub).getModulus();
                
        		SellatecRSACipher sellatecRSACipher = new SellatecRSACipher(); 
                sellatecRSACipher.engineSetPadding("NOPADDING");
                Digest dig = null;
                if(digestAlgorithm.equalsIgnoreCase(HASH_ALG_SHA1))
                {
                    dig = new SHA1Digest();
                }
                else if(digestAlgorithm.equalsIgnoreCase(HASH_ALG_SHA256))
                {
                    dig = new SHA256Digest();
                }
                else if(digestAlgorithm.equalsIgnoreCase(HASH_ALG_RIPEMD160))
                {
                    dig = new RIPEMD160Digest();
                }
                else
                {
                    throw new CapiException( "Digest Algorithm: "+digestAlgorithm+" not supported" , 3011 );
                }
                // A token key has no readable private exponent: the engine signs through prv and
                // reads only the modulus here.
                RSAKeyParameters keyPar = new RSAKeyParameters(true, m, e);
                recoveredMessage = null;
                fullMessage = false;
                ISO9796d2PSSSignerEngine sig = new ISO9796d2PSSSignerEngine(  sellatecRSACipher,dig, ((GeneralDigest)dig).getDigestSize() );
                // The engine is given the token's private key for the signing operation.
                sig.init(true, keyPar, prv);
                int len;
                byte[] buffer = new byte[byteLen];
                while((len = tbsinput.read(buffer)) != -1)
                {
                    if(len != 0)
                    {
                        if(len == byteLen)
                        {
                            sig.update(buffer, 0, byteLen);
                        }
                        else
                        {
                            sig.update(buffer, 0, len);
                        }
                    }
                }
                tbsinput.close();
                byte[] signature = sig.generateSignature();
                return signature;
            }
            catch(CapiException ex)
            {
                CapiException capiException = ex;
                // CapiException errors such as 10003 and 3011 keep their codes. Any other failure
                // becomes 50040 with the original message.
                throw ex;
            }
            catch(Exception ex)
            {
                logger.debug(ex.getMessage(), ex);
                logger.debug("CapiException in sign ... " + ex.getMessage());
                throw new CapiException(ex.getMessage(), 50040);
            }
        }
        /**
         * Returns the value from the latest verify. It is false after sign and before any call.
         */
        public boolean hasFullMessage()
        {
            return fullMessage;
        }
        /**
         * Returns the stored array itself, not a copy. It is null until verify records one.
         */
        public byte[] getRecoveredMessage()
        {
            return recoveredMessage;
        }
    }
