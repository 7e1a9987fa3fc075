/*
 * Remembers the user's working folder between runs, stored through java.util.prefs under this
 * package's user node.
 */
package galveRen;

import java.io.File;
import java.util.prefs.Preferences;

public class UserPreferences {

	private static final String WORKING_DIRECTORY_KEY = "workingDirectory";

	private static UserPreferences _instance = null;

	private Preferences _prefs;

	private UserPreferences() {
		_prefs = Preferences.userNodeForPackage(UserPreferences.class);
	}

	public static UserPreferences getInstance() {
		if (_instance == null)
			_instance = new UserPreferences();
		return _instance;
	}

	/**
	 * Returns the remembered folder, or null if none has been stored yet.
	 */
	public File getWorkingDirectory() {
		String path = _prefs.get(WORKING_DIRECTORY_KEY, null);
		return path == null ? null : new File(path);
	}

	/**
	 * Stores the folder that holds the given file, or the path itself if it is a directory.
	 */
	public void setWorkingDirectory(String path) {
		File file = new File(path).getAbsoluteFile();
		File dir = file.isDirectory() ? file : file.getParentFile();
		_prefs.put(WORKING_DIRECTORY_KEY, dir.getPath());
		try {
			_prefs.flush();
		} catch (Exception e) {
			System.err.println("Cannot store the working directory: " + e.getMessage());
		}
	}
}
