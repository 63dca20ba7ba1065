package it.sellatec.ellips.capi.signature;

/**
 * Kind of operation: new signature, extra signer, or countersignature.
 */
public enum SignatureOperation {
	/**
	 * Creates a new signature
	 */
	NEW_SIGN,

	/**
	 * It adds a new signer to a signature
	 */
	ADD_SIGN,

	/**
	 * It adds a countersignature to the last signer of a signature
	 */
	COUNTER_SIGN;
}
