/*
 * Marks extended credentials that identify a session; it declares no methods.
 */
package it.sellatec.ellips.capi.core;

public interface SessionCredentials extends ExtendedCredentials {
	
}
