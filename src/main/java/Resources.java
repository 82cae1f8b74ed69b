import java.util.ResourceBundle;

/**
 * The program's user-visible strings, from res/strings.properties on the class path.
 */
public class Resources {
	public static ResourceBundle getLocalizedStringsBundle() {
		// Dots stand for folders. The default locale chooses any strings_xx variant over the base
		// file.
		return ResourceBundle.getBundle("res.strings");
	}
}
