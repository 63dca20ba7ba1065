/*
 * Implements an RSA cipher provider class on top of BouncyCastle's CipherSpi, sending each
 * operation either to BouncyCastle or to a hardware device reached through the private key's
 * crypto device. The backend field is the shared state: it starts at 0, engineInit sets it from
 * the key type, and every engine method then branches on it. Mode and padding calls made before
 * init are forwarded to BouncyCastle. On the device path, engineDoFinal copies the input and calls
 * doSign or doDecrypt with a numeric mode code; the raw X.509 codes are used only when the
 * NOPADDING subclass has set its flags. Device failures leave as the unchecked CapiError, which
 * Crypto.signWithKey turns back into a CapiException.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.statistics.util.StatisticKeyEnum;
import zalmeno.statistics.util.StatisticsInfoUtils;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;
import org.slf4j.Logger;

/**
 * An instance holds per-operation state (backend, opMode, privateKey, alias), so engineInit must
 * run before engineDoFinal, or engineDoFinal throws "Use not allowed."
 */
public class SellatecRSACipher extends CipherSpi {
	private static Logger logger = EllipsLoggerFactory.getLogger( Constants.CAPI_LOGGER_NAME );
	
	/**
	 * Values 1 and 2 equal Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE, so engineDoFinal can
	 * compare the opmode from Cipher.init against them directly.
	 */
	public static final int ENCRYPT_MODE = 1;

	public static final int DECRYPT_MODE = 2;
    
    /**
     * Codes 3 and 4 go to the device in place of 1 and 2 when the matching raw X.509 flag is true.
     */
    public static final int ENCRYPT_MODE_RSA_X_509 = 3;

    public static final int DECRYPT_MODE_RSA_X_509 = 4;
    
    /**
     * These flags are set only by the set_ methods, are read only by the device sign and decrypt
     * paths, and are never cleared in this class.
     */
    public boolean isENCRYPT_MODE_RSA_X_509 = false;
    
    public boolean isDECRYPT_MODE_RSA_X_509 = false;

	/**
	 * Stored by engineInit; engineDoFinal treats every value other than ENCRYPT_MODE, not only
	 * DECRYPT_MODE, as a device decrypt.
	 */
	private int opMode;

	// 0 = not initialized, 1 = device, 2 = BouncyCastle
	private short backend = 0;

	/**
	 * Holds the device key's alias for doSign and doDecrypt; it is reset to null when init selects
	 * BouncyCastle.
	 */
	private String alias = null;

	/**
	 * backend starts at 0, so engineSetMode and engineSetPadding calls made before init reach
	 * BouncyCastle's RSAEngine-backed state.
	 */
	SellatecRSACipher() {
		super(new RSAEngine());
		logger.debug("constructor OK");
		backend = 0;
	}
	
	/**
	 * Sets BouncyCastle padding to none while backend is still 0, and sets both raw flags, so
	 * device calls use codes 3 and 4; the checked padding exception is wrapped because the
	 * constructor declares none.
	 */
	public static class SellatecRSACipherNOPADDING  extends SellatecRSACipher {
	    
	    public SellatecRSACipherNOPADDING() {
            try {
                super.engineSetPadding( "NOPADDING" );
                super.set_RSA_X_509_EncryptMode();
                super.set_RSA_X_509_DecryptMode();
            }
            catch( NoSuchPaddingException e ) {
                throw new RuntimeException( e );
            }
	    }
	}
	
    /**
     * Leaves both raw flags false, so device calls from this variant use codes 1 and 2.
     */
    public static class SellatecRSACipherPKCS1PADDING  extends SellatecRSACipher {
        
        public SellatecRSACipherPKCS1PADDING() {
            try {
                super.engineSetPadding( "PKCS1PADDING" );
            }
            catch( NoSuchPaddingException e ) {
                throw new RuntimeException( e );
            }
        }
    }

	@Override
	public void engineSetMode( String mode ) throws NoSuchAlgorithmException {
		// On the device backend the mode is only logged; the device receives only the numeric
		// codes.
		switch( backend ) {
			case 0: // not initialized
				logger.debug( "engineSetMode: " + mode );
				// falls through to BouncyCastle
			case 2: // BouncyCastle
				logger.debug( "engineSetMode BouncyCastle  :" + mode );
				super.engineSetMode( mode );
				break;
			case 1: // device
				logger.debug( "engineSetMode device: " + mode );
				break;
		}
	}

