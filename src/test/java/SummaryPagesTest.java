/*
 * Builds small backups on disk with TestBackup, fills them with SQLite databases, plists and
 * Info.plist entries laid out like a phone's, and opens each through MBDB.readBackupManifest. Each
 * test hands the backup to one summary class and checks the HTML file that getHTMLForSummary
 * writes. The helper page() runs the shared checks, and count() tallies markup so rendered rows
 * can be counted. Trial runs are compared with full runs to check the cut-off and its "more"
 * notice.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * The HTML summary pages, each read from a backup the test writes with the databases and plists
 * that the phone keeps.
 */
class SummaryPagesTest {
	/**
	 * Serves as both the backup folder's name and the UDID the upgrade links carry, so tests can
	 * search pages for it.
	 */
	static final String UDID = "0123456789abcdef0123456789abcdef01234567";
	/**
	 * The manifest paths under which summaries look up the contacts and call databases. Both are
	 * added in the HomeDomain.
	 */
	static final String AB = "Library/AddressBook/AddressBook.sqlitedb";
	static final String CALLS = "Library/CallHistoryDB/CallHistory.storedata";

	/**
	 * JUnit gives each test its own empty folder, so the fixed database file names written into it
	 * by the helpers don't clash between tests.
	 */
	@TempDir
	File tmp;

	/**
	 * Binds the arguments to parameters 1 to n in order and runs any statement, DDL or DML. The
	 * statement is closed even when execute throws.
	 */
	static void sql(Connection c, String sql, Object... args) throws Exception {
		try (PreparedStatement p = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				p.setObject(i + 1, args[i]);
			p.execute();
		}
	}

