package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedList;

/**
 * This is a bean representing validation information for a specific document.
 * 
 */
public class ValidatedDocument extends ValidatedBean implements Closeable {

    /**
     * Marks whether this document carries signatures of its own; nothing in this class reads it
     * when working out the overall result.
     */
    private boolean signed;

    private String id;

    private TransientDocument internalDocument;

    /**
     * The nested documents found inside this one. addSubResult keeps it free of duplicates by
     * equals, and the getter hands out this same list, so callers that add to it directly skip
     * that check.
     */
    private final LinkedList<ValidatedDocument> subResults = new LinkedList<ValidatedDocument>();

    /**
     * Holds both real signatures and time stamps. The format field is what separates them, as
     * getTimeStampsOnly and getSignersOnly show.
     */
    private final LinkedList<ValidatedSigner> signers = new LinkedList<ValidatedSigner>();

    /**
     * Points back to the enclosing document. getReferenceSigners uses it to pick up ASIC signers
     * of the parent, and JSON skips it so serialising a tree does not loop.
     */
    private ValidatedDocument parent;

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /**
     * @return the timeStamp
     */
    public LinkedList<ValidatedSigner> getTimeStampsOnly() {

        LinkedList<ValidatedSigner> validatedSigners = new LinkedList<ValidatedSigner>();

        for (int i = 0; i < signers.size(); i++) {

            // A signer with a null format throws here, because equals is called on the format.
            if (signers.get(i).getFormat().equals(SignatureFormat.TST)) {
                validatedSigners.add(signers.get(i));
            }
        }

        return validatedSigners;
    }

    /**
     * @return the signerList
     */
    public LinkedList<ValidatedSigner> getSignersOnly() {

        LinkedList<ValidatedSigner> validatedSigners = new LinkedList<ValidatedSigner>();

        for (int i = 0; i < signers.size(); i++) {

            // This keeps every entry that is not TST, signers with a null format included,
            // although a null format throws before the test is reached.
            if (!signers.get(i).getFormat().equals(SignatureFormat.TST)) {
                validatedSigners.add(signers.get(i));
            }
        }

        return validatedSigners;
    }

    /**
     * @return the signerList 
     */
    public LinkedList<ValidatedSigner> getSigners() {
        return signers;
    }

    /**
     * Adds every signer of the given list to this document.
     * 
     * @param signerList the signers to add
     */
    public void setSigners(LinkedList<ValidatedSigner> signerList) {

        // Appends to the list already held instead of replacing it, so calling this twice gives
        // the union of both lists with duplicates dropped.
        for (int i = 0; i < signerList.size(); i++)
            addSigner(signerList.get(i));
    }

    /**
     * Adds a signer to this document, unless it is already present.
     * 
     * @param signer
     *            a signer referencing this document	
     */
    @JsonIgnore
    public void addSigner(ValidatedSigner signer) {
        // The contains test makes repeated adds of an equal signer do nothing. It is a linear
        // scan, so building n signers costs O(n²).
        if (!signers.contains(signer))
            signers.add(signer);
    }

    /**
     * Method that returns if all signers for a document are valid and all sub
     * documents do not have an error.
     * 
     * @return boolean wether all signers are valid and all sub documents do not
     *         have an error
     */
    public boolean isOverAllOk() {

        // An empty signer list with no sub-results gives true, so an unsigned document counts as
        // overall ok.
        boolean validDocument = true;

        // Valido tutti i firmatari del documento
        for (ValidatedSigner signer : getReferenceSigners()) {
            // Each signer is checked through validateSigner, which also walks its counter signers
            // and time stamps, and the loop stops at the first failure.
            validDocument = validateSigner(signer);

            // Se l'esito di una validazione è false smetto di validare in quanto
            // l'esito finale è false
            if (!validDocument)
                break;
        }

        // Se tutti i firmatari sono ancora valid, valido anche tutti i documenti per
        // gli eventuali messaggi di ERRORE
        if (validDocument) {
            // Only messages on the direct children are looked at, one level down. Deeper levels
            // are covered only through isOverAllOk(true).
            for (ValidatedDocument subDocument : getSubResults()) {

                // Controllo ogni sottodocumento per vedere se ci sono messaggi di errore
                for (ValidatorMessage message : subDocument.getMessages()) {
                    if (message.getLevel().equals(MessageLevel.ERROR)) {
                        validDocument = false;
                        break;
                    }
                }

                // Se validDocument è uguale a false non continuo il ciclo
                if (!validDocument)
                    break;
            }
        }

        return validDocument;
    }

