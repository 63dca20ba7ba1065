/*
 * Capi DTS exception for DTMP protocol errors, with a message only.
 */
package zalmeno.dts.util;

import zalmeno.dts.CapiDtsException;

public class DTMProtocolException extends CapiDtsException {

    public DTMProtocolException(String msg) {
        super(msg);
    }
}
