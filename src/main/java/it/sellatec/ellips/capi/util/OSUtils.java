/*
 * Classifies the running operating system by substring tests on the os.name system property, which
 * is read once when the class loads.
 */
package it.sellatec.ellips.capi.util;

import java.util.Locale;

public class OSUtils {

    /**
     * A missing property becomes an empty string, so every test returns false.
     */
    private static final String osName = System.getProperty("os.name") != null ? System.getProperty("os.name") : "";

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale.
     */
    private static final String lowerOsName = osName.toLowerCase(Locale.ROOT);

    public static String getOSName() {
        return osName;
    }

    public static boolean isWindows() {
        return lowerOsName.contains("win");
    }

    public static boolean isMac() {
        return lowerOsName.contains("mac");
    }

    public static boolean isUnix() {
        return lowerOsName.contains("nix") || lowerOsName.indexOf("nux") >= 0 || lowerOsName.indexOf("aix") > 0;
    }

    public static boolean isSolaris() {
        return lowerOsName.contains("sunos");
    }

}
