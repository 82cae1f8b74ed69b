/*
 * Builds an HTML report of the addresses in the Recents database, read through SQLite and sorted
 * newest first. The constructor finds the database in the manifest or among the raw files and
 * enables the summary only if its file is in the backup. getHTMLForSummary then queries it, folds
 * each row's use times into a count and a latest time, and writes a list capped at three entries
 * in trial mode.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Lists the recent addresses that Mail (and the apps sharing its Recents database) remembers,
 * most recently used first, with how often and when each was used.
 */
public class MailRecentsSummary extends ScavengerHTMLSummary {
	private MBDB.Record recentsDB;

	public MailRecentsSummary(MBDB mb, File f) {
		if (mb != null)
			recentsDB = mb.findRecord("HomeDomain", "Library/Mail/Recents");
		if (recentsDB == null)
			recentsDB = searchRawFiles(f, "HomeDomain", "Library/Mail/Recents");
		isEnabled = recentsDB != null && Util.findRecordInBackup(f, recentsDB) != null;
	}

	@Override
	public String getTitle() {
		return "Mail Recents";
	}

	@Override
	public String getImageName() {
		return "contacts.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Mail Recents";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Recent Addresses...";
	}

	@Override
	public String getDefaultSaveName() {
		return "mail_recents.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		try {
			final int TEST_VERSION_LIMIT = 3;

			File temp = File.createTempFile("mail_recents", ".html");
			temp.deleteOnExit();
			BufferedWriter w = makeWriterAndBootstrapHeader(temp, Util.getProductName() + " Mail Recents");

			Connection c = SqliteJDBC.connectToDB(recentsDB, backupDir, kb);
			PreparedStatement statement;
			ResultSet rs;
			try {
				statement = c.prepareStatement("SELECT address, dates, bundle_identifier FROM recents");
				rs = statement.executeQuery();
			} catch (SQLException e) {
				// newer recents tables keep the address in a separate contacts table
				statement = c.prepareStatement("SELECT contacts.address, dates, bundle_identifier FROM recents LEFT OUTER JOIN contacts ON (recent_id = recents.ROWID)");
				rs = statement.executeQuery();
			}

			// address, last use (ms), number of uses, app
			ArrayList<Object[]> recents = new ArrayList<>();
			while (rs.next()) {
				String address = SqliteJDBC.getEmojiSafeString(rs, 1);
				String dates = rs.getString(2);
				// Rows without an address or use times are dropped and so are never counted.
				if (address == null || dates == null)
					continue;
				// dates is a ':'-separated list of millisecond times
				long last = 0;
				// For example "1000:5000:3000" gives last 5000 and 3 uses; a non-numeric part
				// throws NumberFormatException, which fails the whole report.
				String[] mdates = dates.split(":");
				for (String d : mdates)
					last = Math.max(last, Long.parseLong(d));
				recents.add(new Object[] {address, last, mdates.length, rs.getString(3)});
			}
			rs.close();
			statement.close();
			c.close();
			// Comparing b to a sorts descending by last use, so the latest address comes first.
			recents.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));

			int numberSoFar = 0;
			DateFormat shortiOSFormat = getShortDateFormatter();
			w.write("<ul class=\"list-group\">");
			for (Object[] r : recents) {
				// Counting continues past the trial limit so the footer receives the full total.
				++numberSoFar;
				if (isTrial && numberSoFar > TEST_VERSION_LIMIT)
					continue;
				w.write("<li class=\"list-group-item\"><h4>" + StringEscapeUtils.escapeHtml4((String) r[0]) + "</h4>");
				// The times are taken as Unix epoch milliseconds by Date.
				w.write("Used " + r[2] + " times, last on " + shortiOSFormat.format(new Date((Long) r[1])));
				// A null app identifier is left out rather than shown.
				if (r[3] != null)
					w.write(" <span style=\"color:#BBB\">(" + StringEscapeUtils.escapeHtml4((String) r[3]) + ")</span>");
				w.write("</li>");
			}
			w.write("</ul>");
			if (numberSoFar == 0)
				w.write("<p>No recent addresses were found.</p>");

			writeTrialFooter(w, TEST_VERSION_LIMIT, "addresses", numberSoFar, udid, isTrial);
			closeBootstrapHeadersAndWriter(w);
			return temp;
		} catch (Exception e) {
			// Any failure, including SQL and parsing errors, is rethrown unchecked rather than as
			// IOException.
			throw new RuntimeException(e);
		}
	}
}
