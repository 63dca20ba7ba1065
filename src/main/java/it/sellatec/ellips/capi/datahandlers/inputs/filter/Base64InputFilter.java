/*
 * Wraps any input stream in a commons-codec Base64InputStream, so reads return the Base64-decoded
 * bytes of the source.
 */
package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.FilterInputStream;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64InputStream;

public class Base64InputFilter extends InputFilter {

    @Override
    public FilterInputStream applayFilter(InputStream inputStream) {
        return new Base64InputStream(inputStream);
    }

}
