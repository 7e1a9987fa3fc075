/*
 * Replacement for an outside library (the FDK's DataManager), written from this project's callers
 * (InformationStore). It is not the original library and does not read the Windows registry.
 */
package DataManager;

/**
 * Stand-in for the Windows registry. The only caller reads HKEY_CURRENT_USER\Environment, whose
 * values are the user's environment variables, so they are read from the process environment.
 */
public class WinRegistry {

	/**
	 * Returns the environment variable valueName, or null when it is not set; hkey and key are not
	 * looked at.
	 */
	public static String readString(int hkey, String key, String valueName) {
		return System.getenv(valueName);
	}
}
