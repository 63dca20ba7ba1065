/*
 * Lets a caller replace the built-in mapping of a raw server reply to an error constant; a null
 * result means the reply is accepted.
 */
package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

public interface TSAResponseValidator {
	TSAMessageEnum validateTSAResponse(UrlReturn tsaResponse);
}
