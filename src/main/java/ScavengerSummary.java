/**
 * One entry of a backup's summary list.
 */
public abstract class ScavengerSummary {
	/**
	 * Subclass constructors set this once their file is found; until then it is false.
	 */
	boolean isEnabled = false;

	public boolean isEnabled() {
		return isEnabled;
	}

	public abstract String getTitle();

	/**
	 * A file under res/.
	 */
	public abstract String getImageName();

	/**
	 * An absolute image path used instead of getImageName(), or null.
	 */
	public String getNonResourceImage() {
		return null;
	}

	public String getLoadingTitle() {
		return "Loading";
	}

	public String getLoadingMessage() {
		return "Reading the backup...";
	}
}
