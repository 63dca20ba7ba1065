package it.sellatec.ellips.capi.signature;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedDataGenerator;

public enum DigestAlgorithm {

    /**
     * Each entry holds the Java name, the CMS OID, the XML URI, the recommendation and the digest
     * size in bytes. For example, SHA-256 gives a 32-byte digest, which is 256 bits.
     */
    MD5("MD5", CMSSignedDataGenerator.DIGEST_MD5, "http://www.w3.org/2001/04/xmlenc#md5", RecommendationLevel.NOT_RECOMMENDED, 16),

    SHA1("SHA1", CMSSignedDataGenerator.DIGEST_SHA1, "http://www.w3.org/2000/09/xmldsig#sha1", RecommendationLevel.NOT_RECOMMENDED, 20),

    SHA224("SHA-224", CMSSignedDataGenerator.DIGEST_SHA224, "http://www.w3.org/2001/04/xmldsig-more#sha224",
            RecommendationLevel.NOT_RECOMMENDED, 28),

    SHA256("SHA-256", CMSSignedDataGenerator.DIGEST_SHA256, "http://www.w3.org/2001/04/xmlenc#sha256", RecommendationLevel.RECOMMENDED, 32),

    /**
     * valueFromXadesId and valueFromJadesId match on this URI exactly, so changing its text
     * changes which identifiers resolve to SHA384.
     */
    SHA384("SHA-384", CMSSignedDataGenerator.DIGEST_SHA384, "http://www.w3.org/2001/04/xmldsig-more#sha384", RecommendationLevel.RECOMMENDED, 48),

    SHA512("SHA-512", CMSSignedDataGenerator.DIGEST_SHA512, "http://www.w3.org/2001/04/xmlenc#sha512", RecommendationLevel.RECOMMENDED, 64),

    SHA3_224("SHA3-224", NISTObjectIdentifiers.id_sha3_224.getId(), "http://www.w3.org/2007/05/xmldsig-more#sha3-224",
            RecommendationLevel.NOT_RECOMMENDED, 28),

    SHA3_256("SHA3-256", NISTObjectIdentifiers.id_sha3_256.getId(), "http://www.w3.org/2007/05/xmldsig-more#sha3-256",
            RecommendationLevel.RECOMMENDED, 32),

    SHA3_384("SHA3-384", NISTObjectIdentifiers.id_sha3_384.getId(), "http://www.w3.org/2007/05/xmldsig-more#sha3-384",
            RecommendationLevel.RECOMMENDED, 48),

    SHA3_512("SHA3-512", NISTObjectIdentifiers.id_sha3_512.getId(), "http://www.w3.org/2007/05/xmldsig-more#sha3-512",
            RecommendationLevel.RECOMMENDED, 64),

    /**
     * A null URI means there is no XML identifier, and the lookups by URI never return this entry.
     */
    RIPEMD128("RIPEMD-128", CMSSignedDataGenerator.DIGEST_RIPEMD128, null, RecommendationLevel.NOT_RECOMMENDED, 16),

    RIPEMD160("RIPEMD-160", CMSSignedDataGenerator.DIGEST_RIPEMD160, "http://www.w3.org/2001/04/xmlenc#ripemd160",
            RecommendationLevel.NOT_RECOMMENDED, 20),

    RIPEMD256("RIPEMD-256", CMSSignedDataGenerator.DIGEST_RIPEMD256, null, RecommendationLevel.NOT_RECOMMENDED, 32),

    GOST3411("GOST3411", CMSSignedDataGenerator.DIGEST_GOST3411, null, RecommendationLevel.NOT_RECOMMENDED, 32);

    // Minimum Security Level
    enum RecommendationLevel {
        /**
         * No constant is currently FORBIDDEN, so isForbidden returns false for every value.
         */
        RECOMMENDED, NOT_RECOMMENDED, FORBIDDEN
    }

    // Algorithm name
    private String name = null;

    // OID
    private String id = null;

    // Algorithm URI
    private String xadesId = null;

    // Minimum security level
    private RecommendationLevel recommendation = null;

    // Digest Size
    private int digestSize;

