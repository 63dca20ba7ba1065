/*
 * Resolves the library version once and caches it in static fields: first from application.version
 * and application.build in capi_version.properties on the classpath, then from the package
 * manifest's implementation or specification version, and otherwise a fixed debug placeholder. A
 * properties file without those keys still yields empty strings, which stop the manifest fallback.
 */
package it.sellatec.ellips.capi.core;

import java.io.InputStream;
import java.util.Properties;

/**
 * Classe di identificazione della versione.
 *
 */
public class Version {
	
	private static String version = null;
	private static String build = null;

	/**
	 * Ritorna la versione.
	 */
	public static String getVersion() {
		if (version != null) {
			return version;
		} 
		
		try {
			Properties prop = new Properties();
			InputStream is = Version.class.getClassLoader().getResourceAsStream(capi_version_properties);
			if (is != null) {
				prop.load(is);
				version = prop.getProperty("application.version", "");
				build = prop.getProperty("application.build", "");
			}
		} catch (Exception ignored) {
		}
	       
		if (version == null) {
	        Package aPackage = Version.class.getPackage();
	        if (aPackage != null) {
	            version = aPackage.getImplementationVersion();
	            if (version == null) {
	                version = aPackage.getSpecificationVersion();
	            }
	        }
		}
		
		if (version == null) {
	        version = "DEBUG VERSION";
	        build = "no info";
		}

		return version;
		
	}
	
	public static String getBuild() {
		String version = getVersion();
		// getVersion runs first so build is loaded; when the version came from the manifest, build
		// stays null.
		return version != null ? build : null;
	}
	
	private static final String capi_version_properties = "capi_version.properties";
	
}