	@Override
	public void engineSetPadding( String padding ) throws NoSuchPaddingException {
		// On the device backend the padding is only logged; the device path's behaviour is chosen
		// by the raw flags, not here.
		switch( backend ) {
			case 0: // not initialized
				logger.debug( "engineSetPadding: " + padding );
				// falls through to BouncyCastle
			case 2: // BouncyCastle
				logger.debug( "engineSetPadding BouncyCastle: " + padding );
				super.engineSetPadding( padding );
				break;
			case 1: // device
				logger.debug( "engineSetPadding device: " + padding );
				break;
		}
	}

	/**
	 * Parameters are dropped; BouncyCastle is always initialised with null parameters.
	 */
	@Override
	public void engineInit( int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random ) throws InvalidKeyException {
		logger.debug( "engineInit AlgParSpec" );
		engineInit( opmode, key, random );
	}

	public void engineInit( int opmode, Key key, AlgorithmParameters params, SecureRandom random ) throws InvalidKeyException {
		logger.debug( "engineInit AlgParamet" );
		engineInit( opmode, key, random );
	}

	/**
	 * A key type check picks the backend: an Sellatec_PrivateKey selects the device (1), and any
	 * other key selects BouncyCastle (2). After this, backend is never 0, so the final case 0
	 * cannot be reached from here.
	 */
	public void engineInit( int opmode, Key key, SecureRandom random ) throws InvalidKeyException {
		logger.debug( "engineInit check?" );
		// Recorded before the key check, so a failed init still overwrites the previous mode.
		this.opMode = opmode;
		try {
			if( key instanceof Sellatec_PrivateKey ) {

				logger.debug( "engineInit is act_privatekey" );

				backend = 1;

				privateKey = (Sellatec_PrivateKey) key;
				alias = privateKey.getAlias();
			}
			else {
				logger.debug( "engineInit is NOT act_privatekey" );
				backend = 2;

				// ...and set values
				alias = null;
			}
		}
		catch( Exception e ) {
			// Any exception from the cast or getAlias is reported as InvalidKeyException, the only
			// checked type this method declares.
			logger.debug( e.getMessage(), e );
			throw new InvalidKeyException( "Unable to init RSA key: " + e.toString() );
		}

		switch( backend ) {
			case 2: // BouncyCastle

				// call BouncyCastle
				logger.debug( "call BouncyCastle engineInit" );
				logger.debug( "opmode " + opmode );
				if( key instanceof PublicKey ) logger.debug( "key is public" );
				else logger.debug( "key is private" );

				try {
					// The cast to AlgorithmParameterSpec selects that overload; BouncyCastle
					// checks the key here, so a bad non-device key fails at init rather than at
					// doFinal.
					super.engineInit( opmode, key, (AlgorithmParameterSpec) null, random );
				}
				catch( InvalidAlgorithmParameterException e ) {
					logger.debug( e.getMessage(), e );
					throw new InvalidKeyException( "InvalidAlgorithmParameterException: " + e.toString() );
				}

				logger.debug( "BouncyCastle engineInit checked" );
				break;

			// Nothing is checked for device keys at init; the key is first used in engineDoFinal.
			case 1: // device
				break;

			case 0: // not initialized
				throw new InvalidKeyException( "Invalid use device." );
		}
	}

	@Override
	public byte[] engineUpdate( byte[] input, int offset, int len ) {
		byte[] result;
		// Backends 0 and 2 both go to BouncyCastle; the device has no incremental path, so all
		// device input must arrive in a single doFinal call.
		if( backend != 1 ) {
			logger.debug( "engineUpdate call BouncyCastle" );
			result = super.engineUpdate( input, offset, len );
		}
		else {
			throw new RuntimeException( "Method not supported." );
		}
		return result;
	}

	@Override
	public int engineUpdate( byte[] input, int offset, int len, byte[] output, int outputOffset ) {
		int result;
		if( backend != 1 ) {
			logger.debug( "engineUpdate call BouncyCastle" );
			result = super.engineUpdate( input, offset, len, output, outputOffset );
		}
		else {
			throw new RuntimeException( "Method not supported." );
		}
		return result;
	}

