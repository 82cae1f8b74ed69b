/*
 * Builds backups holding Safari's History.db, the older History.plist, the preferences plist and
 * Bookmarks.db, written with JDBC and the dd-plist library. It then checks the HTML that each
 * SafariData summary writes from them. The page helper asserts the summary is enabled and reads
 * its output file back as UTF-8. The checks cover ordering, the trial cap, HTML escaping of titles
 * and which entries become links.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

class SafariDataTest {
	static final String UDID = "0123456789abcdef0123456789abcdef01234567";

	@TempDir
	File tmp;

	/** A SQLite file made by running the statements. */
	File sqlite(String name, String... sql) throws Exception {
		// The file goes into the test's temp folder under the given name. Every statement runs
		// through executeUpdate on one connection, closed before the file is returned.
		File db = new File(tmp, name);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath()); Statement s = c.createStatement()) {
			for (String q : sql)
				s.executeUpdate(q);
		}
		return db;
	}

	String page(ScavengerHTMLSummary s, File dir, boolean isTrial) throws Exception {
		assertTrue(s.isEnabled());
		return new String(Files.readAllBytes(s.getHTMLForSummary(null, isTrial, dir, UDID).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void historyDbShowsVisitsNewestFirstWithTheTrialCap() throws Exception {
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		b.add("HomeDomain", "Library/Safari/History.db", sqlite("History.db",
				"CREATE TABLE history_items (id INTEGER PRIMARY KEY, url TEXT)",
				"CREATE TABLE history_visits (id INTEGER PRIMARY KEY, history_item INTEGER, visit_time REAL, title TEXT)",
				"INSERT INTO history_items VALUES (1, 'https://example.org/a?x=1&y=2'), (2, 'https://example.org/b')",
				"INSERT INTO history_visits VALUES (1, 1, 500000000.5, 'Page <A>'), (2, 2, 500000100, 'Page B'), (3, 2, 500000200, 'Page B'), (4, 2, 500000300, 'Newest')"));
		File dir = b.finish();

		String html = page(new SafariData.SafariBrowsingSummary2(MBDB.readBackupManifest(dir), dir), dir, true);
		// The link points at the visited item's url and shows the visit's title.
		assertTrue(html.contains("<a href=\"https://example.org/b\">Newest</a>"));
		assertTrue(html.indexOf("Newest") < html.indexOf("Page B"));
		// the oldest visit is the fourth, past the trial cap
		assertFalse(html.contains("Page &lt;A&gt;"));
		assertTrue(html.contains("1 more visits"));
		// The plist-based summary stays off, as this backup has History.db but no History.plist.
		assertFalse(new SafariData.SafariBrowsingSummary(MBDB.readBackupManifest(dir), dir).isEnabled());
	}

	@Test
	void historyPlistShowsTheOlderHistory() throws Exception {
		NSDictionary item = new NSDictionary();
		item.put("", "http://old.example.com/");
		item.put("title", "Old & Gold");
		// The visit time is given as a string of seconds.
		item.put("lastVisitedDate", "400000000.0");
		NSDictionary history = new NSDictionary();
		history.put("WebHistoryDates", new NSArray(item));
		File plist = new File(tmp, "History.plist");
		PropertyListParser.saveAsBinary(history, plist);
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "6.1.3");
		b.add("HomeDomain", "Library/Safari/History.plist", plist);
		File dir = b.finish();

		String html = page(new SafariData.SafariBrowsingSummary(MBDB.readBackupManifest(dir), dir), dir, true);
		// The title's & is escaped as &amp;, while the href is kept as stored.
		assertTrue(html.contains("<a href=\"http://old.example.com/\">Old &amp; Gold</a>"));
		// The expected text is 400000000 seconds from Apple's epoch, formatted with the summary's
		// own short date format, so the check does not depend on a fixed pattern.
		assertTrue(html.contains(new SafariData.SafariBrowsingSummary(null, dir).getShortDateFormatter().format(PDB.dateWithAppleEpochSeconds(400000000L))));
	}

	@Test
	void searchesComeFromTheSafariPreferences() throws Exception {
		NSDictionary search = new NSDictionary();
		search.put("SearchString", "cheap <flights>");
		search.put("Date", new Date(1500000000000L));
		NSDictionary prefs = new NSDictionary();
		// RecentWebSearches is an array of dictionaries holding SearchString and Date.
		prefs.put("RecentWebSearches", new NSArray(search));
		File plist = new File(tmp, "com.apple.mobilesafari.plist");
		PropertyListParser.saveAsBinary(prefs, plist);
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		b.add("HomeDomain", "Library/Preferences/com.apple.mobilesafari.plist", plist);
		File dir = b.finish();

		// found among the raw files when the manifest cannot be read
		String html = page(new SafariData.SafariSearchSummary(null, dir), dir, false);
		// The angle brackets of the search string come out escaped.
		assertTrue(html.contains("cheap &lt;flights&gt;"));
	}

	@Test
	void bookmarksListBookmarksButNotFolders() throws Exception {
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		b.add("HomeDomain", "Library/Safari/Bookmarks.db", sqlite("Bookmarks.db",
				"CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, parent INTEGER, type INTEGER, title TEXT, url TEXT)",
				"INSERT INTO bookmarks VALUES (1, 0, 1, 'Favorites', NULL), (2, 1, 0, 'Docs', 'https://docs.example/'), (3, 1, 0, 'Script', 'javascript:alert(1)')"));
		File dir = b.finish();

		String html = page(new SafariData.SafariBookmarksSummary(MBDB.readBackupManifest(dir), dir), dir, false);
		assertTrue(html.contains("<a href=\"https://docs.example/\">Docs</a>"));
		// Each bookmark names its parent folder.
		assertTrue(html.contains("In Favorites"));
		// only web addresses become links
		assertTrue(html.contains("<h4>Script</h4>"));
		assertFalse(html.contains("<h4>Favorites"));
	}
}
