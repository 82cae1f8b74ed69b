/*
 * Builds the pages for the browser's history, recent searches and bookmarks from an iOS backup.
 * Each nested summary finds its source file in its constructor through findFile and sets isEnabled
 * from whether a record was found. getHTMLForSummary then opens a temporary page with
 * makeWriterAndBootstrapHeader and reads either a SQLite database through SqliteJDBC.connectToDB
 * or a property list through EncryptionReader.parsePlist. It writes each item with writeEntry and
 * ends with writeTrialFooter and closeBootstrapHeadersAndWriter. In the trial every item is still
 * counted but only the first three are written, so the footer can say how many were left out.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Safari's history, searches and bookmarks. iOS 8 and later keep the history in History.db
 * (SafariBrowsingSummary2); older iOS keeps it in History.plist (SafariBrowsingSummary).
 */
public class SafariData {
	/**
	 * Domain under which every file read by these summaries is looked up.
	 */
	static final String HOME = "HomeDomain";

	/**
	 * The record of a HomeDomain file, from the manifest or else among the raw files; null when the
	 * backup does not hold it.
	 */
	static MBDB.Record findFile(ScavengerHTMLSummary s, MBDB mb, File backupDir, String path) {
		MBDB.Record r = (mb == null) ? null : mb.findRecord(HOME, path);
		// A manifest record is kept only when its file is actually present in the backup folder.
		// Otherwise, or with no manifest, the raw files are searched under the same domain and
		// path, and the result may still be null.
		if (r == null || Util.findRecordInBackup(backupDir, r) == null)
			r = s.searchRawFiles(backupDir, HOME, path);
		return r;
	}

	/**
	 * One entry: its title (a link when it is a web address), the address and a detail line.
	 */
	static void writeEntry(BufferedWriter w, String title, String url, String detail) throws IOException {
		// The label falls back from a non-empty title to the url and then to the empty string. A
		// title of "" with a url therefore shows the url as its heading, and an entry with neither
		// gets an empty heading.
		String label = StringEscapeUtils.escapeHtml4(title != null && title.length() > 0 ? title : url != null ? url : "");
		w.write("<div><h4>");
		// web addresses open in the user's browser through the window's http handling
		if (url != null && url.startsWith("http"))
			w.write("<a href=\"" + StringEscapeUtils.escapeHtml4(url) + "\">" + label + "</a>");
		else
			w.write(label);
		w.write("</h4>");
		// The address line is written whenever a url is given, even when the url also served as
		// the label or is not a web address.
		if (url != null)
			w.write("<div style=\"color:#888\">" + StringEscapeUtils.escapeHtml4(url) + "</div>");
		// A null detail writes no detail line at all, not an empty one.
		if (detail != null)
			w.write("<div>" + StringEscapeUtils.escapeHtml4(detail) + "</div>");
		w.write("</div><hr/>");
	}

	/**
	 * Reads History.db, where each history_visits row is one visit and points through history_item
	 * to the history_items row that holds the address. The -wal record is handed to connectToDB
	 * together with the main file.
	 */
	public static class SafariBrowsingSummary2 extends ScavengerHTMLSummary {
		private MBDB.Record historyDB;
		private MBDB.Record historyDB_wal;

		public SafariBrowsingSummary2(MBDB mb, File f) {
			historyDB = findFile(this, mb, f, "Library/Safari/History.db");
			historyDB_wal = findFile(this, mb, f, "Library/Safari/History.db-wal");
			// Enabled by the main database alone, so the -wal record may be null here.
			isEnabled = historyDB != null;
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
			return "safari_history.html";
		}

