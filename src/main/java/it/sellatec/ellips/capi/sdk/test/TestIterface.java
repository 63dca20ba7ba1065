package it.sellatec.ellips.capi.sdk.test;

/**
 * A test helper that calls a given TestIterfaceIterface.
 */
public class TestIterface {

	/**
	 * Call the given interface.
	 * 
	 * @param iface
	 *            interface to call
	 */
	public static void callInterface(TestIterfaceIterface iface) {
		// The fixed argument "Hello" lets the client check that the string crosses the call
		// intact.
		iface.call("Hello");
	}
}
