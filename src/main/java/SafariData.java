import java.io.File;
import java.io.IOException;

/**
 * Safari's history, searches and bookmarks.
 */
public class SafariData {
	public static class SafariBrowsingSummary2 extends ScavengerHTMLSummary {
		public SafariBrowsingSummary2(MBDB mb, File f) {
		}

		@Override
		public String getTitle() {
			return "Safari History";
		}

		@Override
		public String getImageName() {
			return "search.png";
		}

		@Override
		public String getDefaultSaveName() {
			return "SafariBrowsingSummary2.html";
		}

		@Override
		public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
			throw new UnsupportedOperationException("issue 9");
		}
	}

	public static class SafariSearchSummary extends ScavengerHTMLSummary {
		public SafariSearchSummary(MBDB mb, File f) {
		}

		@Override
		public String getTitle() {
			return "Safari Searches";
		}

		@Override
		public String getImageName() {
			return "search.png";
		}

		@Override
		public String getDefaultSaveName() {
			return "SafariSearchSummary.html";
		}

		@Override
		public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
			throw new UnsupportedOperationException("issue 9");
		}
	}

	public static class SafariBookmarksSummary extends ScavengerHTMLSummary {
		public SafariBookmarksSummary(MBDB mb, File f) {
		}

		@Override
		public String getTitle() {
			return "Safari Bookmarks";
		}

		@Override
		public String getImageName() {
			return "search.png";
		}

		@Override
		public String getDefaultSaveName() {
			return "SafariBookmarksSummary.html";
		}

		@Override
		public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
			throw new UnsupportedOperationException("issue 9");
		}
	}

	public static class SafariBrowsingSummary extends ScavengerHTMLSummary {
		public SafariBrowsingSummary(MBDB mb, File f) {
		}

		@Override
		public String getTitle() {
			return "Safari History (older)";
		}

		@Override
		public String getImageName() {
			return "search.png";
		}

		@Override
		public String getDefaultSaveName() {
			return "SafariBrowsingSummary.html";
		}

		@Override
		public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
			throw new UnsupportedOperationException("issue 9");
		}
	}

}
