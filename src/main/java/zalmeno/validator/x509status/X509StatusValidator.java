/*
 * Common contract of the revocation checkers that X509StatusService asks in configured order.
 */
package zalmeno.validator.x509status;

import zalmeno.validator.ValidationDate;

import it.sellatec.ellips.capi.core.Certificate;

public interface X509StatusValidator {

	public CertificateStatus checkStatus(Certificate cert, ValidationDate certStatusDate);

}
