/*
 * A CapiException for this package; the single-argument constructor always uses error code 93000.
 */
package zalmeno.dts;

import it.sellatec.ellips.capi.core.CapiException;

public class CapiDtsException extends CapiException {

    public CapiDtsException(String errmsg) {
	super(errmsg, 93000);
    }

    public CapiDtsException(String errmsg, int capiErrCode) {
	super(errmsg, capiErrCode);
    }
}
