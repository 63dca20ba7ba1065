/*
 * Exception for parameter validation; both constructors pass error code 1002 along with the
 * message.
 */
package zalmeno.dts.util;

import zalmeno.dts.CapiDtsException;

public class IllegalParamException extends CapiDtsException {
    public IllegalParamException(String msg) {
        super(msg, 1002);
    }

    public IllegalParamException(String param, String value) {
        super("Parameter " + param + ": illegal value " + value, 1002);
    }
}
