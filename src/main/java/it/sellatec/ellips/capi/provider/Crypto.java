package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * This is the class that implements standard cryptographic operations
 * (signature, verification) with help from the back-end libraries
 */

public class Crypto {
	private static Logger logger = EllipsLoggerFactory.getLogger( Constants.CAPI_LOGGER_NAME );

	public static final String HASH_ALG_SHA1 = "SHA-1";

	public static final String HASH_ALG_MD2 = "MD2";

	public static final String HASH_ALG_MD5 = "MD5";

	public static final String HASH_ALG_RIPEMD128 = "RIPEMD128";

	public static final String HASH_ALG_RIPEMD160 = "RIPEMD160";

	public static final String HASH_ALG_SHA256 = Constants.SHA256;

	public Crypto() {
		logger.debug( "constructor OK" );
	}

	/**
	 * Sign a message using the given private key.
	 * 
	 * @param alias
	 *            the alias for the key.
	 * @param hash
	 *            the hash to be signed.
	 * @return the signed hash.
	 * @throws CapiException
	 *             if the signing fails.
	 */
	public byte[] sign( String alias, byte[] hash ) throws CapiException {
		logger.debug( "sign using alias " + alias );
		// Both alias and hash are required. A null for either fails with code 1001 before any
		// token lookup.
		if( hash == null || alias == null ) throw new CapiException( "Null parameters", 1001 );

		byte[] res = null;
		TokenSpi tkSpi;

		if( (tkSpi = Token.getTokenSpi( alias )) == null ) {
			throw new CapiException( "Token not initialized", 10003 );
		}
		else {
			// Locks on the token so one token performs one private-key operation at a time.
			synchronized( tkSpi ) {
				PrivateKey pvk = tkSpi.getPrivateKey( alias );
				// The hash is passed as is, with no DigestInfo wrapping, and is PKCS#1 type-1
				// padded through the "Sellatec" provider.
				res = Crypto.signWithKey( hash, pvk );
			}
		}

		return res;
	}

	/**
	 * Verify the signature with the given hash and certificate.
	 * 
	 * @param hash
	 *            the hash to be verified.
	 * @param signature
	 *            the signed message
	 * @param cert
	 *            the certificate associated with the private key
	 * @throws CapiException
	 *             if the verification fails.
	 */
	public void verify( byte[] hash, byte[] signature, byte[] cert ) throws CapiException {
		logger.debug( "verify" );

		if( hash == null || signature == null || cert == null ) throw new CapiException( "Null parameters",
			1001 );

		// The public key is taken from the certificate, and the signature is PKCS#1-decrypted with
		// BouncyCastle. The result must equal hash byte for byte, with no DigestInfo removed.
		Certificate c = new Certificate( cert );
		PublicKey pvk = c.getPublicKey();
		Cipher ci;
		byte[] dec;
		boolean ok = false;

		try {

			ci = Cipher.getInstance( "RSA/ECB/PKCS1Padding", ProvUtils.bcProvider );
			ci.init( Cipher.DECRYPT_MODE, pvk );

			dec = ci.doFinal( signature );

			if( Util.equalsBlock( dec, hash ) ) {
				ok = true;
			}
			else {
				// log failure nicely
				logger.debug( "failed verify without errors:" );
				logger.debug( "orig.hash: " + new String( Hex.encode( hash ) ) );
				logger.debug( "resulting: " + new String( Hex.encode( dec ) ) );
			}

		}
		catch( NoSuchAlgorithmException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Internal error", 1003 );
		}
		catch( NoSuchPaddingException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Internal error", 1003 );
		}
		catch( BadPaddingException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid signature", 3010 );
		}
		catch( IllegalBlockSizeException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid signature", 3010 );
		}
		catch( InvalidKeyException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid key format", 3000 );
		}
		catch( Exception e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid signature", 3010 );
		}

		if( !ok ) throw new CapiException( "Invalid signature", 3010 );

	}

