/**
 * A summary shown as the tree of the backup's files below a root record; a null root lists
 * every domain.
 */
public class ScavengerFileTreeSummary extends ScavengerSummary {
	private final MBDB.Record root;
	private final String title;
	private final String iconFile;

	public ScavengerFileTreeSummary(MBDB.Record root, String title, String iconFile) {
		this.root = root;
		this.title = title;
		this.iconFile = iconFile;
		// Always enabled, whatever the root. The HTML summaries instead check that their file
		// exists.
		isEnabled = true;
	}

	public MBDB.Record getRoot() {
		return root;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getImageName() {
		return iconFile;
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Files";
	}

	@Override
	public String getLoadingMessage() {
		return "Computing files...";
	}
}
