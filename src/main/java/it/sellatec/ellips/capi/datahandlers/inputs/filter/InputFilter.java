/*
 * Contract for wrapping an input stream in a FilterInputStream that transforms the bytes it reads.
 */
package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.FilterInputStream;
import java.io.InputStream;

public abstract class InputFilter {

    public abstract FilterInputStream applayFilter(InputStream inputStream);

}
