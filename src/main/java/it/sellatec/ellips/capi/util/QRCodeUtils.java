/*
 * Renders text as a QR code image with ZXing. Optionally the text is first encrypted with AES-256
 * in CBC mode and the ciphertext Base64-encoded so it fits a text QR payload. Every failure is
 * rethrown as a CapiException with code 1003.
 */
package it.sellatec.ellips.capi.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.image.BufferedImage;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

public class QRCodeUtils {
	
	public static BufferedImage generateQRCode(String contents, int width, int height) throws CapiException {
		BufferedImage bufImage = null;
		try {
			QRCodeWriter writer = new QRCodeWriter();
			BitMatrix bitMatrix = writer.encode(contents, BarcodeFormat.QR_CODE, width, height);
			bufImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), 1003);
		}
		return bufImage;
	}
	
	public static BufferedImage generateQRCodeWithEncryptedContents(String contents, int width, int height, byte[] key,
			byte[] iv) throws CapiException {
		// A 32-byte key selects AES-256, and a 16-byte IV matches the AES block size that CBC
		// needs.
		if (key == null || key.length != 32) {
			throw new CapiException("Wrong key size", 1003);
		}
		if (iv == null || iv.length != 16) {
			throw new CapiException("Wrong initialization vector size", 1003);
		}
		// Only the ciphertext goes into the code, so a reader needs the same key and IV to decrypt
		// it.
		String encryptedContents = encryptWithAes(contents, key, iv);
		return generateQRCode(encryptedContents, width, height);
	}

	private static String encryptWithAes(String contents, byte[] key, byte[] iv) throws CapiException {
		try {
			// PaddedBufferedBlockCipher pads with PKCS7 by default, so the ciphertext is always a
			// whole number of 16-byte blocks.
			PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
			CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);
			aes.init(true, ivAndKey);
			// getBytes uses the platform default charset, so non-ASCII text may encode differently
			// from one machine to another.
			byte[] input = contents.getBytes();
			byte[] output = new byte[aes.getOutputSize(input.length)];
			int bytesWrittenOut = aes.processBytes(input, 0, input.length, output, 0);
			int cnt = aes.doFinal(output, bytesWrittenOut);
			// getOutputSize can overestimate, so the copy trims to the bytes actually written. For
			// example, 20 bytes of text give 32 bytes of ciphertext and a 44-character Base64
			// string.
			byte[] cipherText = new byte[bytesWrittenOut + cnt];
			System.arraycopy(output, 0, cipherText, 0, cipherText.length);
			return Base64.toBase64String(cipherText);
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), 1003);
		}
	}

}
