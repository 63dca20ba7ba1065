/*
 * Detects PDF or FDF input by the %PDF- or %FDF- header in its first five bytes.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;

public class PadesParserUtils {

	public static boolean isPDF(InputHandler input) {
		if (input == null)
			return false;

		boolean retVal = false;
		try {
			InputStream inputData = input.getInputAsNewStream();
			byte[] buffer = new byte[5];
			// An empty input returns -1 here, and a short one leaves zero bytes in the buffer, so
			// both give false.
			if (inputData.read(buffer, 0, 5) != -1) {
				String data = new String(buffer);
				retVal = data.startsWith("%FDF-") || data.startsWith("%PDF-");
			}
		} catch (IOException e) {
			retVal = false;
		}
		return retVal;
	}
}
