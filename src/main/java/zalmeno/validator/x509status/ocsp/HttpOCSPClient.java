/*
 * Builds an OCSP request for a subject/issuer certificate pair, POSTs it over HTTP through
 * UrlClient, then parses and checks the reply. The reply must have a successful status, a CertID
 * equal to the request's, and a valid signature. That signature may come from the issuer, from an
 * issuer-signed OCSP signer, or from a delegated signer with a trusted chain in the CertDb, and
 * the nonce must match. sendOCSPRequest stores the request and response in instance fields that
 * parseOCSPResponse reads, so one instance must not run two lookups at the same time.
 */
package zalmeno.validator.x509status.ocsp;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;

public class HttpOCSPClient {

	/**
	 * Static and shared by all instances and by the static helper methods below.
	 */
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Overwritten on every sendOCSPRequest; parseOCSPResponse reads request and fills response and
	 * basicResponse.
	 */
	private OCSPRequest request;
	private OCSPResponse response;
	private BasicOCSPResp basicResponse;
	private UrlClient urlClient = null;
	private CertDb certDb;

	/**
	 * Requires a non-null CertDb, which is needed later to validate delegated responder chains; a
	 * null one fails with code 1001.
	 */
	public HttpOCSPClient(NetworkConfig configuration, Logger logger, CertDb certDb) throws CapiException {
		if (logger != null)
			this.logger = logger;
		this.urlClient = new UrlClient(configuration, this.logger);

		if (certDb != null) {
			this.certDb = certDb;
		} else {
			throw new CapiException("Invalid Cert DB", 1001);
		}
	}

	/**
	 * The arguments are passed on in the order the OCSPRequest constructor expects (acceptable
	 * responses, then nonce). Any construction failure is wrapped as CapiException 31008.
	 */
	public OCSPRequest createOCSPRequest(X509Certificate subjectCert, X509Certificate issuerCert, boolean includeNonce,
			boolean acceptableResponses) throws OCSPException, CapiException, CertificateException {
		OCSPRequest request = null;
		try {
			request = new OCSPRequest(subjectCert, issuerCert, acceptableResponses, includeNonce);
		} catch (Exception e) {
			throw new CapiException("error generating ocsp request: " + e.getMessage(), 31008, e);
		}
		logger.debug("Unsigned request created");
		return request;
	}

