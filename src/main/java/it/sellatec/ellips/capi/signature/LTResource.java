package it.sellatec.ellips.capi.signature;

import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Certificate;

import java.util.LinkedList;

/**
 * A class that holds the elements needed for creating an LT signature.
 */
public class LTResource {

    // Certificates
    private final LinkedList<Certificate> certs = new LinkedList<>();

    // OCSP Responses
    private final LinkedList<OCSPResponse> ocspResponses = new LinkedList<>();

    // CRLs
    private final LinkedList<CRL> crls = new LinkedList<>();

    /**
     * @return a linked list of Certificate objects
     */
    public LinkedList<Certificate> getCerts() {
        // This returns the live list, so callers who add to it directly skip the duplicate check
        // in addCert.
        return certs;
    }

    /**
     * Add a Certificate to the LTResource data.
     * 
     * @param cert
     *            a Certificate object
     */
    public void addCert(final Certificate cert) {
        // Duplicates are rejected by equals, which keeps each element once. Each check scans the
        // list, so it costs linear time per add.
        if (!certs.contains(cert)) {
            certs.add(cert);
        }

    }

    /**
     * @return a linked list of OCSPResponse objects
     */
    public LinkedList<OCSPResponse> getOcsps() {
        return ocspResponses;
    }

    /**
     * Add a OCSPResponse to the LTResource data.
     * 
     * @param response
     *            an OCSPResponse object
     */
    public void addOcspResponse(final OCSPResponse response) {
        if (!ocspResponses.contains(response)) {
            ocspResponses.add(response);
        }
    }

    /**
     * @return a linked list of CRL objects
     */
    public LinkedList<CRL> getCrls() {
        return crls;
    }

    /**
     * Add a CRL to the LTResource data.
     * 
     * @param crl
     *            a CRL object
     */
    public void addCrl(final CRL crl) {
        if (!crls.contains(crl)) {
            crls.add(crl);
        }
    }

    /**
     * Check if this instance contains enough data for creating an LT signature.
     * 
     * @return true if this instance contains enough data for creating an LT
     *         signature
     */
    public boolean isResolved() {
        // Resolved needs at least one certificate and at least one revocation source, either a CRL
        // or an OCSP response. Certificates alone are not enough.
        if (certs.isEmpty()) {
            return false;
        } else if (crls.isEmpty() && ocspResponses.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
}
