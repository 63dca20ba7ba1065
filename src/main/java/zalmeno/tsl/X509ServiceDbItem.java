/*
 * Wraps a single certificate as a service entry of a given type, with no trust list behind it:
 * status is always "granted" and the status start is the certificate's notBefore date. Extensions
 * and history are null, and the signature flag stays false until it is set.
 */
package zalmeno.tsl;

import zalmeno.tsl.v5.ExtensionsListType;

import it.sellatec.ellips.capi.core.Certificate;

import java.util.Date;
import java.util.List;

/**
 * X.509 service representation in DB.
 */
public class X509ServiceDbItem extends ServiceDbItem {

	private final Certificate cert;
	private final TSLServiceTypeIdentifiers serviceType;
   private boolean validSignature = false;

	public X509ServiceDbItem(Certificate cert, TSLServiceTypeIdentifiers serviceType) {
		this.cert = cert;
		this.serviceType = serviceType;
	}

	@Override
	public String getServiceStatus() {
		return "granted";
	}

	@Override
	public TSLServiceTypeIdentifiers getServiceType() {
		return serviceType;
	}

	@Override
	public Date getStatusStartingTime() {
		return cert.getInternalCert().getNotBefore();
	}

	@Override
	public Certificate getCert() {
		return cert;
	}

	@Override
	public ExtensionsListType getExtensions() {
		return null;
	}

	@Override
	public List<ServiceDbItem> getHistory() {
		return null;
	}

	@Override
	public boolean isValidSignature() {
		   return validSignature;
	}
   @Override
   public void setValidSignature(boolean valid) {
      this.validSignature = valid;
   }
}
