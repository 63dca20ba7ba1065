/*
 * One link of a certificate chain: the database items matched for one certificate, with an
 * optional parent entry for its issuer, so entries form a list running towards the root.
 * isCorruptedSignature walks that list recursively and caches its answer. isAdmittedByProfile
 * checks the items, or their history as of a signing time, against a validation profile. The first
 * item's certificate stands for the entry when verifying and printing.
 */
package zalmeno.tsl;

import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChainEntry {
	protected List<ServiceDbItem> certDbItems = new ArrayList<>();
	protected ChainEntry parent;
	/**
	 * Cached result of isCorruptedSignature. It stays null until a parent was present and was
	 * itself judged sound.
	 */
	private Boolean corruptedSignature = null;

	public ChainEntry(List<ServiceDbItem> certDbItems) {
		this.certDbItems = certDbItems;
	}

	public boolean isCorruptedSignature() {
		if (this.corruptedSignature != null) {
			return this.corruptedSignature;
		}

		if (this.certDbItems.isEmpty()) {
			return true;
		}

		Certificate subject = certDbItems.get(0).getCert();
		if (subject.getCertificateType() == CertificateType.UNKNOWN) {
			return true;
		}

		//caso root certificate autofirmante, la signature si suppone sia coretta
		if (subject.getCertificateType() == CertificateType.ROOT_CA ||
				subject.getCertificateType() == CertificateType.SELFSIGNED) {
			return false;
		}

		boolean isValidSign = false;
		for (ServiceDbItem certDbItem : certDbItems) {
			if (certDbItem.isValidSignature()) {
				isValidSign = true;
				break;
			}
		}

		// A parent that is not corrupted is never empty, since an empty entry reports corrupted,
		// so its first item exists here.
		if (parent != null && !parent.isCorruptedSignature()) {
			try {
				subject.getInternalCert().verify(parent.getCertDbItem().get(0).getCert().getPublicKey());
				corruptedSignature = false;
			} catch (Exception e) {
				// When the parent key does not verify the subject, the entry still counts as sound
				// if any item carries the valid-signature flag. In that case the parent link is
				// dropped, so the chain ends here.
				corruptedSignature = !isValidSign;
				if (!corruptedSignature) {
					//se ho trovato un CA con firma valida ma la chain e' corrotta, la interrompo
					this.parent = null;
				}
			}

			return corruptedSignature;
		} else {
			// With no usable parent, only the stored flags decide, and nothing is cached, so later
			// calls recompute.
			return !isValidSign;
		}
	}


	public boolean isAdmittedByProfile(final ValidationProfile profile, final Date signatureTime) {
		if (certDbItems == null) {
			return false;
		}

		for (ServiceDbItem certDbItem : certDbItems) {
			// An item whose status began after the signing time did not apply then. Only history
			// entries whose status had already begun, or that have no start time, are tested in
			// its place.
			if (certDbItem.getStatusStartingTime() != null &&
					certDbItem.getStatusStartingTime().after(signatureTime)) {

				if (certDbItem.getHistory() != null) {
					for (ServiceDbItem serviceDbItem : certDbItem.getHistory()) {
						if (serviceDbItem.getStatusStartingTime() != null &&
								serviceDbItem.getStatusStartingTime().after(signatureTime)) {
							continue;
						}

						//item nella history gia' valido al tempo richiesto
						if (isAdmitted(serviceDbItem, profile)) {
							return true;
						}
					}
				}
				continue;
			}

			//stato del certificato attuale
			if (isAdmitted(certDbItem, profile)) {
				return true;
			}
		}
		return false;
	}

	private boolean isAdmitted(final ServiceDbItem certDbItem, final ValidationProfile profile) {
		switch (profile) {
			case GRAPHOMETRIC_SIGNATURE_PROFILE:
				return isGraphometric(certDbItem);
			case ADVANCED_ELECTRONIC_SIGNATURE_PROFILE:
				return isAdvanced(certDbItem);
			case QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE:
				return isQualified(certDbItem);
			case CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE:
				return isCns(certDbItem);
			// Qualified items are covered here too, because isGraphometric accepts anything
			// isQualified accepts.
			case ALL_PROFILES:
				return isGraphometric(certDbItem) ||
						isAdvanced(certDbItem) ||
						isCns(certDbItem);
			default:
				return false;
		}
	}

	private boolean isQualified(final ServiceDbItem certDbItem) {
		if (TSLServiceTypeIdentifiers.TSS_QC.equals(certDbItem.getServiceType())) {
			return true;
		}

		if (TSLServiceTypeIdentifiers.QTST.equals(certDbItem.getServiceType())) {
			return true;
		}

		if (TSLServiceTypeIdentifiers.QC.equals(certDbItem.getServiceType())) {
			List<String> addUris = certDbItem.getAdditionServiceInfoUris();
			// A QC service without additional information counts as qualified; with some, it needs
			// the signatures or seals extension URI.
			if (addUris.isEmpty()) {
				return true;
			} else {
				if (addUris.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures") ||
						addUris.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals")) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isCns(final ServiceDbItem certDbItem) {
		return TSLServiceTypeIdentifiers.IdV.equals(certDbItem.getServiceType());
	}

	private boolean isAdvanced(final ServiceDbItem certDbItem) {
		if (TSLServiceTypeIdentifiers.QC.equals(certDbItem.getServiceType()) ||
				TSLServiceTypeIdentifiers.TSS_QC.equals(certDbItem.getServiceType()) ||
				TSLServiceTypeIdentifiers.QTST.equals(certDbItem.getServiceType()) ||
				TSLServiceTypeIdentifiers.Fea.equals(certDbItem.getServiceType()) ||
				TSLServiceTypeIdentifiers.User.equals(certDbItem.getServiceType()) ||
				TSLServiceTypeIdentifiers.IdV.equals(certDbItem.getServiceType())) {
			return true;
		}
		return false;
	}

	private boolean isGraphometric(final ServiceDbItem certDbItem) {
		if (isQualified(certDbItem) ||
				TSLServiceTypeIdentifiers.Graphometric.equals(certDbItem.getServiceType()) ||
				TSLServiceTypeIdentifiers.NotarGraphometric.equals(certDbItem.getServiceType())) {
			return true;
		}
		return false;
	}

	public List<ServiceDbItem> getCertDbItem() {
		return certDbItems;
	}

	/**
	 * Null for an empty entry, otherwise the first item's certificate.
	 */
	public Certificate getCert() {
		if (certDbItems.isEmpty()) {
			return null;
		}

		return certDbItems.get(0).getCert();
	}

	public ChainEntry getParent() {
		return parent;
	}

	public void setParent(ChainEntry parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		if (certDbItems.isEmpty()) {
			return "EMPTY_ENTRY";
		}

		return certDbItems.get(0).toString();
	}
}
