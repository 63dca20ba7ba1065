/*
 * Extracts raw RSA key numbers from DER-encoded keys and joins their big-endian bytes. A public
 * key yields the modulus and the public exponent; a private key also yields the private exponent.
 * The file and stream overloads only read all the bytes and pass them to the byte-array parser,
 * which walks the ASN.1 structure with Bouncy Castle and throws on unexpected shapes. The
 * public-key methods are static, while the private-key ones are instance methods and need an
 * object. The exactModule flag limits the modulus to 1024-bit or 2048-bit keys.
 */
package it.sellatec.ellips.capi.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;

public class PKCSComponents {
    public static byte[] getFromPublic(File file, boolean exactModule) throws IOException, Exception {
        byte[] buffer = null;
        FileInputStream fileInputStream = null;
        try {
            // The file is closed in the finally block even if parsing throws.
            fileInputStream = new FileInputStream(file);
            buffer = getFromPublic(fileInputStream, exactModule);
        } finally {
            if(fileInputStream != null){
                fileInputStream.close();
            }
        }
        return buffer;
    }

    public static byte[] getFromPublic(FileInputStream inputStream, boolean exactModule) throws IOException, Exception {
        byte[] buffer = null;
        ByteArrayOutputStream output = null;
        try {
            byte[] temp = new byte[4096];
            int bytesRead;

            output = new ByteArrayOutputStream();

            // The whole stream is read in 4096-byte chunks until end of stream; the caller's
            // stream is left open.
            while ((bytesRead = inputStream.read(temp)) != -1) {
                output.write(temp, 0, bytesRead);
            }

            byte[] keyBytes = output.toByteArray();
            buffer = getFromPublic(keyBytes, exactModule);
        } finally {
            if (output != null) {
                output.close();
            }
        }
        return buffer;
    }