    private DigestAlgorithm(final String name, final String id, final String xadesId, final RecommendationLevel recommendation,
            final int digestSize) {
        this.name = name;
        this.id = id;
        this.xadesId = xadesId;
        this.recommendation = recommendation;
        this.digestSize = digestSize;
    }

    /**
     * @return The OID of the algorithm.
     */
    public final String getId() {
        return id;
    }

    /**
     * toString returns the Java algorithm name, not the constant name. For example, SHA3_256
     * prints as "SHA3-256", so valueOf cannot parse it back.
     */
    @Override
    public final String toString() {
        return name;
    }

    /**
     * @return The URI of the algorithm for XML signatures.
     */
    public final String getXadesID() {
        return xadesId;
    }

    /**
     * @return true if the algorithm is recommended.
     */
    public final boolean isRecommended() {
        // The null check is defensive, since every constant passes a non-null level.
        return recommendation != null && recommendation.equals(RecommendationLevel.RECOMMENDED);
    }

    /**
     * @return true if the algorithm is forbidden.
     */
    public final boolean isForbidden() {
        return recommendation != null && recommendation.equals(RecommendationLevel.FORBIDDEN);
    }

    /**
     * Convert a Java standard digest algorithm name to the corresponding value
     * of the DigestAlgorithm enumeration. Note that the same algorithm can have
     * more then a name so should be useless to pass this method the result of
     * the DigestAlgorithm.toString() method but the most used name of each
     * algorithms is supported.
     * 
     * @param name
     *            the Java name of the digest algorithm
     * @return the corresponding value of the DigestAlgorithm enumeration, or
     *         null if no corresponding value found
     */
    public static DigestAlgorithm valueFromJavaName(final String name) {
        DigestAlgorithm returnValue = null;

        // Switching on a null name throws NullPointerException. A name with no matching case, such
        // as lowercase "sha256", returns null.
        switch (name) {
        case "MD5":
            returnValue = MD5;
            break;
        case "SHA1":
        case "SHA-1":
            returnValue = SHA1;
            break;
        case "SHA224":
        case "SHA-224":
            returnValue = SHA224;
            break;
        case "SHA256":
        case "SHA-256":
            returnValue = SHA256;
            break;
        case "SHA384":
        case "SHA-384":
            returnValue = SHA384;
            break;
        case "SHA512":
        case "SHA-512":
            returnValue = SHA512;
            break;
        // The SHA3 and RIPEMD names are accepted only in their hyphenated form.
        case "SHA3-224":
            returnValue = DigestAlgorithm.SHA3_224;
            break;
        case "SHA3-256":
            returnValue = DigestAlgorithm.SHA3_256;
            break;
        case "SHA3-384":
            returnValue = DigestAlgorithm.SHA3_384;
            break;
        case "SHA3-512":
            returnValue = DigestAlgorithm.SHA3_512;
            break;
        case "RIPEMD-128":
            returnValue = DigestAlgorithm.RIPEMD128;
            break;
        case "RIPEMD-160":
            returnValue = DigestAlgorithm.RIPEMD160;
            break;
        case "RIPEMD-256":
            returnValue = DigestAlgorithm.RIPEMD256;
            break;
        case "GOST3411":
            returnValue = DigestAlgorithm.GOST3411;
            break;
        }

        return returnValue;
    }

    /**
     * Convert an XML algorithm identifier in to the corresponding value of the
     * DigestAlgorithm enumeration.
     * 
     * @param id
     *            the xmlsig digest algorithm Id
     * @return the corresponding value of the DigestAlgorithm enumeration, or
     *         null if no corresponding value found
     */
    public static DigestAlgorithm valueFromXadesId(final String id) {
        // A null id throws NullPointerException here. The entries with a null URI are never
        // matched because equals(null) is false. RIPEMD128, RIPEMD256 and GOST3411 cannot be found
        // this way.
        if (id.equals(MD5.xadesId)) {
            return MD5;
        }
        if (id.equals(SHA1.xadesId)) {
            return SHA1;
        }
        if (id.equals(SHA224.xadesId)) {
            return SHA224;
        }
        if (id.equals(SHA256.xadesId)) {
            return SHA256;
        }
        if (id.equals(SHA384.xadesId)) {
            return SHA384;
        }
        if (id.equals(SHA512.xadesId)) {
            return SHA512;
        }

        if (id.equals(RIPEMD160.xadesId)) {
            return RIPEMD160;
        }

        if (id.equals(SHA3_224.xadesId)) {
            return SHA3_224;
        }

        if (id.equals(SHA3_256.xadesId)) {
            return SHA3_256;
        }

        if (id.equals(SHA3_384.xadesId)) {
            return SHA3_384;
        }

        if (id.equals(SHA3_512.xadesId)) {
            return SHA3_512;
        }

        return null;
    }

