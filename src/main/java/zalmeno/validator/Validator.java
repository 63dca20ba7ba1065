/*
 * Validates parsed documents and single certificates by running pluggable validation steps, found
 * through ServiceLoader, against a fresh ValidationContextParameters built for each document,
 * signature or certificate. A document is parsed from an InputHandler into a TransientDocument.
 * processDocument then builds one ValidatedSigner per signature, recursing into counter-signatures
 * and timestamp tokens, runs the document-level checks, and descends into sub-documents using a
 * date derived from the signers' timestamps. Certificate chains come from a SQLite-backed CertDb
 * built in the constructor, and selected issuer errors are copied down onto the certificate they
 * issued. updateValidationDate reruns the same checks on an already validated tree with a new
 * date, clearing earlier signer and certificate messages first.
 */
package zalmeno.validator;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.ManifestValidator;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.ParserUtils;
import zalmeno.validator.steps.ExtraStepStore;
import zalmeno.validator.steps.MultipleValidationStep;
import zalmeno.validator.steps.SingleValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;
import zalmeno.validator.steps.annotations.OnlyEndEntity;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.steps.core.StepValidationLevel;
import zalmeno.validator.x509status.X509StatusService;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;

/**
 * One instance holds the sorted step lists, the certificate database and the status service; every
 * validation call reads them, and after construction the shown code only iterates the lists and
 * never changes them.
 */
public class Validator {
	/**
	 * Default logger, replaced in the constructor only when a non-null logger is passed.
	 */
	private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Base steps from every ValidationStepStore, sorted once; each call picks the ones whose
	 * getType is DOCUMENT, SIGNATURE or CERTIFICATE.
	 */
	private LinkedList<ValidationStep> validationSteps = new LinkedList<ValidationStep>();
	/**
	 * Steps from every ExtraStepStore; they run only on unsigned documents, whatever their type.
	 */
	private LinkedList<ValidationStep> extraSteps = new LinkedList<ValidationStep>();

	private ValidatorConfig config = null;
	private CertDb certDb;
	private X509StatusService statusService;


	/**
	 * Uses ArubaCdbManifestValidator as the manifest validator of the certificate database.
	 */
	public Validator(final ValidatorConfig config, Logger logger) throws CapiException {
		this(config, logger, new ArubaCdbManifestValidator());

	}

	/**
	 * Steps are loaded and sorted before the database is built, so a database failure aborts
	 * construction after step discovery has already run.
	 */
	public Validator(final ValidatorConfig config, Logger logger, ManifestValidator manifestValidator) throws CapiException {
		this.config = config;
		if (logger != null) {
			this.logger = logger;
		}

		//loading design base steps
		for (ValidationStepStore store : ServiceLoader.load(ValidationStepStore.class, Validator.class.getClassLoader())) {
			validationSteps.addAll(store.getSteps());
		}
		try {
			// ValidationStep is Comparable, so the list sorts by its own comparison; any failure
			// is only logged and construction goes on.
			Collections.sort(validationSteps);
		} catch (Throwable e) {
			this.logger.error(e.getMessage());
		}

		//loading extra steps
		for (ExtraStepStore store : ServiceLoader.load(ExtraStepStore.class, ExtraStepStore.class.getClassLoader())) {
			extraSteps.addAll(store.getSteps());
		}
		try {
			Collections.sort(extraSteps);
		} catch (Throwable e) {
			this.logger.error(e.getMessage());
		}

		//loading the SQL-lite data base
		String cdbFile = config.getElement("certdb.file");
		try {
			// The database is a SQLite file named by the "certdb.file" setting, using the network
			// configuration for any remote access and the given manifest validator.
			this.certDb = CertDbBuilder.get()
					.setFile(new File(cdbFile))
					.setNetworkConfig(this.config.getNetConfiguration())
					.setType(CertDbType.SQLLITE)
					.setManifestValidator(manifestValidator).build();
		} catch (IOException e) {
			// Only an IOException is wrapped, as CapiException code 1003; other exceptions from
			// the builder pass through unchanged.
			throw new CapiException("Unable to initialize the cdb",1003,e);
		}

		// The status service comes from a shared getInstance call and is exposed through
		// getStatusService.
		this.statusService = X509StatusService.getInstance(config,this.logger);

		this.logger.info("validator initialized");

	}