    public static byte[] getFromPublic(byte[] keyBytes, boolean exactModule) throws IOException, Exception {
        // Only the first DER object is read, and any trailing bytes are ignored.
        ASN1InputStream ais = new ASN1InputStream(keyBytes);
        ASN1Primitive asn1Primitive = ais.readObject();
        if (asn1Primitive == null) {
            throw new Exception("unable to parse the input");
        }
        ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(asn1Primitive);
        if (asn1Sequence == null) {
            throw new Exception("unable to parse the input");
        }
        // A SubjectPublicKeyInfo has two elements: the algorithm identifier sequence and the key
        // bit string.
        if (asn1Sequence.size() != 2) {
            throw new Exception("invalid input: unexpected size of " + asn1Sequence.size());
        }
        ASN1Encodable publicKeyBlock = asn1Sequence.getObjectAt(0);
        // The OID check applies only when the first element is a sequence whose first item is an
        // object identifier, and that identifier must be rsaEncryption.
        if (publicKeyBlock.toASN1Primitive() instanceof ASN1Sequence) {
            ASN1Sequence publicKeyBlockSeq = ASN1Sequence.getInstance(publicKeyBlock);
            ASN1Encodable publicKeySecond = publicKeyBlockSeq.getObjectAt(0);
            if (publicKeySecond instanceof ASN1ObjectIdentifier) {
                ASN1ObjectIdentifier objectIdentifier = (ASN1ObjectIdentifier) publicKeySecond;
                if (objectIdentifier.getId().compareToIgnoreCase("1.2.840.113549.1.1.1") != 0) {
                    throw new Exception("invalid input: unexpected OID, " + objectIdentifier.getId());
                }
            }
        }
        ByteArrayOutputStream output = null;
        try {
            byte[] modulu = null;
            byte[] exponent = null;
            ASN1Encodable publicKeyBlockSeq2 = asn1Sequence.getObjectAt(1);
            // If the second element is not a bit string, the method returns null rather than
            // throwing.
            if (publicKeyBlockSeq2.toASN1Primitive() instanceof DERBitString) {
                DERBitString derBitString = (DERBitString) publicKeyBlockSeq2.toASN1Primitive();
                byte[] derBitStringOctets = derBitString.getBytes();
                ASN1InputStream ais2 = new ASN1InputStream(derBitStringOctets);
                // The bytes of the bit string hold a second DER structure, the RSAPublicKey
                // sequence of modulus followed by public exponent.
                ASN1Sequence octetSeq = ASN1Sequence.getInstance(ais2.readObject());
                ASN1Encodable asn1IntegerFirst = octetSeq.getObjectAt(0);
                if (asn1IntegerFirst.toASN1Primitive() instanceof ASN1Integer) {
                    ASN1Integer integer = (ASN1Integer) asn1IntegerFirst.toASN1Primitive();
                    // toByteArray gives the two's-complement form, which adds a leading zero byte
                    // when the top bit is set. A 1024-bit modulus therefore takes 129 bytes and a
                    // 2048-bit one takes 257, the two lengths exactModule accepts.
                    modulu = integer.getValue().toByteArray();
                    if(exactModule && (modulu.length != 129 && modulu.length != 257)){
                        throw new Exception("invalid input: module size is " + modulu.length);
                    }
                }
                ASN1Encodable asn1IntegerSecond = octetSeq.getObjectAt(1);
                if (asn1IntegerSecond.toASN1Primitive() instanceof ASN1Integer) {
                    ASN1Integer integer = (ASN1Integer) asn1IntegerSecond.toASN1Primitive();
                    exponent = integer.getValue().toByteArray();
                }
                if (modulu == null || exponent == null) {
                    throw new Exception("some data no found");
                }
                output = new ByteArrayOutputStream();
                // The parts are joined with no length prefix, so callers must know the modulus
                // length to split them. A 2048-bit key with exponent 65537 gives 257 + 3 = 260
                // bytes.
                output.write(modulu);
                output.write(exponent);
                return output.toByteArray();
            }
            return null;
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    public byte[] getFromPrivate(File file, boolean exactModule) throws IOException, Exception {
		byte[] buffer = null;
		FileInputStream fileInputStream = null;
		try{
			fileInputStream = new FileInputStream(file);
			buffer = getFromPrivate(fileInputStream, exactModule);
		} finally {
			if(fileInputStream != null){
				fileInputStream.close();
			}
		}
		return buffer;
	}
	
	public byte[] getFromPrivate(FileInputStream inputStream, boolean exactModule) throws IOException, Exception {
		byte[] buffer = null;
		ByteArrayOutputStream output = null;
		try {
			byte[] temp = new byte[4096];
			int bytesRead;

			output = new ByteArrayOutputStream();

			// Reads the whole stream in the same way as the public-key overload, leaving the
			// caller's stream open.
			while ((bytesRead = inputStream.read(temp)) != -1) {
				output.write(temp, 0, bytesRead);
			}

			byte[] keyBytes = output.toByteArray();
			buffer = getFromPrivate(keyBytes, exactModule);
		} finally {
			if(output != null){
				output.close();
			}
		}
		return buffer;
	}
	
	public byte[] getFromPrivate(byte[] keyBytes, boolean exactModule) throws IOException, Exception {
		ASN1InputStream ais = new ASN1InputStream(keyBytes);
		ASN1Primitive asn1Primitive = ais.readObject();
		if(asn1Primitive == null){
			throw new Exception("unable to parse the input");
		}
		ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(asn1Primitive);
		if(asn1Sequence == null){
			throw new Exception("unable to parse the input");
		}
		// A PKCS#8 PrivateKeyInfo is expected with exactly three elements (version, algorithm
		// identifier and private-key octet string), so one carrying optional attributes is
		// rejected.
		if(asn1Sequence.size() != 3){
			throw new Exception("invalid input: unexpected size of " + asn1Sequence.size());
		}
		
		ASN1Encodable privateKeyBlock = asn1Sequence.getObjectAt(2);
		byte[] modulu = null;
		byte[] exponent = null;
		byte[] privateExponent = null;
		// When the third element is not an octet string, all three parts stay null and the check
		// below throws.
		if(privateKeyBlock.toASN1Primitive() instanceof DEROctetString){
			DEROctetString derOctets = (DEROctetString) privateKeyBlock.toASN1Primitive();
			byte[] derBitStringOctets = derOctets.getOctets();
			ASN1InputStream ais2 = new ASN1InputStream(derBitStringOctets);
			ASN1Sequence bitSeq = ASN1Sequence.getInstance(ais2.readObject());
			// The octets hold an RSAPrivateKey sequence. For a two-prime key it has nine integers:
			// version, modulus, public exponent, private exponent, the two primes, two CRT
			// exponents and the coefficient. Only items 1 to 3 are used.
			if(bitSeq.size() != 9){
				throw new Exception("invalid input: unexpected size of " + asn1Sequence.size());
			}
			
			ASN1Encodable asn1IntegerSecond = bitSeq.getObjectAt(1);
			if (asn1IntegerSecond.toASN1Primitive() instanceof ASN1Integer) {
				ASN1Integer integer = (ASN1Integer) asn1IntegerSecond.toASN1Primitive();
				modulu = integer.getValue().toByteArray();
				if(exactModule && (modulu.length != 129 && modulu.length != 257)){
					throw new Exception("invalid input: module size is " + modulu.length);
				}
			}
			
			ASN1Encodable asn1IntegerThird = bitSeq.getObjectAt(2);
			if(asn1IntegerThird.toASN1Primitive() instanceof ASN1Integer){
				ASN1Integer integer = (ASN1Integer) asn1IntegerThird.toASN1Primitive();
				exponent = integer.getValue().toByteArray();
			}
			
			ASN1Encodable asn1IntegerFourth = bitSeq.getObjectAt(3);
			if (asn1IntegerFourth.toASN1Primitive() instanceof ASN1Integer) {
				ASN1Integer integer = (ASN1Integer) asn1IntegerFourth.toASN1Primitive();
				privateExponent = integer.getValue().toByteArray();
				if(exactModule && (modulu.length != 129 && modulu.length != 257)){
					throw new Exception("invalid input: module size is " + modulu.length);
				}
			}
		}
		// A part that is missing, or that was not an ASN1Integer, ends here with an exception.
		if (modulu == null || exponent == null || privateExponent == null) {
			throw new Exception("some data no found");
		}
		ByteArrayOutputStream output = null;
		try{
			output = new ByteArrayOutputStream();
			// The output holds the modulus, public exponent and private exponent back to back,
			// with no separators.
			output.write(modulu);
			output.write(exponent);
			output.write(privateExponent);
			return output.toByteArray();
		} finally{
			if(output != null){
				output.close();
			}
		}
	}
}