    /**
     * Convert a CAdES digest algorithm id to the corresponding value of the
     * DigestAlgorithm enumeration.
     * 
     * @param id
     *            The CAdES digest algorithm Id
     * @return the corresponding value of the DigestAlgorithm enumeration, or
     *         null if no corresponding value found
     */
    public static DigestAlgorithm valueFromCadesId(final String id) {
        // A null id throws NullPointerException. An unknown OID returns null.
        if (id.equals(CMSSignedDataGenerator.DIGEST_MD5)) {
            return MD5;
        }
        if (id.equals(CMSSignedDataGenerator.DIGEST_SHA1)) {
            return SHA1;
        }
        if (id.equals(CMSSignedDataGenerator.DIGEST_SHA224)) {
            return SHA224;
        }
        if (id.equals(CMSSignedDataGenerator.DIGEST_SHA256)) {
            return SHA256;
        }
        if (id.equals(CMSSignedDataGenerator.DIGEST_SHA384)) {
            return SHA384;
        }
        if (id.equals(CMSSignedDataGenerator.DIGEST_SHA512)) {
            return SHA512;
        }
        if (id.equals(CMSSignedDataGenerator.DIGEST_RIPEMD128)) {
            return RIPEMD128;
        }
        if (id.equals(CMSSignedDataGenerator.DIGEST_RIPEMD160)) {
            return RIPEMD160;
        }
        if (id.equals(CMSSignedDataGenerator.DIGEST_RIPEMD256)) {
            return RIPEMD256;
        }
        if (id.equals(CMSSignedDataGenerator.DIGEST_GOST3411)) {
            return GOST3411;
        }
        if (id.equals(NISTObjectIdentifiers.id_sha3_224.getId())) {
            return SHA3_224;
        }
        if (id.equals(NISTObjectIdentifiers.id_sha3_256.getId())) {
            return SHA3_256;
        }
        if (id.equals(NISTObjectIdentifiers.id_sha3_384.getId())) {
            return SHA3_384;
        }
        if (id.equals(NISTObjectIdentifiers.id_sha3_512.getId())) {
            return SHA3_512;
        }

        return null;
    }

    /**
     * Convert a JAdES algorithm identifier in to the corresponding value of the
     * DigestAlgorithm enumeration.
     * 
     * @param id
     *            the JAdES digest algorithm Id
     * @return the corresponding value of the DigestAlgorithm enumeration, or
     *         null if no corresponding value found
     */
    public static DigestAlgorithm valueFromJadesId(final String id) {
        // JAdES identifiers are resolved against the XML URIs, so this returns the same result as
        // valueFromXadesId for any input.
        if (id.equals(MD5.xadesId)) {
            return MD5;
        }
        if (id.equals(SHA1.xadesId)) {
            return SHA1;
        }
        if (id.equals(SHA224.xadesId)) {
            return SHA224;
        }
        if (id.equals(SHA256.xadesId)) {
            return SHA256;
        }
        if (id.equals(SHA384.xadesId)) {
            return SHA384;
        }
        if (id.equals(SHA512.xadesId)) {
            return SHA512;
        }

        if (id.equals(RIPEMD160.xadesId)) {
            return RIPEMD160;
        }

        if (id.equals(SHA3_224.xadesId)) {
            return SHA3_224;
        }

        if (id.equals(SHA3_256.xadesId)) {
            return SHA3_256;
        }

        if (id.equals(SHA3_384.xadesId)) {
            return SHA3_384;
        }

        if (id.equals(SHA3_512.xadesId)) {
            return SHA3_512;
        }

        return null;
    }

    /**
     * @return The size of the digest, in bytes.
     */
    public final int getDigestSize() {
        return digestSize;
    }

}