	@Override
	public int engineGetBlockSize() {
		int bs;
		if( backend != 1 ) {
			logger.debug( "engineGetBlockSize call BouncyCastle" );
			bs = super.engineGetBlockSize();
		}
		else {
			throw new RuntimeException( "Method not supported." );
		}
		return bs;
	}

	@Override
	public byte[] engineGetIV() {
		byte[] iv;
		if( backend != 1 ) {
			logger.debug( "engineGetIV call BouncyCastle" );
			iv = super.engineGetIV();
		}
		else {
			throw new RuntimeException( "Method not supported." );
		}
		return iv;
	}

	@Override
	public int engineGetOutputSize( int len ) {
		int os;
		if( backend != 1 ) {
			logger.debug( "engineGetOutputSize: BouncyCastle " );
			os = super.engineGetOutputSize( len );
		}
		else {
			// The device branch computes no size and reports 0.
			os = 0;
		}
		return os;
	}

	@Override
	public byte[] engineDoFinal( byte[] input, int inpOffset, int inpLen ) throws BadPaddingException, IllegalBlockSizeException {
		byte[] result;
		if( backend == 2 ) {
			logger.debug( "engineDoFinal: BouncyCastle inpLen=" + inpLen );

			result = super.engineDoFinal( input, inpOffset, inpLen );
		}
		else {
			// backend 0 means engineInit never ran, so this refuses to run.
			if( backend != 1 ) throw new RuntimeException( "Use not allowed." );

			// Copies just the requested slice: with offset 2 and inpLen 20 on a 64-byte array, the
			// device gets a 20-byte array of bytes 2 through 21.
			byte[] inBuf = new byte[inpLen];
			System.arraycopy( input, inpOffset, inBuf, 0, inpLen );

			logger.debug( "engineDoFinal: device: MODE: " + opMode );
			if( opMode == ENCRYPT_MODE ) {
				result = signWithDevice( inBuf, ENCRYPT_MODE );
			}
			else {
				result = decryptWithDevice( inBuf, DECRYPT_MODE );
			}
		}
		return result;
	}

	@Override
	public int engineDoFinal( byte[] input, int inpOffset, int inpLen, byte[] output, int outOffset ) throws BadPaddingException, IllegalBlockSizeException,
		ShortBufferException {
		int result;
		if( backend == 2 ) {
			logger.debug( "engineDoFinal-2: BouncyCastle" );
			result = super.engineDoFinal( input, inpOffset, inpLen, output, outOffset );
		}
		else {
			if( backend != 1 ) throw new RuntimeException( "Use not allowed." );

			logger.debug( "engineDoFinal-2" );
			// Reuses the array-returning form, then copies; if output cannot hold the result from
			// outOffset, the arraycopy failure is reported as IllegalBlockSizeException.
			byte[] res = engineDoFinal( input, inpOffset, inpLen );
			try {
				System.arraycopy( res, 0, output, outOffset, res.length );
			}
			catch( Exception e ) {
				logger.debug( e.getMessage(), e );
				throw new IllegalBlockSizeException( "Buffer to short to hold result." );
			}
			result = res.length;
		}
		return result;
	}

	@Override
	public AlgorithmParameters engineGetParameters() {
		// No parameters are reported for either backend.
		return null;
	}

	public AlgorithmParameters getParameters() {
		throw new RuntimeException( "Method not supported." );
	}

    public void set_RSA_X_509_EncryptMode() {
        isENCRYPT_MODE_RSA_X_509 = true;  
    }

    public void set_RSA_X_509_DecryptMode() {
        isDECRYPT_MODE_RSA_X_509 = true;
    }
    
	/**
	 * Assigned only in engineInit's device branch and read only by the device sign and decrypt
	 * methods.
	 */
	private Sellatec_PrivateKey privateKey = null;

