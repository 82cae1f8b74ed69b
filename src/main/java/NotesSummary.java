import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Lists the Apple Notes of one of the two notes stores, newest first, with the account each note
 * belongs to.
 */
public class NotesSummary extends ScavengerHTMLSummary {
	private static final String NOTE_STORE_DOMAIN = "AppDomainGroup-group.com.apple.notes";

	// The flag chooses the store: true is iOS 9 and later NoteStore.sqlite, false the older notes.sqlite.
	final boolean isNoteStore;
	// Set by NotesNotSyncedSummary: only the notes of the local (on-device) account are listed.
	boolean onlyLocal = false;

	private MBDB.Record notesDB;
	private MBDB.Record notesDB_wal;

	public NotesSummary(MBDB mb, File f, boolean flag) {
		isNoteStore = flag;
		String domain = flag ? NOTE_STORE_DOMAIN : "HomeDomain";
		String path = flag ? "NoteStore.sqlite" : "Library/Notes/notes.sqlite";
		if (mb != null) {
			notesDB = mb.findRecord(domain, path);
			notesDB_wal = mb.findRecord(domain, path + "-wal");
		}
		// The raw files are searched only when the manifest has no record. The wal is always
		// looked up in the same place as the database.
		if (notesDB == null) {
			// Not in the manifest (or no manifest): look among the raw files instead
			notesDB = searchRawFiles(f, domain, path);
			notesDB_wal = searchRawFiles(f, domain, path + "-wal");
		}
		// Enabled only when the database file is actually in the backup folder; a manifest record
		// alone is not enough.
		isEnabled = notesDB != null && Util.findRecordInBackup(f, notesDB) != null;
	}

	@Override
	public String getTitle() {
		return isNoteStore ? "Notes" : "Notes (iOS 8 and earlier)";
	}

	@Override
	public String getImageName() {
		return "notes.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Notes";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Notes Data...";
	}

