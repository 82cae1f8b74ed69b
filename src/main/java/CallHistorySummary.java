/*
 * Builds a single HTML page listing the calls in an iOS backup, newest first, with each number
 * matched against the backup's address book where possible. The constructor finds the manifest
 * records for the call history and address book databases and their write-ahead logs, and enables
 * the summary only if the call history file is present. getHTMLForSummary opens those databases,
 * registers a digit-stripping SQL function for phone lookups, and reads calls from one of two
 * table layouts. It then writes one card per call, with photo, name, date, status and duration,
 * and closes the connections before returning the temporary file.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.sqlite.Function;

public class CallHistorySummary extends ScavengerHTMLSummary
{
	/**
	 * Each database record is paired with its -wal record, and both are passed together to
	 * SqliteJDBC.connectToDB so that log contents can be included when the database is opened.
	 */
	private MBDB.Record callHistoryDB;
	private MBDB.Record callHistoryDB_wal;
	private MBDB.Record addressBookDB;
	private MBDB.Record addressBookPhotosDB;
	private MBDB.Record addressBookDB_wal;
	private MBDB.Record addressBookPhotosDB_wal;

	/**
	 * With a null manifest every record stays null, so isEnabled ends up false.
	 */
	public CallHistorySummary(MBDB manifest, File backupRoot)
	{
		if (manifest != null) {
			callHistoryDB = manifest.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata");
			callHistoryDB_wal = manifest.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata-wal");

			// The WirelessDomain lookup replaces both call history records, but only when the
			// HomeDomain database record is missing.
			if (callHistoryDB == null) {
				// Older backups keep the call history in WirelessDomain
				callHistoryDB = manifest.findRecord("WirelessDomain", "Library/CallHistory/call_history.db");
				callHistoryDB_wal = manifest.findRecord("WirelessDomain", "Library/CallHistory/call_history.db-wal");
			}

			addressBookDB = manifest.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			addressBookPhotosDB = manifest.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
			addressBookDB_wal = manifest.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
			addressBookPhotosDB_wal = manifest.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		}

		// The record must be in the manifest and its file must also exist under backupRoot; a
		// manifest entry without a file leaves the summary disabled.
		isEnabled = (callHistoryDB != null) && (new File(backupRoot, callHistoryDB.backupLocation()).exists());
	}

	public String getTitle() { return "Call History"; }
	public String getImageName() { return "phone.png"; }
	public String getLoadingTitle() { return "Accessing Call History"; }
	public String getLoadingMessage() { return "Reading Call History and Contacts..."; }
	public String getDefaultSaveName() { return "call_history.html"; }

	/**
	 * Each exception, including the IOExceptions from writing, is rethrown as a RuntimeException
	 * by the outer catch. The returned temporary file is removed when the JVM exits.
	 */
	public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupRoot, String maxSizeMessage) throws IOException
	{
		try {
			final int TEST_VERSION_LIMIT = 3;

			int numberSoFar = 0;
			File temp = File.createTempFile("call_history", ".html");
			temp.deleteOnExit();

			BufferedWriter w = makeWriterAndBootstrapHeader(temp, "Decipher Backup Browser Call History");

			// A missing address book or photo record gives a null connection; lookups still run if
			// only the photo connection is null.
			final Connection addressBookDBConnection = (addressBookDB == null) ? null : SqliteJDBC.connectToDB(addressBookDB, addressBookDB_wal, backupRoot, keybag);
			final Connection addressBookPhotosDBConnection = (addressBookPhotosDB == null) ? null : SqliteJDBC.connectToDB(addressBookPhotosDB, addressBookPhotosDB_wal, backupRoot, keybag);

			PreparedStatement addressBookQuery = null;

			if (addressBookDBConnection != null) 
			{
				// Registers unformat on the address book connection for the lookup query below. It
				// keeps only the digits, so "(555) 123-4567" becomes "5551234567". Any value
				// containing '@' is returned whole, and SQL NULL stays NULL.
				org.sqlite.Function.create(addressBookDBConnection, "unformat", new org.sqlite.Function(){
						@Override
						protected void xFunc()
						{
							try {
								String val = this.value_text(0);
								if (val == null) {
									result((String)null);
								}
								else {
									StringBuilder ret = new StringBuilder(val.length());
									for (char c : val.toCharArray()) {
										// Values containing @ are returned unchanged
										if (c == '@') {
											result(val);
											return;
										}
										if (Character.isDigit(c)) {
											ret.append(c);
										}
									}
									result(ret.toString());
								}
							}
							catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});

				try {
					// If this statement cannot be prepared, addressBookQuery stays null and every
					// call shows its raw address with no contact details.
					addressBookQuery = addressBookDBConnection.prepareStatement("SELECT record_id FROM ABMultiValue WHERE unformat(value) LIKE ?");
				}
				catch (SQLException sqle) {
					addressBookQuery = null;
				}
			}

			final Connection callHistoryDBConnection = SqliteJDBC.connectToDB(callHistoryDB, callHistoryDB_wal, backupRoot, keybag);

			PreparedStatement query = null;
		
			// Selects the column layout used for reading columns 4 to 6 and for converting the
			// timestamp further down.
			boolean isNewiOSStructure = true;
			
			// ZANSWERED is the answered flag
			// ZORIGINATED is set for outgoing calls
			// ZADDRESS
			// ZDATE is timestamp.
			// ZDURATION (in seconds)
			// ZFACE_TIME_DATA (non-zero=FaceTime)
			
			try {
				// If the ZCALLRECORD query cannot be prepared, the catch retries with the older
				// call table and its single flags column.
				query = callHistoryDBConnection.prepareStatement("SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZFACE_TIME_DATA FROM ZCALLRECORD ORDER BY ZDATE DESC");
				isNewiOSStructure = true;
			}
			catch (Exception e) {
				// Fall back to the older call table.

				try {
					query = callHistoryDBConnection.prepareStatement("SELECT address, date, duration, flags FROM call ORDER BY date DESC");
					isNewiOSStructure = false;
				}
				catch (Exception e2) {
					// When neither layout works, query stays null, no rows are written, and the
					// page holds only this message and the trial footer is skipped.
					w.write("<p>Error reading Call History data file. This may be from a very old call history database, or a corrupt call history file. Please contact us if you think you're seeing this message in error. Let us know what version of iOS made the backup (approximate) if you know.</p>");
					w.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
					query = null;
				}
			}

			if (query != null) {
				ResultSet rs = query.executeQuery();

				// One formatter is created and reused for every row.
				DateFormat shortiOSFormat = getShortDateFormatter();

				while (rs.next()) {
					++numberSoFar;

					// Rows past the trial limit are still counted but not written, so numberSoFar
					// ends as the total row count passed to the footer.
					if (isTrial && numberSoFar > TEST_VERSION_LIMIT) {
						continue;
					}

					String address = rs.getString(1);
					long timestamp = rs.getLong(2);
					long duration = rs.getLong(3); // number of seconds

					String displayName = address;

					byte[] photoData = null;
					String orgName = null;
						
					String suffix = ScavengerUI.getPhoneSuffix(address);

					// An empty suffix skips the lookup, and the card shows the raw address.
					if (suffix.length() > 0 && addressBookQuery != null) {
						addressBookQuery.setString(1, suffix);

						ResultSet addressRS = addressBookQuery.executeQuery();
						// Only the first matching ABMultiValue row is used, even if several
						// contacts share the number.
						if (addressRS.next()) {
							long person_record_id = addressRS.getLong(1);
							Map<String,Object> contactInfo = AddressBookData.getContactInfoForNum(addressBookDBConnection, addressBookPhotosDBConnection, person_record_id);
							String firstName = (String)contactInfo.get(AddressBookData.FIRST);
							String lastName = (String)contactInfo.get(AddressBookData.LAST);
							String middleName = (String)contactInfo.get(AddressBookData.MIDDLE);
							orgName = (String)contactInfo.get(AddressBookData.ORG);

							displayName = AddressBookData.formatDisplayName(firstName, lastName, null, address, null);
							photoData = (byte[])contactInfo.get(AddressBookData.THUMB);
						}
						addressRS.close();
					}

					try {
						String status = "No Answer";

						// Outgoing calls are judged by the answered flag and incoming calls by
						// duration. For example, originated=false with duration 0 gives "Missed",
						// while originated=true with answered=true gives "Outgoing".
						if (isNewiOSStructure) {
							boolean isAnswered = rs.getBoolean(4);
							boolean isOriginated = rs.getBoolean(5);
							if (isOriginated) {
								if (isAnswered) {
									status = "Outgoing";
								}
								else {
									status = "No Answer";
								}
							}
							else {
								if (duration > 0) {
									status = "Incoming";
								}
								else {
									status = "Missed";
								}
							}

							long faceTimeData = rs.getLong(6);
							if (faceTimeData != 0) {
								status += " Facetime";
							}
						}
						else {
							// In the older layout, bit 0x01 selects the outgoing branch and bit
							// 0x10 appends " Facetime". For example, flags 0x11 with duration 30
							// gives "Outgoing Facetime", and flags 0 with duration 0 gives
							// "Missed".
							long flags = rs.getLong(4);

							if ((flags & 0x01) > 0) {
								if (duration > 0) {
									status = "Outgoing";
								}
								else {
									status = "No Answer";
								}
							}
							else {
								if (duration > 0) {
									status = "Incoming";
								}
								else {
									status = "Missed";
								}
							}

							if ((flags & 0x10) > 0) {
								status += " Facetime";
							}
						}

						w.write("<div class=\"growing\">");

						w.write("<table>");
						w.write("<tr>");
						w.write("<td style=\"padding-right:15px; margin-right:15px\">");
						// The photo is embedded inline as a base64 data URI, so the page needs no
						// separate image files. When no contact photo was found, a built-in
						// generic image is used.
						w.write("<img width=\"50\" class=\"img img-responsive img-circle\" src=\"data:image;base64,");
						if (photoData != null) {
							w.write(Base64.encodeBase64String(photoData));
						}
						else {
							// Generic person image
							w.write("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAMAAAAp4XiDAAADBmlDQ1BJQ0MgUHJvZmlsZQAAKJGNlE1IFGEYx/+7jQixBpGZCMXQwSRUJg1SAnPXrzZlW8ZVU4TYnX13d3J2dpqZXVMkQoiOWcfoYkl0kOgUHjp0ykOEkGkXCTpaBJHgJWR7ZmY/ZkmxF2b2N8/H//mYZYCq11FNU7w8kFZNXRwI8DfGJ/jqT6hCDXygE5UMzR8OD9lMsag8HmB307oD6y37+A87NToVJBnqALVJhy9aHHP4qsXTpmYST1ospaJxYo24WY+IPcRPiY8lXRxzcZwZElDVTZyRNJ10vLXEHTkpaWkuEwtqXFaJtyx73JDSFEPzen9bu3DaNAeBrtPAkQ9l24QBLL8ATjWWbU31wMkxYKW9bNsR7f146taMRHubszVfgHr6ms/vNALVj4G9R/n8n2f5/N5zqkF9vFOkrJ4r7tjzEXD6Le58RSzSQezMZJ8OYJH2OHYUGLwPPPkGnHsFnHgDhGuASCe891C8THbHrtOT0WZ0OZky+TZBuMT76dUyPqhKrc18VFF422XwOjOYnmPxVqSVrFSod5wuH1NHhumX5vPeZUZfgT3z8Wgv7RKtxN/jrLfPeo/ELxNyf9BaIF1bCb1/xGHPedkMRhz2jqpKaKjA9WosdL2gyWlmQCzqG7nhvqL9VvRamLiBWJzKDFoxdZTbPZuKjDnsUWZTPaECf9azolX3LMUsaYr9n6fevO8xDgUMMlS6q+AhYgABtECDjgwS5JEpQiYrs2N0YgNT+0YqCLuYJ/825WzbObeRpWwraxSBEOabSwq88EX4KWwIi8KS8GOhIdtU9szrN2Vp7eEv0rUqF3UL3kJPjr5Edf3kVZAka7o0k+Hq1NVdQl1oKCtZNdiD0K5rSuaq1IKYrTRlV8rZPoPufle1g7ZHsatzb+vLtTa4lcl13+pcxa4y/0zFSlNVPpfj3PmMO8Nd4IJcB9cJnrvCdXNdXC89XeaGShkjpCJj2lYyEKUsFTPk1SremRML59tin9oBpjJdlnjrGxrWMwlZYa7P3CHu/zx/AbhwDd9yRqGKAAAACXBIWXMAAAsTAAALEwEAmpwYAAACf1BMVEX///8AAAAAAACAgIBAQEBmZmZtbW05OTlVVVVdXV1AQEBiYmJmZmZgYGBaWlpVVVU2NjYzMzM9PT1hYWFdXV1VVVU7OztYWFhVVVVVVVVSUlJYWFhiYmJXV1dVVVVXV1c5OTk2NjY5OTk6OjpSUlI5OTlSUlJgYGA6OjpSUlJSUlJaWlpUVFQ4ODhTU1NgYGA3NzdiYmJaWlo5OTk6OjpeXl44ODhUVFQ3NzdTU1M4ODhPT09XV1c4ODhcXFw3Nzc6OjpTU1M4ODg5OTlaWlo4ODhbW1tUVFQ5OTleXl45OTk5OTk4ODhaWlpeXl5TU1M6Ojo5OTk4ODg5OTlfX185OTlSUlJSUlJWVlY6OjpSUlJRUVFcXFxISEhKSkpeXl5aWlpdXV09PT1PT09PT09eXl5SUlJbW1tdXV09PT1CQkI6OjpdXV1bW1s6OjpSUlJcXFxCQkJBQUFRUVFPT086OjpRUVFWVlY7OztWVlZOTk5QUFA7OztPT09XV1ddXV07Ozs7OztbW1s7OztcXFxXV1dOTk5YWFhcXFxNTU1SUlJWVlZYWFhPT09VVVU/Pz9WVlZQUFBNTU1OTk5QUFA9PT1NTU1bW1s9PT09PT0/Pz9bW1tVVVU9PT1NTU1PT09OTk5dXV1cXFxbW1s+Pj5fX18+Pj5KSkpRUVFSUlJXV1c9PT0+Pj4/Pz9AQEBBQUFCQkJDQ0NERERFRUVGRkZHR0dISEhJSUlKSkpLS0tMTExNTU1OTk5PT09QUFBRUVFSUlJTU1NUVFRVVVVWVlZXV1dYWFhaWlpbW1tcXFxdXV1eXl5fX19gYGBhYWFjY2NmZmZnZ2dqamptbW1ubm6szOukAAAAq3RSTlMAAQICBAUHCQkLDA0PEBESExQVFRYYGhobHh8gIiMkKS0vMTU1Njg4Pj5BQUNEREVGRkdIS0xbW1xcZGdnaWlqamxtb29yc3R1dXh5enp6e3x9f4GBgoKDg4WGh4iKioqLkZOVl5ucnZ2goqOlpqirq6+wtLi5ubq/wMPDxsjKzM/Q0NPT1Nna2tzd4uLj4+Xn6erq6uvr7O3u7u7x8vLz9PX2+fr6+/39/f7kMHEMAAADN0lEQVRIx8WWz28bVRDHvzO7a7ulLoU4dSrygyZQVUqVhB6gVAhaCQnEiQMSR/4Bbtz6p3Dl2gMSR1RVoNJWQg0QcCPaRIiqTUsTlDiYOuv33nw5eG3HdsL6BHPY1c6bj+bHzpv3gP9C5CBl+WxlLImL8fbVvw9YjQ/QVS4tjD8XnaWtbi8/HMnLax+/pSVVpblW7fPvh9ajIc3iZwuqreCfNfaafqJ0Iwwa6KAi+XA6tJriGo3ms1ZwlxaRi8zOO2e6u5sGMzPvLuSnP1NN0XKAiChoNnOskYfMGpxFsSiEZqQLuV5IQxwJSJAgzOUiqwIVy3CAKXORPwF2HYowzS/yKQOsLQSByliul0n03ECAF0q5yIaA2Bf/7l+5gW1pXwPKZj6y/qN2W5WC+BfmtmW6MV8mQKFAJP7qyzTXC1ZWVYB2QhJ9vZvflsDNqFszufMbRkF+rQlAEoQuN0dCNmvSaRf5acS9H4wkADBEGMnL1JmQpWLh/SMYYe/PfHLePAHQoK+MbdTzJsypy+9WAy0QgEYi8ZNr1zf+DTnz9tJSPRhAUNoNUyreXf723iHI9NzFhamSfwx4ydSMrDQR9h6u3Fp/MIRULyzMvVyIYHs7UHi0GyBGSMY0gkt/X1+5/Ucf8uZH55KC0ECrGxJxAUCcBM9imSoq5tzPV2/tq9h7V04WNbhgweADGCeB0CPmiKJYMB9M48o7m+td5I0rlpg3mplRPEjPWC3QoIVgNKMFRuHi/UcZMvFpWS2YGUljNo4EJIEEBpJmNBM39UOjjXxw2YvRmIkYBSABIoo6ajMyVOo1QIHSUmDLe+sIFaIkoaIaOtoQXGq2WAJiYPI0Sb//HwmzhqHv7GgCENjpyTUoUC0bs1HXE8j+72zL0cpVQIFZ9k2hw883gpwDFCjzoCOWHDBvP46102dvmQMWYP+LRSAGmsKedZeRfmNQAEDqgAI3nsQgORT4UKREtPYNEAFPHx+fUGH+rSKSO1/cz+py8tzrr54QEuBhVxARbq19t7rdK+XRl6bnx8ePF4Yq2/berG89rT14lA5UX088/2JSLESqsYhojBZIOlrYS1s7O/X8yP9v+Qeck/CDH0bsaAAAAABJRU5ErkJggg==");
						}
						w.write("\" />");

						w.write("</td><td>");
						w.write("<h4>" + escapeHTML(displayName) + "</h4>");

						if (orgName != null) {
							w.write("<div style=\"color:#BBB\">" + escapeHTML(orgName) + "</div>");
						}

						w.write("</td></tr>");

						// The raw address gets its own row only when the heading shows something
						// else, usually a matched contact's name.
						if (address != null && !displayName.equals(address)) {
							w.write("<tr><td></td><td>");
							w.write(escapeHTML(address));
							w.write("</td></tr>");
						}

						String dateDetails = null;
						if (isNewiOSStructure) {
							// New-layout timestamps go through PDB.normalizedTimestamp before
							// being used as seconds; old-layout values are used as seconds
							// directly. Both are multiplied by 1000 for the millisecond Date
							// constructor.
							dateDetails = shortiOSFormat.format(new java.util.Date(PDB.normalizedTimestamp(timestamp) * 1000L));
						}
						else {
							dateDetails = shortiOSFormat.format(new java.util.Date(timestamp * 1000L));
						}

						w.write("<tr><td></td><td>" + dateDetails + "</td></tr>");
						w.write("<tr><td></td><td>" + status + "</td></tr>");
						// A zero duration, as with missed calls, leaves out the duration row.
						if (duration > 0) {
							w.write("<tr><td></td><td> " + convertSecondsToWords(duration) + "</td></tr>");
						}

						w.write("</table></div><hr/>");
					}
					catch (IOException ioe) {
						// Wrapping lets the write error leave the row loop; the outer catch then
						// wraps it again.
						throw new RuntimeException(ioe);
					}
				}

				// Receives the total number of rows, not the number written, so the footer can
				// compare it with the limit.
				writeTrialFooter(w, TEST_VERSION_LIMIT, "calls", numberSoFar, maxSizeMessage, isTrial);
			}

			closeBootstrapHeadersAndWriter(w);

			if (callHistoryDBConnection != null) {
				callHistoryDBConnection.close();
			}

			if (addressBookQuery != null) {
				addressBookQuery.close();
			}

			if (addressBookPhotosDBConnection != null) {
				addressBookPhotosDBConnection.close();
			}

			if (addressBookDBConnection != null) {
				try {
					// The function is destroyed before the connection is closed. A failure here is
					// printed and ignored, so the close below still runs.
					org.sqlite.Function.destroy(addressBookDBConnection, "unformat");
				}
				catch (Throwable t) {
					System.out.println(t);
					t.printStackTrace();
				}
				addressBookDBConnection.close();
			}

			return temp;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Replaces the five HTML-significant characters with entities, so "A&B <x>" becomes "A&amp;B
	 * &lt;x&gt;". A null input returns null.
	 */
	private static String escapeHTML(String s)
	{
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Uses whole-number division. For example, 125 gives "2 minutes, 5 seconds", and 3725 gives
	 * hours=1, (3725-3600)/60=2 and 3725%60=5, so "1 hours, 2 minutes, 5 seconds". Unit words are
	 * always plural.
	 */
	public static String convertSecondsToWords(long seconds)
	{
		if (seconds < 60) {
			return seconds + " seconds";
		}
		else if (seconds < 3600) {
			return (seconds / 60) + " minutes, " + (seconds % 60) + " seconds";
		}
		else {
			long hours = seconds / 3600;
			return hours + " hours, " + ((seconds - (hours * 3600)) / 60) + " minutes, " + (seconds % 60) + " seconds";
		}
	}
}