	/** AddressBook.sqlitedb (with its stores table, or without as older ones are) and AddressBookImages.sqlitedb with five people, one of them from Facebook; Ann has a mobile, an email, a home address and a photo, Bob a home page. */
	static void addContacts(TestBackup b, File work, boolean withStores) throws Exception {
		File db = new File(work, "AddressBook.sqlitedb"), images = new File(work, "AddressBookImages.sqlitedb");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			// The ABStore rows get ROWID 1 (Local) and 2 (Facebook), which ABPerson.StoreID refers
			// to.
			sql(c, "CREATE TABLE ABStore (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Type INTEGER, ConstraintsPath TEXT, ExternalModificationTag TEXT, ExternalSyncTag TEXT, AccountID INTEGER, Enabled INTEGER)");
			sql(c, "CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, First TEXT, Last TEXT, Middle TEXT, Organization TEXT, Department TEXT, Note TEXT, Kind INTEGER, Birthday TEXT, JobTitle TEXT, Nickname TEXT, Prefix TEXT, Suffix TEXT, CreationDate INTEGER, ModificationDate INTEGER, FirstSort TEXT, LastSort TEXT, StoreID INTEGER)");
			sql(c, "CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, identifier INTEGER, label INTEGER, value TEXT, guid TEXT)");
			sql(c, "CREATE TABLE ABMultiValueLabel (value TEXT, UNIQUE(value))");
			sql(c, "CREATE TABLE ABMultiValueEntry (parent_id INTEGER, key INTEGER, value TEXT, UNIQUE(parent_id, key))");
			sql(c, "CREATE TABLE ABMultiValueEntryKey (value TEXT, UNIQUE(value))");
			sql(c, "INSERT INTO ABStore (Name, Type) VALUES (?, ?)", "Local", 0);
			sql(c, "INSERT INTO ABStore (Name, Type, ExternalSyncTag) VALUES (?, ?, ?)", "Facebook", 1, "http://webdav.facebook.com/contacts");
			String[][] people = {{"Ann", "Lee", "Acme & Co"}, {"Bob", "Moss", null}, {"Cid", "Nunn", null}, {"Dee", "Otto", null}, {"Fay", "Book", null}};
			// Only the fifth person (i == 4, Fay Book) goes to store 2, the Facebook store.
			// LastSort copies the last name, so sorting by it orders Book, Lee, Moss, Nunn, Otto.
			for (int i = 0; i < people.length; i++)
				sql(c, "INSERT INTO ABPerson (First, Last, Organization, LastSort, StoreID) VALUES (?, ?, ?, ?, ?)", people[i][0], people[i][1], people[i][2], people[i][1], i == 4 ? 2 : 1);
			// These labels get rowids 1, 2 and 3, which the label column of ABMultiValue below
			// uses: 1 is Mobile, 2 Home, 3 HomePage.
			for (String label : new String[] {"_$!<Mobile>!$_", "_$!<Home>!$_", "_$!<HomePage>!$_"})
				sql(c, "INSERT INTO ABMultiValueLabel (value) VALUES (?)", label);
			// The keys get rowids 1 to 5 in this order, matching the k + 1 used for the address
			// parts below.
			for (String key : new String[] {"Street", "City", "State", "ZIP", "Country"})
				sql(c, "INSERT INTO ABMultiValueEntryKey (value) VALUES (?)", key);
			// Ann is record_id 1. This row is property 3 with label 1, her mobile number.
			sql(c, "INSERT INTO ABMultiValue (record_id, property, identifier, label, value) VALUES (1, 3, 0, 1, ?)", "(555) 010-0001");
			sql(c, "INSERT INTO ABMultiValue (record_id, property, identifier, label, value) VALUES (1, 4, 1, 2, ?)", "ann@example.com");
			// With no explicit UID this third row gets UID 3, so it is the parent_id 3 whose
			// ABMultiValueEntry rows hold the address parts. Its own value stays NULL.
			sql(c, "INSERT INTO ABMultiValue (record_id, property, identifier, label, value) VALUES (1, 5, 2, 2, NULL)");
			String[] address = {"1 Main St", "Springfield", "IL", "62701", "United States"};
			// Entry k gets key k + 1, e.g. "Springfield" goes under key 2, City.
			for (int k = 0; k < address.length; k++)
				sql(c, "INSERT INTO ABMultiValueEntry (parent_id, key, value) VALUES (3, ?, ?)", k + 1, address[k]);
			// Bob's only value, a property 22 row labelled 3, HomePage.
			sql(c, "INSERT INTO ABMultiValue (record_id, property, identifier, label, value) VALUES (2, 22, 0, 3, ?)", "http://bob.example");
			// Dropping ABStore after the inserts leaves ABPerson.StoreID set but no table to
			// resolve it, as in address books without stores.
			if (!withStores)
				sql(c, "DROP TABLE ABStore");
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + images)) {
			sql(c, "CREATE TABLE ABThumbnailImage (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER, format INTEGER, derived_from_format INTEGER, width INTEGER, height INTEGER, padding INTEGER, data BLOB, UNIQUE(record_id, format))");
			// A 48 by 48 PNG with a filled circle becomes Ann's (record 1) format 0 thumbnail.
			java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
			photo.getGraphics().fillOval(8, 8, 32, 32);
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(photo, "png", png);
			sql(c, "INSERT INTO ABThumbnailImage (record_id, format, data) VALUES (1, 0, ?)", png.toByteArray());
		}
		b.add("HomeDomain", AB, db);
		b.add("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", images);
	}

	/** CallHistory.storedata; calls are {address, seconds since 2001, duration, answered, originated, FaceTime}, and those after the first kept ones are deleted without vacuum. */
	static void addCalls(TestBackup b, File work, Object[][] calls, int kept) throws Exception {
		File db = new File(work, "CallHistory.storedata");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			// With secure_delete off, SQLite leaves deleted rows' bytes in the freed pages, which
			// is where the deleted-calls summary finds them.
			sql(c, "PRAGMA secure_delete = OFF");
			sql(c, "CREATE TABLE ZCALLRECORD ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZANSWERED INTEGER, ZCALLTYPE INTEGER, ZDISCONNECTED_CAUSE INTEGER, ZFACE_TIME_DATA INTEGER, ZNUMBER_AVAILABILITY INTEGER, ZORIGINATED INTEGER, ZREAD INTEGER, ZDATE TIMESTAMP, ZDURATION FLOAT, ZDEVICE_ID VARCHAR, ZISO_COUNTRY_CODE VARCHAR, ZLOCATION VARCHAR, ZNAME VARCHAR, ZSERVICE_PROVIDER VARCHAR, ZUNIQUE_ID VARCHAR, ZADDRESS BLOB )");
			for (int i = 0; i < calls.length; i++) {
				boolean ft = (Boolean)calls[i][5];
				// FaceTime calls get ZCALLTYPE 8, ZFACE_TIME_DATA 1 and the FaceTime provider;
				// phone calls get type 1 and NULL. ZUNIQUE_ID is built from the row index, e.g. i
				// = 3 gives C0FFEE03-1F2E-4D3C-8B7A-000000000003.
				sql(c, "INSERT INTO ZCALLRECORD (Z_ENT, Z_OPT, ZANSWERED, ZCALLTYPE, ZDISCONNECTED_CAUSE, ZFACE_TIME_DATA, ZORIGINATED, ZREAD, ZDATE, ZDURATION, ZISO_COUNTRY_CODE, ZLOCATION, ZSERVICE_PROVIDER, ZUNIQUE_ID, ZADDRESS) VALUES (2, 1, ?, ?, 0, ?, ?, 1, ?, ?, 'us', 'United States', ?, ?, ?)",
						calls[i][3], ft ? 8 : 1, ft ? 1 : null, calls[i][4], calls[i][1], calls[i][2],
						ft ? "com.apple.FaceTime" : "com.apple.Telephony", String.format("C0FFEE%02d-1F2E-4D3C-8B7A-00000000000%d", i, i % 10), calls[i][0]);
			}
			// Z_PK is assigned 1, 2, 3… in insert order, so kept = 1 keeps only the first call and
			// deletes the rest, while kept = calls.length deletes nothing.
			sql(c, "DELETE FROM ZCALLRECORD WHERE Z_PK > ?", kept);
		}
		b.add("HomeDomain", CALLS, db);
	}

	/**
	 * Dates are seconds since 2001. The second call has an empty address. The durations 75 and
	 * 3725 seconds test the minute and hour formatting. The third, fifth and sixth calls are
	 * FaceTime.
	 */
	static final Object[][] CALL_LIST = {
		{"+1 (555) 010-0001", 500000000L, 75.0, 1, 1, false},
		{"", 500000100L, 0.0, 0, 0, false},
		{"ann@example.com", 500000200L, 30.0, 1, 0, true},
		{"+1 (555) 010-0009", 500000300L, 3725.0, 1, 0, false},
		{"bob.moss@example.com", 500000400L, 0.0, 0, 1, true},
		{"+44 20 7946 0000", 500000500L, 12.0, 1, 1, true}};

	/**
	 * The null first and last arguments pass no parent and no progress callback.
	 */
	static String page(ScavengerHTMLSummary s, boolean isTrial, File dir) throws Exception {
		assertTrue(s.isEnabled());
		String page = Files.readString(s.getHTMLForSummary(null, isTrial, dir, UDID, null).toPath());
		assertTrue(page.endsWith("</body></html>"), page);
		return page;
	}

	/**
	 * The -1 limit keeps trailing empty parts, so a match at the very end still counts, e.g.
	 * "a<x>b<x>" split on "<x>" gives three parts, so 2. Pattern.quote makes HTML characters match
	 * literally.
	 */
	static int count(String page, String s) {
		return page.split(java.util.regex.Pattern.quote(s), -1).length - 1;
	}

	@Test
	void contactsShowTheirNamesNumbersAddressesAndPhotosButNotFacebookOnes() throws Exception {
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		addContacts(b, tmp, true);
		File dir = b.finish();

		String page = page(new AddressBookData(MBDB.readBackupManifest(dir), dir), true, dir);
		// The organisation "Acme & Co" must come out HTML-escaped.
		assertTrue(page.contains("<h4 class=\"media-heading\">Ann Lee</h4><h5 class=\"media-heading\">Acme &amp; Co</h5>"), page);
		assertTrue(page.contains("Mobile</div><div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">(555) 010-0001"), page);
		assertTrue(page.contains("ann@example.com"), page);
		assertTrue(page.contains("1 Main St<br/>Springfield, IL 62701<br/>United States"), page);
		assertTrue(page.contains("src=\"data:image;base64,iVBORw0KGgo"), page);
		// sorted by last name, Facebook's contact left out, and the trial shows three of four
		assertTrue(page.indexOf("Ann Lee") < page.indexOf("Bob Moss") && page.indexOf("Bob Moss") < page.indexOf("Cid Nunn"), page);
		assertFalse(page.contains("Dee Otto") || page.contains("Fay Book"), page);
		// Four contacts are local. The trial page shows three of them and reports the one left
		// over, with an upgrade link carrying the UDID.
		assertTrue(page.contains("1 more contacts") && page.contains("href=\"upgrade://" + UDID), page);
	}

	@Test
	void contactsOfAnAddressBookWithoutStoresStillShow() throws Exception {
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "4.3.5");
		addContacts(b, tmp, false);
		File dir = b.finish();

		// Without stores nothing marks Fay as Facebook's, so in a full run all five contacts show,
		// her too.
		String page = page(new AddressBookData(MBDB.readBackupManifest(dir), dir), false, dir);
		assertTrue(page.contains("Ann Lee") && page.contains("Fay Book"), page);
	}

	@Test
	void callHistoryNamesTheCallersItKnowsAndCapsTheTrial() throws Exception {
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		addContacts(b, tmp, true);
		// Passing kept = 6 keeps all six calls.
		addCalls(b, tmp, CALL_LIST, 6);
		File dir = b.finish();

		String page = page(new CallHistorySummary(MBDB.readBackupManifest(dir), dir), false, dir);
		assertEquals(6, count(page, "<div class=\"growing\">"));
		// The first call's number matches Ann's mobile, so her name and organisation head the row.
		assertTrue(page.contains("<h4>Ann Lee</h4><div style=\"color:#BBB\">Acme &amp; Co</div></td></tr><tr><td></td><td>+1 (555) 010-0001</td></tr>"));
		// The first call has originated = 1, so it shows as Outgoing, and 75 seconds reads as 1
		// minute, 15 seconds.
		assertTrue(page.contains("Outgoing</td></tr><tr><td></td><td> 1 minutes, 15 seconds"));
		assertTrue(page.contains("Incoming Facetime") && page.contains("1 hours, 2 minutes, 5 seconds"));
		// a call with no number is nobody's, not the first contact whose value has no digits
		assertTrue(page.contains("<h4></h4></td></tr><tr><td></td><td>" + java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(new java.util.Date((500000100L + 978307200L) * 1000))));
		assertFalse(page.contains("Bob Moss"));

		page = page(new CallHistorySummary(MBDB.readBackupManifest(dir), dir), true, dir);
		// In the trial, three of the six calls show and the other three are counted in the notice.
		assertEquals(3, count(page, "<div class=\"growing\">"));
		assertTrue(page.contains("3 more calls"));
	}

	@Test
	void faceTimeShowsOnlyFaceTimeCalls() throws Exception {
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		addContacts(b, tmp, true);
		addCalls(b, tmp, CALL_LIST, 6);
		File dir = b.finish();

		String page = page(new FaceTimeSummary(MBDB.readBackupManifest(dir), dir), true, dir);
		// Only the three FaceTime entries show, newest first: the +44 number at 500000500, Bob's
		// address at 500000400, then Ann at 500000200.
		assertEquals(3, count(page, "<div class=\"growing\">"));
		assertTrue(page.indexOf("+44 20 7946 0000") < page.indexOf("bob.moss@example.com") && page.indexOf("bob.moss@example.com") < page.indexOf("Ann Lee"));
		// The +44 call is originated and answered, Bob's is originated but unanswered, and Ann's
		// is not originated.
		assertTrue(page.contains("FaceTime Outgoing</td>") && page.contains("FaceTime Outgoing No Answer") && page.contains("FaceTime Incoming</td>"));
		assertFalse(page.contains("+1 (555) 010-0001"));
		// Three FaceTime calls don't exceed what the trial shows, so there is no "more" notice.
		assertFalse(page.contains("more calls"));
	}

	@Test
	void faceTimeOnACallDatabaseWithoutCallRecordsSaysSo() throws Exception {
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "8.4");
		File db = new File(tmp, "old.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			// Only the older call table exists, with no ZCALLRECORD, as in the iOS 8.4 backup
			// declared above.
			sql(c, "CREATE TABLE call (ROWID INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, duration INTEGER, flags INTEGER, id INTEGER)");
		}
		b.add("HomeDomain", CALLS, db);
		File dir = b.finish();

		assertTrue(page(new FaceTimeSummary(MBDB.readBackupManifest(dir), dir), true, dir).contains("not compatible with pre-iOS9 call database"));
	}

	@Test
	void deletedCallsComeBackFromTheFreedSpace() throws Exception {
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		// Only the first call stays, so the other four sit in freed space.
		addCalls(b, tmp, new Object[][] {
			{"+1 (555) 010-0001", 500000000L, 75.0, 1, 1, false},
			{"+1 (555) 010-0002", 500000100L, 0.0, 0, 0, true},
			{"+1 (555) 010-0003", 500000200L, 30.0, 1, 0, false},
			{"+1 (555) 010-0004", 500000300L, 3725.0, 1, 0, true},
			{"+44 20 7946 0005", 500000400L, 12.0, 1, 1, false}}, 1);
		File dir = b.finish();

		String page = page(new DeletedCallHistorySummary(MBDB.readBackupManifest(dir), dir), false, dir);
		// The call that was kept is live, not deleted, so it is not listed.
		assertFalse(page.contains("010-0001"), page);
		for (int i = 1; i < 4; i++)
			assertTrue(page.contains("C0FFEE0" + i + "-1F2E-4D3C-8B7A-00000000000" + i + " +1 (555) 010-000" + (i + 1)), page);
		assertTrue(page.contains("C0FFEE04-1F2E-4D3C-8B7A-000000000004 +44 20 7946 0005"), page);
		assertEquals(4, count(page, "<li class='list-group-item'>"), page);

		page = page(new DeletedCallHistorySummary(MBDB.readBackupManifest(dir), dir), true, dir);
		// The trial lists three of the four recovered calls and counts the fourth.
		assertEquals(3, count(page, "<li class='list-group-item'>"), page);
		assertTrue(page.contains("1 more calls"), page);
	}

	@Test
	void oneNoteShowsTheRecentNoteSnippets() throws Exception {
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		// Four RecentNotes plists go in OneNote's app group domain. The snippet's & checks
		// escaping.
		for (int i = 1; i <= 4; i++) {
			NSDictionary note = new NSDictionary();
			note.put("ONIRecentNotesRecentPageTitle", "Page " + i);
			note.put("ONIRecentNotesRecentPagePreviewSnippet", "Buy milk & eggs " + i);
			b.add("AppDomainGroup-group.com.microsoft.onenote", "RecentNotes/note" + i + ".plist", note.toXMLPropertyList().getBytes("UTF-8"));
		}
		File dir = b.finish();

		OneNoteSummary s = new OneNoteSummary(MBDB.readBackupManifest(dir), dir);
		assertEquals("Loading One Note", s.getLoadingTitle());
		String page = page(s, true, dir);
		assertTrue(page.contains("<div>Buy milk &amp; eggs 1</div>") && page.contains("Buy milk &amp; eggs 3"), page);
		// The trial shows the first three snippets only.
		assertFalse(page.contains("eggs 4"), page);
		assertTrue(page.contains("1 more notes"), page);
	}

	/** Adds entries to the backup's Info.plist, as the computer writes them there. */
	static void addToInfo(File dir, Object... keysAndValues) throws Exception {
		// keysAndValues must alternate key and value, with keys as Strings. NSDictionary.put wraps
		// the Java values, and the whole plist is rewritten as XML.
		File info = new File(dir, "Info.plist");
		NSDictionary d = (NSDictionary)PropertyListParser.parse(info);
		for (int i = 0; i < keysAndValues.length; i += 2)
			d.put((String)keysAndValues[i], keysAndValues[i + 1]);
		PropertyListParser.saveAsXML(d, info);
	}

	@Test
	void imeiPageShowsTheDeviceIdentity() throws Exception {
		// TestBackup has already written Info.plist in its constructor, so these entries are
		// merged into it.
		File dir = new TestBackup(tmp, UDID, "Test Phone", "9.3.5").finish();
		addToInfo(dir, "IMEI", "356938035643809", "Serial Number", "F2LN1234HG7F", "Build Version", "13G36");

		// The IMEI page is given no manifest and reads what it shows from the folder's Info.plist.
		String page = page(new IMEISummary(null, dir), true, dir);
		assertTrue(page.contains("<h3>Test Phone</h3><p>iOS Version: 9.3.5</p><p>Build identifier: 13G36</p><p>IMEI: 356938035643809</p><p>Serial Number: F2LN1234HG7F</p>"), page);
	}

	@Test
	void installedAppsAreListedWithTheProgressBarAdvancingPerApp() throws Exception {
		File dir = new TestBackup(tmp, UDID, "Test Phone", "9.3.5").finish();
		addToInfo(dir, "Installed Applications", new NSArray(new com.dd.plist.NSString("com.example.notes"), new com.dd.plist.NSString("com.example.maps")));
		// Slot 0 holds the last max set and slot 1 the sum of increments since the last reset.
		int[] progress = new int[2];
		ProgressCallback pcb = new ProgressCallback() {
			public void setMax(int max) { progress[0] = max; }
			public void incrementProgress(int n) { progress[1] += n; }
			public void resetProgress() { progress[1] = 0; }
		};

		InstalledAppSummary s = new InstalledAppSummary(null, dir);
		assertTrue(s.isEnabled() && s.supportsLoadingBar());
		String page = Files.readString(s.getHTMLForSummary(null, true, dir, UDID, pcb).toPath());
		// without the App Store the bundle ids stand for the names
		assertTrue(page.contains("com.example.notes</h4>") && page.contains("com.example.maps</h4>"), page);
		// The maximum is the app count, 2, and the two apps advanced the bar by 2 in all.
		assertArrayEquals(new int[] {2, 2}, progress);
	}

	@Test
	void backupPathPageShowsAndLinksTheFolder() throws Exception {
		File dir = new TestBackup(tmp, UDID, "Test Phone", "9.3.5").finish();

		String page = page(new BackupPathSummary(null, dir), true, dir);
		// The folder's name is shown quoted, and the link opens its absolute path.
		assertTrue(page.contains("\"" + UDID + "\"") && page.contains("<a href=\"display://" + dir.getAbsolutePath() + "\""), page);
	}
}