	@Override
	public String getDefaultSaveName() {
		return "notes.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		try {
			final int TEST_VERSION_LIMIT = 3;
			int numberSoFar = 0;

			File temp = File.createTempFile("notes", ".html");
			temp.deleteOnExit();
			BufferedWriter w = makeWriterAndBootstrapHeader(temp, Util.getProductName() + " " + getTitle());

			Connection c = SqliteJDBC.connectToDB(notesDB, notesDB_wal, backupDir, kb);
			PreparedStatement query;
			// The first parameter turns the account filter on; the second is the local account's identifier.
			if (isNoteStore) {
				// Notes, folders and accounts share one table: a note points to its folder, the folder to its account.
				query = c.prepareStatement("SELECT note.ZMODIFICATIONDATE1, data.ZDATA, account.ZNAME FROM ZICNOTEDATA data JOIN ZICCLOUDSYNCINGOBJECT note ON data.ZNOTE = note.Z_PK"
						+ " LEFT JOIN ZICCLOUDSYNCINGOBJECT folder ON note.ZFOLDER = folder.Z_PK LEFT JOIN ZICCLOUDSYNCINGOBJECT account ON folder.ZOWNER = account.Z_PK"
						+ " WHERE ? = 0 OR account.ZIDENTIFIER = ? ORDER BY note.ZMODIFICATIONDATE1 DESC");
				query.setString(2, "LocalAccount");
			} else {
				query = c.prepareStatement("SELECT ZNOTE.ZMODIFICATIONDATE, ZNOTEBODY.ZCONTENT, ZACCOUNT.ZNAME FROM ZNOTE LEFT JOIN ZNOTEBODY ON ZNOTE.ZBODY = ZNOTEBODY.Z_PK"
						+ " LEFT JOIN ZSTORE ON ZNOTE.ZSTORE = ZSTORE.Z_PK LEFT JOIN ZACCOUNT ON ZSTORE.ZACCOUNT = ZACCOUNT.Z_PK"
						+ " WHERE ? = 0 OR ZACCOUNT.ZACCOUNTIDENTIFIER = ? ORDER BY ZNOTE.ZMODIFICATIONDATE DESC");
				query.setString(2, "local://local/account");
			}
			// With false, "? = 0" holds for every row and all notes are listed. With true, only
			// rows whose account identifier equals parameter 2 pass. Notes with no folder or
			// account get NULL from the LEFT JOINs, so they are then left out.
			query.setBoolean(1, onlyLocal);

			ResultSet rs = query.executeQuery();
			DateFormat shortiOSFormat = getShortDateFormatter();
			w.write("<ul class=\"list-group\">");
			while (rs.next()) {
				// Every note is counted, so the footer can report the full total against the limit.
				++numberSoFar;
				if (isTrial && numberSoFar > TEST_VERSION_LIMIT)
					continue;

				String text = isNoteStore ? noteStoreText(rs.getBytes(2)) : htmlToText(rs.getString(2));
				String account = SqliteJDBC.getEmojiSafeString(rs, 3);

				// Date takes milliseconds, so the seconds are multiplied by 1000; the long literal
				// keeps the product in long arithmetic.
				w.write("<li class=\"list-group-item\"><h5>" + shortiOSFormat.format(new Date(PDB.normalizedTimestamp(rs.getLong(1)) * 1000L)));
				if (account != null)
					w.write(" &middot; " + StringEscapeUtils.escapeHtml4(account));
				// Escaping comes first, so the <br/> inserted afterwards is kept as markup.
				w.write("</h5><p>" + StringEscapeUtils.escapeHtml4(text).replace("\n", "<br/>") + "</p></li>");
			}
			w.write("</ul>");
			if (numberSoFar == 0)
				w.write("<p>No notes were found.</p>");
			rs.close();
			query.close();
			c.close();

			writeTrialFooter(w, TEST_VERSION_LIMIT, "notes", numberSoFar, udid, isTrial);
			closeBootstrapHeadersAndWriter(w);
			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The plain text of an older note body, which is HTML: line breaks and block ends become
	 * newlines, other tags are dropped.
	 */
	static String htmlToText(String html) {
		if (html == null)
			return "";
		// Line-break tags become newlines before the catch-all strips every tag, or they would
		// vanish. Unescaping comes last, so an escaped "<" in the text is not taken for a tag:
		// "a<br>b&lt;c" gives "a\nb<c".
		return StringEscapeUtils.unescapeHtml4(html.replaceAll("(?i)<br\\s*/?>|</div>|</p>", "\n").replaceAll("<[^>]*>", "")).trim();
	}

	/**
	 * The text of a NoteStore note: ZDATA is a gzip'd protobuf whose field 2 holds the document,
	 * its field 3 the note and that one's field 2 the text. Locked notes keep encrypted data and
	 * give "".
	 */
	static String noteStoreText(byte[] data) {
		if (data == null)
			return "";
		byte[] b;
		try {
			// Data that is not gzip, or is truncated, throws IOException and gives "".
			b = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			return "";
		}
		// Each step narrows b to the payload of the next field. A missing field anywhere gives "".
		for (int field : new int[] {2, 3, 2}) {
			b = protobufField(b, field);
			if (b == null)
				return "";
		}
		// U+FFFC marks where an attachment sits in the text
		return new String(b, StandardCharsets.UTF_8).replace("\uFFFC", "").trim();
	}

	/**
	 * The bytes of the first length-delimited field numbered field of a protobuf message, or null.
	 */
	private static byte[] protobufField(byte[] b, int field) {
		// The position is a one-element array so that readVarint can advance it for the caller.
		int[] pos = {0};
		while (pos[0] < b.length) {
			long key = readVarint(b, pos);
			// The low 3 bits are the wire type; the bits above are the field number.
			int type = (int) (key & 7);
			long len;
			// A varint carries no length, so it is read and dropped.
			if (type == 0) {
				readVarint(b, pos);
				continue;
			} else if (type == 1) {
				len = 8;
			} else if (type == 5) {
				len = 4;
			} else if (type == 2) {
				len = readVarint(b, pos);
			} else {
				// Group types 3 and 4 and unknown types end the scan, because their length cannot
				// be known.
				return null;
			}
			int start = pos[0];
			// A length read as a varint can exceed the buffer, or be negative when bit 63 is set.
			// Either way null is returned before copyOfRange is reached.
			if (len < 0 || len > b.length - start)
				return null;
			pos[0] = start + (int) len;
			if (type == 2 && (key >>> 3) == field)
				return Arrays.copyOfRange(b, start, pos[0]);
		}
		return null;
	}

	private static long readVarint(byte[] b, int[] pos) {
		long v = 0;
		// At most 10 bytes are read, ending at the first byte without the 0x80 bit or at the end
		// of the array. Bytes 0xAC 0x02 give 0x2C | (2 << 7) = 300.
		for (int shift = 0; pos[0] < b.length && shift < 64; shift += 7) {
			byte x = b[pos[0]++];
			v |= (long) (x & 0x7F) << shift;
			if ((x & 0x80) == 0)
				break;
		}
		return v;
	}
}