	private byte[] signWithDevice( byte[] hash, int mode ) {
		logger.debug( "[encrypt] hash.length " + hash.length );

		logger.debug( "[encrypt] theProv?" );

		// The lookup result is only logged; the cast throws ClassCastException if a different
		// provider class is registered under "Sellatec".
		SellatecProvider theProv = (SellatecProvider) Security.getProvider( "Sellatec" );
		logger.debug( "[encrypt] theProv = " + theProv );

		byte[] result;

		logger.debug( "engineSign: Sellatec_RSACipher" );
		// Timing starts before the try and ends in finally, so a sign that throws is still
		// measured.
		StatisticsInfoUtils.start( StatisticKeyEnum.SIGN_TIME );
		
		try {
			logger.debug( "[encrypt] theProv.doSign ?" );
			if (isENCRYPT_MODE_RSA_X_509)
			{
			    result = privateKey.getCryptoDev().doSign( hash, alias, ENCRYPT_MODE_RSA_X_509, null );
			}
			else 
		    {
		        result = privateKey.getCryptoDev().doSign( hash, alias, ENCRYPT_MODE, null );
		    }
		    
			logger.debug( "[encrypt] theProv.doSign ok" );

		}
		catch( CapiException e ) {
			logger.debug( e.getMessage(), e );
			// engineDoFinal cannot declare the checked CapiException, so it is wrapped in the
			// unchecked CapiError, which Crypto.signWithKey unwraps.
			throw new CapiError( e );
		}
		finally {
			StatisticsInfoUtils.end( StatisticKeyEnum.SIGN_TIME );
		}
		// A null result from the device counts as a failed signature, code 3003.
		if( result == null ) throw new CapiError( "Invalid signature", 3003 );

		return result;
	}

	private byte[] decryptWithDevice( byte[] signature, int mode ) {
		logger.debug( "[decrypt] signature.length " + signature.length );

		SellatecProvider theProv = (SellatecProvider) Security.getProvider( "Sellatec" );
		logger.debug( "[decrypt] theProv = " + theProv );

		logger.debug( "[decrypt] mode = " + DECRYPT_MODE );

		byte[] result;

		try {
			logger.debug( "[decrypt] theProv.doDecrypt ?" );
            // The raw flag picks code 4 over the plain decrypt code 2.
            if (isDECRYPT_MODE_RSA_X_509)
            {
                result = privateKey.getCryptoDev().doDecrypt( signature, alias, DECRYPT_MODE_RSA_X_509 );
            }
            else
            {
                result = privateKey.getCryptoDev().doDecrypt( signature, alias, DECRYPT_MODE );
            }
			logger.debug( "[decrypt] theProv.doDecrypt ok" );
		}
		catch( CapiException e ) {
			logger.debug( e.getMessage(), e );
			throw new CapiError( e );
		}
		// A null result counts as a failed decryption, code 3103.
		if( result == null ) throw new CapiError( "Invalid decryption", 3103 );

		logger.debug( "[decrypt] hash.length " + result.length );
		return result;
	}

	/**
	 * Returns the RSA modulus length in bits, so a 2048-bit modulus gives 2048; a device key must
	 * supply an RSAPublicKey through getPublicInfo, otherwise IllegalArgumentException.
	 */
	protected int engineGetKeySize( Key key )
    {
        // device keys: the size comes from the associated public key
        if (key instanceof Sellatec_PrivateKey )
        {
            Sellatec_PrivateKey pk = (Sellatec_PrivateKey)key;
            PublicKey pubKey = pk.getPublicInfo();
            if (pubKey != null && pubKey instanceof RSAPublicKey )
            {
                RSAPublicKey rKey = (RSAPublicKey)pubKey;
                return rKey.getModulus().bitLength();
            } 
            else 
            {
                throw new IllegalArgumentException("Sellatec_PrivateKey does not hava an RSAPublicKey! : " + ((pubKey==null) ? "null" : pubKey.getClass().getName() ));
            }

        }
        else if( key instanceof RSAPrivateKey )
        {
            RSAPrivateKey rKey = (RSAPrivateKey)key;
            
            return rKey.getModulus().bitLength();
        }
        else if( key instanceof RSAPublicKey )
        {
            RSAPublicKey rKey = (RSAPublicKey)key;
            
            return rKey.getModulus().bitLength();
        }

        // Reached by any key that is neither a device key nor an RSA private or public key.
        throw new IllegalArgumentException("not an RSA key!");
    }

}
