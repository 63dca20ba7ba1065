/*
 * Hands out one shared SellatecProvider, created on the first getSellatecProvider call and
 * returned by every later call.
 */
package it.sellatec.ellips.capi.provider;

public class SellatecSingleton {

	private static SellatecProvider instance = null;

	private SellatecSingleton() {

	}

	public static SellatecProvider getSellatecProvider() {
		if( instance == null ) instance = createProvider();
		return instance;
	}

	private static synchronized SellatecProvider createProvider() {
		return new SellatecProvider();

	}

}
