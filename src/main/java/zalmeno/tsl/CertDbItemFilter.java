/*
 * Mutable set of search criteria passed to a CertDb query. CertDb itself fills only commonName,
 * leaving the rest null or false, and toString prints each field on its own line.
 */
package zalmeno.tsl;

import it.sellatec.ellips.capi.core.CertificateType;

public class CertDbItemFilter {
	public String serviceId;
	public String uriType;
	public String commonName;
	public CertificateType certType;
	public boolean validSignature;

	@Override
	public String toString() {
		return new StringBuilder().append("filter value \n")
				.append("serviceId: ").append(serviceId).append("\n")
				.append("uriType: ").append(uriType).append("\n")
				.append("commonName: ").append(commonName).append("\n")
				.append("certType: ").append(certType).append("\n")
				.append("validSignature: ").append(validSignature)
				.toString();

	}

}