		@Override
		public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
			try {
				final int max = 3;
				int count = 0;
				File temp = File.createTempFile("safari_history", ".html");
				temp.deleteOnExit();
				BufferedWriter w = makeWriterAndBootstrapHeader(temp, "Safari History");
				w.write("<h3>Safari History</h3>");

				Connection c = SqliteJDBC.connectToDB(historyDB, historyDB_wal, backupDir, kb);
				// A null connection leaves the page with only this message and no trial footer.
				if (c == null) {
					w.write("<p>The Safari history could not be read.</p>");
				} else {
					// visit_time counts seconds from Jan 1 2001
					PreparedStatement query = c.prepareStatement("SELECT history_visits.title, history_items.url, history_visits.visit_time FROM history_visits JOIN history_items ON history_items.id = history_visits.history_item ORDER BY history_visits.visit_time DESC");
					ResultSet rs = query.executeQuery();
					DateFormat df = getShortDateFormatter();
					while (rs.next()) {
						// Rows past max are skipped only after being counted, so count reaches the
						// full number of visits. With 10 visits in the trial, 3 are written and
						// the footer reports 7 more.
						++count;
						if (isTrial && count > max)
							continue;
						// visit_time is read as a double and truncated to whole seconds before
						// PDB.dateWithAppleEpochSeconds turns it into a date, so 700000000.9 is
						// shown as 700000000.
						writeEntry(w, rs.getString(1), rs.getString(2), df.format(PDB.dateWithAppleEpochSeconds((long) rs.getDouble(3))));
					}
					rs.close();
					query.close();
					c.close();
					writeTrialFooter(w, max, "visits", count, udid, isTrial);
				}
				closeBootstrapHeadersAndWriter(w);
				return temp;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Reads the recent searches from the browser's preferences plist, where RecentWebSearches is
	 * an array of dictionaries holding SearchString and Date.
	 */
	public static class SafariSearchSummary extends ScavengerHTMLSummary {
		private MBDB.Record prefs;

		public SafariSearchSummary(MBDB mb, File f) {
			prefs = findFile(this, mb, f, "Library/Preferences/com.apple.mobilesafari.plist");
			isEnabled = prefs != null;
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
			return "safari_searches.html";
		}

		@Override
		public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
			try {
				final int max = 3;
				int count = 0;
				File temp = File.createTempFile("safari_searches", ".html");
				temp.deleteOnExit();
				BufferedWriter w = makeWriterAndBootstrapHeader(temp, "Safari Searches");
				w.write("<h3>Recent Safari Searches</h3>");

				NSObject parsed = EncryptionReader.parsePlist(kb, backupDir, prefs);
				// A root that is not a dictionary, or a missing key, leaves searches null. That
				// falls through to the no-searches message.
				NSObject searches = (parsed instanceof NSDictionary) ? ((NSDictionary) parsed).objectForKey("RecentWebSearches") : null;
				if (searches instanceof NSArray) {
					DateFormat df = getShortDateFormatter();
					for (NSObject o : ((NSArray) searches).getArray()) {
						// Elements that are not dictionaries are skipped before counting, so they
						// neither show nor count toward the trial limit.
						if (!(o instanceof NSDictionary))
							continue;
						++count;
						if (isTrial && count > max)
							continue;
						NSDictionary search = (NSDictionary) o;
						NSObject text = search.objectForKey("SearchString");
						NSObject date = search.objectForKey("Date");
						// Searches carry no address, so url is null. The entry shows only the text
						// and, when Date is an NSDate, its formatted time.
						writeEntry(w, text == null ? null : text.toString(), null, (date instanceof NSDate) ? df.format(((NSDate) date).getDate()) : null);
					}
				}
				// Unlike the database pages, an empty or unreadable list writes this message.
				if (count == 0)
					w.write("<p>No recent searches were found.</p>");
				writeTrialFooter(w, max, "searches", count, udid, isTrial);
				closeBootstrapHeadersAndWriter(w);
				return temp;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Reads Bookmarks.db, where bookmarks and folders share one table and are linked by parent.
	 */
	public static class SafariBookmarksSummary extends ScavengerHTMLSummary {
		private MBDB.Record bookmarksDB;
		private MBDB.Record bookmarksDB_wal;

		public SafariBookmarksSummary(MBDB mb, File f) {
			bookmarksDB = findFile(this, mb, f, "Library/Safari/Bookmarks.db");
			bookmarksDB_wal = findFile(this, mb, f, "Library/Safari/Bookmarks.db-wal");
			isEnabled = bookmarksDB != null;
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
			return "safari_bookmarks.html";
		}

		@Override
		public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
			try {
				final int max = 3;
				int count = 0;
				File temp = File.createTempFile("safari_bookmarks", ".html");
				temp.deleteOnExit();
				BufferedWriter w = makeWriterAndBootstrapHeader(temp, "Safari Bookmarks");
				w.write("<h3>Safari Bookmarks</h3>");

				Connection c = SqliteJDBC.connectToDB(bookmarksDB, bookmarksDB_wal, backupDir, kb);
				if (c == null) {
					w.write("<p>The Safari bookmarks could not be read.</p>");
				} else {
					// type 0 is a bookmark, 1 a folder; the detail line names the folder
					PreparedStatement query = c.prepareStatement("SELECT b.title, b.url, p.title FROM bookmarks b LEFT JOIN bookmarks p ON p.id = b.parent WHERE b.type = ? ORDER BY b.parent, b.id");
					// Binding 0 keeps only bookmarks. The self-join on parent gives each one its
					// folder's title, and ordering by parent then id keeps the bookmarks of one
					// folder together.
					query.setInt(1, 0);
					ResultSet rs = query.executeQuery();
					while (rs.next()) {
						++count;
						if (isTrial && count > max)
							continue;
						String folder = rs.getString(3);
						// A top-level or untitled parent gives no detail line, while a folder
						// titled Work gives "In Work".
						writeEntry(w, rs.getString(1), rs.getString(2), folder == null || folder.length() == 0 ? null : "In " + folder);
					}
					rs.close();
					query.close();
					c.close();
					writeTrialFooter(w, max, "bookmarks", count, udid, isTrial);
				}
				closeBootstrapHeadersAndWriter(w);
				return temp;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * History for older iOS, read from History.plist, whose WebHistoryDates array holds one
	 * dictionary per visited page.
	 */
	public static class SafariBrowsingSummary extends ScavengerHTMLSummary {
		private MBDB.Record historyPlist;

		public SafariBrowsingSummary(MBDB mb, File f) {
			historyPlist = findFile(this, mb, f, "Library/Safari/History.plist");
			isEnabled = historyPlist != null;
		}

		@Override
		public String getTitle() {
			return "Safari History (iOS 7 and older)";
		}

		@Override
		public String getImageName() {
			return "search.png";
		}

		@Override
		public String getDefaultSaveName() {
			return "safari_history_old.html";
		}

		@Override
		public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
			try {
				final int max = 3;
				int count = 0;
				File temp = File.createTempFile("safari_history_old", ".html");
				temp.deleteOnExit();
				BufferedWriter w = makeWriterAndBootstrapHeader(temp, "Safari History");
				w.write("<h3>Safari History</h3>");

				NSObject parsed = EncryptionReader.parsePlist(kb, backupDir, historyPlist);
				NSObject dates = (parsed instanceof NSDictionary) ? ((NSDictionary) parsed).objectForKey("WebHistoryDates") : null;
				if (dates instanceof NSArray) {
					DateFormat df = getShortDateFormatter();
					for (NSObject o : ((NSArray) dates).getArray()) {
						if (!(o instanceof NSDictionary))
							continue;
						++count;
						if (isTrial && count > max)
							continue;
						// the address is kept under the empty key; lastVisitedDate is a string of
						// seconds from Jan 1 2001
						NSDictionary item = (NSDictionary) o;
						NSObject url = item.objectForKey("");
						NSObject title = item.objectForKey("title");
						NSObject visited = item.objectForKey("lastVisitedDate");
						// lastVisitedDate is parsed as a double and truncated to seconds. A value
						// that is not numeric throws NumberFormatException, which the catch wraps
						// in a RuntimeException, so no page is returned.
						String when = (visited == null) ? null : df.format(PDB.dateWithAppleEpochSeconds((long) Double.parseDouble(visited.toString())));
						writeEntry(w, title == null ? null : title.toString(), url == null ? null : url.toString(), when);
					}
				}
				if (count == 0)
					w.write("<p>No history entries were found.</p>");
				writeTrialFooter(w, max, "visits", count, udid, isTrial);
				closeBootstrapHeadersAndWriter(w);
				return temp;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

}