    /**
     * Overload del metodo che permette di controllare anche i sottodocumenti
     * 
     * @param checkSubDocuments se true controlla ricorsivamente anche i sottodocumenti
     * @return true se il documento (ed eventualmente i sottodocumenti) è valido
     */
    public boolean isOverAllOk(boolean checkSubDocuments) {

        // The recursive pass below runs only after this document passes on its own. For each child
        // it also repeats the direct-children message check, so a grandchild's messages are read
        // both from its parent and from itself.
        boolean output = isOverAllOk();

        if (checkSubDocuments && output) {

            for (ValidatedDocument subDocument : getSubResults()) {
                if (!subDocument.isOverAllOk(true)) {
                    output = false;
                    break;
                }
            }
        }

        return output;
    }

    /**
     * Checks a signer, its counter signers and time stamps, and the digest of
     * the reference doc matching this document's id.
     */
    private boolean validateSigner(ValidatedSigner signer) {

        // Mi verifico se ogni firmatario è true
        boolean check = signer.isValid();

        // A signer that fails itself stops here, so its counter signers, time stamps and
        // references are never visited.
        if (check) {

            // Se ogni firmatario è true mi verifico anche ogni controfirmatario
            for (ValidatedSigner counterSigner : signer.getCounterSigners()) {
                check = validateSigner(counterSigner);
                if (!check)
                    break;
            }

            // Controllo anche la marca temporale
            if (check && signer.getTimeStamps() != null) {

                for (ValidatedSigner timeStampSigner : signer.getTimeStamps()) {

                    check = validateSigner(timeStampSigner);
                    if (!check)
                        break;
                }
            }

            if (check) {
                // Controllo se un eventuale documento referenziato dai firmatari è valido
                for (ReferenceDoc referenceDoc : signer.getRefDocs()) {

                    // A digest mismatch counts only for reference entries whose id matches this
                    // document, so a mismatch on some other document a signer covers does not fail
                    // this one. A null id skips the digest check altogether.
                    if (id != null && id.equals(referenceDoc.getId())) {

                        check = referenceDoc.isMessageDigestMatch();
                        if (!check)
                            break;
                    }
                }
            }
        }

        return check;
    }

    /**
     * Method that checks for warnings in validators of sub documents.
     * 
     * @return a boolean wether this bean has warnings
     * @see zalmeno.validator.bean.ValidatedBean#hasBeanWarnings()
     */
    @Override
    public boolean hasBeanWarnings() {
        // The plain override always includes sub-results, so a warning anywhere in the tree below
        // makes this true.
        return hasBeanWarnings(true);
    }

