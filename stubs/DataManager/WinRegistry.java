/*
 * Replacement for an outside library (the FDK's DataManager), written from this project's callers
 * (InformationStore). It is not the original library and does not read the Windows registry.
 */
package DataManager;

/**
 * Stand-in for the Windows registry. The values under HKEY_CURRENT_USER\Environment are the user's
 * environment variables, so those are read from the process environment; every other hive or key
 * gives null.
 */
public class WinRegistry {

	private static final int HKEY_CURRENT_USER = 0x80000001;
	private static final String ENVIRONMENT_KEY = "Environment";

	/**
	 * Returns the environment variable valueName for HKEY_CURRENT_USER\Environment (registry key
	 * names are not case sensitive), or null when it is not set or another hive/key is asked for.
	 */
	public static String readString(int hkey, String key, String valueName) {
		if (hkey != HKEY_CURRENT_USER || !ENVIRONMENT_KEY.equalsIgnoreCase(key) || valueName == null)
			return null;
		return System.getenv(valueName);
	}
}