	/**
	 * Calculate the hash of a message.
	 * 
	 * @param message
	 *            the message to be hashed.
	 * @param algorithm
	 *            the hash algorithm.
	 * @return the resulting hash
	 * @throws CapiException
	 *             if the hash calculation fails.
	 */
	public byte[] hash( byte[] message, String algorithm ) throws CapiException {
		logger.debug( "hash (byte[])" );
		if( message == null || algorithm == null ) throw new CapiException( "null params", 1001 );

		byte[] res = null;

		try {
			// The algorithm name is upper-cased, so "sha-1" and "SHA-1" resolve the same way
			// through BouncyCastle.
			MessageDigest digest = MessageDigest.getInstance( algorithm.toUpperCase(), ProvUtils.bcProvider );
			logger.debug( "hash getInstance OK for " + algorithm + ProvUtils.bcProvider );
			digest.update( message );
			res = digest.digest();
		}
		catch( NoSuchAlgorithmException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid algorithm", 3011 );
		}
		catch( Exception e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Internal error", 1003 );
		}

		return res;
	}

	/**
	 * Calculate the hash of a stream, using the default data buffer size.
	 * 
	 * @param inp
	 *            the stream of bytes to be hashed.
	 * @param algorithm
	 *            the hash algorithm.
	 * @return the resulting hash
	 * @throws CapiException
	 *             if the hash calculation fails.
	 */
	public byte[] hash( InputStream inp, String algorithm ) throws CapiException {

		// Uses 512-byte reads.
		return hash( inp, algorithm, 512 );

	}

	/**
	 * Calculate the hash of a stream, using a given size for data buffer size.
	 * 
	 * @param inp
	 *            the stream of bytes to be hashed.
	 * @param algorithm
	 *            the hash algorithm.
	 * @param bufferSize
	 *            the bufferSize
	 * @return the resulting hash
	 * @throws CapiException
	 *             if the hash calculation fails.
	 */
	public byte[] hash( InputStream inp, String algorithm, int bufferSize ) throws CapiException {
		logger.debug( "hash (inputstream block= " + bufferSize + ")" );
		if( inp == null || algorithm == null ) throw new CapiException( "null params", 1001 );

		byte[] res = null;

		try {
			MessageDigest digest = MessageDigest.getInstance( algorithm.toUpperCase(), ProvUtils.bcProvider );
			logger.debug( "hash getInstance OK for " + algorithm + ProvUtils.bcProvider );
			// A bufferSize of 0 makes every read return 0, which loops forever. A negative
			// bufferSize throws and is reported as error 1003.
			byte[] buf = new byte[bufferSize];
			int len = 0;
			while( (len = inp.read( buf )) != -1 ) {
				if( len == 0 ) continue;
				// Only full buffers are digested whole. A short read passes just its first len
				// bytes, whatever its position in the stream.
				if( len == buf.length ) {
					digest.update( buf );
				}
				else {
					logger.debug( "Crypto: hash last block read;len =" + len );
					byte[] last = new byte[len];
					System.arraycopy( buf, 0, last, 0, len );
					digest.update( last );
				}

			}
			// The stream is closed only on success. If it fails, it stays open.
			inp.close();
			res = digest.digest();
		}
		catch( NoSuchAlgorithmException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid algorithm", 3011 );
		}
		catch( Exception e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Internal error", 1003 );
		}

		return res;
	}

	/**
	 * Sign a message using the given private key. This is an internal function.
	 * 
	 * @param msg
	 *            the message to be signed.
	 * @param pvk
	 *            the private key.
	 * @return the signed message.
	 * @throws CapiException
	 *             if the signing fails.
	 */
	private static byte[] signWithKey( byte[] msg, PrivateKey pvk ) throws CapiException {
		byte[] res = null;
		Cipher ci;

		try {

			// Goes through the "Sellatec" provider so device keys reach SellatecRSACipher. That
			// class throws CapiError, an unchecked error, which is turned back into its
			// CapiException below.
			ci = Cipher.getInstance( "RSA/ECB/PKCS1Padding", "Sellatec" );
			ci.init( Cipher.ENCRYPT_MODE, pvk );

			res = ci.doFinal( msg );

		}
		catch( NoSuchAlgorithmException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Internal error", 1003 );
		}
		catch( NoSuchPaddingException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Internal error", 1003 );
		}
		catch( BadPaddingException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid signature", 3010 );
		}
		catch( IllegalBlockSizeException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid signature", 3010 );
		}
		catch( InvalidKeyException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid key format", 3000 );
		}
		catch( Exception e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiException( "Invalid signature", 3010 );
		}
		catch( CapiError e ) {
			logger.debug( e.getMessage(), e );
			throw e.getCapiException();
		}

		return res;
	}

}