	/**
	 * Core validation methods
	 */

	public ValidatedDocument validate(InputHandler inputHandler,
	                                  ValidationProfile profile, ValidationDate validationDate) {
		// The overloads below fill missing arguments with null and finally delegate to the
		// seven-argument form.
		return validate(inputHandler, profile, validationDate, null, null, null);
	}

	public ValidatedDocument validate(InputHandler inputHandler,
	                                  ValidationProfile profile, ValidationDate validationDate,
	                                  EventHandlerSelector eventHandlerSelector) {
		return validate(inputHandler, profile, validationDate, eventHandlerSelector, null, null);
	}

	public ValidatedDocument validate(InputHandler inputHandler,
	                                  ValidationProfile profile, ValidationDate validationDate,
	                                  EventHandlerSelector eventHandlerSelector,
	                                  String encodingForced) {
		return validate(inputHandler, profile, validationDate, eventHandlerSelector, null, encodingForced);
	}

	public ValidatedDocument validate(InputHandler inputHandler,
	                                  ValidationProfile profile, ValidationDate validationDate,
	                                  EventHandlerSelector eventHandlerSelector, File tmpFolder) {
		return validate(inputHandler, profile, validationDate, eventHandlerSelector, tmpFolder, null);
	}

	public ValidatedDocument validate(InputHandler inputHandler,
	                                  ValidationProfile profile, ValidationDate validationDate,
	                                  EventHandlerSelector eventHandlerSelector, File tmpFolder, String encodingForced) {

		// The event handler selector is not active at the first level unless the caller asks for
		// it.
		return validate(inputHandler, profile, validationDate, eventHandlerSelector, tmpFolder, encodingForced, false);
	}