	/**
	 * Returns the response field it fills. Every failure inside, including the CapiException nonce
	 * checks, reaches the caller as an OCSPException that carries only the original message.
	 */
	private OCSPResponse parseOCSPResponse(String url, byte[] responseData) throws OCSPException {

		byte[] nonce = null;

		try {
			X509Certificate issuerCert = request.getIssuerCert();

			OCSPResp responseObject = null;
			try {
				responseObject = new OCSPResp(responseData);
			} catch (Exception e) {
				logger.debug("ASN1Object cannot be parsed or the response status is invalid");
				throw new OCSPException("OCSP response parsing error");
			}

			CertificateID certId = request.getReqCert();

			// With no basic response inside, only the status can be reported, so it fails with the
			// status name and number.
			BasicOCSPResp basicResponse = (BasicOCSPResp) responseObject.getResponseObject();
			if (basicResponse == null) {
				int responseStatus = responseObject.getStatus();
				logger.debug("responseStatus: " + responseStatus);
				String responseStatusName = OCSPResponse.getResponseStatusName(responseStatus);
				throw new OCSPException(
						"OCSP responder error: status " + responseStatusName + " (" + responseStatus + ")");
			}

			int responseStatus = responseObject.getStatus();
			String responseStatusName = OCSPResponse.getResponseStatusName(responseStatus);

			// 0 is the "successful" OCSP response status
			if (responseStatus != 0) {
				logger.debug("Not successful; got response status: " + responseStatusName);
				throw new OCSPException(
						"OCSP responder error: status " + responseStatusName + " (" + responseStatus + ")");
			}

			// The OCSPResponse is bound to the request's CertID; its basic response is kept for
			// the signature checks below.
			response = new OCSPResponse(responseObject, certId);
			logger.debug("Successful OCSP response: " + "-------->");
			this.basicResponse = response.getBasicOcspResponse();

			// The issuer certificate from the request is the reference for both the signature
			// check and the authorization check.
			X509Certificate basicResponseCert = issuerCert;

			logger.debug("----init verifyOCSPResponse----");

			// we check the status of all the certs in the OCSP request
			logger.debug("getting singleResponse...");
			SingleResp singleResponse = response.getSingleResponse();
			logger.debug("done...");

			// The CertIDs are compared as ASN.1 primitives, so hash algorithm, name hash, key hash
			// and serial must all match exactly.
			ASN1Primitive requestCertID = OCSPResponse.certificateIDToASN1Primitive(this.request.getReqCert());
			ASN1Primitive responseCertID = OCSPResponse
					.certificateIDToASN1Primitive(singleResponse.getCertID());

			if (!responseCertID.equals(requestCertID)) {
				logger.debug("Request certificate doesn't match response certificate");
				throw new OCSPException("OCSP singleResponse no match request certificate");
			}

			// Verify the OCSP Response
			// BasicOCSP Resp can be signed directly by the "recognized"
			// CA (basicResponseCert)
			// or by an authorized responder (more details are in the
			// authorization check below)

			logger.debug("getting signer certificate...");

			X509Certificate responseCert = null;
			try {
				// Each checked failure from the signer lookup is turned into an OCSPException
				// named after the exception type.
				responseCert = findSignerCertificate(this.basicResponse, basicResponseCert);
			} catch (NoSuchAlgorithmException e) {
				logger.debug("Failed during verifying BasicOcspResponse" + e.getMessage());
				throw new OCSPException("OCSP basicOcspResponse NoSuchAlgorithmException");
			} catch (InvalidKeyException e) {
				logger.debug("Failed during verifying BasicOcspResponse" + e.getMessage());
				throw new OCSPException("OCSP basicOcspResponse InvalidKeyException");
			} catch (SignatureException e) {
				logger.debug("Failed during verifying BasicOcspResponse" + e.getMessage());
				throw new OCSPException("OCSP basicOcspResponse SignatureException");
			} catch (OCSPException e) {
				logger.debug("Failed during verifying BasicOcspResponse" + e.getMessage());
				throw new OCSPException("OCSP basicOcspResponse OCSPException");
			}

			if (responseCert == null) {
				throw new OCSPException("OCSP singleResponse cert not inside");
			}

			logger.debug("..." + "done");

			// Authorization check
			// If the responseCert equals basicResponseCert it means we
			// already found it inside the response and it is trusted
			// if responseCert != basicResponseCert we have to check if is
			// it trusted: responseCert must be signed by the same
			// ricognized CA and should have the
			// id-kp-OCSPSigning extension key

			if (responseCert.equals(basicResponseCert)) {
				logger.debug("Signature validated by the issuer cert");
			} else {
				logger.debug("Signature not validated by the issuer cert; checking authorization ...");
				// Either way the responder certificate must be signed by the issuer cert
				try {
					// Whatever the branch below, the responder certificate must carry a valid
					// signature made with the issuer's public key.
					responseCert.verify(basicResponseCert.getPublicKey());
				} catch (Exception e) {
					logger.debug("OCSP responder certificate not signed by the issuer cert: " + e.getMessage());
					throw new OCSPException("OCSP responder certificate is not trusted");
				}
				// Even when the signature was made with the issuer key, the DN comparison chooses
				// between the direct-issuer case and the delegated case.
				if (responseCert.getIssuerDN().equals(basicResponseCert.getSubjectDN())) {
					// Issued by the recognized ca: it must be ok for purpose
					if (!isOcspSigner(responseCert)) {
						throw new OCSPException("OCSP responder certificate is not trusted");
					}

				} else {
					// Delegated responder. Check if ok for purpose and got
					// a trusted path
					boolean ocspSigner = isOcspSigner(responseCert);
					if (!ocspSigner) {
						throw new OCSPException("OCSP responder certificate is not trusted");
					}

					// A delegated responder is accepted only if its chain in the CertDb has a
					// parent above the start entry and passes the overall check.
					CertChain certChain = this.certDb.retrieveCertificateChain(new Certificate(responseCert));
					if (certChain.getStartEntry().getParent() == null || !certChain.overAllOk()) {
						throw new OCSPException("OCSP responder certificate is not trusted");
					}

				}
			}

			// Re-read after the signer checks; a missing single response fails here.
			if ((singleResponse = response.getSingleResponse()) == null) {
				logger.debug("No response got for our request!");
				throw new OCSPException("OCSP singleResponse not present");
			}

			// Check the nonce value if present; its absence is only got with
			// https urls

			if ((nonce = response.getNonce()) != null) {
				byte[] reqNonce = request.getNonce();

				if (reqNonce == null) {
					logger.warn("why null nonce into the request?");
					throw new CapiException("null nonce into the OCSP request", 31008);
				}

				if (!Arrays.areEqual(reqNonce, nonce)) {
					throw new CapiException("OCSP nonce values do not match!", 31008);
				}
			} else {
				if (url.toLowerCase().startsWith("https")) {
					logger.warn("null nonce into the response, but OCSP on https (apply relaxed check)");
				} else {
					throw new CapiException("OCSP nonce is not present into the response. OCSP server could be vulnerable",
							31008);
				}
			}
		} catch (Exception e) {
			logger.debug("Exception: " + e.getMessage(), e);
			throw new OCSPException(e.getMessage());
		}
		return response;
	}