    /**
     * Method that checks for warnings in validators of sub documents.
     * 
     * @param checkSubResults
     *            the sub results have to be checked
     * @return a boolean wether this bean has warnings
     */
    public boolean hasBeanWarnings(boolean checkSubResults) {

        // Verifico se ci sono warning
        for (ValidatedSigner signer : getReferenceSigners()) {
            // Counter signers and time stamps are checked one level deep only. Their own counter
            // signers and time stamps are not looked at.
            if (signer.hasBeanWarnings())
                return true;

            // Controllo i controfirmatari
            for (ValidatedSigner counterSigner : signer.getCounterSigners()) {
                if (counterSigner.hasBeanWarnings())
                    return true;
            }

            // Controllo anche l'eventuale marca temporale
            for (ValidatedSigner timeStampSigner : signer.getTimeStamps()) {
                if (timeStampSigner.hasBeanWarnings())
                    return true;
            }
        }

        // Verifico anche i sottodocumenti
        if (checkSubResults) {
            for (ValidatedDocument subDocument : getSubResults()) {
                if (subDocument.hasBeanWarnings())
                    return true;
            }
        }

        return false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LinkedList<ValidatedDocument> getSubResults() {
        return subResults;
    }

    public void setSubResults(LinkedList<ValidatedDocument> subResults) {
        // Merges into the existing list, the same as setSigners. It never clears it.
        for (int i = 0; i < subResults.size(); i++)
            addSubResult(subResults.get(i));
    }

    @JsonIgnore
    public void addSubResult(ValidatedDocument subResult) {
        if (!subResults.contains(subResult))
            subResults.add(subResult);
    }

    /**
     * @return the internalDocument
     */
    @JsonIgnore
    public TransientDocument getInternalDocument() {
        return internalDocument;
    }

    /**
     * @param internalDocument
     *            the internalDocument to set
     */
    @JsonIgnore
    public void setInternalDocument(TransientDocument internalDocument) {
        this.internalDocument = internalDocument;
    }

    /**
     * Fallback cleanup for a document that was never closed, releasing the held TransientDocument
     * when the garbage collector runs.
     */
    @Override
    @JsonIgnore
    public void finalize() throws Throwable {

        if (internalDocument != null) {
            Util.closeQuietly(internalDocument);
            internalDocument = null;
        }

        super.finalize();
    }

    @Override
    @JsonIgnore
    public void close() throws IOException {

        // Setting the field to null makes a second close, or a later finalize, do nothing. It also
        // means getShortName and getHandler return null after close.
        if (internalDocument != null) {
            Util.closeQuietly(internalDocument);
            internalDocument = null;
        }
    }

    /**
     * The short name lives on the internal document, so it is null before one is set and after
     * close. setShortName does nothing in those cases.
     */
    public String getShortName() {

        if (internalDocument != null) {
            return internalDocument.getShortName();
        } else {
            return null;
        }
    }

    public void setShortName(String shortName) {
        if (internalDocument != null) {
            internalDocument.setShortName(shortName);
        }
    }

    @JsonIgnore
    public ValidatedDocument getParent() {
        return parent;
    }

    public void setParent(ValidatedDocument parent) {
        this.parent = parent;
    }

    /**
     * Same body as the no-argument isOverAllOk, including the check of the children's ERROR
     * messages.
     */
    public boolean isReferenceSignersAllOK() {

        boolean validDocument = true;

        // Valido tutti i firmatari del documento
        for (ValidatedSigner signer : getReferenceSigners()) {
            validDocument = validateSigner(signer);

            // Se l'esito di una validazione è false smetto di validare in quanto
            // l'esito finale è false
            if (!validDocument)
                break;
        }

        // Se tutti i firmatari sono ancora valid, valido anche tutti i documenti per
        // gli eventuali messaggi di ERRORE
        if (validDocument) {
            for (ValidatedDocument subDocument : getSubResults()) {

                // Controllo ogni sottodocumento per vedere se ci sono messaggi di errore
                for (ValidatorMessage message : subDocument.getMessages()) {
                    if (message.getLevel().equals(MessageLevel.ERROR)) {
                        validDocument = false;
                        break;
                    }
                }

                // Se validDocument è uguale a false non continuo il ciclo
                if (!validDocument)
                    break;
            }
        }

        return validDocument;
    }

    public boolean isAllSubDocumentHaveReferenceSigner() {

        boolean output = true;

        // Scorro tutti i sottodocumenti per poi controllare se almeno un firmatario l'ha
        // referenziato
        for (ValidatedDocument subResult : getSubResults()) {

            boolean referenced = false;

            // Only this document's own signers are searched here, not the ASIC signers of the
            // parent that getReferenceSigners would add. With no sub-results the result is true.
            for (ValidatedSigner signer : getSigners()) {

                for (ReferenceDoc refDoc : signer.getRefDocs()) {

                    // Se è true l'ID del sottodocumento è stato referenziato almeno da un
                    // firmatario
                    if (refDoc.getId().equals(subResult.getId())) {
                        referenced = true;
                        break;
                    }
                }
            }

            // Se uno dei sotto document non è stato referenziato da nessun valore
            // già in partenza l'output ritorna falso
            if (!referenced) {
                output = false;
                break;
            }
        }

        return output;
    }

    /* 
     * Method that returns the aggregated signers of this document:
     * its own signers plus the ASIC signers of the parent that reference it
     * 
     */
    @JsonIgnore
    public LinkedList<ValidatedSigner> getReferenceSigners() {

        LinkedList<ValidatedSigner> signerList = new LinkedList<ValidatedSigner>();

        // Ottengo i firmatari del documento principale
        signerList.addAll(getSigners());

        // controllo se il documento ha un parente
        ValidatedDocument parent = getParent();

        // A root document has no parent, so for it the list is just its own signers.
        if (parent != null) {

            // Ottengo i firmatari del parente
            LinkedList<ValidatedSigner> parentSigners = parent.getSigners();

            // Controllo tutti i firmatari del parente
            for (ValidatedSigner parentSigner : parentSigners) {

                // Controllo che sia un ASIC
                if (parentSigner.getContainerFormat().equals(ContainerFormat.ASIC)) {

                    // Controllo se il firmatario referenzia il mio documento
                    for (ReferenceDoc refDoc : parentSigner.getRefDocs()) {

                        // The signer is added once for each matching reference entry, so two
                        // entries with the same id add it twice. A null id on this document never
                        // matches.
                        if (refDoc.getId().equals(getId())) {
                            signerList.add(parentSigner);
                        }
                    }
                }
            }
        }

        return signerList;
    }

    @JsonIgnore
    public InputHandler getHandler() {

        InputHandler output = null;

        // Only a parsed internal document exposes an input handler. Any other kind, or none at
        // all, gives null.
        if (internalDocument instanceof ParsedTransientDocument) {
            output = ((ParsedTransientDocument) internalDocument).getInputHandler();
        }
        return output;
    }

}