	/**
	 * When no temporary folder is given, one with prefix "vrf" is created; if that fails the error
	 * is logged and null is handed to the parser.
	 */
	public ValidatedDocument validate(InputHandler inputHandler,
	                                  ValidationProfile profile, ValidationDate validationDate,
	                                  EventHandlerSelector eventHandlerSelector, File tmpFolder, String encodingForced, boolean selectorActiveAtFirstLevel) {

		if (tmpFolder == null) {
			try {
				tmpFolder = TmpFileUtils.createTempDirectory("vrf", null);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		// Parsing uses the configured network settings and time zone; the resulting
		// TransientDocument is then validated as the root with no parent.
		TransientDocument doc = ParserUtils.parseDoc(inputHandler, eventHandlerSelector,
				this.config.getNetConfiguration(), this.config.getTimeZone(),
				tmpFolder, encodingForced, selectorActiveAtFirstLevel);

		return validate(doc, profile, validationDate);
	}

	public ValidatedCertificate validate(Certificate cert,
	                                     ValidationProfile profile, ValidationDate validationDate) {
		// A certificate validated alone is treated as an end entity by default.
		return validate(cert, profile, validationDate, true);
	}

	/**
	 * The chain is looked up only when none is attached yet, so the corrupted flag is computed
	 * only in that case and stays false for a certificate that already carries a chain.
	 */
	public ValidatedCertificate validate(Certificate cert,
	                                     ValidationProfile profile, ValidationDate validationDate,
	                                     boolean isEndEntity) {
		boolean certCorrupted = false;

		if (cert.getValidatedChain() == null) {
			// No level validation exists here, so the lookup gets an empty list of extra
			// certificates.
			CertChain chain = retrieveChain(null, cert);
			cert.setValidatedChain(chain);

			// Alteration is checked against the issuer found as the chain start's parent; with no
			// parent the check is skipped and the certificate counts as not corrupted.
			if (chain.getStartEntry().getParent() != null) {
				try {
					certCorrupted = cert.isAltered(chain.getStartEntry().getParent().getCert());
				} catch (CapiException e) {
					this.logger.error(e.getMessage(),e);
				}
			}
		}

		ValidatedCertificate vCert = ValidatedCertificate.newInstance(cert, config.getTimeZone());

		vCert.setCertCorrupted(certCorrupted);
		// The parameters have no document or signature, so steps whose StepContext lists formats
		// run only when marked OnlyEndEntity and isEndEntity is true.
		ValidationContextParameters params = createParameters(null, null, vCert, profile, validationDate);
		ValidatedCertificate result = applyCertificateSteps(vCert, params, isEndEntity);
		// Only the direct issuer's errors are copied, through propagateMessages.
		if (result.getIssuer() != null) {
			//propagate the issuer's validity errors to the certificate
			propagateMessages(result, result.getIssuer(),
					params.getConfig().getMessageFactory(), profile);
		}
		return result;
	}



	/**
	 * Validate the document with the argument defined condition
	 *
	 * @param refDoc input document
	 * @return validated document
	 */
	public ValidatedDocument validate(TransientDocument refDoc,
	                                  ValidationProfile profile, ValidationDate validationDate) {
		// Starts the recursion at the root, which has no parent.
		return processDocument(refDoc, null, profile, validationDate);
	}

	/**
	 * Order matters: signers are built first, because their verification dates decide the date
	 * used for the sub-documents.
	 */
	private ValidatedDocument processDocument(TransientDocument refDoc,
	                                          ValidatedDocument parent, ValidationProfile profile,
	                                          ValidationDate validationDate) {

		ValidatedDocument doc = new ValidatedDocument();
		doc.setInternalDocument(refDoc);
		doc.setId(refDoc.getId());
		doc.setSigned(refDoc.isSigned());
		LinkedList<ValidatedSigner> signers = buildSigners(refDoc, profile, validationDate);
		doc.setSigners(signers);
		doc.setParent(parent);
		// Document checks for this level use its own signatures.
		applyDocumentChecks(doc, refDoc, refDoc.getSignerInfo());
		// Example: a document whose second signer has a timestamp-based date passes that date to
		// every child; with no timestamp-based date the incoming date is kept.
		ValidationDate newDate = resolveVerificationDate(signers, validationDate);
		// validate the sub documents
		for (TransientDocument subDoc : refDoc.getRefsDocs()) {
			// Each child is validated with the resolved date, not the caller's original one.
			ValidatedDocument newDoc = processDocument(subDoc, doc, profile, newDate); //childs are always checked by the signer validation date
			doc.addSubResult(newDoc);
			// The child was already checked inside its own processDocument call; this second run
			// checks it against the enclosing document's signatures.
			applyDocumentChecks(newDoc, subDoc, refDoc.getSignerInfo());
		}

		return doc;
	}

	/**
	 * Returns the verification date of the last signer whose date source is TIMESTAMP, else the
	 * current date. Signers with a null date or null source are skipped; a null or empty list
	 * returns current.
	 */
	private static ValidationDate resolveVerificationDate(List<ValidatedSigner> signers, ValidationDate current) {
		ValidationDate result = current;
		if (signers != null && !signers.isEmpty()) {
			// we search the optimal validation date for the childs.
			for (ValidatedSigner validatedSigner : signers) {
				ValidationDate newVD = validatedSigner.getVerificationDate();
				if (newVD != null && newVD.getDateSource() != null &&  newVD.getDateSource().equals(DateSource.TIMESTAMP)) {
					result = newVD;
				}
			}
		}
		return result;
	}

	/**
	 * Unsigned documents run every extra step and no base step; signed documents run only DOCUMENT
	 * base steps, once per signature. Any step that is not a SingleValidationStep must be a
	 * MultipleValidationStep, or the cast fails.
	 */
	private void applyDocumentChecks(ValidatedDocument doc, TransientDocument refDoc, List<SignatureInformation> signers) {
		LinkedList<ValidatorMessage> messages;
		if (!refDoc.isSigned()) {
			for (ValidationStep step : extraSteps) {
				// A fresh list per step, so setMessages receives only that step's results and only
				// when there are any.
				LinkedList<ValidatorMessage> msgs = new LinkedList<ValidatorMessage>();
				//prepare the parameters for the checks
				ValidationContextParameters params = createParameters(refDoc, null, null, null, null);

				if (step instanceof SingleValidationStep) {
					SingleValidationStep icheck = (SingleValidationStep) step;
					ValidatorMessage result = icheck.check(params);
					if (result != null) {
						msgs.add(result);
					}
				} else {
					MultipleValidationStep mcheck = (MultipleValidationStep) step;
					msgs.addAll(mcheck.checks(params));
				}
				if (!msgs.isEmpty()) {
					doc.setMessages(msgs);
				}
			}
			// Stops here so that unsigned documents never reach the signature-based document
			// steps.
			return;
		}

		// Document steps skip isStepApplicable and profile filtering, unlike signature and
		// certificate steps.
		for (ValidationStep step : validationSteps) {
			if (step.getType() == ValidationType.DOCUMENT) {

				// One list per step gathers the results of all signatures; after each signature
				// the list so far is passed to setMessages if it is not empty.
				messages = new LinkedList<ValidatorMessage>();

				for (SignatureInformation sInfo : signers) {

					ValidationContextParameters params = createParameters(refDoc, sInfo, null, null, null);

					if (step instanceof SingleValidationStep) {
						SingleValidationStep icheck = (SingleValidationStep) step;
						ValidatorMessage result = icheck.check(params);
						if (result != null) {
							messages.add(result);
						}
					} else {
						MultipleValidationStep mcheck = (MultipleValidationStep) step;
						messages.addAll(mcheck.checks(params));
					}
					if (!messages.isEmpty()) {
						doc.setMessages(messages);
					}
				}
			}
		}
	}

	/**
	 * One signer per top-level signature, in the parsed order; a document without signature
	 * information yields an empty list.
	 */
	private LinkedList<ValidatedSigner> buildSigners(
			TransientDocument refDoc, ValidationProfile profile,
			ValidationDate validationDate) {
		LinkedList<ValidatedSigner> signers = new LinkedList<ValidatedSigner>();
		for (SignatureInformation signersInformation : refDoc.getSignerInfo()) {
			ValidatedSigner signer = buildSigner(refDoc, signersInformation,
					profile, validationDate);
			signers.add(signer);
		}

		return signers;
	}

	/**
	 * Each call builds new parameters; any argument may be null, and the signer certificate is set
	 * only when one is given.
	 */
	private ValidationContextParameters createParameters(TransientDocument refDoc, SignatureInformation sInfo,
	                                                     ValidatedCertificate signer, ValidationProfile profile,
	                                                     ValidationDate validationDate) {
		ValidationContextParameters params = new ValidationContextParameters();
		params.setValidator(this);
		params.setConfig(this.config);
		params.setDoc(refDoc);
		params.setSignature(sInfo);

		params.setCertDB(certDb);
		if(signer != null) {
			params.setSignerCertificate(signer);
		}

		params.setTimeZone(this.config.getTimeZone());

		params.setValidationDate(validationDate);
		params.setProfile(profile);
		return params;
	}

	/**
	 * Builds one signer: copies the signature data, finds and parses its certificate, gathers the
	 * document's certificates and OCSP responses, computes the level and verification date, builds
	 * the chain, runs certificate and signature steps, then recurses into counter-signatures and
	 * timestamps.
	 */
	private ValidatedSigner buildSigner(TransientDocument refDoc,
	                                    SignatureInformation signInfo, ValidationProfile profile,
	                                    ValidationDate validationDate) {
		ValidatedSigner signer = new ValidatedSigner();
		signer.setContainerFormat(signInfo.getContainerFormat());
		signer.setFormat(signInfo.getFormat());
		signer.setRefDocs(signInfo.getRefDocs());
		try {
			// A new formatter per call; the text must hold day/month/year, 24-hour time and a zone
			// name, and on a parse error the signature date is simply left unset.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm:ss zzz");
			sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
			signer.setSignatureDate(sdf.parse(signInfo.getSignatureDate()));
		} catch (ParseException e) {
			logger.error(
					"Signature date parsing error: " + e.getMessage());
		}
		signer.setSignerName(signInfo.getSignerName());
		signer.setSignatureInformation(signInfo);
		// search for certificate
		ValidatedCertificate userCertificate;
		try {
			// A certificate that cannot be parsed is treated like one that is not found: the
			// signer is still built, with a null certificate.
			userCertificate = findSignerCertificate(refDoc, signInfo);
		} catch (CapiException e) {
			userCertificate = null;
			logger.error("user certificate not found");
		}

		//prepare the parameters for the checks
		ValidationContextParameters params = createParameters(refDoc, signInfo, userCertificate,	profile, validationDate);

		// Already parsed certificates are reused; others are parsed from their content, and those
		// that fail are logged and left out.
		for (RefCertificate certT : refDoc.getCerts()) {
			if (certT.getCapiCertificate() != null) {
				params.getLstCert().add(certT.getCapiCertificate());
			} else {
				try {
					Certificate cert = new Certificate(certT.getContent());
					params.getLstCert().add(cert);
				} catch (CapiException e) {
					logger.error("Errore parsing certificato verrà ignorato");
				}
			}
		}

		// Each OCSP response is decoded from its DER content; any failure skips just that
		// response.
		for (RefOcsp ocspRespT : refDoc.getOcspresps()) {
			try {
				BasicOCSPResp ocspRes = new BasicOCSPResp(
						BasicOCSPResponse.getInstance(DERSequence
								.fromByteArray(ocspRespT.getContent())));
				params.getLstOcsp().add(ocspRes);
			} catch (Exception e) {
				logger.error("Errore parsing ocsp verrà ignorato");
			}
		}

		// The level step fills the level validation and the calculated date in params; it must run
		// before the chain lookup, which reads that level validation.
		StepValidationLevel stepc = new StepValidationLevel();
		stepc.check(params);
		if (params.getLevelValidation() != null) {
			signer.setLevel(params.getLevelValidation().getLevel());
		} else {
			// A signer with no level validation is reported as BES.
			signer.setLevel(SignatureLevel.BES);
		}
		// This date is what resolveVerificationDate later reads for the sub-documents.
		signer.setVerificationDate(params.getCalculatedValidationDate());

		if (userCertificate != null) {
			// Certificates from the level validation are handed to the chain lookup as extra
			// input.
			CertChain chain = retrieveChain(params.getLevelValidation(), userCertificate.getCert());
			params.getSignerCertificate().getCert().setValidatedChain(chain);
			if (chain.getStartEntry().getParent() != null) {
				try {
					userCertificate.setCertCorrupted(userCertificate.getCert().isAltered(chain.getStartEntry().getParent().getCert()));
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		// Runs even when no certificate was found; the steps still execute but their messages are
		// dropped, and the signer gets a null certificate.
		ValidatedCertificate endUserCertificate = applyCertificateSteps(userCertificate, params, true);
		//propagate the issuer's validity errors to the certificate
		if(endUserCertificate != null) {
			// propogate
			if(endUserCertificate.getIssuer() != null)
				propagateMessages(endUserCertificate, endUserCertificate.getIssuer(), params.getConfig().getMessageFactory(), profile);
		}
		signer.setCert(endUserCertificate);

		// A single-step result is kept only when its profile is ALL_PROFILES or equals the
		// requested one, and the whole list is then filtered by profile again.
		for (ValidationStep step : validationSteps) {
			if (step.getType() == ValidationType.SIGNATURE) {
				// check if the step needs to be executed
				if (!isStepApplicable(step, params, true)) {
					continue; // none of the applyTo containers match the
					// sub-document type
				}
				LinkedList<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();

				if (step instanceof SingleValidationStep) {
					SingleValidationStep icheck = (SingleValidationStep) step;
					ValidatorMessage result = icheck.check(params);
					if (result != null
							&& (result.getProfile() == ValidationProfile.ALL_PROFILES || result
							.getProfile() == profile)) {
						messages.add(result);
					}
				} else {
					MultipleValidationStep mcheck = (MultipleValidationStep) step;
					messages.addAll(mcheck.checks(params));
				}

				StepsUtils.filterMessageByProfile(messages, params.getProfile());
				if (!messages.isEmpty()) {
					signer.setMessages(messages);
				}
			}
		}
		// adding counter signers
		if (signInfo.getCounterSignaturesInformation() != null
				&& !signInfo.getCounterSignaturesInformation().isEmpty()) {
			for (SignatureInformation counterSigner : signInfo
					.getCounterSignaturesInformation()) {
				ValidatedSigner signerInfo = buildSigner(refDoc, counterSigner,
						profile, validationDate);
				signer.addCounterSigner(signerInfo);
			}
		}

		// adding timestamp
		if (signInfo.getTimeStampTokens() != null) {
			if (!signInfo.getTimeStampTokens().isEmpty()) {
				for (SignatureInformation ts : signInfo.getTimeStampTokens()) {
					ValidatedSigner timestampInformation = buildSigner(refDoc,
							ts, profile, validationDate);
					signer.addTimeStamp(timestampInformation);
				}
			}
		}

		return signer;
	}

	/**
	 * Takes the first document certificate whose id equals the signature's certificate reference
	 * and always parses it anew from its content. Returns null when nothing matches and throws
	 * CapiException when the content cannot be parsed.
	 */
	private ValidatedCertificate findSignerCertificate(TransientDocument refDoc,
	                                                   SignatureInformation sInfo) throws CapiException {
		RefCertificate userCert = null;
		// search for certificate
		for (RefCertificate certT : refDoc.getCerts()) {
			if (certT.getId().equals(sInfo.getRefsCertId())) {
				userCert = certT;
				break;
			}
		}
		if (userCert != null) {
			return ValidatedCertificate.newInstance(new Certificate(
					userCert.getContent()), this.config.getTimeZone());
		}
		return null;
	}

	/**
	 * Decides whether a step runs in the current context. A step annotated with order 0 never
	 * runs, nor does one whose StepContext profiles leave out the validation profile. A step
	 * without a StepContext, or with no formats in it, always runs.
	 */
	private boolean isStepApplicable(ValidationStep step, ValidationContextParameters params, boolean isEndEntity) {
		StepOrder order = ValidationStep.retrieveAnnotationOrder(step);
		if (order != null && order.order() == 0) {
			return false;
		}

		StepContext appTo = ValidationStep.retrieveAnnotationContext(step);
		if (appTo != null && !Arrays.asList(appTo.profiles()).contains(ValidationProfile.ALL_PROFILES)
				&& !Arrays.asList(appTo.profiles()).contains(params.getProfile())) {
			return false;
		}
		// With formats present, a step runs for a signature only if one of its formats matches.
		// With no signature, as in certificate-only validation, it runs only if marked
		// OnlyEndEntity and the certificate is an end entity.
		if (appTo != null && appTo.formats() != null) {

			OnlyEndEntity endEntity = ValidationStep.retrieveAnnotationEndEntity(step);

			//the format is tested only when a signature is available
			if(params.getSignature() != null) {
				return matchesFormat(appTo.formats(), params);
			} else {
				if(endEntity != null && isEndEntity) {
					return true;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * ALL_SIGNATURE_FORMATS matches any signature; other entries match by identity with the
	 * signature's format, and entries whose format is null never match. An empty array matches
	 * nothing.
	 */
	private static boolean matchesFormat(ValidationSignatureFormats[] appTo, ValidationContextParameters params) {
		for (ValidationSignatureFormats format : appTo) {
			if (format == ValidationSignatureFormats.ALL_SIGNATURE_FORMATS) {
				return true;
			}
			if (format.getFormat() != null	&& format.getFormat() == params.getSignature().getFormat()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the same object it received; with a null certificate the steps still run but their
	 * messages go nowhere.
	 */
	private ValidatedCertificate applyCertificateSteps(ValidatedCertificate cert, ValidationContextParameters params, boolean isEndEntity) {
		for (ValidationStep step : validationSteps) {
			if (step.getType() == ValidationType.CERTIFICATE) {
				// check if the step needs to be executed
				if (!isStepApplicable(step, params, isEndEntity)) {
					continue; // none of the applyTo containers match the
					// sub-document type
				}
				LinkedList<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();

				if (step instanceof SingleValidationStep) {
					SingleValidationStep icheck = (SingleValidationStep) step;
					ValidatorMessage result = icheck.check(params);
					if (result != null && (result.getProfile() == ValidationProfile.ALL_PROFILES || result.getProfile() == params.getProfile())) {
						messages.add(result);
					}
				} else {
					MultipleValidationStep mcheck = (MultipleValidationStep) step;
					messages.addAll(mcheck.checks(params));
				}
				StepsUtils.filterMessageByProfile(messages, params.getProfile());
				// Messages are attached per step, and only non-empty lists.
				if (cert != null && !messages.isEmpty()) {
					cert.setMessages(messages);
				}
			}
		}
		return cert;
	}

	/**
	 * Copies five certificate errors (not valid, not time-valid, suspended, revoked, forbidden
	 * digest) from the issuer to the child as ERROR messages with the given profile, skipping any
	 * the child already has, so repeated calls add no duplicates.
	 */
	private static void propagateMessages(ValidatedCertificate child,	ValidatedCertificate parent, MessageFactory messageFactory, ValidationProfile profile) {

		if(parent.hasMessage(ValidatorMessageEnum.EC0001_CERT_NOT_VALID) && !child.hasMessage(ValidatorMessageEnum.EC0001_CERT_NOT_VALID))
			child.addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR, ValidatorMessageEnum.EC0001_CERT_NOT_VALID, profile));

		if(parent.hasMessage(ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID) && !child.hasMessage(ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID))
			child.addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR, ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID, profile));

		if(parent.hasMessage(ValidatorMessageEnum.EC0006_CERT_SUSPENDED) && !child.hasMessage(ValidatorMessageEnum.EC0006_CERT_SUSPENDED))
			child.addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR, ValidatorMessageEnum.EC0006_CERT_SUSPENDED, profile));

		if(parent.hasMessage(ValidatorMessageEnum.EC0007_CERT_REVOKED) && !child.hasMessage(ValidatorMessageEnum.EC0007_CERT_REVOKED))
			child.addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR, ValidatorMessageEnum.EC0007_CERT_REVOKED, profile));

		if(parent.hasMessage(ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN) && !child.hasMessage(ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN))
			child.addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR, ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN, profile));
	}

	/**
	 * Same as the four-argument form with no forced encoding.
	 */
	public void updateValidationDate(ValidatedDocument validatedDoc, ValidationProfile profile, ValidationDate validationDate) {
		updateValidationDate(validatedDoc, profile, validationDate, null);
	}


	/**
	 * Update the validation date of the document and sub-document
	 * @param validatedDoc document to process
	 */
	public void updateValidationDate(ValidatedDocument validatedDoc, ValidationProfile profile, ValidationDate validationDate, String encodingForced) {
		// Signers are refreshed first, so their new verification dates feed the date resolved for
		// the sub-documents below.
		for (ValidatedSigner signer : validatedDoc.getSigners()) {
			updateSigner(validatedDoc,signer, profile, validationDate, encodingForced);
		}

		// Document checks are run again on the stored internal document with its own signatures.
		applyDocumentChecks(validatedDoc, validatedDoc.getInternalDocument(), validatedDoc.getInternalDocument().getSignerInfo());
		ValidationDate newDate = resolveVerificationDate(validatedDoc.getSigners(), validationDate);
		// update the sub documents
		for (ValidatedDocument subValidatedDoc : validatedDoc.getSubResults()) {
			updateValidationDate(subValidatedDoc, profile, newDate, encodingForced);
		}

	}

	/**
	 * Reuses the certificate and signer already attached. Unlike buildSigner, the level is not
	 * reassigned, only the verification date, and the chain and corrupted flag are rebuilt only
	 * when no chain is attached.
	 */
	private void updateSigner(ValidatedDocument validatedDoc, ValidatedSigner signer, ValidationProfile profile, ValidationDate validationDate, String encodingForced) {
		ValidatedCertificate userCertificate = signer.getCert();

		//prepare the parameters for the checks
		ValidationContextParameters params = createParameters(validatedDoc.getInternalDocument(), signer.getSignatureInformation(),
				userCertificate, profile, validationDate);

		for (RefCertificate certT : validatedDoc.getInternalDocument().getCerts()) {
			if (certT.getCapiCertificate() != null) {
				params.getLstCert().add(certT.getCapiCertificate());
			} else {
				try {
					Certificate cert = new Certificate(certT.getContent());
					params.getLstCert().add(cert);
				} catch (CapiException e) {
					logger.error("Errore parsing certificato verrà ignorato");
				}
			}
		}

		for (RefOcsp ocspRespT : validatedDoc.getInternalDocument().getOcspresps()) {
			try {
				BasicOCSPResp ocspRes = new BasicOCSPResp(
						BasicOCSPResponse.getInstance(DERSequence
								.fromByteArray(ocspRespT.getContent())));
				params.getLstOcsp().add(ocspRes);
			} catch (Exception e) {
				logger.error("Errore parsing ocsp verrà ignorato");
			}
		}

		// As in buildSigner, this step must run before the chain lookup, which reads the level
		// validation it leaves in params.
		StepValidationLevel stepc = new StepValidationLevel();
		stepc.check(params);

		signer.setVerificationDate(params.getCalculatedValidationDate());

		if(userCertificate != null) {
			// Old certificate messages are cleared before the certificate steps run again with the
			// new date.
			userCertificate.getMessages().clear();
			//check if the chain is already attached to the cert
			if(userCertificate.getCert().getValidatedChain() == null) {
				CertChain chain = retrieveChain(params.getLevelValidation(), userCertificate.getCert());
				params.getSignerCertificate().getCert().setValidatedChain(chain);
				if (chain.getStartEntry().getParent() != null) {
					try {
						userCertificate.setCertCorrupted(userCertificate.getCert().isAltered(chain.getStartEntry().getParent().getCert()));
					} catch (CapiException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}

		ValidatedCertificate endUserCertificate = applyCertificateSteps(userCertificate, params, true);
		if(endUserCertificate != null) {
			//propagate the issuer's validity errors to the certificate
			if(endUserCertificate.getIssuer() != null)
				propagateMessages(endUserCertificate, endUserCertificate.getIssuer(), params.getConfig().getMessageFactory(), profile);
		}

		// Old signature messages are cleared so that only the results of this run remain.
		signer.getMessages().clear();
		for (ValidationStep step : validationSteps) {
			if (step.getType() == ValidationType.SIGNATURE) {
				// check if the step needs to be executed
				if (!isStepApplicable(step, params, true)) {
					continue; // none of the applyTo containers match the
					// sub-document type
				}
				LinkedList<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();

				if (step instanceof SingleValidationStep) {
					SingleValidationStep icheck = (SingleValidationStep) step;
					ValidatorMessage result = icheck.check(params);
					// As in buildSigner, the step's messages are filtered by profile below.
					if (result != null) {
						messages.add(result);
					}
				} else {
					MultipleValidationStep mcheck = (MultipleValidationStep) step;
					messages.addAll(mcheck.checks(params));
				}

				StepsUtils.filterMessageByProfile(messages, params.getProfile());
				if (!messages.isEmpty()) {
					signer.setMessages(messages);
				}
			}
		}

		// Counter-signers and timestamps are refreshed recursively with the same incoming date.
		if(signer.getCounterSigners() != null) {
			for (ValidatedSigner signerInfo : signer.getCounterSigners()) {
				updateSigner(validatedDoc, signerInfo, profile, validationDate, encodingForced);
			}
		}

		// adding timestamp
		if (signer.getTimeStamps() != null) {
			for (ValidatedSigner signerInfo : signer.getTimeStamps()) {
				updateSigner(validatedDoc, signerInfo, profile, validationDate, encodingForced);
			}
		}
	}

	/**
	 * A null level validation means no extra certificates are offered to the chain lookup.
	 */
	private CertChain retrieveChain(LevelValidation levelValidation, Certificate signerCertificate)
	{
		// retrieve the certificate chain
		return certDb.retrieveCertificateChain(signerCertificate,
				levelValidation != null ? levelValidation.getChain()
						: new ArrayList<Certificate>());
	}

	public X509StatusService getStatusService() {
		return statusService;
	}
}
