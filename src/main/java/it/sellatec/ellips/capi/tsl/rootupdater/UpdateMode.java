/*
 * Declares three constants, TSL, ATSL and DEBUG, with no extra state.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

public enum UpdateMode {
	TSL, ATSL, DEBUG;
}
