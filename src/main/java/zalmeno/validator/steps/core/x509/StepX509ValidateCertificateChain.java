/*
 * Validates the signer certificate's chain and decides whether the signer is trusted. If the chain
 * has an issuer, the issuer is validated recursively through the validator and attached to the
 * signer certificate. The step then checks whether the chain's start entry is in the certificate
 * database or is published as a signer-certificate service. It reports certificate-authority
 * errors and any profile mismatch, and finally sets the signer's trusted flag. It reads the
 * calculated validation date that StepX509ValidationTime stores in the same params.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.ChainEntry;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.utils.ValidatedDocumentUtils;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

public class StepX509ValidateCertificateChain extends MultipleValidationSubStepImpl {

	public StepX509ValidateCertificateChain() {
		super(ValidationType.CERTIFICATE);
	}

	/**
	 * The issuer certificate of the signer is validated.
	 */
	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> previousMessages, ValidationContextParameters params) {

		List<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();

		// Every later check needs the signer certificate, so without one only the unmanaged-error
		// message is returned.
		if (params.getSignerCertificate() == null) {
			messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName()));
			return messages;
		}

		ValidatedCertificate signerCertificate = params.getSignerCertificate();

		CertChain certChain = signerCertificate.getCert().getValidatedChain();
		// The start entry is dereferenced below, so a missing chain or a missing start entry ends
		// the step with only EC0028.
		if (certChain == null || certChain.getStartEntry() == null) {
			messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0028_NO_CHAIN_FOUND, getClass().getName()));
			return messages;
		}

		boolean isIssuerMissed = false;

		// A start entry with no parent means the issuer is absent from the chain. That absence
		// causes an authority error below unless the start entry is in the database.
		if (certChain.getStartEntry().getParent() == null) {
			isIssuerMissed = true;
		} else {
			Certificate issuerCert = certChain.getStartEntry().getParent().getCert();
			ChainEntry parent = certChain.getStartEntry().getParent();
			// The issuer gets its own chain rooted at the parent entry, so its recursive
			// validation sees only the part of the chain above it.
			CertChain certChainIssuer = new CertChain(parent);
			issuerCert.setValidatedChain(certChainIssuer);
			ValidatedCertificate issuer = params.getValidator().validate(issuerCert, params.getProfile(), params.getCalculatedValidationDate(), false);
			signerCertificate.setIssuer(issuer);
		}

		boolean isSignatureTSTFormat = false;
		// A TST-format signature selects the TSA-specific authority error instead of the generic
		// one when the issuer is missing.
		if (params.getSignature() != null && params.getSignature().getFormat() != null && params.getSignature().getFormat().equals(SignatureFormat.TST)) {
			isSignatureTSTFormat = true;
		}

		boolean foundServiceSignerCertificate = false;
		boolean isCertChainInCdb = false;
		// An empty list leaves both flags false. When the entry is in the database, the service
		// loop is skipped, so foundServiceSignerCertificate can be true only for entries that are
		// not in it.
		List<ServiceDbItem> startEntryDbItems = certChain.getStartEntry().getCertDbItem();
		if (!startEntryDbItems.isEmpty()) {
			if (CertChain.isEntryInCdb(startEntryDbItems)) {
				isCertChainInCdb = true;
			} else {
				for (ServiceDbItem dbItem : startEntryDbItems) {
					if (TSLServiceTypeIdentifiers.SignerCertificate.equals(dbItem.getServiceType())) {
						foundServiceSignerCertificate = true;
						break;
					}
				}
			}
		}

		// There are three cases here. If the entry is in the database, no authority error is
		// added. If it is not, but an issuer was validated, that issuer's EC0014 is copied, or
		// else its EC0002. If neither holds, the error is EC0014 for TST and EC0002 otherwise.
		if (isCertChainInCdb || !isIssuerMissed) {
			if (!isCertChainInCdb && signerCertificate.getIssuer() != null) {
				ValidatedCertificate issuer = signerCertificate.getIssuer();
				if (ValidatedDocumentUtils.hasMessage(issuer, ValidatorMessageEnum.EC0014_INVALID_CERT_TSA_AUTHORITY)) {
					messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0014_INVALID_CERT_TSA_AUTHORITY, getClass().getName()));
				} else if (ValidatedDocumentUtils.hasMessage(issuer, ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY)) {
					messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY, getClass().getName()));
				}
			}
		} else {
			if (isSignatureTSTFormat) {
				messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0014_INVALID_CERT_TSA_AUTHORITY, getClass().getName()));
			} else {
				messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY, getClass().getName()));
			}
		}

		// The profile match is checked in every case that reaches here, whatever the result of the
		// authority checks above.
		boolean isChainValidatedWithProfile = certChain.isMatchProfile(params.getProfile(), params.getCalculatedValidationDate());

		if (!isChainValidatedWithProfile) {
			messages.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0023_CERT_AUTHORITY_NOT_VALID_FOR_PROFILE, getClass().getName()));
		}

		// Take a signer-certificate service match with a profile match: it is trusted. Take an
		// entry in the database but with no profile match: it is untrusted. Without the service
		// match, both the database entry and the profile match are required.
		boolean isCertTrusted = foundServiceSignerCertificate ? isChainValidatedWithProfile : isCertChainInCdb && isChainValidatedWithProfile;
		signerCertificate.setCertTrusted(isCertTrusted);

		return messages;
	}

}
