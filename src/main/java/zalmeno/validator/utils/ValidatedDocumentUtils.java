/*
 * Static helpers over a tree of validation results. A document holds its own messages, its signers
 * (each with counter-signers, time stamps and a certificate that may have an issuer) and nested
 * sub-results, and each message may carry notes that are themselves messages. The hasMessage
 * overloads search this tree for a message code, and the getAllMessages and getAllSubMessages
 * pairs flatten note trees into lists. The toString overloads render the tree as indented text,
 * and getAllSigners gathers signers into a map keyed by their signature information. No method
 * keeps state; each works only on the objects passed in.
 */
package zalmeno.validator.utils;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.ChainEntry;
import zalmeno.validator.bean.ValidatedBean;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ValidatedDocumentUtils {

    static {
        EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    }

    /**
     * Returns true at the first match. It checks the document's own messages, then for each
     * reference signer its own messages, its direct counter-signers, its time stamps and its
     * certificate, and finally each sub-result recursively.
     */
    public static boolean hasMessage(ValidatedDocument result, ValidatorMessageEnum vme) {
        // The cast selects the ValidatedBean overload; without it the call would resolve to this
        // same method and recurse forever.
        if (ValidatedDocumentUtils.hasMessage((ValidatedBean) result, vme)) {
            return true;
        }
        for (ValidatedSigner validatedSigner : result.getReferenceSigners()) {
            if (ValidatedDocumentUtils.hasMessage(validatedSigner, vme)) {
                return true;
            }
            for (ValidatedSigner vs : validatedSigner.getCounterSigners()) {
                if (ValidatedDocumentUtils.hasMessage(vs, vme)) {
                    return true;
                }
            }
            for (ValidatedSigner vs : validatedSigner.getTimeStamps()) {
                if (ValidatedDocumentUtils.hasMessage(vs, vme)) {
                    return true;
                }
            }
            // The certificate goes through the bean overload, which returns false when getCert()
            // is null.
            if (ValidatedDocumentUtils.hasMessage(validatedSigner.getCert(), vme)) {
                return true;
            }
        }
        for (ValidatedDocument subResult : result.getSubResults()) {
            if (ValidatedDocumentUtils.hasMessage(subResult, vme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null bean counts as having no messages. After the bean's own hasMessage check, it walks
     * each top-level message and its whole note tree comparing codes, so a code that appears only
     * in a nested note still counts as a match.
     */
    public static boolean hasMessage(ValidatedBean bean, ValidatorMessageEnum vme) {
        if (bean == null) {
            return false;
        }
        if (bean.hasMessage(vme)) {
            return true;
        }
        for (int i = 0; i < bean.getMessages().size(); i++) {
            if (ValidatedDocumentUtils.containsMessageCode(bean.getMessages().get(i), vme.getCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search that is true if this message or any note at any depth has exactly the
     * given code, using case-sensitive String.equals. getMessageCode() must not return null here.
     */
    private static boolean containsMessageCode(ValidatorMessage vms, String code) {
        if (vms.getMessageCode().equals(code)) {
            return true;
        }
        for (int i = 0; i < vms.getNotes().size(); i++) {
            if (ValidatedDocumentUtils.containsMessageCode(vms.getNotes().get(i), code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens the bean's messages in pre-order, with each top-level message followed by the
     * subtrees of its notes. For a message A with notes B (which has note C) and D, the result is
     * [A, B, C, D].
     */
    public static List<ValidatorMessage> getAllMessages(ValidatedBean vb) {
        List<ValidatorMessage> result = new LinkedList<>();
        for (ValidatorMessage _vm : vb.getMessages()) {
            result.add(_vm);
            for (ValidatorMessage vm : _vm.getNotes()) {
                result.addAll(ValidatedDocumentUtils.getAllSubMessages(vm));
            }
        }
        return result;
    }

    /**
     * Returns this message followed by all its descendants in the same pre-order; a message with
     * no notes yields a one-element list.
     */
    public static List<ValidatorMessage> getAllSubMessages(ValidatorMessage vms) {
        List<ValidatorMessage> messages = new LinkedList<>();
        messages.add(vms);
        for (ValidatorMessage vm : vms.getNotes()) {
            messages.addAll(ValidatedDocumentUtils.getAllSubMessages(vm));
        }
        return messages;
    }

    /**
     * Flattens the same way, but a message whose code is in excludedCodes is dropped together with
     * its entire note subtree, even when the notes' own codes are not excluded. With excludedCodes
     * ["X"], a message A coded X whose note B is coded Y contributes nothing, not [B].
     * excludedCodes must be non-null.
     */
    public static List<ValidatorMessage> getAllMessages(ValidatedBean vb, List<String> excludedCodes) {
        List<ValidatorMessage> result = new LinkedList<>();
        for (ValidatorMessage _vm : vb.getMessages()) {
            if (!excludedCodes.contains(_vm.getMessageCode())) {
                result.add(_vm);
                for (ValidatorMessage vm : _vm.getNotes()) {
                    result.addAll(ValidatedDocumentUtils.getAllSubMessages(vm, excludedCodes));
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty list when this message's code is excluded, which is what prunes whole
     * subtrees in the overload above.
     */
    public static List<ValidatorMessage> getAllSubMessages(ValidatorMessage vms, List<String> excludedCodes) {
        List<ValidatorMessage> messages = new LinkedList<>();
        if (!excludedCodes.contains(vms.getMessageCode())) {
            messages.add(vms);
            for (ValidatorMessage vm : vms.getNotes()) {
                messages.addAll(ValidatedDocumentUtils.getAllSubMessages(vm, excludedCodes));
            }
        }
        return messages;
    }

    public static String toString(ValidatedDocument vr) {
        return ValidatedDocumentUtils.toString(vr, "");
    }

    /**
     * A null document gives an empty string, and a null indentation is treated as empty. Output is
     * the short-name line and one level-code-text line per message, then the signers one space
     * deeper, numbered from #01#, then the sub-results three spaces deeper. Because signer
     * indentation is never empty here, the separator line of the signer toString is never written
     * inside a document.
     */
    public static String toString(ValidatedDocument vr, String indentation) {
        if (vr == null) {
            return "";
        }
        if (indentation == null) {
            indentation = "";
        }
        String out = "";
        out += String.format("%s %s\n", indentation, vr.getShortName());
        for (ValidatorMessage vm : vr.getMessages()) {
            out += String.format("%s %s - %s - %s\n", indentation, vm.getLevel(), vm.getMessageCode(), vm.getMessage());
        }
        indentation += " ";
        for (int i = 0; i < vr.getSigners().size(); i++) {
            ValidatedSigner vs = vr.getSigners().get(i);
            // %02d zero-pads to at least two digits, so the first signer is #01#, the tenth #10#
            // and the hundredth #100#.
            out += ValidatedDocumentUtils.toString(vs, indentation, String.format("#%02d#", i + 1));
        }
        for (ValidatedDocument subVr : vr.getSubResults()) {
            out += ValidatedDocumentUtils.toString(subVr, indentation + "  ");
        }
        return out;
    }

    public static String toString(ValidatedSigner vs) {
        return ValidatedDocumentUtils.toString(vs, "", null);
    }

    public static String toString(ValidatedSigner vs, String indentation) {
        return ValidatedDocumentUtils.toString(vs, indentation, null);
    }

    /**
     * Returns "" for a null signer. indentation must be non-null because isEmpty() is called on it
     * at the end. Counter-signers and time stamps are rendered recursively two spaces deeper and
     * reuse the same id, so nested entries are not renumbered.
     */
    public static String toString(ValidatedSigner vs, String indentation, String id) {
        if (vs == null) {
            return "";
        }
        String out = "";
        // The Firma header is written inside this loop, so it repeats before each message and is
        // absent when the signer has no messages.
        for (ValidatorMessage vm : vs.getMessages()) {
            out = id != null ? out + String.format("%sFirma %s - %s\n", indentation, id, vs.getSignerName())
                    : out + String.format("%sFirma - %s\n", indentation, vs.getSignerName());
            out += String.format("%s %s - %s - %s\n", indentation, vm.getLevel(), vm.getMessageCode(), vm.getMessage());
            for (ValidatorMessage nvm : vm.getNotes()) {
                out += ValidatedDocumentUtils.toString(nvm, indentation + "  ");
            }
        }
        // The certificate and its issuers are printed at the signer's indentation; a null
        // certificate adds nothing.
        out += ValidatedDocumentUtils.toString(vs.getCert(), indentation);
        if (!vs.getCounterSigners().isEmpty()) {
            out += String.format("%sControfirme %s\n", indentation, id);
        }
        for (ValidatedSigner csim : vs.getCounterSigners()) {
            out += ValidatedDocumentUtils.toString(csim, indentation + "  ", id);
        }
        if (!vs.getTimeStamps().isEmpty()) {
            out += String.format("%sMarche temporali %s\n", indentation, id);
        }
        for (ValidatedSigner tsim : vs.getTimeStamps()) {
            out += ValidatedDocumentUtils.toString(tsim, indentation + "  ", id);
        }

        // Only a call with empty indentation, such as toString(vs), ends with the separator line;
        // nested calls never do, because their indentation is at least two spaces.
        if (indentation.isEmpty()) {
            out += " = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = \n";
        }

        return out;
    }

    public static String toString(ValidatedCertificate vcert) {
        return ValidatedDocumentUtils.toString(vcert, "");
    }

    /**
     * Returns "" for a null certificate; getCert() and its validated chain must be non-null
     * because they are dereferenced unconditionally. It prints the subject, one line per chain
     * entry and the messages with their notes. It then prints the issuer recursively three spaces
     * deeper, so successive issuers step further right.
     */
    public static String toString(ValidatedCertificate vcert, String indentation) {
        if (vcert == null) {
            return "";
        }
        String out = "";
        out += String.format("%sCertificato - %s\n", indentation, vcert.getCertSubject());
        out += String.format("%s Catena CDB:\n", indentation);
        CertChain cc = vcert.getCert().getValidatedChain();
        for (ChainEntry ce : cc) {
            // The printed flag is the negation of isCorruptedSignature, so true means the entry's
            // signature was not marked corrupted.
            out += String.format("%s - %s - PK match con issuer: %s\n", indentation, ce.getCert().getSubjectDN(), Boolean.toString(!ce.isCorruptedSignature()));
        }
        for (ValidatorMessage vm : vcert.getMessages()) {
            out += String.format("%s %s - %s - %s\n", indentation, vm.getLevel(), vm.getMessageCode(), vm.getMessage());
            for (ValidatorMessage nvm : vm.getNotes()) {
                out += ValidatedDocumentUtils.toString(nvm, indentation + "  ");
            }
        }

        if (vcert.getIssuer() != null) {
            out += ValidatedDocumentUtils.toString(vcert.getIssuer(), indentation + "   ");
        }

        return out;
    }

    public static String toString(ValidatorMessage vm, String indentation) {
        if (vm == null) {
            return "";
        }
        String out = "";
        out += String.format("%s %s - %s - %s\n", indentation, vm.getLevel(), vm.getMessageCode(), vm.getMessage());
        for (ValidatorMessage nvm : vm.getNotes()) {
            out += String.format("%s %s - %s - %s\n", indentation, nvm.getLevel(), nvm.getMessageCode(), nvm.getMessage());
            for (ValidatorMessage nnvm : nvm.getNotes()) {
                out += ValidatedDocumentUtils.toString(nnvm, indentation + "  ");
            }
        }
        return out;
    }

    /**
     * True only when the document is signed and isOverAllOk(true) holds; for an unsigned document
     * isOverAllOk is not even called.
     */
    public static boolean globalStatusCheck(ValidatedDocument result) {
        if (result.isSigned() && result.isOverAllOk(true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keys are the signature information turned into a String, or a fixed placeholder when that
     * information is null, so all signers without it collapse into one entry. The first signer
     * seen for a key wins. For each reference signer the order is the signer, its time stamps,
     * then its counter-signer trees; sub-results are merged the same way after all reference
     * signers. The returned HashMap does not keep this order when iterated.
     */
    public static final HashMap<String, ValidatedSigner> getAllSigners(ValidatedDocument result) throws CertificateEncodingException {
        HashMap<String, ValidatedSigner> HM = new HashMap<>();
        for (ValidatedSigner vs : result.getReferenceSigners()) {
            String signatureInfo;
            if (vs.getSignatureInformation().getSignatureInfo() != null) {
                signatureInfo = new String(vs.getSignatureInformation().getSignatureInfo());
            } else {
                signatureInfo = "NESSUNA INFO PRESENTE";
            }
            if (!HM.containsKey(signatureInfo)) {
                HM.put(signatureInfo, vs);
            }
            for (ValidatedSigner timeSigner : vs.getTimeStamps()) {
                String timesignatureInfo;
                if (timeSigner.getSignatureInformation().getSignatureInfo() != null) {
                    timesignatureInfo = new String(timeSigner.getSignatureInformation().getSignatureInfo());
                } else {
                    timesignatureInfo = "NESSUNA INFO PRESENTE";
                }
                if (!HM.containsKey(timesignatureInfo)) {
                    HM.put(timesignatureInfo, timeSigner);
                }
            }
            for (ValidatedSigner counterSigner : vs.getCounterSigners()) {
                // collectSignerMap follows counter-signers of counter-signers to any depth but
                // does not collect their time stamps.
                HashMap<String, ValidatedSigner> tmp = ValidatedDocumentUtils.collectSignerMap(counterSigner);
                for (String key : tmp.keySet()) {
                    if (!HM.containsKey(key)) {
                        HM.put(key, tmp.get(key));
                    }
                }
            }
        }
        for (ValidatedDocument subVr : result.getSubResults()) {
            // Recursion into nested documents; keys already present from this level or an earlier
            // sub-result are not overwritten.
            HashMap<String, ValidatedSigner> tmp = ValidatedDocumentUtils.getAllSigners(subVr);
            for (String key : tmp.keySet()) {
                if (!HM.containsKey(key)) {
                    HM.put(key, tmp.get(key));
                }
            }
        }
        return HM;
    }

    /**
     * Builds the map for one counter-signer subtree. The signer is put first into a fresh map, so
     * it always owns its key there, and then each nested counter-signer's map is merged in with
     * first-seen-wins.
     */
    private static final HashMap<String, ValidatedSigner> collectSignerMap(ValidatedSigner vs) throws CertificateEncodingException {
        HashMap<String, ValidatedSigner> HM = new HashMap<>();
        String signatureInfo;
        if (vs.getSignatureInformation().getSignatureInfo() != null) {
            signatureInfo = new String(vs.getSignatureInformation().getSignatureInfo());
        } else {
            signatureInfo = "NESSUNA INFO PRESENTE";
        }
        HM.put(signatureInfo, vs);
        for (ValidatedSigner counterSigner : vs.getCounterSigners()) {
            HashMap<String, ValidatedSigner> tmp = ValidatedDocumentUtils.collectSignerMap(counterSigner);
            for (String key : tmp.keySet()) {
                if (!HM.containsKey(key)) {
                    HM.put(key, tmp.get(key));
                }
            }
        }
        return HM;
    }
}
