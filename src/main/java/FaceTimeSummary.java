/*
 * Builds a temporary HTML page of call records from a backup's call-history SQLite database,
 * keeping only rows whose ZSERVICE_PROVIDER matches the query's filter, newest first. The
 * constructor resolves the database files through the MBDB index, and getHTMLForSummary opens them
 * with SqliteJDBC. For each call it tries to match the address against the optional address-book
 * database through a custom SQL function, then writes the contact name, photo, date, call type and
 * duration. In promo mode only the first few rows are written, but every row is counted for the
 * trial footer.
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

public class FaceTimeSummary extends ScavengerHTMLSummary {

	/**
	 * Each record is null when the index lacks that path or no MBDB was given; each -wal record is
	 * handed to SqliteJDBC.connectToDB together with its main database.
	 */
	private MBDB.Record callHistoryDB;
	private MBDB.Record callHistoryDB_wal;
	private MBDB.Record addressBookDB;
	private MBDB.Record addressBookPhotosDB;
	private MBDB.Record addressBookDB_wal;
	private MBDB.Record addressBookPhotosDB_wal;

	public FaceTimeSummary(MBDB mbdb, File backupRoot) {
		if(mbdb != null) {
			this.callHistoryDB = mbdb.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata");
			this.callHistoryDB_wal = mbdb.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata-wal");
			this.addressBookDB = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			this.addressBookPhotosDB = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
			this.addressBookDB_wal = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
			this.addressBookPhotosDB_wal = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		}

		// The summary is enabled only when the call-history record exists and its file is present
		// under backupRoot; the address-book databases are optional and only add names and photos.
		this.isEnabled = this.callHistoryDB != null && new File(backupRoot, this.callHistoryDB.backupLocation()).exists();
	}

	@Override
	public String getTitle() {
		return "FaceTime History";
	}

	@Override
	public String getImageName() {
		return "phone.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing FaceTime History";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading FaceTime History and Contacts...";
	}

	@Override
	public String getDefaultSaveName() {
		return "facetime.html";
	}

	/**
	 * Writes into a temp file deleted at JVM exit and returns it; the caller owns the file and
	 * must read it before exit.
	 */
	@Override
	public File getHTMLForSummary(Keybag backupKeyBag, boolean promo, File backupRoot, String irrelevant) throws IOException {
		try {

			// In promo mode at most this many calls are rendered, e.g. rows 4 and later are
			// counted but skipped.
			final int limit = 3;
			int count = 0;

			File temp = File.createTempFile("call_history", ".html");
			temp.deleteOnExit();
			BufferedWriter writer = makeWriterAndBootstrapHeader(temp, "Decipher Backup Browser Call History");

			// Either connection stays null when its record was not found, and every later use of
			// the address book checks for this.
			final Connection abConnection = this.addressBookDB == null ? null : SqliteJDBC.connectToDB(this.addressBookDB, this.addressBookDB_wal, backupRoot, backupKeyBag);
			final Connection imagesDb = this.addressBookPhotosDB == null ? null : SqliteJDBC.connectToDB(this.addressBookPhotosDB, this.addressBookPhotosDB_wal, backupRoot, backupKeyBag);
			PreparedStatement psAB = null;
			if (abConnection != null) {
				// Registers a SQL function on this connection so stored values in ABMultiValue can
				// be compared by digits only; it must be registered before psAB is prepared,
				// because the statement calls it.
				Function.create(abConnection, "unformat", new Function() {

					@Override
					protected void xFunc() {
					 try {
					  String text = this.value_text(0);
					  if (text == null) {
					   this.result((String)null);
					   return;
					}

				    StringBuilder result = new StringBuilder(text.length());
				    for (char c : text.toCharArray()) {
				     if (c == '@') {
				      //	it's an email address, so it is returned unchanged instead of being reduced to digits
				      this.result(text);
				      return;
				     }
				     // Non-digits are dropped, so "(555) 123-4567" becomes "5551234567"; a null
				     // value yields SQL NULL, which never matches LIKE.
				     if (Character.isDigit(c)) {
				      result.append(c);
				     }
				    }
				    this.result(result.toString());
				   } catch (Exception e) {
				    throw new RuntimeException(e);
				   }
				  }
				 });

				// If preparing fails, psAB stays null and every call is shown with its raw address
				// instead of a contact name.
				try {
					psAB = abConnection.prepareStatement("SELECT record_id FROM ABMultiValue WHERE unformat(value) LIKE ?");
				} catch(SQLException sqle) {
					psAB = null;
				}
			}

			// Not guarded against null: isEnabled has already required this record to exist.
			final Connection callHistory = SqliteJDBC.connectToDB(this.callHistoryDB, this.callHistoryDB_wal, backupRoot, backupKeyBag);

			PreparedStatement ps = null;
			boolean modernSchema;
			// Schema detection rests on whether preparing the query succeeds; a database without
			// these Z-columns makes prepareStatement throw, and a message is written instead of
			// call rows.
			try {
				String query = "SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZDISCONNECTED_CAUSE from ZCALLRECORD WHERE ZSERVICE_PROVIDER='com.apple.FaceTime' ORDER BY ZDATE DESC";
				ps = callHistory.prepareStatement(query);
				modernSchema = true;
			} catch (Exception e) {
				modernSchema = false;
			}

			if (!modernSchema) {
				writer.write("FaceTime history is not compatible with pre-iOS9 call database, <a href='https://support.example/support.html'>please send us an email</a> if you need assistance!");
			} else {
				ResultSet rs = ps.executeQuery();
				DateFormat df = getShortDateFormatter();

				while (rs.next()) {
					// Counting happens before the promo check so that count ends as the total row
					// count, which writeTrialFooter uses to report how many calls were withheld.
					count++;
					if (promo && count > limit) {
						continue;
					}
					String address = rs.getString(1);

					long secondsSince2001 = rs.getLong(2);
					long duration = rs.getLong(3);

					String displayName = address;
					byte[] thumb = null;
					String company = null;
					try {
						// The phone suffix is the LIKE pattern for psAB; an empty suffix skips the
						// lookup, leaving the raw address as the display name.
						String searchNum = ScavengerUI.getPhoneSuffix(address);
						if (searchNum.length() > 0 && psAB != null) {
							psAB.setString(1, searchNum);
							ResultSet abRS = psAB.executeQuery();
							// Only the first matching record_id is used, so an address shared by
							// several contacts shows whichever row SQLite returns first.
							if (abRS.next()) {
								Map<String, Object> map = AddressBookData.getContactInfoForNum(abConnection, imagesDb, abRS.getLong(1));
								String firstName = (String)map.get(AddressBookData.FIRST);
								String lastname = (String)map.get(AddressBookData.LAST);
								String middle = (String)map.get(AddressBookData.MIDDLE);

								company = (String)map.get(AddressBookData.ORG);
								thumb = (byte[]) map.get(AddressBookData.THUMB);

								displayName = AddressBookData.formatDisplayName(firstName, lastname, null, address, middle);
							}
							abRS.close();
						}

						// Outgoing calls are classed by duration and incoming ones by the answered
						// flag, e.g. originated with duration 0 gives "Outgoing No Answer", and
						// not originated with answered false gives "Incoming Not Answered".
						String type;
						boolean answered = rs.getBoolean(4);
						boolean originated = rs.getBoolean(5);
						if (originated) {
							if (duration > 0) {
								type = "FaceTime Outgoing";
							} else {
								type = "FaceTime Outgoing No Answer";
							}
						} else {
							if (answered) {
								type = "FaceTime Incoming";
							} else {
								type = "FaceTime Incoming Not Answered";
							}
						}

						writer.write("<div class=\"growing\">");
						writer.write("<table>");
						writer.write("<tr>");

						writer.write("<td style=\"padding-right:15px; margin-right:15px\">");
						// The image is an inline base64 data URI: the contact thumbnail when one
						// was found, otherwise a fixed built-in placeholder image.
						writer.write("<img width=\"50\" class=\"img img-responsive img-circle\" src=\"data:image;base64,");
						if (thumb != null) {
							writer.write(Base64.encodeBase64String(thumb));
						} else {
							writer.write("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAMAAAAp4XiDAAADBmlDQ1BJQ0MgUHJvZmlsZQAAKJGNlE1IFGEYx/+7jQixBpGZCMXQwSRUJg1SAnPXrzZlW8ZVU4TYnX13d3J2dpqZXVMkQoiOWcfoYkl0kOgUHjp0ykOEkGkXCTpaBJHgJWR7ZmY/ZkmxF2b2N8/H//mYZYCq11FNU7w8kFZNXRwI8DfGJ/jqT6hCDXygE5UMzR8OD9lMsag8HmB307oD6y37+A87NToVJBnqALVJhy9aHHP4qsXTpmYST1ospaJxYo24WY+IPcRPiY8lXRxzcZwZElDVTZyRNJ10vLXEHTkpaWkuEwtqXFaJtyx73JDSFEPzen9bu3DaNAeBrtPAkQ9l24QBLL8ATjWWbU31wMkxYKW9bNsR7f146taMRHubszVfgHr6ms/vNALVj4G9R/n8n2f5/N5zqkF9vFOkrJ4r7tjzEXD6Le58RSzSQezMZJ8OYJH2OHYUGLwPPPkGnHsFnHgDhGuASCe891C8THbHrtOT0WZ0OZky+TZBuMT76dUyPqhKrc18VFF422XwOjOYnmPxVqSVrFSod5wuH1NHhumX5vPeZUZfgT3z8Wgv7RKtxN/jrLfPeo/ELxNyf9BaIF1bCb1/xGHPedkMRhz2jqpKaKjA9WosdL2gyWlmQCzqG7nhvqL9VvRamLiBWJzKDFoxdZTbPZuKjDnsUWZTPaECf9azolX3LMUsaYr9n6fevO8xDgUMMlS6q+AhYgABtECDjgwS5JEpQiYrs2N0YgNT+0YqCLuYJ/825WzbObeRpWwraxSBEOabSwq88EX4KWwIi8KS8GOhIdtU9szrN2Vp7eEv0rUqF3UL3kJPjr5Edf3kVZAka7o0k+Hq1NVdQl1oKCtZNdiD0K5rSuaq1IKYrTRlV8rZPoPufle1g7ZHsatzb+vLtTa4lcl13+pcxa4y/0zFSlNVPpfj3PmMO8Nd4IJcB9cJnrvCdXNdXC89XeaGShkjpCJj2lYyEKUsFTPk1SremRML59tin9oBpjJdlnjrGxrWMwlZYa7P3CHu/zx/AbhwDd9yRqGKAAAACXBIWXMAAAsTAAALEwEAmpwYAAACf1BMVEX///8AAAAAAACAgIBAQEBmZmZtbW05OTlVVVVdXV1AQEBiYmJmZmZgYGBaWlpVVVU2NjYzMzM9PT1hYWFdXV1VVVU7OztYWFhVVVVVVVVSUlJYWFhiYmJXV1dVVVVXV1c5OTk2NjY5OTk6OjpSUlI5OTlSUlJgYGA6OjpSUlJSUlJaWlpUVFQ4ODhTU1NgYGA3NzdiYmJaWlo5OTk6OjpeXl44ODhUVFQ3NzdTU1M4ODhPT09XV1c4ODhcXFw3Nzc6OjpTU1M4ODg5OTlaWlo4ODhbW1tUVFQ5OTleXl45OTk5OTk4ODhaWlpeXl5TU1M6Ojo5OTk4ODg5OTlfX185OTlSUlJSUlJWVlY6OjpSUlJRUVFcXFxISEhKSkpeXl5aWlpdXV09PT1PT09PT09eXl5SUlJbW1tdXV09PT1CQkI6OjpdXV1bW1s6OjpSUlJcXFxCQkJBQUFRUVFPT086OjpRUVFWVlY7OztWVlZOTk5QUFA7OztPT09XV1ddXV07Ozs7OztbW1s7OztcXFxXV1dOTk5YWFhcXFxNTU1SUlJWVlZYWFhPT09VVVU/Pz9WVlZQUFBNTU1OTk5QUFA9PT1NTU1bW1s9PT09PT0/Pz9bW1tVVVU9PT1NTU1PT09OTk5dXV1cXFxbW1s+Pj5fX18+Pj5KSkpRUVFSUlJXV1c9PT0+Pj4/Pz9AQEBBQUFCQkJDQ0NERERFRUVGRkZHR0dISEhJSUlKSkpLS0tMTExNTU1OTk5PT09QUFBRUVFSUlJTU1NUVFRVVVVWVlZXV1dYWFhaWlpbW1tcXFxdXV1eXl5fX19gYGBhYWFjY2NmZmZnZ2dqamptbW1ubm6szOukAAAAq3RSTlMAAQICBAUHCQkLDA0PEBESExQVFRYYGhobHh8gIiMkKS0vMTU1Njg4Pj5BQUNEREVGRkdIS0xbW1xcZGdnaWlqamxtb29yc3R1dXh5enp6e3x9f4GBgoKDg4WGh4iKioqLkZOVl5ucnZ2goqOlpqirq6+wtLi5ubq/wMPDxsjKzM/Q0NPT1Nna2tzd4uLj4+Xn6erq6uvr7O3u7u7x8vLz9PX2+fr6+/39/f7kMHEMAAADN0lEQVRIx8WWz28bVRDHvzO7a7ulLoU4dSrygyZQVUqVhB6gVAhaCQnEiQMSR/4Bbtz6p3Dl2gMSR1RVoNJWQg0QcCPaRIiqTUsTlDiYOuv33nw5eG3HdsL6BHPY1c6bj+bHzpv3gP9C5CBl+WxlLImL8fbVvw9YjQ/QVS4tjD8XnaWtbi8/HMnLax+/pSVVpblW7fPvh9ajIc3iZwuqreCfNfaafqJ0Iwwa6KAi+XA6tJriGo3ms1ZwlxaRi8zOO2e6u5sGMzPvLuSnP1NN0XKAiChoNnOskYfMGpxFsSiEZqQLuV5IQxwJSJAgzOUiqwIVy3CAKXORPwF2HYowzS/yKQOsLQSByliul0n03ECAF0q5yIaA2Bf/7l+5gW1pXwPKZj6y/qN2W5WC+BfmtmW6MV8mQKFAJP7qyzTXC1ZWVYB2QhJ9vZvflsDNqFszufMbRkF+rQlAEoQuN0dCNmvSaRf5acS9H4wkADBEGMnL1JmQpWLh/SMYYe/PfHLePAHQoK+MbdTzJsypy+9WAy0QgEYi8ZNr1zf+DTnz9tJSPRhAUNoNUyreXf723iHI9NzFhamSfwx4ydSMrDQR9h6u3Fp/MIRULyzMvVyIYHs7UHi0GyBGSMY0gkt/X1+5/Ucf8uZH55KC0ECrGxJxAUCcBM9imSoq5tzPV2/tq9h7V04WNbhgweADGCeB0CPmiKJYMB9M48o7m+td5I0rlpg3mplRPEjPWC3QoIVgNKMFRuHi/UcZMvFpWS2YGUljNo4EJIEEBpJmNBM39UOjjXxw2YvRmIkYBSABIoo6ajMyVOo1QIHSUmDLe+sIFaIkoaIaOtoQXGq2WAJiYPI0Sb//HwmzhqHv7GgCENjpyTUoUC0bs1HXE8j+72zL0cpVQIFZ9k2hw883gpwDFCjzoCOWHDBvP46102dvmQMWYP+LRSAGmsKedZeRfmNQAEDqgAI3nsQgORT4UKREtPYNEAFPHx+fUGH+rSKSO1/cz+py8tzrr54QEuBhVxARbq19t7rdK+XRl6bnx8ePF4Yq2/berG89rT14lA5UX088/2JSLESqsYhojBZIOlrYS1s7O/X8yP9v+Qeck/CDH0bsaAAAAAABJRU5ErkJggg==");
						}
						writer.write("\" />");
						writer.write("</td><td>");

						writer.write("<h4>" + escapeHtml(displayName) + "</h4>");
						if (company != null) {
							writer.write("<div style=\"color:#BBB\">" + escapeHtml(company) + "</div>");
						}
						writer.write("</td></tr>");

						// The raw address gets its own row only when a contact name replaced it;
						// checking null first keeps equals from running on a null displayName.
						if (address != null && !displayName.equals(address)) {
							writer.write("<tr><td></td><td>");
							writer.write(escapeHtml(address));
							writer.write("</td></tr>");
						}
						String date;
						// ZDATE is read as seconds, normalized by PDB.normalizedTimestamp, then
						// multiplied by 1000 because Date takes milliseconds.
						if (modernSchema) {
							date = df.format(new Date(PDB.normalizedTimestamp(secondsSince2001) * 1000L));
						} else {
							date = df.format(new Date(secondsSince2001 * 1000L));
						}
						writer.write("<tr><td></td><td>" + date + "</td></tr>");
						writer.write("<tr><td></td><td>" + type + "</td></tr>");
						// Zero-length calls, such as unanswered ones, get no duration row.
						if (duration > 0) {
							writer.write("<tr><td></td><td> " + convertSecondsToWords(duration) + "</td></tr>");
						}

						writer.write("</table></div><hr/>");

					} catch (IOException ioe) {
						throw new RuntimeException(ioe);
					}
				}

				this.writeTrialFooter(writer, limit, "calls", count, irrelevant, promo);
			}
			// The writer is closed before the databases, so the HTML is complete even if closing a
			// connection throws.
			closeBootstrapHeadersAndWriter(writer);
			if(callHistory != null) {
				callHistory.close();
			}

			if (psAB != null) {
				psAB.close();
			}
			if (imagesDb != null) {
				imagesDb.close();
			}
			// The custom function is removed before the connection closes; a failure here is only
			// printed, so the connection is still closed.
			if (abConnection != null) {
				try {
					Function.destroy(abConnection, "unformat");
				} catch(Throwable t) {
					System.out.println(t);
					t.printStackTrace();
				}
				abConnection.close();
			}
			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Whole units are computed by integer division and remainders, and unit names are always
	 * plural, e.g. 3725 gives "1 hours, 2 minutes, 5 seconds" and 125 gives "2 minutes, 5
	 * seconds".
	 */
	public static String convertSecondsToWords(long seconds) {
		if (seconds < 60) {
			return seconds + " seconds";
		} else if (seconds < 3600) {
			return (seconds / 60) + " minutes, " + (seconds % 60) + " seconds";
		} else {
			long hours = seconds / 3600;
			return hours + " hours, " + ((seconds - (hours * 3600)) / 60) + " minutes, " + (seconds % 60) + " seconds";
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. "<A&B>" becomes
	 * "&lt;A&amp;B&gt;"; null becomes the text "null" through String.valueOf.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
