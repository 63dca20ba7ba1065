/*
 * Sniffs encoded inputs and checks ESS certificate identifiers. checkDerFilter peeks at the first
 * five bytes to choose a PEM or Base64 decoding filter. retrieveDerID installs that filter, walks
 * the start of the ASN.1 structure to report a content-type OID, and resets the filter afterwards.
 * The two validateESSCertID overloads compare a certificate's hash, serial number and issuer name
 * against a version 1 or version 2 ESS certificate ID, throwing a CapiException on any mismatch.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.Base64InputFilter;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.InputFilter;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.PEMInputFilter;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTaggedObjectParser;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

public class DerParserUtils {

	/**
	 * Returns a decoding filter for the input, or null when the first bytes look like neither PEM
	 * nor Base64, in which case callers read the bytes as they are.
	 */
	public static InputFilter checkDerFilter(InputHandler input) {
		if (input == null)
			return null;

		input.resetFilter();

		// The PEM test runs first; Base64 is tried only when the first five bytes are not five
		// dashes.
		if (isPemHeader(input)) {
			return new PEMInputFilter();
		} else if (isBase64(input)) {
			return new Base64InputFilter();
		}
		return null;
	}

	/**
	 * Returns the content-type OID found near the start of a DER, PEM or Base64 structure, or null
	 * when the input is null, cannot be parsed, or has no OID where one is expected; for CMS
	 * SignedData it looks inside for the encapsulated content type.
	 */
	public static String retrieveDerID(InputHandler input) {
		if (input == null)
			return null;

		InputFilter filter = null;
		try {
			if ((filter = checkDerFilter(input)) != null) {
				input.addFilter(filter);
			}
			// Streams the ASN.1 so only the first elements are decoded; the outer element must be
			// a sequence, otherwise the cast fails and the catch returns null.
			ASN1StreamParser parser = new ASN1StreamParser(input.getInputAsNewStream());
			ASN1SequenceParser sequenceGlobal = (ASN1SequenceParser) parser.readObject();
			ASN1Encodable encodable = sequenceGlobal.readObject();
			ASN1Encodable object = encodable;
			ASN1SequenceParser sequence;

			// Found ASN1Sequence
			if (object.toASN1Primitive() instanceof ASN1Sequence) {
				sequence = ((ASN1Sequence) sequenceGlobal.readObject().toASN1Primitive()).parser();

				object = sequence.readObject();
			} else {
				sequence = sequenceGlobal;
			}

			// Object exists
			if (object == null)
				return null;

			// Object is ObjectIdentifier
			if (object instanceof ASN1ObjectIdentifier) {
				ASN1ObjectIdentifier asn1Oid = (ASN1ObjectIdentifier) object;

				// For SignedData the next element is the tagged content; a fully decoded tagged
				// object is walked as SignedData to read the content type from encapContentInfo.
				if (asn1Oid.getId().equals(CMSObjectIdentifiers.signedData.getId())) {
					object = sequence.readObject();
					if (object instanceof ASN1TaggedObject) {
						ASN1Object signedData = ((ASN1TaggedObject) object).getBaseObject();

						ASN1SequenceParser tlvSignedData = ((ASN1Sequence) signedData.toASN1Primitive()).parser();

						// Skips the version and digestAlgorithms fields so that the third field
						// read is encapContentInfo.
						tlvSignedData.readObject();
						tlvSignedData.readObject();
						ASN1Encodable tlvEncapContInfo = tlvSignedData.readObject();
						ASN1SequenceParser encapContInfo = ((ASN1Sequence) tlvEncapContInfo.toASN1Primitive())
								.parser();
						ASN1Encodable contentType = encapContInfo.readObject();
						if (contentType == null || !(contentType instanceof ASN1ObjectIdentifier))
							return null;

						ASN1ObjectIdentifier contentTypeOid = (ASN1ObjectIdentifier) contentType;
						return contentTypeOid.getId();
					} else {
						// A lazily parsed tagged object is only searched for the TSTInfo OID; if
						// it is not found, the SignedData OID itself is returned.
						if (object instanceof BERTaggedObjectParser) {
							ASN1SequenceParser tlvSignedData = (ASN1SequenceParser) ((BERTaggedObjectParser) object)
									.parseExplicitBaseObject();
							if (containsTstOid(tlvSignedData)) {
								return PKCSObjectIdentifiers.id_ct_TSTInfo.getId();
							}
						}
						return asn1Oid.getId();
					}
				} else {
					return asn1Oid.getId();
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Resets the filter only when this call installed one.
			if (filter != null) {
				input.resetFilter();
			}
		}
		return null;
	}

	/**
	 * Reads at most five bytes from a fresh stream and checks for the five dashes that begin a PEM
	 * header; a shorter read leaves zero bytes in the buffer, which fail the match.
	 */
	private static boolean isPemHeader(InputHandler input) {
		if (input == null)
			return false;

		InputStream inputData = null;
		boolean retVal = false;
		try {
			inputData = input.getInputAsNewStream();
			byte[] buffer = new byte[5];
			if (inputData.read(buffer, 0, 5) != -1) {
				String data = new String(buffer);
				retVal = data.equals("-----");
			}
		} catch (IOException e) {
			retVal = false;
		} finally {
			Util.closeQuietly(inputData);
		}

		return retVal;
	}

	private static boolean isBase64(InputHandler input) {
		if (input == null)
			return false;

		InputStream inputData = null;
		boolean retVal = false;

		try {
			inputData = input.getInputAsNewStream();
			byte[] buffer = new byte[5];
			if (inputData.read(buffer, 0, 5) != -1) {
				// Only five bytes are tested, so any input starting with five alphabet or padding
				// characters counts as Base64; a read shorter than five leaves zero bytes that
				// fail the pattern.
				Pattern pattern = Pattern.compile("^[a-zA-Z0-9+\\/=]*$");
				Matcher matcher = pattern.matcher(new String(buffer));
				retVal = matcher.matches();
			}
		} catch (IOException e) {
			retVal = false;
		} finally {
			Util.closeQuietly(inputData);
		}

		return retVal;
	}

	// Looks at the first 10 elements of the sequence for the TSTInfo content type
	private static boolean containsTstOid(ASN1SequenceParser aSeq) {
		try {
			for (int i = 0; i < 10; i++) {
				// A null from an exhausted sequence fails the instanceof test, and any parsing
				// error yields false.
				ASN1Encodable obj = aSeq.readObject();

				// Object is ObjectIdentifier
				if (obj instanceof ASN1ObjectIdentifier) {
					ASN1ObjectIdentifier asn1Oid = (ASN1ObjectIdentifier) obj;
					if (asn1Oid.getId().equals(PKCSObjectIdentifiers.id_ct_TSTInfo.getId())) {
						return true;
					}
				}
			}
		} catch (Exception inner) {
			return false;
		}
		return false;
	}

	/**
	 * Checks a version 1 ESS certificate ID against a certificate. The SHA-1 hash of the encoded
	 * certificate must match. When an issuer-serial is present, the serial must also match and one
	 * directoryName entry must equal the certificate's issuer.
	 */
	public static void validateESSCertID(ESSCertID essCertID, X509Certificate cert) throws CapiException {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1", ProvUtils.bcProvider);
			byte[] certificateHash = sha1.digest(cert.getEncoded());
			// MessageDigest.isEqual compares the whole arrays, so a hash of a different length, or
			// a null hash from the ID, never matches.
			if (!MessageDigest.isEqual(essCertID.getCertHash(), certificateHash)) {
				throw new CapiException("ESSCertIDv1 certificate hash does not match certID hash",
						30003);
			}

			if (essCertID.getIssuerSerial() != null) {
				if (!essCertID.getIssuerSerial().getSerial().getValue().equals(cert.getSerialNumber())) {
					throw new CapiException("ESSCertIDv1 certificate serial number does not match certID serial number",
							30003);
				}

				GeneralName[] genNames = essCertID.getIssuerSerial().getIssuer().getNames();
				X500Name issuerName = X500Name.getInstance(
						ASN1Primitive.fromByteArray(cert.getIssuerX500Principal().getEncoded()));
				boolean found = false;
				for (int i = 0; i != genNames.length; i++) {
					GeneralName genName = genNames[i];
					// Names that are not directory names are ignored, and the first equal
					// directory name ends the search.
					if (genName.getTagNo() == GeneralName.directoryName) {
						if (X500Name.getInstance(genName.getName()).equals(issuerName)) {
							found = true;
							break;
						}
					}
				}

				if (!found) {
					throw new CapiException(
							"ESSCertIDv1 certificate Issuer Name does not match certID Issuer Name",
							30003);
				}
			}
		} catch (Exception ex) {
			// Mismatch errors keep their own code when rewrapped; any other failure, such as an
			// unknown algorithm or an encoding error, gets code 3010.
			if (ex instanceof CapiException) {
				throw new CapiException(ex.getMessage(), ((CapiException) ex).getErrorCode(), ex);
			} else {
				throw new CapiException(ex.getMessage(), 3010, ex);
			}
		}
	}

	/**
	 * Runs the same checks as the version 1 overload, except that the hash algorithm comes from
	 * the ID's own algorithm identifier, looked up by its OID string in the provider from
	 * ProvUtils.
	 */
	public static void validateESSCertID(ESSCertIDv2 essCertID, X509Certificate cert) throws CapiException {
		try {

			MessageDigest digest = MessageDigest
					.getInstance(essCertID.getHashAlgorithm().getAlgorithm().getId(), ProvUtils.bcProvider);
			byte[] certificateHash = digest.digest(cert.getEncoded());
			if (!MessageDigest.isEqual(essCertID.getCertHash(), certificateHash)) {
				throw new CapiException("ESSCertIDv2 certificate hash does not match certID hash",
						30003);
			}

			if (essCertID.getIssuerSerial() != null) {
				if (!essCertID.getIssuerSerial().getSerial().getValue().equals(cert.getSerialNumber())) {
					throw new CapiException("ESSCertIDv2 certificate serial number does not match certID serial number",
							30003);
				}

				GeneralName[] genNames = essCertID.getIssuerSerial().getIssuer().getNames();
				X500Name issuerName = X500Name.getInstance(
						ASN1Primitive.fromByteArray(cert.getIssuerX500Principal().getEncoded()));
				boolean found = false;
				for (int i = 0; i != genNames.length; i++) {
					GeneralName genName = genNames[i];
					if (genName.getTagNo() == GeneralName.directoryName) {
						if (X500Name.getInstance(genName.getName()).equals(issuerName)) {
							found = true;
							break;
						}
					}
				}

				if (!found) {
					throw new CapiException(
							"ESSCertIDv2 certificate Issuer Name does not match certID Issuer Name",
							30003);
				}
			}
		} catch (Exception ex) {
			if (ex instanceof CapiException) {
				throw new CapiException(ex.getMessage(), ((CapiException) ex).getErrorCode(), ex);
			} else {
				throw new CapiException(ex.getMessage(), 3010, ex);
			}
		}
	}


}
