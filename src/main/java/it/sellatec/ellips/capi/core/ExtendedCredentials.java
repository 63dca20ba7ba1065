package it.sellatec.ellips.capi.core;

/**
 * 
 * Interface for context specific extended credentials objects
 *
 */
public interface ExtendedCredentials {
}
