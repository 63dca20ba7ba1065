/*
 * Exception type for general errors that carries only a message.
 */
package zalmeno.dts.util;

import zalmeno.dts.CapiDtsException;

public class ApiGeneralException extends CapiDtsException {

    
    public ApiGeneralException(String msg) {
        super(msg);
    }
}
