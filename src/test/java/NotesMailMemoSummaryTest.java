/*
 * Builds small backups with TestBackup, filling SQLite stores through plain JDBC, and checks the
 * HTML pages written by the Notes, deleted-notes, not-synced-notes, Mail recents and voice memo
 * summaries. Each test puts its databases at the backup paths the summaries read, loads the
 * manifest, and renders through the page helper. That helper asserts the summary is enabled and
 * reads back the HTML file it produced. The trial flag passed to it turns on the row caps and
 * shortened links checked here.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NotesMailMemoSummaryTest {
	@TempDir
	File tmp;

	static final String UDID = "0123456789abcdef0123456789abcdef01234567";

	@Test
	void notesListBothStoresWithTheirAccounts() throws Exception {
		TestBackup b = notesBackup(false);
		File dir = b.finish();
		MBDB mb = MBDB.readBackupManifest(dir);

		// With true the summary reads the newer NoteStore.sqlite, and with false the older
		// notes.sqlite, as the two pages checked here show.
		String page = page(new NotesSummary(mb, dir, true), dir, false);
		// newest first, text taken out of the gzip'd protobuf
		assertTrue(page.indexOf("Cloud meeting notes") < page.indexOf("Local shopping list"));
		assertTrue(page.contains("Local shopping list") && page.contains("On My iPhone") && page.contains("iCloud"));

		page = page(new NotesSummary(mb, dir, false), dir, false);
		// The old store's body "<div>Old local note</div><div>second line</div>" is expected with
		// the div break turned into br.
		assertTrue(page.contains("Old local note<br/>second line") && page.contains("Old account note"), page);
		assertFalse(page.contains("Cloud meeting notes"));

		// without a manifest the stores are found among the raw files
		assertTrue(new NotesSummary(null, dir, true).isEnabled());
		// Neither Recents nor Recordings.db is in this backup, so both summaries stay off.
		assertFalse(new MailRecentsSummary(mb, dir).isEnabled());
		assertFalse(new VoiceMemoData(mb, dir, null).isEnabled());
	}

	@Test
	void notesNotSyncedAreTheLocalAccountsOnly() throws Exception {
		File dir = notesBackup(false).finish();
		MBDB mb = MBDB.readBackupManifest(dir);

		// Only the local account's notes are expected; the iCloud note here and the Gmail note
		// below are left out.
		String page = page(new NotesNotSyncedSummary(mb, dir, true), dir, false);
		assertTrue(page.contains("Local shopping list"));
		assertFalse(page.contains("Cloud meeting notes"));

		page = page(new NotesNotSyncedSummary(mb, dir, false), dir, false);
		assertTrue(page.contains("Old local note"));
		assertFalse(page.contains("Old account note"));
	}

	@Test
	void deletedNoteComesBackFromFreeSpace() throws Exception {
		File dir = notesBackup(true).finish();
		MBDB mb = MBDB.readBackupManifest(dir);

		DeletedNotesSummary s = new DeletedNotesSummary(mb, dir);
		assertTrue(s.isEnabled());
		String page = page(s, dir, false);
		// The first old note was deleted without a vacuum, so its text is still in the file's free
		// pages. The live "Old local note" must not be listed as deleted.
		assertTrue(page.contains("Deleted secret recipe"), page);
		assertFalse(page.contains("Old local note"));
	}

	@Test
	void mailRecentsNewestFirstCappedInTheTrial() throws Exception {
		File db = new File(tmp, "Recents");
		sql(db, "CREATE TABLE recents (ROWID INTEGER PRIMARY KEY, dates TEXT, bundle_identifier TEXT)",
				"CREATE TABLE contacts (ROWID INTEGER PRIMARY KEY, recent_id INTEGER, address TEXT, display_name TEXT)");
		// Each row stores its use times as colon-separated millisecond values. newest@ has three,
		// giving "Used 3 times", and sorts by its largest, 1600000000000. That puts it ahead of
		// second@ at 1550000000000 and middle@ at 1500000000000.
		String[][] rows = {{"old@example.com", "1400000000000"}, {"newest@example.com", "1400000000000:1600000000000:1500000000000"},
				{"middle@example.com", "1500000000000"}, {"second@example.com", "1550000000000"}};
		for (int i = 0; i < rows.length; i++) {
			insert(db, "INSERT INTO recents VALUES (?, ?, ?)", i + 1, rows[i][1], "com.apple.mobilemail");
			insert(db, "INSERT INTO contacts VALUES (?, ?, ?, ?)", i + 1, i + 1, rows[i][0], null);
		}
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		b.add("HomeDomain", "Library/Mail/Recents", db);
		File dir = b.finish();

		// With the trial flag three of the four addresses are shown. The oldest, old@ at
		// 1400000000000, drops off and is counted as "1 more addresses".
		String page = page(new MailRecentsSummary(MBDB.readBackupManifest(dir), dir), dir, true);
		assertTrue(page.indexOf("newest@example.com") < page.indexOf("second@example.com"));
		assertTrue(page.indexOf("second@example.com") < page.indexOf("middle@example.com"));
		assertTrue(page.contains("Used 3 times"));
		assertFalse(page.contains("old@example.com"));
		assertTrue(page.contains("1 more addresses"));
	}

	@Test
	void voiceMemosLinkTheirFilesExceptInTheTrial() throws Exception {
		File db = new File(tmp, "Recordings.db");
		sql(db, "CREATE TABLE ZRECORDING (Z_PK INTEGER PRIMARY KEY, ZDATE TIMESTAMP, ZDURATION FLOAT, ZCUSTOMLABEL VARCHAR, ZPATH VARCHAR)");
		// The labelled recording has the earlier ZDATE, 450000000 against 460000000. It lasts 65.2
		// seconds, shown as 1 minutes, 5 seconds (65 = 60 + 5).
		insert(db, "INSERT INTO ZRECORDING VALUES (?, ?, ?, ?, ?)", 1, 450000000, 65.2, "Lecture", "/var/mobile/Media/Recordings/20150401 101010.m4a");
		insert(db, "INSERT INTO ZRECORDING VALUES (?, ?, ?, ?, ?)", 2, 460000000, 12.0, null, "/var/mobile/Media/Recordings/20150801 090000.m4a");
		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		b.add("MediaDomain", "Media/Recordings/Recordings.db", db);
		b.add("MediaDomain", "Media/Recordings/20150401 101010.m4a", new byte[2048]);
		b.add("MediaDomain", "Media/Recordings/20150801 090000.m4a", new byte[4096]);
		File dir = b.finish();
		MBDB mb = MBDB.readBackupManifest(dir);

		String page = page(new VoiceMemoData(mb, dir, null), dir, false);
		// The link carries the domain and the URL-encoded relative path, with slash as %2F and
		// space as +.
		assertTrue(page.contains("href=\"vmemo://MediaDomain/Media%2FRecordings%2F20150401+101010.m4a\">Lecture</a>"), page);
		assertTrue(page.contains("1 minutes, 5 seconds"));
		// The unlabelled recording is newer, so it comes first and is named by its file name.
		assertTrue(page.indexOf("20150801 090000.m4a</a>") < page.indexOf("Lecture"));

		page = page(new VoiceMemoData(mb, dir, null), dir, true);
		// In the trial the link stops at the domain and carries no path.
		assertTrue(page.contains("href=\"vmemo://MediaDomain\">Lecture</a>"));
		assertFalse(page.contains("Media%2F"));

		// without Recordings.db the audio files are listed
		new File(dir, mb.findRecord("MediaDomain", "Media/Recordings/Recordings.db").backupLocation()).delete();
		page = page(new VoiceMemoData(mb, dir, null), dir, false);
		// The 4096-byte recording is shown as 4 KB.
		assertTrue(page.contains("20150401+101010.m4a\">20150401 101010.m4a</a>") && page.contains("4 KB"), page);
	}

	/**
	 * Both notes stores: in each a note of the local account and one of a synced account. With
	 * deleted set, a third old note is deleted again without vacuum.
	 */
	private TestBackup notesBackup(boolean deleted) throws Exception {
		// The newer store links notes to folders and folders to accounts through
		// ZICCLOUDSYNCINGOBJECT rows. Note 5 sits in folder 3, owned by local account 1; note 6
		// sits in folder 4, owned by account 2. ZICNOTEDATA holds each note's gzip'd body.
		File store = new File(tmp, "NoteStore.sqlite");
		sql(store, "CREATE TABLE ZICCLOUDSYNCINGOBJECT (Z_PK INTEGER PRIMARY KEY, ZIDENTIFIER VARCHAR, ZNAME VARCHAR, ZOWNER INTEGER, ZFOLDER INTEGER, ZMODIFICATIONDATE1 TIMESTAMP)",
				"CREATE TABLE ZICNOTEDATA (Z_PK INTEGER PRIMARY KEY, ZNOTE INTEGER, ZDATA BLOB)");
		String o = "INSERT INTO ZICCLOUDSYNCINGOBJECT VALUES (?, ?, ?, ?, ?, ?)";
		insert(store, o, 1, "LocalAccount", "On My iPhone", null, null, null);
		insert(store, o, 2, "8F1C-ACCOUNT", "iCloud", null, null, null);
		insert(store, o, 3, "FOLDER-1", null, 1, null, null);
		insert(store, o, 4, "FOLDER-2", null, 2, null, null);
		insert(store, o, 5, "NOTE-1", null, null, 3, 500000000.5);
		insert(store, o, 6, "NOTE-2", null, null, 4, 600000000.5);
		insert(store, "INSERT INTO ZICNOTEDATA VALUES (?, ?, ?)", 1, 5, noteData("Local shopping list"));
		insert(store, "INSERT INTO ZICNOTEDATA VALUES (?, ?, ?)", 2, 6, noteData("Cloud meeting notes"));

		// The older store chains ZNOTE to ZSTORE to ZACCOUNT, and links ZNOTE.ZBODY to the
		// ZNOTEBODY row with the same key.
		File old = new File(tmp, "notes.sqlite");
		sql(old, "PRAGMA secure_delete = OFF",
				"CREATE TABLE ZACCOUNT (Z_PK INTEGER PRIMARY KEY, ZACCOUNTIDENTIFIER VARCHAR, ZNAME VARCHAR)",
				"CREATE TABLE ZSTORE (Z_PK INTEGER PRIMARY KEY, ZACCOUNT INTEGER, ZNAME VARCHAR)",
				"CREATE TABLE ZNOTE (Z_PK INTEGER PRIMARY KEY, ZSTORE INTEGER, ZBODY INTEGER, ZTITLE VARCHAR, ZMODIFICATIONDATE TIMESTAMP)",
				"CREATE TABLE ZNOTEBODY (Z_PK INTEGER PRIMARY KEY, ZOWNER INTEGER, ZCONTENT VARCHAR)",
				"INSERT INTO ZACCOUNT VALUES (1, 'local://local/account', 'On My iPhone'), (2, 'imap://me@example.com', 'Gmail')",
				"INSERT INTO ZSTORE VALUES (1, 1, 'LOCAL_NOTES_STORE'), (2, 2, 'Notes')");
		String[][] notes = {{"Deleted secret recipe", "1"}, {"Old local note", "1"}, {"Old account note", "2"}};
		for (int i = 0; i < notes.length; i++) {
			insert(old, "INSERT INTO ZNOTE VALUES (?, ?, ?, ?, ?)", i + 1, Integer.parseInt(notes[i][1]), i + 1, notes[i][0], 300000000 + i);
			insert(old, "INSERT INTO ZNOTEBODY VALUES (?, ?, ?)", i + 1, i + 1, "<div>" + notes[i][0] + "</div><div>second line</div>");
		}
		// secure_delete is set per connection, so it is issued again on this new one. With it off,
		// the deleted rows' bytes stay in free pages until VACUUM rewrites the file.
		sql(old, "PRAGMA secure_delete = OFF", "DELETE FROM ZNOTE WHERE Z_PK = 1", "DELETE FROM ZNOTEBODY WHERE Z_PK = 1");
		// Unless a deleted note is wanted, VACUUM rebuilds the file and drops the freed pages.
		if (!deleted)
			sql(old, "VACUUM");

		TestBackup b = new TestBackup(tmp, UDID, "Test Phone", "9.3.5");
		b.add("AppDomainGroup-group.com.apple.notes", "NoteStore.sqlite", store);
		b.add("HomeDomain", "Library/Notes/notes.sqlite", old);
		return b;
	}

	/** The note text inside the protobuf of ZICNOTEDATA.ZDATA (field 2, then 3, then 2), gzip'd. */
	private static byte[] noteData(String text) throws Exception {
		// Each tag byte is the field number shifted left three bits plus the wire type: 0x12 =
		// 2<<3|2 is field 2 with a length, and 0x1a is field 3. 0x08 and 0x10 are fields 1 and 2
		// as varints set to 0. Every length is one byte, so this only holds for ASCII text whose
		// wrappers stay under 128 bytes; text.length() counts chars.
		byte[] note = cat(new byte[] {0x12, (byte) text.length()}, text.getBytes(StandardCharsets.UTF_8));
		byte[] doc = cat(new byte[] {0x10, 0x00, 0x1a, (byte) note.length}, note);
		byte[] proto = cat(new byte[] {0x08, 0x00, 0x12, (byte) doc.length}, doc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(proto);
		}
		return out.toByteArray();
	}

	private static byte[] cat(byte[] a, byte[] b) {
		// Copies a into an array long enough for both, then appends b after it.
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static void sql(File db, String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
			for (String q : statements)
				s.execute(q);
		}
	}

	private static void insert(File db, String q, Object... values) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); PreparedStatement s = c.prepareStatement(q)) {
			for (int i = 0; i < values.length; i++)
				s.setObject(i + 1, values[i]);
			s.execute();
		}
	}

	private static String page(ScavengerHTMLSummary s, File dir, boolean isTrial) throws Exception {
		assertTrue(s.isEnabled());
		// The summary writes its page to a file and returns that file, which is read back as
		// UTF-8.
		return new String(Files.readAllBytes(s.getHTMLForSummary(null, isTrial, dir, UDID, null).toPath()), StandardCharsets.UTF_8);
	}
}
