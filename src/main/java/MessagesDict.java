/*
 * Stores, queries and imports chat and voicemail data in a SQLite file picked by
 * Kind.softwareKind: table txt holds text messages and table vm holds voicemail. Most query
 * methods open their own connection through SqliteJDBC and bind the device id first, then the
 * recipient parameters built by getNumberQA, then any date bounds. Message paging returns a
 * ResourceIterator that keeps its connection open until close is called. Name and contact-image
 * lookups are cached in static maps keyed by device and number. The local macOS chat database and
 * address book files are copied to temp files, then merged into the same store.
 */
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;

public class MessagesDict implements PDB.I {

	/**
	 * Sentinel recipient value: getNumberQA turns it into a clause that matches every row instead
	 * of matching a number.
	 */
	public static final String THE_ALL_CONTACT = "All Contacts";
	
	private PDB myPDB;

	/**
	 * Reclaim disk space in the given database
	 * @param path
	 */
	public static void vacuumDB(String path) {
		// Try-with-resources closes the connection after the vacuum statement; any failure,
		// including a bad path, comes back wrapped in a RuntimeException.
		try (Connection c = SqliteJDBC.connectToDB(path)) {
			PreparedStatement getPS = c.prepareStatement("vacuum");
			getPS.execute();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	private final static Boolean mark=true;
	/**
	 * Only keeps the PDB reference; no database work happens at construction.
	 */
	public MessagesDict(PDB myPDB) {
		this.myPDB = myPDB;
	}

	@Override
	public void processMessage(PDB.Message m) {
	}

	public void deleteThread(String deviceDID, String person) {
	}
	
	/**
	 * Both files live in PDB.decipherAppDir; any software kind other than text messages or
	 * voicemail throws, so every caller below fails the same way for other kinds.
	 */
	private static String getDatabaseFile() {
		String file;
		switch (Kind.softwareKind) {
		case TEXTMESSAGE:
			file = PDB.decipherAppDir + File.separator + "sms.sqlite";
			break;
		case VOICEMAIL:
			file = PDB.decipherAppDir + File.separator + "vm.sqlite";
			break;
		default:
			throw new RuntimeException("Unknown database file for messages dict.");
		}
		return file;
	}
	
	private void purgeDeleted() {
		String sql;
		switch (Kind.softwareKind) {
		case TEXTMESSAGE: sql = "delete from txt where mid=-1"; break;
		case VOICEMAIL: sql = "delete from vm where mid=-1"; break;
		default:
			throw new RuntimeException("Delete not implemented for " + Util.getProductName());

		}
		SqliteJDBC.connectToDB(getDatabaseFile());
	}
	/**
	 * Returns the did column of each devices row as a decimal string; the other selected columns
	 * are not read, and a device table with no rows gives an empty set.
	 */
	public Set getDevices() {
		try {
			Connection c = SqliteJDBC.connectToDB(getDatabaseFile());
			Set s = new HashSet();
			ResultSet rs = c.prepareStatement("SELECT did, udid, name, version, modified FROM devices").executeQuery();
			while (rs.next())
				s.add(rs.getLong(1) + "");
			c.close();
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Deprecated
	/** Please use getRecipientsForDevice **/
	public ArrayList<String> getUnsortedRecipientsForDevice(String key) {
		return getRecipientsForDevice(key);
	}

	/**
	 * GROUP BY makes each other value appear once; mid>=0 leaves out rows whose mid is negative.
	 * The order of the list is whatever SQLite returns.
	 */
	public ArrayList<String> getRecipientsForDevice(String key) {
		try {
			Connection c = SqliteJDBC.connectToDB(getDatabaseFile());
			PreparedStatement ps = null;
			String sql;
			switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				sql = "SELECT other FROM txt WHERE mid>=0 AND did=? GROUP BY other ";
				break;
			case VOICEMAIL:
				sql = "SELECT other FROM vm WHERE mid>=0 AND did=? GROUP BY other ";
				break;
			default:
				throw new RuntimeException("Don't know how to get recipients for this program");

			}

			ps = c.prepareStatement(sql);
			ps.setString(1, key);
			ArrayList ret = new ArrayList();
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				ret.add(rs.getString(1));
			}
			c.close();
			return ret;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Return the recipients on a device, sorted by the date of their earliest (ascending) or latest (descending) message.
	 * 
	 * @param key
	 * @param ascending
	 * @return
	 */
	public ArrayList<String> getSortedRecipientsByDateForDevice(String key,  boolean ascending) {
		try {
			// Runs one grouped query to list recipients, then one min or max date query per
			// recipient on the same connection, so the cost grows with the number of recipients.
			Connection c = SqliteJDBC.connectToDB(getDatabaseFile());
			PreparedStatement ps = null;
			String recipientsSql;
			switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				recipientsSql = "SELECT other FROM txt WHERE did=? AND mid>=0 GROUP BY other ";
				break;
			case VOICEMAIL:
				recipientsSql = "SELECT other FROM vm WHERE mid>=0 AND did=? GROUP BY other ";
				break;
			default:
				throw new RuntimeException("Don't know how to get sorted recipients for this program");

			}

			ps = c.prepareStatement(recipientsSql);
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();

			String maxMinSql;
			switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				// The aggregate function is spliced into the SQL text, min for ascending and max
				// for descending, because a prepared statement can only bind values, not function
				// names.
				maxMinSql = "SELECT " + ((ascending)?"min":"max") + "(date) from txt WHERE  did=? AND other LIKE ? AND mid>=0";
				break;
			case VOICEMAIL:
				maxMinSql = "SELECT " + ((ascending)?"min":"max") + "(date) from vm WHERE  did=? AND other LIKE ? AND mid>=0";
				break;
			default:
				throw new RuntimeException("Don't know how to get dates for sorting recipients in this program");


			}

			PreparedStatement maxMinPS = c.prepareStatement(maxMinSql);
			maxMinPS.setString(1, key);

			// Each pair holds the recipient string and its earliest or latest date; sorting uses
			// Pair's own ordering, reversed for descending.
			ArrayList<Pair> pairs = new ArrayList<Pair>();
			while (rs.next()) {
 				String recipient = rs.getString(1);
				String shortNum = Util.getShortPhone(recipient);
				// When Util.getShortPhone changes the number, the LIKE pattern becomes "%" plus
				// the short form, so stored numbers with any prefix before that ending still
				// match. Otherwise, and for null, the recipient is bound as is, and LIKE without
				// wildcards acts as an equality test.
				maxMinPS.setString(2, recipient != null && !recipient.equals(shortNum) ? "%" + shortNum : recipient);
				ResultSet rs1 = maxMinPS.executeQuery();

				// An aggregate query returns one row even when nothing matches, and JDBC getLong
				// reads SQL NULL as 0, so such a recipient is sorted with date 0.
				if (rs1.next()) {
					pairs.add(new Pair(recipient, rs1.getLong(1)));
				}
				rs1.close();
			}
			maxMinPS.close();
			ps.close();
			c.close();

			// Statements and connection are closed before sorting, because the sort needs only the
			// in-memory pairs.
			if (ascending) {
				Collections.sort(pairs);
			} else {
				Collections.sort(pairs, Collections.reverseOrder());
			}

			ArrayList<String> toReturn = new ArrayList<String>(pairs.size());
			for (Pair p : pairs) {
				toReturn.add((String) (p.getFirst()));
			}
			return toReturn;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Return sorted list of recipients by date on device, using a single grouped query. */
	public ArrayList<String> getSortedRecipientsByDateForDeviceNEW(String key, boolean ascending) {
		// Same result as getSortedRecipientsByDateForDevice but from one grouped query, with the
		// order taken straight from the SQL ORDER BY.
		try (Connection c = SqliteJDBC.connectToDB(getDatabaseFile())) {
			PreparedStatement ps = null;
			String sql;
			switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				sql = "SELECT other, " + ((ascending)?"min":"max") + "(date)"
					+ " FROM txt"
					+ " WHERE did=? AND mid>=0 GROUP BY other ORDER BY date " + ((ascending)?"ASC":"DESC");
				break;
			case VOICEMAIL:
				sql = "SELECT other, " + ((ascending)?"min":"max") + "(date) FROM vm WHERE mid>=0 AND did=? GROUP BY other ORDER BY date "
					+ ((ascending)?"ASC":"DESC");
				break;
			default:
				throw new RuntimeException("Don't know how to get sorted recipients for this program");

			}

			ps = c.prepareStatement(sql);
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();
			ArrayList ret = new ArrayList();

			while (rs.next()) {
				ret.add(rs.getString(1));
			}

			return ret;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

/* Please use getRecipientsForDevice so you don't get compile warnings */
	/** Return a sorted list of recipients */
	@Deprecated
	public ArrayList<String> getRecipientsForDevice(String key, Comparator comp) {
		// Sorts the list returned by getRecipientsForDevice in place with the given comparator; a
		// null comparator gives the natural String order.
		ArrayList<String> s = getUnsortedRecipientsForDevice(key);
		Collections.sort(s, comp);
		return s;
	}

	/*************************************** Next up - messages
	 *******************************************************************************/

	public ResourceIterator<PDB.Message> getMsgItrForRecipientsAndDevice(String[] recipients, String key, boolean isNew) {
		// No date range: both Calendar arguments are null, so the full-range overload applies no
		// date filter.
		return getMsgItrForRecipientsAndDevice(recipients, key, isNew, null, null);
	}

	

	
	
	
	private static String getNumEmailFromAccount(String account) {
		if (account == null) return null;
		String[] accounts = account.split(":",2);
		if (accounts.length == 2) {
			String numEmail = accounts[1].trim();
			if (numEmail.length() > 0) return numEmail;
		}
		return null;
		
	}

	
	/**
	 * Holds a parenthesised SQL condition in left and, in right, the string values for its
	 * placeholders in the order they appear.
	 */
	private static class NumberMatcher {
		public NumberMatcher(String q, ArrayList<String> args) {
			left = q;
			right = args;
		}
		public String left;
		public ArrayList<String>right;
	}
	/**
	 * Builds one OR-joined term per recipient. For {"+1 555 123 4567", THE_ALL_CONTACT}, where the
	 * short phone differs, the result is "(other LIKE ? AND other NOT LIKE '%|%' OR ? is not
	 * null)" with args ["%"+short, "1"]. AND binds tighter than OR, so each LIKE stays paired with
	 * its NOT LIKE.
	 */
	private static NumberMatcher getNumberQA(String[] recipients) {
		StringBuffer q = new StringBuffer("(");
		ArrayList arr = new ArrayList(recipients.length);
		for (int i = 0; i < recipients.length; i++) {
			String recipient = recipients[i];
			
			if (i != 0)
				q.append(" OR ");
			// A null recipient takes the number path, not the all-contacts path.
			if (recipient == null || !recipient.equals(THE_ALL_CONTACT)) {
			String shortNum = Util.getShortPhone(recipient);
			// Suffix matching excludes group threads, whose other value holds several addresses
			// joined by '|', so a single number never pulls in a group chat that merely ends with
			// it.
			if (shortNum != null && !shortNum.equals(recipient)) {
				q.append("other LIKE ? AND other NOT LIKE '%|%'");
				arr.add("%" + shortNum);
			} else {
				q.append("other=?");
				arr.add(recipient);
				}
			} else {
				// Binding "1" to "? is not null" yields a term that is true for every row while
				// keeping the placeholder count equal to args.size().
				q.append("? is not null");
				arr.add("1");
			}
		}
		q.append(")");
		return new NumberMatcher(q.toString(), arr);
		
	}
	/**
	 * Builds a count query, an account summary query for text messages, and the main query, all
	 * bound in the same order: did, the recipient args, then start and end dates. The returned
	 * iterator owns the connection, so the caller must call close on it. Start and end Calendars
	 * are changed in place.
	 */
	public ResourceIterator<PDB.Message> getMsgItrForRecipientsAndDevice(String[] recipients, String key, boolean isNew,
			Calendar startDateCal, Calendar endDateCal) {
		try {
			
			Connection c = SqliteJDBC.connectToDB(getDatabaseFile());
			PreparedStatement ps = null;
			ArrayList<String> whereParam = null;
			String tableName;
			String sql;
			// Any kind other than TEXTMESSAGE uses the vm table here; the later switch still
			// throws for kinds with no select statement.
			if (Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE) tableName = "txt";
			else 											   tableName = "vm";

			NumberMatcher nq = getNumberQA(recipients);
			whereParam = nq.right;

			String dateFilter = "";
			long startDate = 0;
			long endDate = 0;

			// The date filter needs both Calendars; if either is null, no range is applied.
			if (startDateCal != null && endDateCal != null) {
				startDateCal.set(Calendar.HOUR_OF_DAY, 0);
				startDateCal.set(Calendar.MINUTE, 0);
				startDateCal.set(Calendar.SECOND, 0);
				endDateCal.set(Calendar.HOUR_OF_DAY, 0);
				endDateCal.set(Calendar.MINUTE, 0);
				endDateCal.set(Calendar.SECOND, 0);
				// Example: start Jan 5 and end Jan 7 become Jan 5 00:00 and Jan 8 00:00, and "date
				// <= ?" then takes in all of Jan 7 plus a row at exactly Jan 8 00:00.
				endDateCal.add(Calendar.DATE, 1); // Move to the start of the following day so the whole end day is included
				dateFilter = " and date >= ? and date <= ? ";
				switch (Kind.softwareKind) {
				case TEXTMESSAGE:
					// txt dates are seconds counted from a later epoch than Unix time, so a Unix
					// time of 978307200 seconds becomes 0 here. vm dates stay in plain Unix
					// seconds.
					startDate = startDateCal.getTimeInMillis() / 1000 - 978307200; // 2001/1/1
																															// gmt
					endDate = endDateCal.getTimeInMillis() / 1000 - 978307200;
					break;
				case VOICEMAIL:
					startDate = startDateCal.getTimeInMillis() / 1000;
					endDate = endDateCal.getTimeInMillis() / 1000;
					break;
				}
			}
			
			{
				// The count is taken before the main query so the iterator can report a total
				// without walking the result set.
				String countSql = "SELECT count(uid) FROM " + tableName + " WHERE mid>=0 and did=? and " + nq.left + dateFilter;
				ps = c.prepareStatement(countSql);
				ps.setString(1, key);

				// Placeholder 1 is the device id, so the recipient args start at index 2 and the
				// two dates follow right after them.
				int startIndex = 2;
				for (String s : whereParam) {
					ps.setString(startIndex, s);
					startIndex++;
				}

				if (dateFilter != null && dateFilter.length() > 0) {
					ps.setLong(startIndex++, startDate);
					ps.setLong(startIndex++, endDate);
				}
				ResultSet countRS = ps.executeQuery();
				long totCount;

				if (countRS.next()) {
					totCount = countRS.getLong(1);
				} else {
					throw new RuntimeException("Unable to get messages count");
				}
				countRS.close();
				ps.close();

				final long count = totCount;
				String devAccounts = null;
				// For text messages this collects the distinct device-side account strings used in
				// the matched rows; for voicemail devAccounts stays null.
				switch (Kind.softwareKind) {
				case TEXTMESSAGE:
					PreparedStatement aps = c.prepareStatement("SELECT account FROM txt WHERE mid>=0 and did=? and " + nq.left + dateFilter + " GROUP BY account");
					aps.setString(1, key);
					startIndex = 2;
					for (String s : whereParam) {
						aps.setString(startIndex, s);
						startIndex++;
					}
					if (dateFilter != null && dateFilter.length() > 0) {
						aps.setLong(startIndex++, startDate);
						aps.setLong(startIndex++, endDate);
					}
					ResultSet ars = aps.executeQuery();
					// TreeSet removes duplicates and sorts, so two accounts "b@x" and "a@x" come
					// out as "a@x, b@x".
					Set s = new TreeSet();
					while (ars.next()) {
						String account = ars.getString(1);
						if (account == null) continue;
						account = getNumEmailFromAccount(account);
						if (account == null) continue;
						s.add(account);
					}
					ars.close();
					aps.close();
					StringBuilder sb = new StringBuilder();
					boolean isFirst = true;
					for (Iterator i = s.iterator(); i.hasNext();) {
						String account = (String)i.next();
						if (isFirst) {
						} else {
							sb.append(", ");
						}
						isFirst = false;
						sb.append(account);
					}
					devAccounts = null;
					// An empty set leaves the result null rather than an empty string.
					if (sb.length() > 0) devAccounts = sb.toString();
					break;
					
				}
				final String devAccounts2 = devAccounts;
				switch (Kind.softwareKind) {
				case TEXTMESSAGE:
					// Ties on date are broken by orig_mid ascending; isNew picks ascending dates,
					// otherwise newest first.
					sql = "SELECT uid, did, other, incoming, date, msg, preview, picture, orig_mid, chat_sender, service, expressive_send_style_id, alt_date, balloon_bundle_id, account FROM txt WHERE mid>=0 and did=? and " + nq.left + dateFilter + " ORDER BY date " + (isNew ? "ASC" : "DESC") + ", orig_mid ASC";
					break;
				case VOICEMAIL:
					sql = "SELECT uid, did, other, date, audio, duration, transcript FROM vm where mid>=0 and did=? and " + nq.left + dateFilter
							+ " ORDER BY date " + (isNew ? "ASC" : "DESC");
					break;
				default:
					throw new RuntimeException("unable to get messages from this type of program");

				}
				ps = c.prepareStatement(sql);
				ps.setString(1, key);

				startIndex = 2;
				for (String s : whereParam) {
					ps.setString(startIndex, s);
					startIndex++;
				}
				if (dateFilter != null && dateFilter.length() > 0) {
					ps.setLong(startIndex++, startDate);
					ps.setLong(startIndex++, endDate);
				}
				// This result set is read lazily by the iterator below and stays valid only while
				// the connection c is open.
				final ResultSet rs = ps.executeQuery();
				return new ResourceIterator<PDB.Message>() {
					public void remove() {
						throw new UnsupportedOperationException("ah ah ah");
					}

					// needsNextCall records whether rs still has to be advanced, and stillMore
					// holds the answer of the last advance, so repeated hasNext calls do not skip
					// rows.
					private boolean needsNextCall = true;
					private boolean stillMore = true;

					// Advances the cursor at most once between next calls and caches the result.
					public boolean hasNext() {
						try {
							if (needsNextCall) {
								stillMore = rs.next();
								needsNextCall = false;
							}

							return stillMore;
						} catch (SQLException e) {
							throw new RuntimeException(e);
						}
					}

					public PDB.Message next() {
						try {
							 // Calling next without hasNext still works: stillMore starts true,
							 // and with needsNextCall set the cursor is advanced here instead. If
							 // that advance fails, next throws.
							 if (!stillMore) throw new RuntimeException("Tried to next when hasNext returned false");
							 if (needsNextCall && !rs.next()) throw new RuntimeException("Tried to next when there was no next");
							 // Next call is done.									
							 needsNextCall = true;
							PDB.Message m;
							switch (Kind.softwareKind) {
							case TEXTMESSAGE:
								m = new PDB.Message();
								m.uid = rs.getLong(1);
								m.device = rs.getLong(2) + "";
								m.name = rs.getString(3);
								m.incoming = rs.getBoolean(4);
								String service = rs.getString(11);
								// Only the exact string "SMS" maps to SMS; null or any other
								// service value is treated as iMessage.
								if (service != null && service.equals("SMS")) {
									m.service = PDB.Message.MessageService.SMS;
								} else {
									m.service = PDB.Message.MessageService.iMessage;
								}
								PDB.setDate(m, rs.getLong(5));
								// If we don't have an alt date (alt_date==0) then leave altDate null to
								// indicate that this message has no alt_date.
								long altDateSeconds = rs.getLong(13);
								// alt_date uses the same epoch as date, so
								// dateWithAppleEpochSeconds is used instead of PDB.setDate.
								if (altDateSeconds != 0) m.altDate = PDB.dateWithAppleEpochSeconds(altDateSeconds);
								
								String expressiveSendStyleId = rs.getString(12);
								if (expressiveSendStyleId != null)
									m.expressive_send_style_id = expressiveSendStyleId.intern();
								
								String balloonBundleId = rs.getString(14);
								if (balloonBundleId != null)
									m.balloon_bundle_id = balloonBundleId.intern();
								m.message = SqliteJDBC.getEmojiSafeString(rs, 6);
								m.preview = rs.getString(7);
								m.picture = rs.getString(8);
								// A stored preview or picture path that still names an existing
								// file is rewritten to the same file name inside the app
								// directory; missing files keep their stored path.
								if (m.preview != null && m.preview.length() > 0) {
									File preview = new File(m.preview);
									if (preview != null && !preview.isDirectory() && preview.exists()) {
										m.preview = PDB.getDecipherAppDir() + File.separator + preview.getName();
									}
								}
								if (m.picture != null && m.picture.length() > 0) {
									File picture = new File(m.picture);
									if (picture != null && !picture.isDirectory() && picture.exists()) {
										m.picture = PDB.getDecipherAppDir() + File.separator + picture.getName();
									}
								}
								m.orig_mid = rs.getLong(9);
								/* chatSender is the person in a group convo who sent this txt message. It only appears in groups
								 */
								m.chat_sender = m.name != null && m.name.indexOf('|')>=0 ? rs.getString(10) : null;
								// Column 15 is the raw account string, reduced to its part after
								// the colon, or null.
								m.optAccount = getNumEmailFromAccount(rs.getString(15));
								break;
							case VOICEMAIL:
								PDBVM.VMMessage vm = new PDBVM.VMMessage();
								vm.uid = rs.getLong(1);
								vm.device = rs.getLong(2) + "";
								vm.name = rs.getString(3);
								// vm dates are Unix seconds, so multiplying by 1000 gives the
								// millisecond value Date expects.
								vm.date = new Date(rs.getLong(4) * 1000);
								vm.setAudio(rs.getString(5));
								vm.duration = rs.getLong(6);
								vm.message = rs.getString(7);
								m = vm;
								break;
							default:
								throw new RuntimeException("Don't know how to get message for this program.");

							}
							return m;

						} catch (SQLException e) {
							System.out.println(e);
							e.printStackTrace();
							throw new RuntimeException(e);
						}

					}

					// Closing the connection also ends the result set; the iterator cannot be used
					// after this.
					public void close() {
						try {
							c.close();
						} catch (SQLException e) {
							throw new RuntimeException(e);
						}
					}

					public String getDeviceAccounts() {
						return devAccounts2;
					}
					
					@Override
					public long count() {
						return count;
					}
				};

			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Collects every message handed to processMessage into retVal, in arrival order.
	 */
	private class MessageCollection implements PDB.I {
		public ArrayList<PDB.Message> retVal = new ArrayList<PDB.Message>();

		public void processMessage(PDB.Message m) {
			retVal.add(m);
		}

	}

	/**
	 * Orders messages by date, except that messages less than an hour apart whose orig_mid values
	 * are both non-negative and differ by under 5 are ordered by orig_mid. This keeps a burst of
	 * near-simultaneous messages in their source sequence.
	 */
	private Comparator<PDB.Message> makeMessageComparer(final boolean ascending) {
		return new Comparator<PDB.Message>() {

			@Override
			public int compare(PDB.Message arg0, PDB.Message arg1) {
				int ret;
				/* Messages less than an hour apart with nearby orig_mid values are ordered by orig_mid
				 */
				long tsdiff = Math.abs(arg0.date.getTime() - arg1.date.getTime());
				// Example: A at 10:00 with orig_mid 12 and B at 10:20 with orig_mid 10 give pos =
				// 2, so A sorts after B even though its date is earlier.
				if (tsdiff < 60*60*1000 && arg1.orig_mid >= 0 && arg0.orig_mid >= 0 && Math.abs(arg0.orig_mid - arg1.orig_mid)<5) {
					if (tsdiff == 0) ret = 0;
					else {
						long pos = arg0.orig_mid - arg1.orig_mid;
						ret = (pos > 0) ? 1 : (pos < 0 ? -1 : 0);
					}
				} else ret = arg0.date.compareTo(arg1.date);
				// Descending order negates the result instead of swapping the arguments.
				return ascending? ret : -ret;
			}
			
			// This overload takes two messages, so it does not override Comparator.equals(Object)
			// and is used only when called directly.
			public boolean equals(PDB.Message arg0, PDB.Message arg1) {
				return arg0.date.equals(arg1.date);
			}
			
		};
	}
	
	/*************************************** Lastly, generate page !
	 *******************************************************************************/

	private static HashMap<String, Image> lookupImageForContactCache = new HashMap<String, Image>();
	/**
	 * Returns the default image for null and the group image for group conversations, neither of
	 * them cached. Otherwise it looks up the first phonebook row whose number ends with the short
	 * phone and caches the result, including the default image when no photo exists.
	 */
	public static Image lookupImageForContact(String device, String otherPersonNumEmail, Display display) {
		try {
			if (otherPersonNumEmail == null) return Util.getDefaultImage(display);
			if (Splitter.isGroupConvo(otherPersonNumEmail)) return Util.getGroupImage(display);
			Image img = null;

			String shortPhone = Util.getShortPhone(otherPersonNumEmail);
			// The key uses the short phone, so different formats of the same number on one device
			// share a cache entry.
			String cacheKey = device + shortPhone;
			img = lookupImageForContactCache.get(cacheKey);
			if (img != null) return img;
			Connection c = SqliteJDBC.connectToDB(getDatabaseFile());
			PreparedStatement ps = c.prepareStatement("SELECT img FROM phonebook WHERE did=? AND number like ?");
			ps.setString(1, device);
			ps.setString(2, "%" + shortPhone);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				byte[] imgBlob = rs.getBytes(1);
				if (imgBlob != null)
					img = Util.makeContactThumb(imgBlob, display);
				else
					img = null;
			}
			// Covers both cases: no matching phonebook row, and a row whose img blob is null.
			if (img == null) img = Util.getDefaultImage(display);

			c.close();
			lookupImageForContactCache.put(cacheKey, img);
			return img;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Joins the display names English-style: ["A","B"] gives "A and B", ["A","B","C"] gives "A, B,
	 * and C", and an empty array gives "".
	 */
	public static String lookupNamesForContacts(String device, String[] others, boolean includeNumber) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < others.length; i++) {
			if (i > 0) {
				if (others.length == 2)
					sb.append(" and ");
				else {
					sb.append(", ");
					if (i == others.length - 1)
						sb.append("and ");
				}
			}
			sb.append(lookupNameForContact(device, others[i], includeNumber));
		}
		return sb.toString();
	}
	
	
	/**
	 * Keyed by device, number and the include-number flag joined as one string, so both output
	 * forms of the same contact are cached separately.
	 */
	private static HashMap<String, String> lookupNameForContactCache = new HashMap<String, String>();
	public static String lookupNameForContact(String device, String otherPersonNumEmail,
			boolean includePhoneNumberIfHaveName) {
		try {
			if (otherPersonNumEmail == null)
				return "unknown";
            // Each '|'-separated member is resolved on its own, through the same cache, and joined
            // with ", "; the trailing separator is then removed. "a|b" becomes "Group Chat: NameA,
            // NameB".
            if (Splitter.isGroupConvo(otherPersonNumEmail)) {
                StringTokenizer st = new StringTokenizer(otherPersonNumEmail, "|",false);
                StringBuilder sb = new StringBuilder();
                sb.append("Group Chat: ");
                String sep= ", ";
                while (st.hasMoreTokens()) {
                	sb.append(lookupNameForContact(device, st.nextToken(), includePhoneNumberIfHaveName));
                	sb.append(sep);
                }
                if (sb.length() > sep.length())
                	sb.delete(sb.length()-sep.length(), sb.length());
                return sb.toString();

            } else {
				String retVal;
				// Group conversations never reach this cache; only single numbers or emails are
				// stored here.
				String cacheKey = device + otherPersonNumEmail + includePhoneNumberIfHaveName;
				String cached = lookupNameForContactCache.get(cacheKey);
				if (cached != null) return cached;
				Connection c = SqliteJDBC.connectToDB(getDatabaseFile());
				PreparedStatement ps = c.prepareStatement("SELECT name, organization FROM phonebook WHERE did=? AND number=?");
				ps.setString(1, device);
				ps.setString(2, otherPersonNumEmail);
				ResultSet rs = ps.executeQuery();
				// First tries an exact number match, then a suffix LIKE on the short phone. When
				// neither finds a row, the raw number or email is cached and returned as the
				// display name.
				if (!rs.next()) {
					String shortNum = Util.getShortPhone(otherPersonNumEmail);
					if (!shortNum.equals(otherPersonNumEmail)) {
						ps = c.prepareStatement("SELECT name, organization FROM phonebook WHERE did=? AND number like ?");
						ps.setString(1, device);
						ps.setString(2, "%" + shortNum);
						rs = ps.executeQuery();
					}
					if (!rs.next()) {
						c.close();
						lookupNameForContactCache.put(cacheKey, otherPersonNumEmail);
						return otherPersonNumEmail;
					}
				}

				// Only the first matching phonebook row is used, and the connection is closed once
				// both columns have been read.
				String name = rs.getString(1);
				String organization = rs.getString(2);
				c.close();
				// First some cleanup
				if (name != null) {
					name = name.trim();
					if (name.length() == 0)
						name = null;
				}
				if (organization != null) {
					organization = organization.trim();
					if (organization.length() == 0)
						organization = null;
				}

				StringBuilder sb = new StringBuilder();
				boolean includePhone;
				// Blank strings were turned into null above, so a whitespace-only name falls
				// through to the organization, and then to the raw number.
				if (name != null) {
					includePhone = true;
					if (organization != null) {
						sb.append(name).append(" [").append(organization).append("]");
					} else
						sb.append(name);
				} else if (organization != null) {
					includePhone = true;
					sb.append(organization);
				} else {
					includePhone = false;
					sb.append(otherPersonNumEmail);
				}
				// The number is appended only when a real name or organization was found. For
				// example "Jo [Acme] (5551234)", while a number with no phonebook entry stays
				// bare.
				if (includePhoneNumberIfHaveName && includePhone) {
					sb.append(" (").append(otherPersonNumEmail).append(")");
				}
				retVal = sb.toString();

				lookupNameForContactCache.put(cacheKey, retVal);
				return retVal;
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	/**
	 * Separate SQLite file for motion activity; it is independent of Kind.softwareKind.
	 */
	public static String motionDB = PDB.decipherAppDir + File.separator + "motion.sqlite";

	/**
	 * Creates the table if needed, attaches the given file as schema "phone" and copies its rows
	 * across. UNIQUE(date, flags) with INSERT OR IGNORE lets the same file be merged again without
	 * duplicating rows.
	 */
	public static void integrateMotionDB(File motionDBFile) {
		try {
			Connection c = SqliteJDBC.connectToDB(motionDB);
			PreparedStatement ps = c.prepareStatement("CREATE TABLE IF NOT EXISTS motion_activity "
					+ "(    date integer,    flags integer,    confidence integer,    UNIQUE (date, flags))");
			ps.execute();
			ps.close();

			// The attached path is bound as a parameter, so file names containing quotes need no
			// escaping.
			ps = c.prepareStatement("ATTACH DATABASE ? AS phone");
			ps.setString(1, motionDBFile.getAbsolutePath());
			ps.execute();
			ps.close();

			ps = c.prepareStatement("INSERT OR IGNORE INTO motion_activity (date, flags, confidence) SELECT date, flags, confidence " 
					+ "FROM phone.motion_activity");

			ps.execute();
			ps.close();
			c.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Motion activity flag bits
	private static final int AUTO = (1 << 3);
	private static final int STATIONARY = (1 << 0);
	
	/**
	 * Prints an HTML list to standard output for each driving span found between startDate and
	 * endDate, given in txt-epoch seconds. A span starts at the first row with the AUTO bit and
	 * ends at the next row without it; the messages sent in between follow. Flags 9 (8|1) at the
	 * start mean driving began while stationary.
	 */
	public static void generationMotionPage(String device, long startDate, long endDate) {
		try (Connection c = SqliteJDBC.connectToDB(motionDB);
				Connection mainC = SqliteJDBC.connectToDB(getDatabaseFile())) {
			DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			PreparedStatement ps = mainC.prepareStatement("SELECT other, msg, date FROM txt WHERE did=? AND date >= ? and date <= ? AND incoming=0 ORDER BY date");
			// Parameters are bound end first, then start, matching "date <= ? AND date >= ?".
			PreparedStatement motionPS = c.prepareStatement("SELECT date, flags FROM motion_activity WHERE date <= ? AND date >= ? ORDER BY DATE ASC");
			motionPS.setLong(1, endDate);
			motionPS.setLong(2, startDate);
			ResultSet rs = motionPS.executeQuery();
			long lastStart = 0;
			long lastDate = 0;
			boolean stationary = false;
			while (rs.next()) {
				long flags = rs.getLong(2);
				// Motion dates use the txt epoch, so adding the offset and multiplying by 1000
				// gives Unix milliseconds for formatting.
				long spot = (rs.getLong(1) + 978307200)*1000;
				// lastStart == 0 means no span is open; lastDate keeps the raw start second for
				// the message query below.
				if (lastStart == 0) {
					// Looking for beginning of driving
					if ((flags & AUTO) != 0) {
						stationary = ((flags & STATIONARY) == STATIONARY);
						lastStart = spot;
						lastDate = rs.getLong(1);
						System.out.println("<ul class=\"list-group\">");
						System.out.println("\t<li class=\"list-group-item\">Started Driving " + sdf.format(new Date(spot)) + ((stationary) ? " Stationary " : "") + "</li>");
					}
				} else {
					// driving
					if ((flags & STATIONARY) != 0) {
						stationary = true;
						System.out.println("\t<li class=\"list-group-item\">Pause Driving " + sdf.format(new Date(spot)) + "</li>");
					} else if (stationary) {
						stationary = false;
						System.out.println("\t<li class=\"list-group-item\">Resume Driving " + sdf.format(new Date(spot)) + "</li>");
					}
					if ((flags & AUTO) == 0) {
						// Stopped driving
						System.out.println("\t<li class=\"list-group-item\">Stopped Driving " + sdf.format(new Date(spot)) + "</li>");
						// Get messages
						ps.setString(1, device);
						// Messages are selected by raw txt-epoch seconds, from the span start to
						// this stop row, and incoming=0 keeps only sent messages.
						ps.setLong(2, lastDate);
						ps.setLong(3, rs.getLong(1));
						ResultSet ms = ps.executeQuery();
						while (ms.next()) {
							String labelClass = "list-group-item-danger";
							String message = SqliteJDBC.getEmojiSafeString(ms,2);
							long time = (ms.getLong(3) + 978307200) * 1000;
							String person = lookupNameForContact(device, ms.getString(1), false);
							System.out.println("\t<li class=\"list-group-item " + labelClass + "\">Message sent to :" + person + " at "
									+ sdf.format(new Date(time)) + "<br/><br/>" + message + "</li>");
						}
						System.out.println("</ul>");
						// Resetting lastStart lets a later AUTO row open a new span; a span still
						// open when the rows run out gets no closing lines.
						lastStart = 0;
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Cached overlay image, loaded on first successful read.
	 */
	private static BufferedImage _playButton;
	public static int getDeviceZoom() {
		return DPIUtil.getDeviceZoom();
	}
	/**
	 * Loads the 2x resource when the SWT device zoom is exactly 200 and the normal resource
	 * otherwise. A missing resource returns null and is retried on the next call, since nothing is
	 * cached then.
	 */
	public static BufferedImage getPlayButtonOverlay() throws IOException {
		if (_playButton != null) return _playButton;
		final int deviceZoom = getDeviceZoom();
		
		InputStream is = null;
		if (deviceZoom == 200) {
			is = Util.class.getResourceAsStream("res2_0x/playbutton.png");
		} else {
			is = Util.class.getResourceAsStream("res/playbutton.png");
		}
		if (is != null) {
			_playButton = ImageIO.read(is);
		} 
	  return _playButton;
	
	}
/**
 * For text messages only, makes preview thumbnails for matched rows that have a picture but an
 * empty or null preview, updating the progress bar once per row. Each new thumbnail path is
 * written back to the preview column.
 */
public static void generateThumbsForRecipientsAndDevice(String[] recipients, String key, final ProgressBar bar) {
	try {
		if (!(Kind.softwareKind == Kind.SoftwareKind.TEXTMESSAGE)) {
			System.out.println("No thumbs in not DTM");
			return ;
		}
		// The zoom percentage is used as the pixel bound of the thumbnail, so zoom 200 gives
		// images that fit within 200 by 200.
		final int deviceZoom = getDeviceZoom();
		final BufferedImage playButton =  getPlayButtonOverlay();
		
	
		
		
		Connection c = SqliteJDBC.connectToDB(getDatabaseFile());

		String tableName = "txt";
		ArrayList<String> whereParams = null;
		
		NumberMatcher nq = getNumberQA(recipients);
		whereParams = nq.right;
		String countSql;
		String sql;

		PreparedStatement ps;

		// Prepared once and reused for every row inside the loop.
		PreparedStatement insertPS = c.prepareStatement("UPDATE txt SET preview=? WHERE uid=?");
		// The count and select queries must share the same WHERE clause, or the progress bar
		// maximum will not match the rows processed.
		countSql = "SELECT count(*) FROM " + tableName + " WHERE mid>=0 and did=? and " + nq.left + " and picture IS NOT NULL and (preview IS NULL OR preview=='')"; 
		ps = c.prepareStatement(countSql);
		ps.setString(1, key);

		int startIndex = 2;
		for (String s : whereParams) {
			ps.setString(startIndex++, s);
		}
		ResultSet countRS = ps.executeQuery();
		int totCount;

		if (countRS.next()) {
			totCount = countRS.getInt(1);
		} else {
			throw new RuntimeException("Unable to get messages count");
		}
		countRS.close();
		ps.close();

		
		// Progress max is the matching row count; updates use the index of the row about to be
		// processed.
		Splitter.setProgressBarMax(bar, totCount);
		
		sql = "SELECT uid, picture FROM " + tableName + " WHERE mid>=0 and did=? and " + nq.left + " and picture IS NOT NULL and (preview IS NULL OR preview=='')" ;
			ps = c.prepareStatement(sql);
			ps.setString(1, key);

			int startIndex2 = 2;
			for (String s : whereParams) {
				ps.setString(startIndex2++, s);
			}
			ResultSet rs = ps.executeQuery();
			int count = 0;
			while (rs.next()) {
				try {
					Splitter.updateProgressBar(bar, count++);
					final String picPath = rs.getString(2);
					
					long uid = rs.getLong(1);
					System.out.println("original is: " + picPath);
					final String thumbPath = PDB.uniqueDecipherFile("zdmthumb", "jpg");
					final File f = new File(thumbPath);
					// syncExec runs the work on the display thread and blocks until it finishes,
					// so f is complete before the checks below.
					bar.getDisplay().syncExec(new Runnable() {
						public void run() {
							try {
								Thumbnails.of(new File(picPath)).size(deviceZoom, deviceZoom).outputQuality(1).toFile(f);
							} catch (Exception e) {
								// Not an image; try a video thumb below
							} catch (OutOfMemoryError eom) {
								System.out.println("****OOOM on image " + picPath);
								if (f.exists()) f.delete();
							}

							
							// Any image failure, or a missing or empty output file, falls through
							// to the native video-thumbnail path.
							if (!f.exists() || (f.exists() && f.length() <= 0)) {

								try {

									// The video frame is resized in place and, when the overlay
									// loaded, stamped with the play button at 80 percent opacity
									// in the centre.
									if (generateVideoThumb(picPath, f)) {
										try {
											if (playButton == null) {
												Thumbnails.of(f).size(deviceZoom, deviceZoom).outputQuality(1).toFile(f);
											} else {
												Thumbnails.of(f).size(deviceZoom, deviceZoom).watermark(Positions.CENTER, playButton, 0.8f).outputQuality(1).toFile(f);
											}
										} catch (Exception exc) {
											if (f.exists()) f.delete();
										}
									} else {
										if (f.exists()) f.delete();
									}
								} catch (Throwable exc) {
									if (f.exists()) f.delete();
								}
							}
						}
					
					});
				// An empty file is removed and only a non-empty thumbnail is recorded; when
				// nothing was produced, the preview stays empty and the row is picked up again on
				// a later run.
				if (f.exists() && f.length() <= 0) {
					f.delete();
				} else if (f.exists()) {
					insertPS.setString(1, thumbPath);
					insertPS.setLong(2, uid);
					insertPS.executeUpdate();
				}
				} catch (Exception e) {
					// Ignore anything wrong with the photo. All we are trying to do is get a thumb, if we can
					e.printStackTrace();
				}
			}
			rs.close();
			ps.close();
			insertPS.close();
			c.close();
			
	} catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e);
	}
}
	
/**
 * Reads image 0 from the stream, keeping every Nth pixel in both directions so the result is
 * roughly within the given bounds. The listener, which may be null, is attached only for this
 * read.
 */
public static BufferedImage subsampleImage(ImageInputStream iis, int maxWidth, int maxHeight,
		IIOReadProgressListener l) throws IOException {
	/*
	 * Get a list of image readers for the incoming image
	 */
	ImageReader reader = null;
	// Stops at the first reader that keeps metadata; if none does, the last reader returned is
	// used.
	for (Iterator i = ImageIO.getImageReaders(iis); i.hasNext();) {
		reader = (ImageReader) i.next();
		/*
		 * Stop at the first reader that is not ignoring metadata,
		 * otherwise just keep looking
		 */
		if (!reader.isIgnoringMetadata()) {
			break;
		}
	}
	/* If we haven't found a reader then we are done */
	if (reader == null) {
		throw new IOException("No reader available for supplied image stream.");
	}
	ImageReadParam param = reader.getDefaultReadParam();
	reader.setInput(iis);

	/* Based on the max sizes, compute the subsample */
	Dimension oldDim = new Dimension(reader.getWidth(0), reader.getHeight(0));
	// Example: a 4000x3000 source with bounds 1000x1000 gives a step of 4, so the result is
	// 1000x750.
	Dimension newDim = new Dimension(maxWidth, maxHeight);
	long subsample = scaleSubsamplingMaintainAspectRatio(oldDim, newDim);

	/* Apply the subsample */
	param.setSourceSubsampling((int)subsample, (int)subsample, 0, 0);

	/* Set the progress handler, this may be null */
	reader.addIIOReadProgressListener(l);

	/* Attempt to actually read the thumbnail */
	BufferedImage thumb = reader.read(0, param);

	// Removing the listeners lets the same reader be reused without old callbacks firing.
	reader.removeAllIIOReadProgressListeners();

	return thumb;
}
/**
 * Uses the width ratio when the width is too large, otherwise the height ratio, rounded to the
 * nearest whole step. Width 2500 against 1000 gives 3, and 800x3000 against 1000x1000 gives 3. A
 * source that fits returns 1.
 */
public static long scaleSubsamplingMaintainAspectRatio(final Dimension oldDim, final Dimension newDim) {
	long sub = 1;
	if (oldDim.getWidth() > newDim.getWidth()) {
		sub = Math.round(oldDim.getWidth() / newDim.getWidth());
	} else if (oldDim.getHeight() > newDim.getHeight()) {
		sub = Math.round(oldDim.getHeight() / newDim.getHeight());
	}
	return sub;
}

	/*************************************** Stuff for text message search
	 *******************************************************************************/
public static ArrayList<MessagesDict.SearchResult>  textSearch(String query) {
	// Runs a full-text MATCH on the search table and joins txt by rowid for the date, newest
	// first. The query must use full-text syntax, and a malformed one surfaces as a
	// RuntimeException.
	try {
		Connection c = SqliteJDBC.connectToDB(getDatabaseFile());
		PreparedStatement ps;
		// Column 5 is a literal null, so every SearchResult from this method has a null partyName.
		ps = c.prepareStatement("select search.docid, search.did, search.incoming, search.other, null, search.msg, txt.date " +
				"from search left outer join txt on docid=txt.rowid where search.msg match ? ORDER BY txt.date DESC");
		ps.setString(1, query);
		ResultSet rs = ps.executeQuery();
		ArrayList<MessagesDict.SearchResult> results = new ArrayList<MessagesDict.SearchResult>();
		while (rs.next()) {
			long uid = rs.getLong(1);
			String did = rs.getString(2);
			boolean incoming = rs.getBoolean(3);
			String other = rs.getString(4);
			String chat_sender = rs.getString(5);
			String msgTxt = rs.getString(6);
			long dateTS = rs.getLong(7);
			PDB.Message m = new PDB.Message();
			m.uid = uid;
			m.device = did;
			m.incoming = incoming;
			m.name = other;
			m.message = msgTxt;
			PDB.setDate(m, dateTS);
			results.add(new MessagesDict.SearchResult(m,chat_sender));
		}
		rs.close();
		ps.close();
		c.close();
		return results;
	} catch (Exception e) {
		throw new RuntimeException(e);
	}
}

	/**
	 * Pairs a message with an optional party name, which is null for both text and photo searches
	 * here.
	 */
	public static class SearchResult {
		public PDB.Message m;
		public String partyName;
		public SearchResult(PDB.Message pdbm, String ps) {
			m = pdbm;
			partyName = ps;
														}
	}

/**
 * Lists picture messages on the device in a 31-day window starting at midnight of the given
 * Calendar's day, not at the first of its month. The Calendar passed in is changed.
 */
public static ArrayList<MessagesDict.SearchResult> getPhotoSearch(String device, Calendar month) {
		if (device == null) throw new RuntimeException("PhotoSearch with null device selection");
		ArrayList<MessagesDict.SearchResult> results = new ArrayList<MessagesDict.SearchResult>();
		try {
			long startDate;
			long endDate;
			// Milliseconds are not cleared, so the start can sit up to 999 ms after midnight
			// before the division by 1000 drops them.
			month.set(Calendar.HOUR_OF_DAY, 0);
			month.set(Calendar.MINUTE, 0);
			month.set(Calendar.SECOND, 0);

			switch (Kind.softwareKind) {
			case TEXTMESSAGE:
				startDate = month.getTimeInMillis() / 1000 - 978307200; // 2001/1/1 gmt
				// 60*60*24*31 = 2678400 seconds, added in the same txt-epoch units as startDate.
				endDate = startDate + 60*60*24*31;
				Connection c = SqliteJDBC.connectToDB(getDatabaseFile());
				PreparedStatement ps = c.prepareStatement("SELECT uid, did, incoming, other, preview, picture, date " +
						"FROM txt WHERE mid>=0 and did=? and date >= ? AND date <= ? AND picture is not null ORDER BY date DESC, orig_mid DESC");
						
				ps.setString(1, device);
				ps.setLong(2, startDate);
				ps.setLong(3, endDate);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					PDB.Message m = new PDB.Message();
					MessagesDict.SearchResult sr = new MessagesDict.SearchResult(m, null);
					m.uid = rs.getLong(1);
					m.device = rs.getLong(2) + "";
					m.name = rs.getString(4);
					m.incoming = rs.getBoolean(3);
					PDB.setDate(m, rs.getLong(7));
					m.preview = rs.getString(5);
					m.picture = rs.getString(6);
					if (m.preview != null && m.preview.length() > 0) {
						File preview = new File(m.preview);
						if (preview != null && !preview.isDirectory() && preview.exists()) {
							m.preview = PDB.getDecipherAppDir() +File.separator + preview.getName();
						}
					}
					if (m.picture != null && m.picture.length() > 0) {
						File picture = new File(m.picture);
						if (picture != null && !picture.isDirectory() && picture.exists()) {
							m.picture = PDB.getDecipherAppDir() + File.separator +picture.getName();
						}
					}
					results.add(sr);
				}
				rs.close();
				ps.close();
				c.close();
				break;
			default:
				throw new RuntimeException("Not a query for other apps");
			}

			return results;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/*************************************** Import from the local macOS Messages database
	 * @param pb 
	 * @throws Exception 
	 *******************************************************************************/
	
	public static void readMessagesOSX(LoadingDialog pb) throws Exception {
		// Works on temp copies so the live database is never opened. The write-ahead log copy is
		// named after the main copy plus "-wal", the name SQLite looks for, so changes not yet
		// checkpointed are read with it.
		File csDB;
		File copy = File.createTempFile("dtmmsg", "sqlite");
		File walCopy = new File(copy.getParent(), copy.getName() + "-wal");
		copy.deleteOnExit();
		walCopy.deleteOnExit();
		long modifiedTSFromComputer=0;
		File walFile = new File(System.getProperty("user.home") + File.separator + "Library"
				+ File.separator + "Messages", "chat.db-wal");
		if (walFile.exists()) {
			// Copy off the WAL file
			modifiedTSFromComputer = walFile.lastModified();
			PDB.copyFile(walFile, walCopy);
			System.out.println("Wal file copy is" + walCopy);
		}
		
		csDB = new File(System.getProperty("user.home") + File.separator + "Library"
				+ File.separator + "Messages", "chat.db");
		if (csDB.exists()) {
			PDB.copyFile(csDB, copy);
			System.out.println("Messages copy is" + copy);
			// The recorded modified time is the newer of the database and its log.
			long realTimestamp = csDB.lastModified();
			if (realTimestamp > modifiedTSFromComputer) modifiedTSFromComputer = realTimestamp;
		} else {
			System.out.println("No file");
			if (walCopy.exists()) walCopy.delete();
			return;
		}
		Connection globalConn = SqliteJDBC.connectToDB(getDatabaseFile());
		Connection macDBConn = SqliteJDBC.connectToDB(copy); // Connection to the copy of the Messages database
		// Only client versions 9005 and 7006 are imported; any other version closes the
		// connections without changes.
		PreparedStatement ps  = macDBConn.prepareStatement("SELECT value from _SqliteDatabaseProperties where key='_ClientVersion'");
		ResultSet rs = ps.executeQuery();
		long cversion=0;
		if (rs.next()) {
			cversion = rs.getLong(1);
		}
		rs.close();
		if (cversion==9005 || cversion==7006) {
		

		HashMap numberCache = new HashMap(100);
		long macDeviceDID = readMessages7to9(macDBConn, globalConn, modifiedTSFromComputer, pb, numberCache);
			if (macDeviceDID >= 0) {
				pb.appendText ("Importing contacts for macOS Messages...");
				importContactsForMessages7to9(globalConn, macDeviceDID, numberCache);
			}

		}
		
		ps.close();
		macDBConn.close();
		globalConn.close();

	}
	
	/**
	 * Finds or creates the devices row for this computer's UUID, inserts each source message with
	 * mid set to the source ROWID, and copies attachments only for rows that were newly inserted.
	 * All of the device's rows end with mid 0. Returns the device id.
	 */
	private static long readMessages7to9(Connection macDBConn,
			Connection mainConn, long modifiedTSFromComputer, LoadingDialog pb, HashMap numberCache) throws Exception {
		String thisComputer = Hardware4Mac.getUUID();
		if (thisComputer == null) throw new RuntimeException("Null UUID");
		// A result of -1 means no row; the check uses > 0, so only positive ids count as an
		// existing device.
		long devPDB = getThisComputerDID(mainConn, thisComputer);
		if (devPDB > 0) {
			PreparedStatement ps = mainConn.prepareStatement("update devices set modified=? where udid=?");
			ps.setLong(1, modifiedTSFromComputer);
			ps.setString(2, thisComputer);
			ps.executeUpdate();
			ps.close();

		} else {
			PreparedStatement ps = mainConn.prepareStatement("insert into devices(name,version,modified,udid,type) "
					+ "values(?,?,?,?,'macOS Messages')");
			ps.setString(1, "macOS Messages");
			ps.setString(2, System.getProperty("os.version"));
			ps.setLong(3, modifiedTSFromComputer);
			ps.setString(4, thisComputer);
			ps.executeUpdate();
			ps.close();
			devPDB = getThisComputerDID(mainConn, thisComputer);
			if (devPDB < 0)
				throw new RuntimeException("No device added for Messages");
		}
		
		// insertPS stores a message's text; insertPS2 adds a row with null text for each further
		// attachment of the same message.
		PreparedStatement insertPS = mainConn
				.prepareStatement("INSERT or IGNORE into txt(did, mid, other, incoming, date, alt_date, msg, orig_mid, chat_sender, account, service) "
						+ "values(?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?)");
		PreparedStatement insertPS2 = mainConn
				.prepareStatement("INSERT or IGNORE into txt(did, mid, other, incoming, date, alt_date, msg, orig_mid, chat_sender, account, service, picture) "
				+ "values(?, 0, ?, ?, ?, ?, null, ? , ?, ?, ?, ?) ");
		// Puts the first attachment on the message's own row and clears its mid at the same time.
		PreparedStatement updatePictureInMessagePS = mainConn.prepareStatement("UPDATE txt set mid=0, picture=? where did=? and mid=?");

		PreparedStatement attPS = macDBConn
				.prepareStatement("SELECT filename FROM attachment JOIN message_attachment_join ON (attachment_id = ROWID) where message_id = ?");
		// Joins each message to its chat's handles and folds the distinct handle ids into one
		// '|'-separated other value for group chats. Rows with a nonzero error are skipped.
		PreparedStatement ps = macDBConn.prepareStatement("SELECT m.ROWID, text, replace(group_concat(DISTINCT g.id), ',', '|'), m.service,  account,  date, date_read, date_delivered,  is_from_me,  mh.id  from message m join chat_message_join cmj on (m.ROWID = cmj.message_id) join chat_handle_join chj on (cmj.chat_id = chj.chat_id) LEFT OUTER JOIN handle mh on (mh.ROWID = m.handle_id) JOIN handle g on (chj.handle_id = g.ROWID) where error=0 group by m.ROWID");
		long total=0;
		// The total counts all attachments in the source, so the status label may show fewer
		// copied than total when some were imported earlier.
		PreparedStatement cps = macDBConn.prepareStatement("Select count(ROWID) from attachment");
		ResultSet rs1 = cps.executeQuery();
		if (rs1.next()) {
			total = rs1.getLong(1);
		}
		ResultSet rs = ps.executeQuery();
		long cnt=0;
		
		while (rs.next()) {
			insertPS.setLong(1, devPDB);
			long mid = rs.getLong(1);
			insertPS.setLong(2, mid);
			String other = unformat(rs.getString(3), numberCache);
			insertPS.setString(3, other);
			boolean isFromMe = rs.getBoolean(9);
			insertPS.setBoolean(4, !isFromMe);
			long timestamp = rs.getLong(6);
			long dateRead = rs.getLong(7);
			long dateDelivered = rs.getLong(8);
			// alt_date holds the delivery time for sent messages and the read time for received
			// ones.
			long alt_date = (isFromMe) ? dateDelivered : dateRead;
			insertPS.setLong(5, timestamp);
			insertPS.setLong(6, alt_date);
			String text = rs.getString(2);
			// A null body is stored as a single space, so attachment-only messages still have
			// text.
			if (text == null)
				text = " ";
			insertPS.setString(7, text);
			insertPS.setLong(8, mid);
			String unformatted = unformat(rs.getString(10), numberCache);
			
			insertPS.setString(9, unformatted);
			String account = rs.getString(5);
			insertPS.setString(10, account);
			String service = rs.getString(4);
			insertPS.setString(11, service);
			int tot = insertPS.executeUpdate();

			// executeUpdate returns 0 when INSERT OR IGNORE skipped an existing row, so
			// attachments are not copied again on re-import.
			if (tot > 0) {
				// See if an attachment
				boolean firstImage = true;
				attPS.setLong(1, mid);
				rs1 = attPS.executeQuery();
				int filesCopied=0;
				while (rs1.next()) {
					// an attachment row without a file name has nothing to copy
					if (rs1.getString(1) == null)
						continue;
					filesCopied++;
					// Expands a leading-home "~" in the stored path to the user's home directory
					// before hard-linking into the app directory.
					String filename = rs1.getString(1).replace("~", System.getProperty("user.home"));
					String ext = FilenameUtils.getExtension(filename);
					String dest = PDB.uniqueDecipherFile("attach", ext);
					PDB.hardLinkFile(filename, dest, true);

					if (firstImage) {
						firstImage = false;
						updatePictureInMessagePS.setString(1, dest);
						updatePictureInMessagePS.setLong(2, devPDB);
						updatePictureInMessagePS.setLong(3, mid);
						updatePictureInMessagePS.executeUpdate();
					} else {
						// Later attachments share the message's time, sender and service, so they
						// sort next to it.
						insertPS2.setLong(1, devPDB);
						insertPS2.setString(2, other);
						insertPS2.setBoolean(3,!isFromMe);
						insertPS2.setLong(4, timestamp);
						insertPS2.setLong(5, alt_date);
						insertPS2.setLong(6, mid);
						insertPS2.setString(7, unformatted);
						insertPS2.setString(8,account);
						insertPS2.setString(9,service);
						// Set attachment
						insertPS2.setString(10,dest);				
						insertPS2.executeUpdate();
					}
				}
				rs1.close();
				if (filesCopied > 0) {
					cnt += filesCopied;
					StringBuffer sb = new StringBuffer(100);
					sb.append("Copying macOS Messages Attachments [");
					sb.append(cnt+"");
					sb.append("/");
					sb.append(total+"");
					sb.append("]");
					
					LoadingDialog.setStatusLabel(sb.toString());
				}
			}
		}
		rs.close();
		ps.close();
		insertPS.close();
		insertPS2.close();
		updatePictureInMessagePS.close();
		attPS.close();

		// The mid column is reset to 0 for every row of this device after the import; the source
		// ROWID stays in orig_mid.
		PreparedStatement ps5 = mainConn.prepareStatement("update txt set mid=0 where did=?");
		ps5.setLong(1, devPDB);
		ps5.executeUpdate();
		return devPDB;
	}

	/**
	 * Returns the did for the given udid, or -1 when no device row has that udid.
	 */
	private static long getThisComputerDID(Connection conn, String thisComputer) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT did FROM devices WHERE udid=?");
		ps.setString(1, thisComputer);
		ResultSet rs = ps.executeQuery();
		long ret =  -1;
		if (rs.next()) ret = rs.getLong(1);
		rs.close();
		ps.close();
		return ret;
	}

	/**
	 * Finds every address book database with that exact file name under the Sources folder at any
	 * depth, copies it with its log, and loads emails and then phone numbers into phonebook.
	 * INSERT OR REPLACE lets a later row replace an earlier one with the same key.
	 */
	private static void importContactsForMessages7to9(Connection mainConn, long macDeviceDID, HashMap numberCache) throws Exception {
		Iterator<File> iterator = FileUtils.iterateFiles(
				  new File(System.getProperty("user.home") + File.separator + "Library"
							+ File.separator+ "Application Support" + File.separator + "AddressBook" + File.separator + "Sources"), 
				  new NameFileFilter("AddressBook-v22.abcddb"),
				  TrueFileFilter.INSTANCE); 
		while (iterator.hasNext()) {
			File abFile = iterator.next();
			System.out.println("abcd: " + abFile);
			File abcdmainDBWAL = new File(abFile.getAbsolutePath() + "-wal");
			File copymainDB = File.createTempFile("dtmpb", "sqlite");
			File copymainDBWAL= new File(copymainDB.getParent(), copymainDB.getName() + "-wal");
			copymainDB.deleteOnExit();
			copymainDBWAL.deleteOnExit();
			if (abcdmainDBWAL.exists()) {
				// Copy off the WAL file
				PDB.copyFile(abcdmainDBWAL, copymainDBWAL);
			}

			if (abFile.exists()) {
				PDB.copyFile(abFile, copymainDB);
				Connection addBConn = SqliteJDBC.connectToDB(copymainDB);
				// The name is first and last joined by a space, with missing parts treated as
				// empty, so a contact with only a last name becomes " Smith".
				PreparedStatement ps = addBConn.prepareStatement("select ZABCDRECORD.ZUNIQUEID, coalesce(ZFIRSTNAME, '') || ' ' || coalesce(ZLASTNAME, ''), ZORGANIZATION, ZADDRESS, ZABCDRECORD.Z_PK from ZABCDRECORD join ZABCDEMAILADDRESS ON (ZABCDEMAILADDRESS.ZOWNER=ZABCDRECORD.Z_PK)");
				PreparedStatement insertPS=mainConn.prepareStatement("INSERT OR REPLACE INTO phonebook (number, did, rid, name, organization, x,y,w,h, img) values (?, ?, ?, ?, ?,0,0,0,0,?)");
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					insertPS.setString(1, unformat(rs.getString(4), numberCache));
					insertPS.setLong(2, macDeviceDID);
					insertPS.setLong(3, rs.getLong(5));
					insertPS.setString(4, rs.getString(2));
					insertPS.setString(5, rs.getString(3));
					byte[] blob=null;
					String imgPath = rs.getString(1);
					if (imgPath != null) {
						int colonPos = imgPath.indexOf(":");
						// For email rows, the unique id is cut at its first colon to form the
						// image file name under Images.
						if (colonPos>0) imgPath = imgPath.substring(0,colonPos);
						 File img = new File(abFile.getParent(), "Images" + File.separator + imgPath);
							 if (img.exists()) {
								 FileInputStream fis=null;
								 try { 
									 fis = FileUtils.openInputStream(img);
									 blob = IOUtils.toByteArray(fis);
									 IOUtils.closeQuietly(fis);
								 } catch (Exception e) {
									 e.printStackTrace();
									 blob=null; 
								 }
							}
					}
					insertPS.setBytes(6, blob);
					insertPS.executeUpdate();
				}
				rs.close();
				ps.close();
				// The second pass repeats the insert for phone numbers but uses the unique id
				// unchanged as the image file name.
				ps = addBConn
						.prepareStatement("select ZABCDRECORD.ZUNIQUEID, coalesce(ZFIRSTNAME, '') || ' ' || coalesce(ZLASTNAME, ''), ZORGANIZATION, ZFULLNUMBER, ZABCDRECORD.Z_PK from ZABCDRECORD join ZABCDPHONENUMBER ON (ZABCDPHONENUMBER.ZOWNER=ZABCDRECORD.Z_PK)");
				rs = ps.executeQuery();
				while (rs.next()) {
					insertPS.setString(1, unformat(rs.getString(4), numberCache));
					insertPS.setLong(2, macDeviceDID);
					insertPS.setLong(3, rs.getLong(5));
					insertPS.setString(4, rs.getString(2));
					insertPS.setString(5, rs.getString(3));
					byte[] blob=null;
					String imgPath = rs.getString(1);
					if (imgPath != null) {
						 File img = new File(abFile.getParent(), "Images" + File.separator + imgPath);
						 if (img.exists()) {
							 FileInputStream fis=null;
							 try { 
							 fis = FileUtils.openInputStream(img);
							 blob = IOUtils.toByteArray(fis);
							 IOUtils.closeQuietly(fis);
							 } catch (Exception e) {
								 e.printStackTrace();
								 blob=null; 
							 }
						 }
					}
					insertPS.setBytes(6, blob);
					insertPS.executeUpdate();
				}
				rs.close();
				ps.close();
				addBConn.close();
			}
		}
	}
	
	/**
	 * Normalises an address: digits only for phone numbers, unchanged for emails, and member by
	 * member for '|' groups. Results are cached in numberCache by input. "+1 (555) 123-4567" gives
	 * "15551234567".
	 */
	private static String unformat(String s, HashMap numberCache) {
		if (s==null) return null;
		
		String ret = (String)numberCache.get(s);
		if (ret != null) return ret;
		// An '@' counts only after index 0, so "@name" is treated as a number and reduced to its
		// digits, here "".
		if (s.indexOf("|")<0) {
			if (s.indexOf("@")>0) {
				ret = s;
				numberCache.put(s, ret);
				return ret;
			} else {
				  StringBuffer r = new StringBuffer(s.length());
				  for (char c: s.toCharArray()) {
				    if (Character.isDigit(c)) {
				    	 r.append(c);
				    }
				  }
				  ret = r.toString();
				  numberCache.put(s, ret);
					return ret;
			}
		} else {
			  
			  // "a@b|+1 555" becomes "a@b|1555"; each part is cached on its own as well as the
			  // whole.
			  String[] parts = s.split("\\|");
			  StringBuffer r = new StringBuffer(s.length());
			    for (int i=0; i < parts.length; i++) {
			    	String s2 = unformat(parts[i], numberCache);
			    	r.append(s2);
			    	if (i != parts.length-1) r.append('|');
			    }
			  ret= r.toString();
			  numberCache.put(s, ret);
				return ret;

		}
		
		
	}

	/**
	 * Iterator over query results that holds an open connection: close must be called when done.
	 * count gives the total from the count query and getDeviceAccounts the joined account list.
	 */
	public interface ResourceIterator<T> extends Iterator<T> {
		public void close();

		public String getDeviceAccounts();

		public long count();
	}

	/**
	 * Passes the absolute output path to the native generator and returns whether it reported
	 * success.
	 */
	public static boolean generateVideoThumb(String picPath, File f) {
		return PDB.nativeGenerateVideoThumb(picPath, f.getAbsolutePath()); 
	}
	
}
