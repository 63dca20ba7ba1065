/*
 * Builds a signed PKCS#10 certificate request with Bouncy Castle. generateCertificateRequest takes
 * the subject from CertificateFields and the public key from the key pair. It puts all extensions
 * into one extensionRequest attribute: a non-critical subjectAltName, present only when
 * toGeneralNames returns names, and a critical keyUsage that allows only nonRepudiation. An
 * optional challenge password is added as a second attribute. The request is then signed with the
 * private key through the given provider, using SHA-256 with RSA or ECDSA depending on the key's
 * algorithm.
 */
package zalmeno.enroll;

import zalmeno.enroll.bean.CertificateFields;
import zalmeno.enroll.bean.GeneralNames;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

public class CSRUtils {

    public CSRUtils() {
        EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    }

    /**
     * Generates the CSR for the requested certificate
     * @param provider - The jce provider
     * @param keypair - The keys
     * @param certificateFields - The certificate fields
     * @param subjectAltNames - The Subject Alternative Names
     * @return - The certification request
     */
    public static PKCS10CertificationRequest generateCertificateRequest(final Provider provider, final KeyPair keypair, final CertificateFields certificateFields, final GeneralNames[] subjectAltNames)
            throws IOException, NoSuchAlgorithmException, OperatorCreationException, CapiException {
        // Collects the requested extensions; they reach the CSR only through the extensionRequest
        // attribute built from generate() further down.
        final ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
        final org.bouncycastle.asn1.x509.GeneralNames altNames;

        // A null or empty name array gives null, and then the subjectAltName extension is left out
        // entirely.
        if ((altNames = toGeneralNames(subjectAltNames)) != null) {
            extensionsGenerator.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false, altNames);
        }

        //create subject public key info using the bc library
        SubjectPublicKeyInfo pkInfo = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(keypair.getPublic().getEncoded()));

        //create the CSR object specifying X.500 name and public key
        PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(certificateFields.getX500Name(), pkInfo);

        // Key Usage
        extensionsGenerator.addExtension(org.bouncycastle.asn1.x509.Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(org.bouncycastle.asn1.x509.KeyUsage.nonRepudiation));
        // This must run after both addExtension calls, because an extension added afterwards would
        // not be part of this attribute.
        csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());

        //the challenge password is a special field that has to be specified using ASN1 encoding
        if (certificateFields.getChallengePassword() != null) {
            DERPrintableString challengePassword = new DERPrintableString(certificateFields.getChallengePassword());
            csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, challengePassword);
        }

        //finally we build the PKCS10CertificationRequest object specifying the signature algorithm, the provider and
        //the private key
        JcaContentSignerBuilder contentSignerBuilder;

        // The match is exact and case-sensitive. Only "RSA" selects SHA256withRSA; any other key
        // algorithm, such as "EC", falls through to SHA256withECDSA, so that branch expects an EC
        // key.
        if (keypair.getPublic().getAlgorithm().equals("RSA"))
            contentSignerBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        else
            contentSignerBuilder = new JcaContentSignerBuilder("SHA256withECDSA");

        // The request is self-signed through this provider, so the provider must be able to use
        // the private key. That key must also match the public key placed in the subject info, or
        // the signature will not verify.
        contentSignerBuilder.setProvider(provider);


        // Build and return the certificate request
        PKCS10CertificationRequest csr = csrBuilder.build(contentSignerBuilder.build(keypair.getPrivate()));
        return csr;
    }

    /**
     * Converts the parsed names to the native data structure
     * @param names - The names
     * @return - The names, or null if none were given
     * @throws CapiException - If a name cannot be converted
     */
    private static org.bouncycastle.asn1.x509.GeneralNames toGeneralNames(GeneralNames[] names) throws CapiException {
        // Stays null for a null or empty input, which tells the caller to skip the extension.
        org.bouncycastle.asn1.x509.GeneralNames result = null;

        if (names != null && names.length > 0) {
            final ArrayList<GeneralName> resultList = new ArrayList<>();
            GeneralName generalName;

            // Each entry's name is matched case-sensitively against a GeneralName tag name or that
            // tag's number as text. For example, ("2", "example.com") and ("dNSName",
            // "example.com") both give a dNSName entry.
            for (final GeneralNames name : names) {
                // Reset for each entry, so an unmatched name is caught below instead of reusing
                // the previous entry's value.
                generalName = null;

                try {
                    if (name.getName().equals("otherName") || name.getName().equals("0")) generalName = new GeneralName(GeneralName.otherName, name.getValue());
                    else if (name.getName().equals("rfc822Name") || name.getName().equals("1")) generalName = new GeneralName(GeneralName.rfc822Name, name.getValue());
                    else if (name.getName().equals("dNSName") || name.getName().equals("2")) generalName = new GeneralName(GeneralName.dNSName, name.getValue());
                    else if (name.getName().equals("x400Address") || name.getName().equals("3")) generalName = new GeneralName(GeneralName.x400Address, name.getValue());
                    else if (name.getName().equals("directoryName") || name.getName().equals("4")) generalName = new GeneralName(GeneralName.directoryName, name.getValue());
                    else if (name.getName().equals("ediPartyName") || name.getName().equals("5")) generalName = new GeneralName(GeneralName.ediPartyName, name.getValue());
                    else if (name.getName().equals("uniformResourceIdentifier") || name.getName().equals("6")) generalName = new GeneralName(GeneralName.uniformResourceIdentifier, name.getValue());
                    else if (name.getName().equals("iPAddress") || name.getName().equals("7")) generalName = new GeneralName(GeneralName.iPAddress, name.getValue());
                    else if (name.getName().equals("registeredID") || name.getName().equals("8")) generalName = new GeneralName(GeneralName.registeredID, name.getValue());

                    // This exception is thrown inside the try, so the catch below wraps it again;
                    // the caller sees the generic message with this one as the cause.
                    if (generalName == null)
                        throw new CapiException("Unsupported subject name: " + name.getName(), 1003);

                } catch (final Exception e_) {
                    // Any failure, including a value the GeneralName constructor cannot parse for
                    // the chosen tag, is reported with both the name and the value and code 1003.
                    final String message = String.format("Unable to generate GeneralName from (%s, %s)", name.getName(), name.getValue());
                    throw new CapiException(message, 1003, e_);
                }

                // Entries keep their input order; one bad entry stops the whole conversion instead
                // of being skipped.
                resultList.add(generalName);
            }

            result = new org.bouncycastle.asn1.x509.GeneralNames(resultList.toArray(new GeneralName[resultList.size()]));
        }

        return result;
    }
}
