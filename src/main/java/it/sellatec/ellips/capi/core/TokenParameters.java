package it.sellatec.ellips.capi.core;

/**
 * Parameters and information about a token
 *
 */
public interface TokenParameters {
}
