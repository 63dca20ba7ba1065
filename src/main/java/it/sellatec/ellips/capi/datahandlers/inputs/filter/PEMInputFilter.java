/*
 * Wraps an input stream in a PEMInputStream, so reads return the decoded bytes of the PEM body.
 */
package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.FilterInputStream;
import java.io.InputStream;

public class PEMInputFilter extends InputFilter {

    @Override
    public FilterInputStream applayFilter(InputStream inputStream) {
        return new PEMInputStream(inputStream);
    }

}
