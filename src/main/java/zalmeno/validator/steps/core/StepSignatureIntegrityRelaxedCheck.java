package zalmeno.validator.steps.core;

import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.parser.utils.SignerInfoUtils;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Signature integrity Step with relaxed checks
 *
 */
@StepOrder(order = 3)
@StepContext(formats = {ValidationSignatureFormats.CADES})
public class StepSignatureIntegrityRelaxedCheck extends MultipleValidationSubStepImpl {

	/**
	 * Constructor of signature integrity
	 */
	public StepSignatureIntegrityRelaxedCheck() {
		super(ValidationType.SIGNATURE);
	}

	/**
	 * Method to check signature's integrity with a more precise check
	 * e.g. authenticated attributes form and value of signing time
	 * 
	 * @param messages
	 * @param parameters
	 * @return
	 */
	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> messages, ValidationContextParameters parameters) {
		// Unlike the strict step, a missing signature or signer info returns null here, not an
		// empty list.
		if (parameters.getSignature() == null) {
			return null;
		}
		
		if (parameters.getSignature().getSignerInfoData() == null) {
			return null;
		}
		
		if (parameters.getSignature().getSignerInfoData().getSignerInfo() == null) {
			return null;
		}
		
		LinkedList<ValidatorMessage> result = new LinkedList<ValidatorMessage>();

		// Each check sits in its own try block, so a failure in the DER check never stops the
		// signing-time check.
		try {
			//if authenticated attributes are present, the electronic signature shall be calculated over their DER encoding.
			if (parameters.getSignature().getSignerInfoData().getSignerInfo().getAuthenticatedAttributes() != null) {
				// A non-DER encoding yields only a warning, never an error, which keeps this check
				// relaxed.
				if (!isDERSignedAttributes(parameters.getSignature())) {
					result.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0013_NO_RFC5652_SIGNEDATTRIBUTES));
				}
			}

		} catch (Throwable e) {
			// Any throwable is logged at debug and swallowed; the step then reports nothing for
			// this check.
			logger.debug(e.getMessage());
		}

		// A null signer certificate throws inside isValidSigningTime and lands in this catch, so
		// no warning is added.
		try {
			//if the signingTime attribute is present, the signer certificate shall be valid at that time.
			if (!isValidSigningTime(parameters.getSignature(), parameters.getSignerCertificate())) {
				result.add(new ValidatorMessage(parameters.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0014_NO_VALID_SIGNINGTIME));
			}
			
		} catch (Throwable e) {
			logger.debug(e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Check if the authenticated attributes of signature are DER encoded.
	 * @param signature
	 * @return true if DER encoded
	 */
	protected boolean isDERSignedAttributes(SignatureInformation signature) {
		try {
			ASN1Set signedAttrs = signature.getSignerInfoData().getSignerInfo().getAuthenticatedAttributes();
			
			// The set is encoded twice, once forced to DER and once as it was parsed; equal bytes
			// mean the signed attributes were already DER.
			byte[] derEncoding = signedAttrs.getEncoded(ASN1Encoding.DER);
			byte[] currentEncoding = signedAttrs.getEncoded();
			
			return Arrays.equals(derEncoding, currentEncoding);
			
		} catch (Exception e) {
			// Any encoding failure counts as not DER, so the caller adds a warning.
			return false;
		}
	}
	
	/**
	 * Check that the signer certificate, if associated with the verifier,
	 * is valid at the signingTime attribute, if present.
	 * 
	 * @param signature
	 * @param signer
	 * @return true if valid value
	 */
	protected boolean isValidSigningTime(SignatureInformation signature, ValidatedCertificate signer) {
		SignerInformationVerifier verifier = null;
		
		try {
			 verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider).build(signer.getCert().getInternalCert());
			
		} catch (OperatorCreationException e) {
			// A verifier that cannot be built counts as an invalid signing time.
			return false;
		}
		
		Time signingTime = null;
		
		try {
			SignerInfo signerInfo = signature.getSignerInfoData().getSignerInfo();
			signingTime = SignerInfoUtils.getSigningTime(signerInfo);
			
		} catch (Exception e) {
			// A signing time that cannot be read also counts as invalid.
			return false;
		}
		
		// With no associated certificate or no signingTime attribute there is nothing to compare,
		// so the time counts as valid.
		if (verifier.hasAssociatedCertificate() && signingTime != null) {
			X509CertificateHolder cert = verifier.getAssociatedCertificate();
			if (!cert.isValidOn(signingTime.getDate())) {
				return false;
			}
		}
		
		return true;
	}
}
