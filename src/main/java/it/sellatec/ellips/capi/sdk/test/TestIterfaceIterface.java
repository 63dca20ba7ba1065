package it.sellatec.ellips.capi.sdk.test;

/**
 * A generic interface which may be called from TestIterface class.
 */
public interface TestIterfaceIterface {

	/**
	 * Receive a test string.
	 * 
	 * @param test
	 *            input string
	 */
	public void call(String test);
}
