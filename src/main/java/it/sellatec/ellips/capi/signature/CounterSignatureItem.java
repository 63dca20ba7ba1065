package it.sellatec.ellips.capi.signature;

/**
 * Marker interface for objects that may be countersigned.
 */
public interface CounterSignatureItem {

}
