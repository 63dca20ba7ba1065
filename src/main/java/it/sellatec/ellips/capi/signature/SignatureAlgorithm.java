/*
 * Enumerates the supported signature algorithms, each tying a key algorithm ("RSA" or "EC"), an
 * ASN.1 OID, an XML signature URI and a DigestAlgorithm. getJavaName builds a JCA algorithm name
 * from the digest and key algorithm, while toSignatureParameters yields explicit PSS parameters
 * for constants carrying the RSASSA-PSS OID and null for every other OID. Both derive their result
 * purely from the stored fields, so a new constant needs a consistent key algorithm, OID and
 * digest to get a matching name and parameters.
 */
package it.sellatec.ellips.capi.signature;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Signature algorithm enumeration
 */
public enum SignatureAlgorithm {
    /**
     * RSA entries with a digest-specific OID: since their OID is not RSASSA-PSS, getJavaName
     * appends "RSAEncryption" and toSignatureParameters returns null.
     */
    SHA1withRSAEncryption("RSA", PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(),
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1", DigestAlgorithm.SHA1),
    SHA224withRSAEncryption("RSA", PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", DigestAlgorithm.SHA224),
    SHA256withRSAEncryption("RSA", PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", DigestAlgorithm.SHA256),
    SHA384withRSAEncryption("RSA", PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", DigestAlgorithm.SHA384),
    SHA512withRSAEncryption("RSA", PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", DigestAlgorithm.SHA512),
    //SHA3
    SHA3_224withRSAEncryption("RSA", NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1", DigestAlgorithm.SHA3_224),
    SHA3_256withRSAEncryption("RSA", NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1", DigestAlgorithm.SHA3_256),
    SHA3_384withRSAEncryption("RSA", NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1", DigestAlgorithm.SHA3_384),
    SHA3_512withRSAEncryption("RSA", NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1", DigestAlgorithm.SHA3_512),
    /**
     * getJavaName gives the "ECDSA" suffix to any key algorithm other than "RSA"; for example
     * SHA384withECDSA yields "SHA384withECDSA".
     */
    SHA1withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA1.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", DigestAlgorithm.SHA1),
    SHA224withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA224.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", DigestAlgorithm.SHA224),
    SHA256withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA256.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", DigestAlgorithm.SHA256),
    SHA384withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA384.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", DigestAlgorithm.SHA384),
    SHA512withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA512.getId(),
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", DigestAlgorithm.SHA512),
    //SHA3
    SHA3_224withECDSA("EC", NISTObjectIdentifiers.id_ecdsa_with_sha3_224.getId(),
            "", DigestAlgorithm.SHA3_224),
    /**
     * The SHA3 ECDSA entries, from SHA3_224withECDSA above through SHA3_512withECDSA, carry an
     * empty XAdES name, so getXadesName returns "" for them.
     */
    SHA3_256withECDSA("EC", NISTObjectIdentifiers.id_ecdsa_with_sha3_256.getId(),
            "", DigestAlgorithm.SHA3_256),
    SHA3_384withECDSA("EC", NISTObjectIdentifiers.id_ecdsa_with_sha3_384.getId(),
            "", DigestAlgorithm.SHA3_384),
    SHA3_512withECDSA("EC", NISTObjectIdentifiers.id_ecdsa_with_sha3_512.getId(),
            "", DigestAlgorithm.SHA3_512),
    //PSS
    SHA1withRSAANDMGF1("RSA", "1.2.840.113549.1.1.10", "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1",
            DigestAlgorithm.SHA1),
    /**
     * SHA1withRSAANDMGF1 above uses a literal OID rather than the constant; it takes the PSS
     * branches only if that literal equals PKCSObjectIdentifiers.id_RSASSA_PSS, and getJavaName
     * then returns "RSASSA-PSS". The remaining PSS entries share one OID, so only their digest
     * field tells them apart.
     */
    SHA224withRSAANDMGF1("RSA", PKCSObjectIdentifiers.id_RSASSA_PSS.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1",
            DigestAlgorithm.SHA224),
    SHA256withRSAANDMGF1("RSA", PKCSObjectIdentifiers.id_RSASSA_PSS.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1",
            DigestAlgorithm.SHA256),
    SHA384withRSAANDMGF1("RSA", PKCSObjectIdentifiers.id_RSASSA_PSS.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1",
            DigestAlgorithm.SHA384),
    SHA512withRSAANDMGF1("RSA", PKCSObjectIdentifiers.id_RSASSA_PSS.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1",
            DigestAlgorithm.SHA512),
    SHA3_224withRSAANDMGF1("RSA", PKCSObjectIdentifiers.id_RSASSA_PSS.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1",
            DigestAlgorithm.SHA3_224),
    SHA3_256withRSAANDMGF1("RSA", PKCSObjectIdentifiers.id_RSASSA_PSS.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1",
            DigestAlgorithm.SHA3_256),
    SHA3_384withRSAANDMGF1("RSA", PKCSObjectIdentifiers.id_RSASSA_PSS.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1",
            DigestAlgorithm.SHA3_384),
    SHA3_512withRSAANDMGF1("RSA", PKCSObjectIdentifiers.id_RSASSA_PSS.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1",
            DigestAlgorithm.SHA3_512);

    /**
     * Assigned only by the constructor and never changed afterwards.
     */
    private String signatureAlgo;
    private String oid;
    private String xadesName;
    private DigestAlgorithm digestAlgo;

    SignatureAlgorithm(String signatureAlgo, String oid, String xadesName, DigestAlgorithm digestAlgo) {
        this.signatureAlgo = signatureAlgo;
        this.oid = oid;
        this.xadesName = xadesName;
        this.digestAlgo = digestAlgo;
    }

    /**
     * Gets PKI algorithm
     *
     * @return signature algorithm, e.g. "RSA" or "EC"
     */
    public final String getSignatureAlgo() {
        return this.signatureAlgo;
    }

    /**
     * Gets the JavaName of the signature algorithm
     *
     * @return the Java name of the signature algorithm
     */
    public final String getJavaName() {
        String digestAlgoName = "";

        // Maps each listed digest to its JCA prefix, with a hyphen for SHA3 (SHA3_256 gives
        // "SHA3-256with"); a digest not listed falls back below to its enum name plus "with".
        switch (this.digestAlgo) {
            case SHA1:
                digestAlgoName = "SHA1with";
                break;
            case SHA224:
                digestAlgoName = "SHA224with";
                break;
            case SHA256:
                digestAlgoName = "SHA256with";
                break;
            case SHA384:
                digestAlgoName = "SHA384with";
                break;
            case SHA512:
                digestAlgoName = "SHA512with";
                break;
            case SHA3_224:
                digestAlgoName = "SHA3-224with";
                break;
            case SHA3_256:
                digestAlgoName = "SHA3-256with";
                break;
            case SHA3_384:
                digestAlgoName = "SHA3-384with";
                break;
            case SHA3_512:
                digestAlgoName = "SHA3-512with";
                break;
        }

        if (digestAlgoName.isEmpty()) {
            digestAlgoName = this.digestAlgo.name() + "with";
        }

        // The OID picks the suffix. SHA256withRSAANDMGF1 has the PSS OID and a non-SHA1 digest,
        // giving "SHA256withRSAANDMGF1"; SHA3_512withRSAEncryption has a non-PSS OID, giving
        // "SHA3-512withRSAEncryption".
        if (this.signatureAlgo.equalsIgnoreCase("RSA")) {
            if (this.oid.equals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId())) {
                if (this.digestAlgo == DigestAlgorithm.SHA1) {
                    return "RSASSA-PSS";
                } else {
                    digestAlgoName = digestAlgoName + "RSAANDMGF1";
                }
            } else {
                digestAlgoName = digestAlgoName + "RSAEncryption";
            }
        } else {
            digestAlgoName = digestAlgoName + "ECDSA";
        }

        return digestAlgoName;
    }

    /**
     * Gets OID
     *
     * @return signature algorithm OID
     */
    public final String getOid() {
        return this.oid;
    }

    public final String getXadesName() {
        return this.xadesName;
    }

    public final DigestAlgorithm getDigestAlgo() {
        return this.digestAlgo;
    }

    public final PSSParameterSpec toSignatureParameters() {
        PSSParameterSpec spec = null;

        // Non-PSS OIDs get null. For PSS, the message digest and the MGF1 digest are the same, the
        // salt length equals the digest output in bytes (20, 28, 32, 48 or 64), and the trailer
        // field is 1. Example: SHA384withRSAANDMGF1 gives SHA-384, MGF1 with SHA-384 and a 48-byte
        // salt.
        if (!this.getOid().equals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId())) {
            return spec;
        } else {
            switch (this) {
                case SHA3_224withRSAANDMGF1:
                    spec = new PSSParameterSpec("SHA3-224", "MGF1", new MGF1ParameterSpec("SHA3-224"), 28, 1);
                    break;
                case SHA256withRSAANDMGF1:
                    spec = new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1);
                    break;
                case SHA3_256withRSAANDMGF1:
                    spec = new PSSParameterSpec("SHA3-256", "MGF1", new MGF1ParameterSpec("SHA3-256"), 32, 1);
                    break;
                case SHA384withRSAANDMGF1:
                    spec = new PSSParameterSpec("SHA-384", "MGF1", new MGF1ParameterSpec("SHA-384"), 48, 1);
                    break;
                case SHA3_384withRSAANDMGF1:
                    spec = new PSSParameterSpec("SHA3-384", "MGF1", new MGF1ParameterSpec("SHA3-384"), 48, 1);
                    break;
                case SHA512withRSAANDMGF1:
                    spec = new PSSParameterSpec("SHA-512", "MGF1", new MGF1ParameterSpec("SHA-512"), 64, 1);
                    break;
                case SHA3_512withRSAANDMGF1:
                    spec = new PSSParameterSpec("SHA3-512", "MGF1", new MGF1ParameterSpec("SHA3-512"), 64, 1);
                    break;
                case SHA1withRSAANDMGF1:
                    // Reuses the predefined MGF1ParameterSpec.SHA1 and takes the digest name from
                    // it rather than from a literal.
                    spec = new PSSParameterSpec(MGF1ParameterSpec.SHA1.getDigestAlgorithm(), "MGF1", MGF1ParameterSpec.SHA1, 20, 1);
                    break;
                case SHA224withRSAANDMGF1:
                    spec = new PSSParameterSpec("SHA-224", "MGF1", new MGF1ParameterSpec("SHA-224"), 28, 1);
            }

            return spec;
        }
    }
}
