package it.sellatec.vol.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.util.encoders.Hex;

/**
 * Small helpers for digests, files, Base64 and distinguished names.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Reads the stream to its end and returns its digest as lower-case hex.
	 */
	public static String calculateDigest(final InputStream input, final String algorithm)
			throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		// The stream is read to its end but not closed; the caller owns it.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = input.read(buffer)) != -1)
			digest.update(buffer, 0, read);
		// Two hex digits per byte, e.g. 64 characters for SHA-256.
		return Hex.toHexString(digest.digest());
	}

	public static void copyFile(final File source, final File destination) throws IOException {
		copyFile(source, destination, false);
	}

	/**
	 * Copies source to destination; an existing destination is replaced only when overwrite is set.
	 */
	public static void copyFile(final File source, final File destination, final boolean overwrite) throws IOException {
		// Creates missing parent folders. A failure here shows up as an exception from Files.copy.
		if (destination.getParentFile() != null)
			destination.getParentFile().mkdirs();
		// Without overwrite an existing destination makes Files.copy throw
		// FileAlreadyExistsException.
		if (overwrite)
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(source.toPath(), destination.toPath());
	}

	public static byte[] base64Encode(final byte[] data) {
		// Returns the encoded bytes without line breaks, not a String.
		return Base64.getEncoder().encode(data);
	}

	/**
	 * The value of the CN attribute of a distinguished name, or the whole name when it has none.
	 */
	public static String retrieveCommonName(final String dn) {
		try {
			// getRdns lists the rightmost RDN first, so with several CN attributes the rightmost
			// one in the string wins.
			for (Rdn rdn : new LdapName(dn).getRdns())
				if (rdn.getType().equalsIgnoreCase("CN"))
					return rdn.getValue().toString();
		} catch (InvalidNameException e) {
			// not an RFC 2253 name: the whole string is returned
		}
		return dn;
	}

	/**
	 * The Java name of a digest algorithm given by its OID, such as "SHA256" for 2.16.840.1.101.3.4.2.1.
	 */
	public static String oidToHashAlgName(final String oid) {
		// A malformed OID throws IllegalArgumentException. An unknown but valid OID comes back as
		// its own dotted string.
		return new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(oid));
	}
}
