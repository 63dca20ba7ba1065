/*
 * Builds a JCA provider named "Sellatec" by filling its property table with keys such as
 * "Signature.X", "Cipher.X" or "MessageDigest.X" mapped to implementation class names, and
 * "Alg.Alias.…" keys mapped to other algorithm names. When getInstance is called with this
 * provider, the JCA framework looks up those keys and loads the named class reflectively. Most
 * entries go through put, which silently replaces an existing value. Only the SHA3 digest OID
 * entries at the end go through addOidEntry and addEntry, which reject a key that is already
 * present.
 */
package it.sellatec.ellips.capi.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * JCA provider that registers this package's RSA, PSS and ECDSA signatures, RSA ciphers and key
 * store, plus Bouncy Castle digests, under the name "Sellatec".
 */
public class SellatecProvider extends Provider {
	/**
	 * Name that Security.getProvider and the getInstance(algorithm, providerName) overloads must
	 * be given to select this provider.
	 */
	public final static String NAME = "Sellatec";
	public final static String NAME_LONG = NAME + " Security Provider 1.0";

	public SellatecProvider() {
		// Passes the name, the version number 1.0 reported by getVersion, and NAME_LONG as the
		// info string.
		super(NAME, 1.0, NAME_LONG);

		// Runs the registrations inside doPrivileged so that, under a security manager, the
		// provider's own permissions apply to the property puts rather than the caller's.
		AccessController.doPrivileged(new PrivilegedAction() {
			
			public Object run() {
				// Selected with KeyStore.getInstance("SellatecKeyStore", provider).
				put("KeyStore.SellatecKeyStore",
						"it.sellatec.ellips.capi.provider.SellatecKeyStore");

				put("Cipher.RSA", "it.sellatec.ellips.capi.provider.SellatecRSACipher$SellatecRSACipherNOPADDING");

				put("Signature.RSASSA-PSS","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$PSSwithRSA");
				
				put("Signature.RAWRSASSA-PSS","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$nonePSS");
				
				put("Alg.Alias.Signature.RAWRSA","RSA");
				put("Alg.Alias.Signature.NONEWITHRSA","RSA");
				// Alias entries hold a target algorithm name, not a class, and the lookup follows
				// that name to its own entry; for example, "NONEWITHRSAPSS" resolves to
				// RAWRSASSA-PSS and so to PSSSignatureSpi$nonePSS.
				put("Alg.Alias.Signature.RAWRSAPSS","RAWRSASSA-PSS");
				put("Alg.Alias.Signature.NONEWITHRSAPSS","RAWRSASSA-PSS");
				put("Alg.Alias.Signature.NONEWITHRSASSA-PSS","RAWRSASSA-PSS");
				put("Alg.Alias.Signature.NONEWITHRSAANDMGF1","RAWRSASSA-PSS");
				put("Alg.Alias.Signature.RSAPSS","RSASSA-PSS");
				
				
				put("Signature.SHA224WITHRSAANDMGF1","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$SHA224withRSA");
				put("Signature.SHA256WITHRSAANDMGF1","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$SHA256withRSA");
				put("Signature.SHA384WITHRSAANDMGF1","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$SHA384withRSA");
				put("Signature.SHA512WITHRSAANDMGF1","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$SHA512withRSA");
				
				// The same PSS mapping for the four SHA3 digest sizes.
				put("Signature.SHA3-224WITHRSAANDMGF1","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$SHA3_224withRSA");
				put("Signature.SHA3-256WITHRSAANDMGF1","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$SHA3_256withRSA");
				put("Signature.SHA3-384WITHRSAANDMGF1","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$SHA3_384withRSA");
				put("Signature.SHA3-512WITHRSAANDMGF1","it.sellatec.ellips.capi.rsa.PSSSignatureSpi$SHA3_512withRSA");

				// RSA ciphers
				put("Cipher.RSA/RAW", "it.sellatec.ellips.capi.provider.SellatecRSACipher$SellatecRSACipherNOPADDING");
				put("Cipher.RSA/ECB/PKCS1Padding", "it.sellatec.ellips.capi.provider.SellatecRSACipher$SellatecRSACipherPKCS1PADDING");
				put("Cipher.RSA/PKCS1", "it.sellatec.ellips.capi.provider.SellatecRSACipher$SellatecRSACipherPKCS1PADDING");
				// The key joins "Cipher." with the OID's dotted string form, so a lookup by that
				// numeric identifier finds the PKCS#1-padding class.
				put("Cipher." + PKCSObjectIdentifiers.rsaEncryption,"it.sellatec.ellips.capi.provider.SellatecRSACipher$SellatecRSACipherPKCS1PADDING");
				put("Cipher." + X509ObjectIdentifiers.id_ea_rsa,"it.sellatec.ellips.capi.provider.SellatecRSACipher$SellatecRSACipherPKCS1PADDING");
				
	    // Each spelling is registered as its own Signature entry rather than as an alias, and all
	    // of them point to the same SHA1RSASignature class.
	    put("Signature.SHA/RSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
	    put("Signature.SHA1/RSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
	    put("Signature.SHA1withRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
	    put("Signature.SHAwithRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
	    put("Signature.SHA1WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
	   
	    
	    // These keys put a numeric digest identifier in front of "WITHRSA" and map it to the
	    // matching digest's signature class.
	    put("Signature.1.3.14.3.2.26WITHRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
	    put("Signature.2.16.840.1.101.3.4.2.1WITHRSA", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");

	    put("1.2.840.113549.1.1.1with1.3.14.3.2.26", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
	    put("1.3.14.3.2.26WITHRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
	    
	    put("Signature.SHA224withRSA", "it.sellatec.ellips.capi.rsa.SHA224RSASignature");
	    put("Signature.SHA224WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA224RSASignature");
	    
	    put("Signature.SHA256withRSA", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
	    put("Signature.SHA256WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
	    
	    put("1.2.840.113549.1.1.1with2.16.840.1.101.3.4.2.1", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
	    put("2.16.840.1.101.3.4.2.1WITHRSA", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
	    
	    // Alg.Alias.OID entries map a dotted OID to the algorithm name given as the value.
	    put("Alg.Alias.OID.1.2.840.113549.1.1.11", "SHA256WITHRSAENCRYPTION");
	    put("Alg.Alias.OID.1.2.840.113549.1.1.1", "RSAENCRYPTION");
	    
	    put("Signature.SHA384withRSA", "it.sellatec.ellips.capi.rsa.SHA384RSASignature");
	    put("Signature.SHA384WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA384RSASignature");
	    
	    put("Signature.SHA512withRSA", "it.sellatec.ellips.capi.rsa.SHA512RSASignature");
	    put("Signature.SHA512WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA512RSASignature");
	    
	    put("Signature.SHA3-224withRSA", "it.sellatec.ellips.capi.rsa.SHA3B224RSASignature");
	    put("Signature.SHA3-224WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B224RSASignature");
	    
	    put("Signature.SHA3-256withRSA", "it.sellatec.ellips.capi.rsa.SHA3B256RSASignature");
	    put("Signature.SHA3-256WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B256RSASignature");
	    
	    put("Signature.SHA3-384withRSA", "it.sellatec.ellips.capi.rsa.SHA3B384RSASignature");
	    put("Signature.SHA3-384WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B384RSASignature");
	    
	    put("Signature.SHA3-512withRSA", "it.sellatec.ellips.capi.rsa.SHA3B512RSASignature");
	    put("Signature.SHA3-512WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B512RSASignature");
	    
	    
	    
	    //
	    // ECDSA signers
	    //
	    put("Signature.ECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA");

	    // The digest-free ECDSA variant, as distinct from "ECDSA" itself, which the aliases below
	    // treat as SHA-1 ECDSA.
	    put("Signature.NONEwithECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSAnone");
	    // Every SHA-1 ECDSA spelling here is an alias of "ECDSA" and therefore reaches
	    // SellatecECDSA$ecDSA.
	    put("Alg.Alias.Signature.SHA1withECDSA", "ECDSA");
	    put("Alg.Alias.Signature.ECDSAwithSHA1", "ECDSA");
	    put("Alg.Alias.Signature.SHA1WITHECDSA", "ECDSA");
	    put("Alg.Alias.Signature.ECDSAWITHSHA1", "ECDSA");
	    put("Alg.Alias.Signature.SHA1WithECDSA", "ECDSA");
	    put("Alg.Alias.Signature.ECDSAWithSHA1", "ECDSA");
	    // OID-based aliases work the same way, with the key built from the dotted identifier of
	    // the constant.
	    put("Alg.Alias.Signature." + X9ObjectIdentifiers.ecdsa_with_SHA1, "ECDSA"); // 1.2.840.10045.4.1
	    put("Alg.Alias.Signature." + TeleTrusTObjectIdentifiers.ecSignWithSha1, "ECDSA"); 
	    
	    put("Signature.NONEwithECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSAnone");
	    // ECDDSA maps to SellatecECDSA$ecDetDSA, a class separate from the other ECDSA variants.
	    put("Signature.ECDDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDetDSA");
	    
	    put("Signature.SHA224withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA224");

	    put("Signature.SHA256withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA256");
 
	    put("Signature.SHA384withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA384");

	    put("Signature.SHA512withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA512");
	    
	    put("Signature.SHA3-224withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_224");
	    // Each SHA3 ECDSA class is reachable both by name and by the NIST OID string on the next
	    // key.
	    put("Signature." + NISTObjectIdentifiers.id_ecdsa_with_sha3_224, "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_224");  // 2.16.840.1.101.3.4.3.9
	    
	    put("Signature.SHA3-256withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_256");
	    put("Signature." + NISTObjectIdentifiers.id_ecdsa_with_sha3_256, "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_256");  // 2.16.840.1.101.3.4.3.10

	    put("Signature.SHA3-384withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_384");
	    put("Signature." + NISTObjectIdentifiers.id_ecdsa_with_sha3_384, "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_384");  // 2.16.840.1.101.3.4.3.11

	    put("Signature.SHA3-512withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_512");
	    put("Signature." + NISTObjectIdentifiers.id_ecdsa_with_sha3_512, "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_512");  // 2.16.840.1.101.3.4.3.12
	    
	    //
	    // digests 
	    //

	    put("MessageDigest.MD5", "org.bouncycastle.jcajce.provider.digest.MD5$Digest");

	    // Digests are served by Bouncy Castle classes, which are loaded by name only when
	    // getInstance asks for them, so the library must be on the classpath at that point.
	    put("MessageDigest.SHA1", "org.bouncycastle.jcajce.provider.digest.SHA1$Digest");
	    // "SHA-1" and "SHA" both resolve to the SHA1 entry.
	    put("Alg.Alias.MessageDigest.SHA-1", "SHA1");
	    put("Alg.Alias.MessageDigest.SHA", "SHA1");

	    put("MessageDigest.RIPEMD160", "org.bouncycastle.jcajce.provider.digest.RIPEMD160$Digest");

	    put("MessageDigest.SHA224", "org.bouncycastle.jcajce.provider.digest.SHA224$Digest");
	    put("Alg.Alias.MessageDigest.SHA-224", "SHA224");

	    put("MessageDigest.SHA256", "org.bouncycastle.jcajce.provider.digest.SHA256$Digest");
	    put("Alg.Alias.MessageDigest.SHA-256", "SHA256");

	    put("MessageDigest.SHA384", "org.bouncycastle.jcajce.provider.digest.SHA384$Digest");
	    put("Alg.Alias.MessageDigest.SHA-384", "SHA384");

	    put("MessageDigest.SHA512", "org.bouncycastle.jcajce.provider.digest.SHA512$Digest");
	    put("Alg.Alias.MessageDigest.SHA-512", "SHA512");
	    
	    // The SHA3 digests are registered by name here and by OID in the addOidEntry calls that
	    // follow.
	    put("MessageDigest.SHA3-224", "org.bouncycastle.jcajce.provider.digest.SHA3$Digest224");
	    put("MessageDigest.SHA3-256", "org.bouncycastle.jcajce.provider.digest.SHA3$Digest256");
	    put("MessageDigest.SHA3-384", "org.bouncycastle.jcajce.provider.digest.SHA3$Digest384");
	    put("MessageDigest.SHA3-512", "org.bouncycastle.jcajce.provider.digest.SHA3$Digest512");
	    // Each call adds two keys per OID. Because addEntry refuses keys that already exist, these
	    // calls would throw if an earlier put had used the same key.
	    addOidEntry("MessageDigest", NISTObjectIdentifiers.id_sha3_224, "org.bouncycastle.jcajce.provider.digest.SHA3$Digest224");
	    addOidEntry("MessageDigest", NISTObjectIdentifiers.id_sha3_256, "org.bouncycastle.jcajce.provider.digest.SHA3$Digest256");
	    addOidEntry("MessageDigest", NISTObjectIdentifiers.id_sha3_384, "org.bouncycastle.jcajce.provider.digest.SHA3$Digest384");
			addOidEntry("MessageDigest", NISTObjectIdentifiers.id_sha3_512, "org.bouncycastle.jcajce.provider.digest.SHA3$Digest512");

				// PrivilegedAction must return a value, but the constructor ignores the result.
				return null;
			}
		});
}

/**
 * Builds the keys "tag.<oid>" and "tag.OID.<oid>"; for MessageDigest and a SHA3 OID, that gives
 * "MessageDigest." and "MessageDigest.OID." each followed by the dotted identifier.
 */
private void addOidEntry(String tag, ASN1ObjectIdentifier oid, String value) 
{
		addEntry(tag + "." + oid, value);
		// register the ".OID." prefixed form as well
		addEntry(tag + ".OID." + oid, value);
}

/**
 * Unlike put, this refuses to replace an entry.
 */
private void addEntry(String key, String value) 
{
		if (containsKey(key)) {
			// Thrown inside the privileged action, the exception leaves the constructor, so no
			// provider instance is created.
			throw new IllegalStateException("duplicate provider key (" + key + ") found");
		}
	
		
			put(key, value);
		
}

}
