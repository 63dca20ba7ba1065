/*
 * Wraps a signed input as a TransientDocument whose id is derived from the input's content. It
 * also carries three flags that a parser can raise about the input: an unreadable format, a
 * password-protected PDF, or an error with the detached data. The flag fields are annotated with
 * JsonIgnore.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

public class ParsedTransientDocument extends TransientDocument{

    @JsonIgnore
    private boolean invalidFormat=false;

    @JsonIgnore
    private boolean pdfPasswordProtected=false;

    @JsonIgnore
    private boolean detachedDataError=false;

    public ParsedTransientDocument(InputHandler inputHandlerSigned ){
        this.inputHandler=inputHandlerSigned;
        String calcId = null;
        try {
            // The id is the SHA-1 digest of the whole input, read from a new stream, followed by
            // "_" and the input name when a name exists. For example, digest d and name a.p7m give
            // "d_a.p7m".
            calcId=Utils.calculateDigest( inputHandlerSigned.getInputAsNewStream(), Constants.SHA1);
            if( inputHandlerSigned.getName() != null)
            {
                calcId += "_" + inputHandlerSigned.getName();
            }
        } catch (Throwable e) {
            // digest failures leave the id unset
        }
        // Any failure while digesting, including an Error, is swallowed. The id is then set to
        // null and the document is still built.
        this.setId(calcId);
        if( inputHandlerSigned.getName() != null)
        {
            this.setShortName(inputHandlerSigned.getName());
        }
    }

    @JsonIgnore
    public InputHandler getInputHandler(){
        return this.inputHandler;
    }
    @JsonIgnore
    public boolean isInvalidFormat() {
        return invalidFormat;
    }
    @JsonIgnore
    public void setInvalidFormat(boolean invalidFormat) {
        this.invalidFormat = invalidFormat;
    }

    public boolean isPdfPasswordProtected() {
        return pdfPasswordProtected;
    }

    public void setPdfPasswordProtected(boolean pdfPasswordProtected) {
        this.pdfPasswordProtected = pdfPasswordProtected;
    }
    public boolean isDetachedDataError() {
        return detachedDataError;
    }
    public void setDetachedDataError(boolean detachedDataError) {
        this.detachedDataError = detachedDataError;
    }
}
