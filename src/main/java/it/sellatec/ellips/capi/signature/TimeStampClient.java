/*
 * Timestamp authority client; only stampEx declares TSAException, and TimeStampGenerator calls
 * stampEx.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.tsa.TSAException;

import java.io.InputStream;

public interface TimeStampClient {

	byte[] stamp(InputStream data, TimeStampOptions options);

	byte[] stampEx(InputStream data, TimeStampOptions options)
			throws TSAException;

	String getTSAUrl();
}