	/**
	 * When the response embeds certificates, returns the first one whose key validates the
	 * response signature. Errors on one certificate are logged and the loop goes on, and if none
	 * validates it throws. Embedded certificates are not trusted here; the caller checks them
	 * afterwards. With no embedded certificates, only the issuer key is tried, and the issuer
	 * object itself is returned, so the caller's equals test takes the direct-issuer branch.
	 */
	private static X509Certificate findSignerCertificate(BasicOCSPResp ocspResponse, X509Certificate issuerCertificate)
			throws OCSPException, InvalidKeyException, SignatureException, NoSuchAlgorithmException,
			NoSuchProviderException, Exception, OCSPException {

		logger.debug("getting signer cert from response ... ");

		X509CertificateHolder certs[] = ocspResponse.getCerts();
		if (certs.length > 0) {
			// certs chain is included; we try to trust one of them
			logger.debug("Certs chain included; trying with issuer cert...");

			for (int i = 0; i < certs.length; i++) {
				try {
					JcaContentVerifierProviderBuilder jcaContentVerifierProviderBuilder = new JcaContentVerifierProviderBuilder()
							.setProvider(ProvUtils.bcProvider);
					ContentVerifierProvider contentVerifierProvider = jcaContentVerifierProviderBuilder.build(certs[i]);

					boolean validation = ocspResponse.isSignatureValid(contentVerifierProvider);
					if (validation) {
						// Trust found

						JcaX509CertificateConverter jcaX509CertificateConverter = new JcaX509CertificateConverter()
								.setProvider(ProvUtils.bcProvider);
						X509Certificate x509Certificate = jcaX509CertificateConverter.getCertificate(certs[i]);
						return x509Certificate;
					}
				} catch (Exception e) {
					// on errors we continue the loop
					logger.debug("Failed verifying basicOcspResponse with cert: " + certs[i].toString() + " " + e.getMessage());
				}
			}
			// no cert inside is legit; throw exception
			throw new OCSPException("Failed basicOCSPResponse verify");

		} else {
			// certs chain is not included; we verify just by issuer cert
			logger.debug("Certs not included; trying with issuer cert...");
			JcaContentVerifierProviderBuilder jcaContentVerifierProviderBuilder = new JcaContentVerifierProviderBuilder()
					.setProvider(ProvUtils.bcProvider);
			ContentVerifierProvider contentVerifierProvider = jcaContentVerifierProviderBuilder
					.build(issuerCertificate.getPublicKey());

			boolean validation = ocspResponse.isSignatureValid(contentVerifierProvider);
			if (validation) {
				return issuerCertificate;
			}

			// signature with issuer cert is not valid
			throw new OCSPException("Failed basicOCSPResponse verify with issuer certificate");
		}
	}

	/**
	 * Returns true only if the extended key usage list contains the id-kp-OCSPSigning OID. A
	 * certificate with no extension or with an empty list is not an OCSP signer.
	 */
	private static boolean isOcspSigner(X509Certificate responseCert) throws Exception {

		logger.debug("searching id-kp-OCSPSigning ... ");

		List<String> extKeyUsage = responseCert.getExtendedKeyUsage();

		if (extKeyUsage == null)
			return false;

		if (extKeyUsage.size() == 0)
			return false;

		String[] stringUsage = new String[extKeyUsage.size()];

		for (int i = 0; i < extKeyUsage.size(); i++) {

			stringUsage[i] = extKeyUsage.get(i);

			// The OID strings are compared exactly with compareTo, so only the dotted form of
			// id-kp-OCSPSigning matches.
			if (stringUsage[i].compareTo(KeyPurposeId.id_kp_OCSPSigning.getId()) == 0) {
				return true;
			}
		}
		return false;
	}

	public OCSPResponse sendOCSPRequest(String url, Certificate subjectCert, Certificate issuerCert)
			throws CapiException, OCSPException {
		// Converts the library Certificate wrappers to X509Certificate by re-encoding them, then
		// delegates to the overload below.
		return this.sendOCSPRequest(url, new Certificate(subjectCert.getEncoded().getBytes()).getInternalCert(),
				new Certificate(issuerCert.getEncoded().getBytes()).getInternalCert());

	}

	/**
	 * Builds a request with both a nonce and the acceptable-responses extension, POSTs it as
	 * application/ocsp-request, and parses the body only when the client reports status "OK".
	 * Failures while building the request surface as OCSPException. Transport failures, including
	 * a non-OK status, surface as CapiException 31008, and verification failures come out of
	 * parseOCSPResponse.
	 */
	public OCSPResponse sendOCSPRequest(String url, X509Certificate subjectCert, X509Certificate issuerCert)
			throws CapiException, OCSPException {

		// Cleared first so a failed call leaves no response from an earlier lookup in the field.
		response = null;

		logger.debug("Creating encoded unsigned OCSP request");

		try {
			request = createOCSPRequest(subjectCert, issuerCert, true, true);
		} catch (Exception e) {
			logger.debug("[sendOCSPRequest] OCSP Download error: " + e.getMessage());
			throw new OCSPException("Ocsp Request creation failed");
		}

		byte[] requestData = request.getEncodedOCSPReq();

		logger.debug("doPost request to " + url);
		byte[] responseData = null;
		String contentType = "application/ocsp-request";
		try {
			RequestData rd = new RequestData();
			rd.setPostdata(requestData);
			rd.setContentType(contentType);
			UrlReturn rc = urlClient.downloadUrl(url, rd, null);
			if (rc != null && rc.getStatus().equals("OK")) {
				responseData = rc.getData();
			} else {
				logger.error("Errore richiesta Ocsp Code {}", rc.getStatus_code());
				throw new CapiException("General exception", 31008);
			}
		} catch (SecurityException e1) {
			logger.debug(e1.getMessage(), e1);
			logger.debug("[sendOCSPRequest] SecurityException: " + e1.getMessage());
			throw new CapiException("Security Exception", 31008);
		} catch (Exception e2) {
			logger.debug(e2.getMessage(), e2);
			logger.debug("[sendOCSPRequest] Exception: " + e2.getMessage());
			throw new CapiException("General exception", 31008);
		}
		logger.debug("doPost ? Done. ");

		logger.debug("Parse response: ");
		response = parseOCSPResponse(url, responseData);

		if (response == null) {
			logger.debug("[sendOCSPRequest] No singleResponse into OCSPresponse");
			throw new OCSPException("OCSP singleResponse not present");
		}

		return response;

	}

}
