/*
 * Reads contacts from an address-book SQLite database found in a device backup and turns them into
 * either an HTML summary page or a vCard 3.0 file. The constructor finds the main and image
 * databases and their write-ahead-log files, and decides whether this section is enabled. Both
 * output paths get contacts through getContactIterator, which owns two JDBC connections until its
 * close() is called. getContactInfoForNum flattens each person into a sorted map keyed
 * "category:label". The HTML and vCard writers read that map, remove the name fields as they use
 * them, and group address parts by label.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sourceforge.cardme.io.CompatibilityMode;
import net.sourceforge.cardme.io.FoldingScheme;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.VCardVersion;
import net.sourceforge.cardme.vcard.errors.VCardErrorHandling;
import net.sourceforge.cardme.vcard.features.AddressFeature;
import net.sourceforge.cardme.vcard.features.EmailFeature;
import net.sourceforge.cardme.vcard.features.NameFeature;
import net.sourceforge.cardme.vcard.features.OrganizationFeature;
import net.sourceforge.cardme.vcard.features.SourceFeature;
import net.sourceforge.cardme.vcard.features.TelephoneFeature;
import net.sourceforge.cardme.vcard.types.AddressType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.OrganizationType;
import net.sourceforge.cardme.vcard.types.SourceType;
import net.sourceforge.cardme.vcard.types.TelephoneType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.URLType;
import net.sourceforge.cardme.vcard.types.VersionType;
import net.sourceforge.cardme.vcard.types.parameters.AddressParameterType;
import net.sourceforge.cardme.vcard.types.parameters.EmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.ParameterTypeStyle;
import net.sourceforge.cardme.vcard.types.parameters.TelephoneParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XEmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XTelephoneParameterType;

import org.apache.commons.codec.binary.Base64;

/**
 * One summary section of the backup reader; the constructor sets the inherited isEnabled flag to
 * say whether contact data was found.
 */
public class AddressBookData extends ScavengerHTMLSummary {
	/**
	 * These records locate the contact database, the thumbnail database and their -wal files. Any
	 * of them may stay null, and each database record is passed together with its -wal record to
	 * SqliteJDBC.connectToDB.
	 */
	private MBDB.Record addressBookDB;
	private MBDB.Record addressBookPhotosDB;
	private MBDB.Record addressBookDB_wal;
	private MBDB.Record addressBookPhotosDB_wal;

	public AddressBookData(MBDB db, File iTunesDir) {
		// When db is null nothing is looked up and isEnabled keeps the value it already had.
		if (db != null) {
			addressBookDB = db.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			addressBookPhotosDB = db.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
			addressBookDB_wal = db.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
			addressBookPhotosDB_wal = db.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");

			// When the manifest has the main database, the section is enabled only if that
			// record's file really exists in the backup directory. The other three records keep
			// whatever the manifest returned, which may be null.
			if (addressBookDB != null) {
				File abRecFile = Util.findRecordInBackup(iTunesDir, addressBookDB);
				isEnabled = abRecFile != null && abRecFile.exists();
			} else {
				//Not found in the manifest, look among the raw files instead
				if (addressBookDB == null)
					addressBookDB = searchRawFiles(iTunesDir, "HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
				if (addressBookDB_wal == null)
					addressBookDB_wal = searchRawFiles(iTunesDir, "HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
				if (addressBookPhotosDB == null)
					addressBookPhotosDB = searchRawFiles(iTunesDir, "HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
				if (addressBookPhotosDB_wal == null)
					addressBookPhotosDB_wal = searchRawFiles(iTunesDir, "HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");

				// In the raw-file path, enabling depends only on the main database; the image
				// database and both logs are optional.
				isEnabled = addressBookDB != null;
			}
		}
	}

	@Override
	public String getTitle() {
		return "Contacts";
	}

	@Override
	public String getImageName() {
		return "contacts.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Contacts Data";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading contacts...";
	}

	@Override
	public String getDefaultSaveName() {
		return "contacts.vcf";
	}

	/**
	 * Writes a temporary HTML file, deleted when the JVM exits, with one Bootstrap row per
	 * contact: a thumbnail column, then a heading, labelled value rows and address blocks. abCount
	 * is passed straight to the trial footer.
	 */
	@Override
	public File getHTMLForSummary(Keybag kb, boolean trial, File backupDir, final String abCount) throws IOException {
		// Closed in the finally below, also when reading or writing fails.
		BufferedWriter out = null;
		MessagesDict.ResourceIterator<Map<String,Object>> contactIter = null;
		try {
			// numContacts counts non-empty contacts. Example in trial mode with 10 contacts: rows
			// are written for the first 3, the other 7 are skipped, and numContacts still ends at
			// 10.
			int numContacts = 0;
			final int maxNumContacts = 3;

			//Create the summary HTML file.
			File htmlFile = File.createTempFile("contacts", ".html");
			htmlFile.deleteOnExit();

			out = makeWriterAndBootstrapHeader(htmlFile, "Example Reader Contacts");

			//Add space before the title
			out.write("<br/><br/>");

			//Walk through every contact
			if (addressBookDB != null) {
				contactIter = getContactIterator(addressBookDB,addressBookPhotosDB,
												 addressBookDB_wal,addressBookPhotosDB_wal,backupDir,kb);
				while (contactIter.hasNext()) {
					numContacts++;
					Map<String,Object> contactInfo = contactIter.next();

					// An empty map means the person gave no data at all. The decrement undoes the
					// increment above, so such a person is neither counted nor shown.
					if (contactInfo.size() == 0) {
						numContacts--;
						continue;
					} else if (trial && numContacts > maxNumContacts) {
						// Skipping with continue instead of break keeps the loop reading, so
						// numContacts reaches the full total that the footer reports.
						continue;
					}

					//Create the person record
					out.write("<div class=\"row\">");
					out.write("<div class=\"col-xs-2 col-sm-2 col-md-2 col-lg-2\">");

					// Each field is removed from the map once it is used, so the generic key loop
					// below does not print it again. The thumbnail bytes are embedded as a base64
					// data URI.
					byte[] thumb = (byte[])contactInfo.remove(THUMB);
					if (thumb != null) {
						out.write("<img class=\"img img-responsive img-circle\" src=\"data:image;base64,");
						out.write(Base64.encodeBase64String(thumb));
						out.write("\" />");
					}

					out.write("</div>");

					out.write("<div class=\"col-xs-10 col-sm-10 col-lg-10 col-md-10\">");

					String first = (String)contactInfo.remove(FIRST);
					String last = (String)contactInfo.remove(LAST);
					String org = (String)contactInfo.remove(ORG);
					String title = null;

					// No company and no backup are passed, so the result is null when first,
					// middle and last are all empty.
					String name = formatDisplayName(first,last,null,null,(String)contactInfo.remove(MIDDLE));

					// Fallback order is organization, then job title. Example: only org "Acme"
					// gives the heading "Acme" and, because org is set to null, no h5 line. The
					// title is removed only in this branch; otherwise the "title" key stays in the
					// map and is shown below as a row labelled "title".
					if (name == null || name.length() == 0) {
						if (org != null && org.length() > 0) {
							name = org;
							org = null;
						} else {
							title = (String)contactInfo.remove(TITLE);
							if (title != null && title.length() > 0)
								name = title;
						}
					}

					// When name, org and title are all empty the heading is "No Name", and the
					// prefix and suffix are still added around it.
					if (name == null)
						name = "No Name";

					// Example: prefix "Dr", name "Ann Lee", suffix "Jr" gives "Dr Ann Lee Jr".
					String xtra = (String)contactInfo.remove(PREFIX);
					if (xtra != null)
						name = xtra + " " + name;

					xtra = (String)contactInfo.remove(SUFFIX);
					if (xtra != null)
						name = name + " " + xtra;

					out.write("<h4 class=\"media-heading\">");
					out.write(escapeHTML(name));
					out.write("</h4>");

					if (org != null) {
						out.write("<h5 class=\"media-heading\">");
						out.write(escapeHTML(org));
						out.write("</h5>");
					}

					// Collects address parts by label so that each address prints as one block. It
					// is a HashMap, so the order of the address blocks is not defined.
					HashMap<String,HashMap> displayAddresses = new HashMap<String, HashMap>();

					//This code turns it into a HTML display for a row representing a contact
					Iterator<?> infoIter = contactInfo.keySet().iterator();
					// contactInfo is a TreeMap, so rows come out in sorted key order, for example
					// every "email:" key before every "phone:" key.
					while (infoIter.hasNext()) {
						String key = (String)infoIter.next();
						if (key.equals(THUMB))
							continue;

						//This is used to make sure multiple entries are possible for things like emails
						//Keys look like <category>:<label> or <category>:<<n>><label>
						String pts[] = key.split(":");

						//Standard label translation
						String category = pts[0];
						// Example: key "phone:<<0>>_$!<Mobile>!$_" gives category "phone",
						// categoryLabel "<<0>>_$!<Mobile>!$_" and display "Mobile". An empty label
						// makes the key "phone:", and split drops the trailing empty part, so the
						// display is just "phone". Keys with no colon, such as "title", show as
						// themselves. Only the text up to the next colon is used as the label.
						String categoryDisplay = category; //The one we use for display
						String categoryLabel = category; //The one thats used for address table logic
						if (pts.length > 1) {
							categoryLabel = pts[1];
							categoryDisplay = unwrapCheckPutLabel(pts[1]);
							if (categoryDisplay.startsWith("_$!<") && categoryDisplay.endsWith(">!$_"))
								categoryDisplay = categoryDisplay.substring(4, categoryDisplay.length() - 4);
						}

						// These five part names come from the entry-key column of the address
						// query. Every other key becomes a single labelled row.
						if (!category.equals("Street") && !category.equals("ZIP") && !category.equals("City") &&
							!category.equals("State") && !category.equals("Country")) {
							out.write("<div class=\"row\">");
							out.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
							out.write(escapeHTML(categoryDisplay));
							out.write("</div>");

							out.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");

							String val = (String)contactInfo.get(key);
							if (val != null) {
								out.write(escapeHTML(val));
							}
							out.write("</div>");
							out.write("</div>");
						} else {
							//this must have been an address property
							setupDisplayAddress(categoryLabel,category,displayAddresses).put(category, (String)contactInfo.get(key));
						}
					}

					//Output addresses
					Iterator<String> labels = displayAddresses.keySet().iterator();
					// Each address prints as up to three lines: street, then city, state and zip,
					// then country. An empty line collapses to nothing.
					while (labels.hasNext()) {
						String label = labels.next();
						HashMap address = displayAddresses.get(label);

						String street = (String)address.get("Street");
						// The street is escaped before its <br/> is added, and the country is
						// escaped before its <br/> is put in front of it. The composed cityLine is
						// escaped when it is written.
						street = street == null ? "" : escapeHTML(street) + "<br/>";

						String zip =  (String)address.get("ZIP");
						String city = (String)address.get("City");
						String state = (String)address.get("State");
						// Example: city "Austin", state "TX", zip "78701" gives "Austin, TX
						// 78701". City and zip only give "Austin 78701", and zip alone gives
						// "78701".
						String cityLine = ""; //Can become Cityname\nState, ZIPCODE
						if (city != null) {
							if (state != null) {
								if (zip != null)
									cityLine = city + ", " + state + " " + zip;
								else
									cityLine = city + ", " + state;
							} else {
								if (zip != null)
									cityLine = city + " " + zip;
								else
									cityLine = city;
							}
						} else if (state != null) {
							if (zip != null)
								cityLine = state + " " + zip;
							else
								cityLine = state;
						} else if (zip != null) {
							cityLine = zip;
						}
						
						String country = (String)address.get("Country");
						country = country == null ? "" : "<br/>" + escapeHTML(country);
						
						out.write("<div class=\"row\">");
						out.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
						// Labels that were numbered to avoid duplicates form separate groups. A
						// second home address keyed "<<0>>Home" is a block of its own but is still
						// displayed as "Home".
						String uwLabel = unwrapCheckPutLabel(label);
						if (uwLabel.startsWith("_$!<") && uwLabel.endsWith(">!$_"))
							uwLabel = uwLabel.substring(4, uwLabel.length() - 4);
						out.write(escapeHTML(uwLabel));
						out.write("</div>");

						out.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");

						out.write(street);
						
						out.write(escapeHTML(cityLine));
						
						out.write(country);
						
						out.write("</div>");
						out.write("</div>");
					}


					//Finish off this description
					out.write("</div>");
					out.write("</div>");

					out.write("<hr />");
				}

				//Finish off the entire HTML body
				writeTrialFooter(out, maxNumContacts, "contacts", numContacts, abCount,trial);
			}
			
			closeBootstrapHeadersAndWriter(out);
			return htmlFile;
		} catch (Exception e) {
			// Any failure, including an IOException, is rethrown wrapped in a RuntimeException.
			// The finally block closes the iterator, which releases both database connections, and
			// then the writer.
			throw new RuntimeException(e);
		} finally {
			if (contactIter != null)
				contactIter.close();
			if (out != null)
				out.close();
		}
	}

	//Escapes text so it is shown literally inside the HTML summary
	private static String escapeHTML(String s) {
		// "&" is replaced first so that the entities added by the later replacements are not
		// escaped a second time. Example: "a<b" becomes "a&lt;b". null passes through.
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String getCustomSaveMessage(String filePath) {
		String msg = "Saved contacts to a vcard file " + filePath + ". You can email this VCF file to your iOS device to import the contacts.";
		// The extra sentence is added only when Util.isMac() reports a Mac.
		if (Util.isMac())
			msg += " We'll open it for you now too.";
		return msg;
	}

	/**
	 * Writes each contact's vCard back to back into a UTF-8 file at filePath, replacing any
	 * existing file. If there is no contact database the file is left empty. Returns true whenever
	 * no exception escapes.
	 */
	@Override
	public boolean doCustomSave(String filePath, Keybag kb, boolean trial, File backupDir, final String abCount) throws IOException {
		// Closed in the finally below, also when reading or writing fails.
		BufferedWriter out = null;
		MessagesDict.ResourceIterator<Map<String,Object>> contactIter = null;
		try {
			int numContacts = 0;
			final int maxNumContacts = 3;

			File contactsFile = new File(filePath);
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(contactsFile),	Charset.forName("UTF-8")));

			//Walk through every contact
			if (addressBookDB != null) {
				contactIter = getContactIterator(addressBookDB,addressBookPhotosDB,addressBookDB_wal,
												 addressBookPhotosDB_wal,backupDir,kb);
				
				while (contactIter.hasNext()) {
					numContacts++;

					Map<String,Object> contactInfo = contactIter.next();
					if (contactInfo.size() == 0) {
						numContacts--;
						continue;
					} else if (trial && numContacts > maxNumContacts) {
						// Trial mode stops here: on the fourth contact numContacts becomes 4 and
						// the loop ends, so only three cards are written.
						break;
					}

					out.write(getVCardString(contactInfo));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (contactIter != null)
				contactIter.close();
			if (out != null)
				out.close();
		}
		
		return true;
	}

	/**
	 * Overload with no extra filter clauses.
	 */
	public static MessagesDict.ResourceIterator<Map<String,Object>> getContactIterator(MBDB.Record abRecord, MBDB.Record abiRecord, MBDB.Record abWalRecord, MBDB.Record abiWalRecord,File backupDir, Keybag kb) throws Exception {
		return getContactIterator(abRecord, abiRecord, abWalRecord, abiWalRecord, backupDir, kb, null);
	}

	/**
	 * Each filter entry holds a WHERE fragment and an optional string bound to its parameter.
	 */
	public static MessagesDict.ResourceIterator<Map<String,Object>> getContactIterator(MBDB.Record abRecord, MBDB.Record abiRecord, MBDB.Record abWalRecord, MBDB.Record abiWalRecord,File backupDir, Keybag kb,List<String[]> abFilterWhereClauses) throws Exception {
		// This is opened before the try block, so if it fails there is nothing yet to release.
		final Connection abConn = SqliteJDBC.connectToDB(abRecord, abWalRecord, backupDir, kb);

		// Until the iterator exists the connections are closed here when something fails.
		Connection abiConnection = null;
		PreparedStatement peopleStatement = null;
		ResultSet rs = null;
		try {
			//Are we going to pull photos?
			abiConnection = abiRecord != null ? SqliteJDBC.connectToDB(abiRecord, abiWalRecord, backupDir, kb) : null;

			//Get a list of all people, exclude contacts synced from Facebook.
			if (abFilterWhereClauses == null)
				abFilterWhereClauses = new ArrayList();
		
			// If abConn is null no statement is prepared and the iterator returned is empty.
			if (abConn != null) {
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT ROWID FROM ABPerson WHERE StoreID NOT IN (SELECT ROWID FROM ABStore WHERE ExternalSyncTag LIKE 'http://webdav.facebook.com%') ");
			
				// Each clause[0] is appended after AND exactly as written SQL; a ? inside it is a
				// parameter bound below.
				Iterator<String[]> itr = abFilterWhereClauses.iterator();
				while (itr.hasNext()) {
					String[] clause = itr.next();
					sql.append(" AND ");
					sql.append(clause[0]);
				}
						
				// LastSort sets the order in which people are returned.
				sql.append(" ORDER BY LastSort");
			
			
				// An address book without the ABStore table (older ones) lists every person.
				try {
					peopleStatement = abConn.prepareStatement(sql.toString());
				} catch (SQLException e) {
					// The fallback query has none of the filter clauses.
					peopleStatement = abConn.prepareStatement("SELECT ROWID FROM ABPerson ORDER BY LastSort");
				}
			}

			if (peopleStatement != null) {
				//Bind the optional string parameter of each filter clause
				for (int i = 0; i < abFilterWhereClauses.size(); i++) {
					String param = abFilterWhereClauses.get(i)[1];
					if (param != null) {
						System.out.println("Setting string: " + param + " for idx " + (i + 1));
						peopleStatement.setString(i + 1, param);
					}
				}
			}

			// When no statement exists rs stays null and the iterator reports no elements.
			rs = peopleStatement != null ? peopleStatement.executeQuery() : null;
		} catch (Exception e) {
			// If anything fails before the iterator is built, both connections are closed here and
			// the exception is rethrown. After success, closing them is the job of the iterator's
			// close().
			if (abiConnection != null)
				abiConnection.close();
			if (abConn != null)
				abConn.close();
			throw e;
		}
		// These final copies let the anonymous iterator capture the connection and the result set.
		final Connection abiConn = abiConnection;
		final ResultSet peopleRS = rs;

		return new MessagesDict.ResourceIterator<Map<String,Object>>() {
			// needsNextCall means the cursor must advance before the next result is known;
			// stillMore caches the last result of peopleRS.next().
			private boolean needsNextCall = true;
			private boolean stillMore = true;

			@Override
			public String getDeviceAccounts() {
				throw new RuntimeException("This function does not make sense here.");
			}

			@Override
			public boolean hasNext() {
				// With no people query, the iteration is empty.
				if (peopleRS == null)
					return false;

				try {
					// Calling hasNext several times does not move the cursor; only the first call
					// after each next() does.
					if (needsNextCall) {
						stillMore = peopleRS.next();
						needsNextCall = false;
					}
					return stillMore;
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}

			@Override
			public Map<String, Object> next() {
				try {
					// Calling next() without hasNext() first advances the cursor itself. Calling
					// next() after hasNext() returned false throws.
					if (!stillMore)
						throw new RuntimeException("Tried to next, hasNext returned false.");
					else if (needsNextCall && !hasNext())
						throw new RuntimeException("Tried to hasNext when there was no next");

					// Marks the current row as used, so the following hasNext() moves the cursor.
					needsNextCall = true;

					long abRecordNum = peopleRS.getLong(1);

					// Each contact runs its own queries on both connections, so they must stay
					// open until close() is called.
					return getContactInfoForNum(abConn, abiConn, abRecordNum);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}

			@Override
			public void close() {
				try {
					// Closes the image connection, then the contact connection; SQL errors are
					// wrapped as unchecked exceptions.
					System.out.println("closing contact itr");
					//Close up db conns
					if (abiConn != null)
						abiConn.close();
					if (abConn != null)
						abConn.close();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("cannot remove contacts");
			}

			@Override
			public long count() {
				// count() is unsupported, so callers must count by iterating, as both callers here
				// do.
				throw new UnsupportedOperationException("cannot count contacts");
			}
		};
	}

	/**
	 * Stores val under "category:catValue". On a collision it looks for the first free numbered
	 * key. Example: three "Home" emails are stored as "email:Home", "email:<<0>>Home" and
	 * "email:<<1>>Home". A null val stores nothing.
	 */
	private static void checkPutIntoContactInfo(Map<String,Object> contactInfo,String category,String catValue, String val) {
		if (val == null)
			return;

		//Check and see if an existing entry exists here.
		String key = category + ":" + catValue;
		if (contactInfo.containsKey(key)) {
			int i = 0;
			String tryN = category + ":" + "<<" + String.valueOf(i) + ">>" + catValue;
			while (true) {
				if (contactInfo.containsKey(tryN)) {
					i++;
					tryN = category + ":" + "<<" + String.valueOf(i) +">>" + catValue;
				} else {
					break;
				}
			}
			
			System.out.println("putting tryN: " + tryN + "--" + val);
			contactInfo.put(tryN, val);
		} else {
			System.out.println("putting try1: " + key + "--" + val);
			contactInfo.put(key, val);
		}
	}
	
	/**
	 * Removes the duplicate-number marker that checkPutIntoContactInfo adds. Example: "<<1>>Home"
	 * becomes "Home". A label without "<<" before ">>" is returned unchanged.
	 */
	private static String unwrapCheckPutLabel(String label) {
		//Check if its a special <<>>
		if (label == null)
			return null;
		
		int iStart = label.indexOf("<<");
		int iEnd = label.indexOf(">>");
		
		if (iStart >= 0 && iEnd >= 0 && iStart < iEnd) {
			return label.substring(iEnd+2);
		}
		
		return label;
	}
	
	private static void ifNotNullPut(Map<String,Object> contactInfo,String key,Object val) {
		if (val != null) {
			contactInfo.put(key, val);
		}
	}

	/**
	 * Map keys for the person columns and the thumbnail. They have no colon, so the generic key
	 * loops treat them as bare categories.
	 */
	public static String PREFIX = "prefix";
	public static String FIRST  = "first";
	public static String LAST   = "last";
	public static String ORG    = "org";
	public static String TITLE  = "title";
	public static String SUFFIX = "suffix";
	public static String MIDDLE = "middle";
	public static String THUMB  = "thumb";

	/**
	 * Builds the sorted map for one person from the person row, the multi-value rows, the address
	 * entries and, if possible, a thumbnail. It returns an empty map when all of these are absent.
	 */
	public static Map<String,Object> getContactInfoForNum(Connection abConn, Connection abPhotoConn, long personidx) throws Exception {
		Map<String,Object> contactInfo = new TreeMap<String, Object>();

		//Get their first/last/company as well, then place those in the map
		PreparedStatement singleRecordStatement = abConn.prepareStatement("SELECT First, Last, Organization, JobTitle, Prefix, Suffix, Middle FROM ABPerson WHERE ROWID=?");
		singleRecordStatement.setLong(1, personidx);
		ResultSet singleRecordRS = singleRecordStatement.executeQuery();
		// Only the first matching row is used. Null columns are left out, so a missing key means
		// the value was null.
		if (singleRecordRS.next()) {
			ifNotNullPut(contactInfo,FIRST,singleRecordRS.getString(1));
			ifNotNullPut(contactInfo,LAST,singleRecordRS.getString(2));
			ifNotNullPut(contactInfo,ORG,singleRecordRS.getString(3));
			ifNotNullPut(contactInfo,TITLE,singleRecordRS.getString(4));
			ifNotNullPut(contactInfo,PREFIX,singleRecordRS.getString(5));
			ifNotNullPut(contactInfo,SUFFIX,singleRecordRS.getString(6));
			ifNotNullPut(contactInfo,MIDDLE,singleRecordRS.getString(7));
		}
		singleRecordRS.close();
		singleRecordStatement.close();

		//Get other important info: property type, value and label
		PreparedStatement infoStatement = abConn.prepareStatement(
			"SELECT ABMultiValue.property, ABMultiValue.value, ABMultiValueLabel.value " + 
			" FROM ABMultiValue " +
			" LEFT OUTER JOIN ABMultiValueLabel on ABMultiValue.label = ABMultiValueLabel.rowid" +
			" WHERE ?=ABMultiValue.record_id");
		infoStatement.setLong(1, personidx);
		ResultSet infoRS = infoStatement.executeQuery();
		// Property types other than 3, 4 and 22 are ignored here, and addresses come from the next
		// query. A null label becomes "", which gives keys such as "phone:".
		while (infoRS.next()) {
			//Property ids: 3 is a phone number, 4 an email, 22 a url

			int type = infoRS.getInt(1);
			String data = infoRS.getString(2);
			String label = infoRS.getString(3);
			
			if (label == null)
				label = "";
			
			if (data == null)
				continue;

			switch (type) {
			case 3:
				checkPutIntoContactInfo(contactInfo,"phone", label, data);
				break;
			case 4:
				checkPutIntoContactInfo(contactInfo,"email", label, data);
				break;
			case 22:
				checkPutIntoContactInfo(contactInfo,"url", label, data);
				break;
			}
		}

		infoRS.close();
		infoStatement.close();

		//Lookup the property objects to pick out address and other info
		infoStatement = abConn.prepareStatement(
			"SELECT ABMultiValueLabel.value, ABMultiValueEntry.value, ABMultiValueEntryKey.value " +
			" FROM ABMultiValue, ABMultiValueEntry, ABMultiValueEntryKey " +
			" LEFT OUTER JOIN ABMultiValueLabel on ABMultiValue.label = ABMultiValueLabel.rowid" +
			" WHERE ?=ABMultiValue.record_id" +
			" AND ABMultiValueEntry.parent_id=ABMultiValue.UID" +
			" AND ABMultiValue.property=5 AND ABMultiValueEntryKey.rowid=ABMultiValueEntry.key");
		// Each entry row of a property-5 value gives one address part, keyed by the entry-key name
		// and the value's label, for example "City:Home".
		infoStatement.setLong(1, personidx);
		infoRS = infoStatement.executeQuery();
		while (infoRS.next()) {
			String label = infoRS.getString(1);
			String data = infoRS.getString(2);
			String multiValKey = infoRS.getString(3);
			
			// Rows without a value or without an entry-key name are skipped.
			if (data == null || multiValKey == null)
				continue;
			
			if (label == null) { label = ""; }
			checkPutIntoContactInfo(contactInfo,multiValKey, label, data);
		}
		
		infoRS.close();
		infoStatement.close();

		// A thumbnail is added only when the image connection is open. Only the first row with
		// format 0 is used.
		if (abPhotoConn != null) {
			//Check for and possibly use the person's thumbnail
			PreparedStatement imagesStatement = abPhotoConn.prepareStatement(
                "SELECT data FROM ABThumbnailImage WHERE record_id=? and format=0"
            );
			imagesStatement.setLong(1, personidx);
			ResultSet thumbRS = imagesStatement.executeQuery();
			if (thumbRS.next()) {
				byte blob[] = thumbRS.getBytes(1);
				ifNotNullPut(contactInfo,THUMB,blob);
			}
			
			thumbRS.close();
			imagesStatement.close();
		}

		return contactInfo;
	}

    /**
     * Joins the non-empty name parts with spaces and adds the company in parentheses. Example:
     * "Ann", "B", "Lee" with company "X" gives "Ann B Lee (X)", and company "X" alone gives "X".
     * When every part is empty the result is backup.
     */
    public static String formatDisplayName(String first,String last,String company,String backup,String middle) {
        String name = "";

        boolean didSomething = false;
        if (isUsefulString(first)) {
            name = first;
            didSomething = true;
        }

        if (isUsefulString(middle)) {
            name += (didSomething ? " " : "") + middle;
            didSomething = true;
        }

        if (isUsefulString(last)) {
            name += (didSomething ? " " : "") + last;
            didSomething = true;
        }

        if (isUsefulString(company)) {
            name += (didSomething ? " (" : "") + company + (didSomething ? ")" : "");
            didSomething = true;
        }
        
        return didSomething ? name : backup;
    }
	
	/**
	 * The == test compares references. It is true when the key had no colon, because categoryLabel
	 * was then set to the category string itself, and such parts are grouped under "Other". The
	 * address map for the label is created on its first use.
	 */
	private HashMap<String, String> setupDisplayAddress(String categoryLabel, String key, HashMap<String,HashMap> displayAddresses) {
		if (categoryLabel == key)
			categoryLabel = "Other";
		
		HashMap<String, String> addr = displayAddresses.get(categoryLabel);
		if (addr == null) {
			addr = new HashMap<String, String>();
			displayAddresses.put(categoryLabel,addr);
		}
		
		return addr;
	}
	
	/**
	 * Only null and the empty string count as missing; a string of spaces counts as useful.
	 */
	private static boolean isUsefulString(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Builds one vCard 3.0 string from a contact map. Prefix, suffix, middle name, title and org
	 * are removed from the map once they are used, and first and last are skipped in the loop. The
	 * "thumb" key matches no branch, so no photo is exported. Every failure is wrapped in a
	 * RuntimeException.
	 */
	private String getVCardString(Map contactInfo) {
		try {
			VCard vcard = new VCardImpl();

			vcard.setVersion(new VersionType(VCardVersion.V3_0));

			SourceFeature src = new SourceType();
			src.setSource("Example Reader http://www.vendor.example");
			vcard.setSource(src);

			NameFeature name = new NameType();

			name.setFamilyName((String)contactInfo.get(LAST));
			name.setGivenName((String)contactInfo.get(FIRST));

			if (contactInfo.get(PREFIX) != null)
				name.addHonorificPrefix((String)contactInfo.remove(PREFIX));

			if (contactInfo.get(SUFFIX) != null)
				name.addHonorificSuffix((String)contactInfo.remove(SUFFIX));

			if (contactInfo.get(MIDDLE) != null)
				name.addAdditionalName((String)contactInfo.remove(MIDDLE));

			vcard.setName(name);

			//Title?
			if (contactInfo.get(TITLE) != null)
				vcard.setTitle(new TitleType((String)contactInfo.remove(TITLE)));

			//Company organization
			if (contactInfo.get(ORG) != null) {
				OrganizationFeature org = new OrganizationType();
				org.addOrganization((String)contactInfo.remove(ORG));
				vcard.setOrganizations(org);
			}

			// Addresses are grouped by the raw label, including any number marker, so two "Home"
			// addresses become two ADR entries.
			HashMap<String,AddressFeature> vcardAddresses = new HashMap<String, AddressFeature>();
			
			Iterator<?> iter = contactInfo.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				
				//We should have already taken care of these
				if (key.equals("first") || key.equals("last"))
					continue;
				
				//This is used to make sure multiple entries are possible for things like emails
				//Keys look like <category>:<label> or <category>:<<n>><label>
				String pts[] = key.split(":");
				
				// ctype is the label without its markers. For a key with no colon, both ctype and
				// label are the category string.
				String ctype = pts[0];
				String label = ctype;
				if (pts.length > 1) {
					label = pts[1];
					ctype = unwrapCheckPutLabel(pts[1]);
					if (ctype.startsWith("_$!<") && ctype.endsWith(">!$_"))
						ctype = ctype.substring(4, ctype.length() - 4);
				}
				
				// Example: the key "phone:" (empty label) splits to ["phone"], so ctype is
				// "phone". That matches none of the known labels and becomes OTHER plus an
				// extended parameter named "phone".
				if (pts[0].equals("phone")) {
					TelephoneFeature phone = new TelephoneType();

					phone.setTelephone((String)contactInfo.get(key));
					
					if (ctype == null) {
						phone.addTelephoneParameterType(TelephoneParameterType.OTHER);
					} else {
						if (ctype.equalsIgnoreCase("mobile")) {
							phone.addTelephoneParameterType(TelephoneParameterType.CELL);
							phone.addTelephoneParameterType(TelephoneParameterType.VOICE);
						} else if (ctype.equalsIgnoreCase("home")) {
							phone.addTelephoneParameterType(TelephoneParameterType.HOME);
							phone.addTelephoneParameterType(TelephoneParameterType.VOICE);
						} else if (ctype.equalsIgnoreCase("work")) {
							phone.addTelephoneParameterType(TelephoneParameterType.WORK);
							phone.addTelephoneParameterType(TelephoneParameterType.VOICE);
						} else if (ctype.equalsIgnoreCase("main")) {
							phone.addTelephoneParameterType(TelephoneParameterType.PREF);
							phone.addTelephoneParameterType(TelephoneParameterType.VOICE);
						} else if (ctype.equalsIgnoreCase("WorkFAX")) {
							phone.addTelephoneParameterType(TelephoneParameterType.WORK);
							phone.addTelephoneParameterType(TelephoneParameterType.FAX);
						} else {
							phone.addTelephoneParameterType(TelephoneParameterType.OTHER);
							phone.addExtendedTelephoneParameterType( new XTelephoneParameterType(ctype) );
						}
					}
					
					// Tells the writer to output the phone types as one parameter value list.
					phone.setParameterTypeStyle(ParameterTypeStyle.PARAMETER_VALUE_LIST);
					vcard.addTelephoneNumber(phone);
				} else if (pts[0].equals("email")) {
					EmailFeature email = new EmailType();

					email.setEmail((String)contactInfo.get(key));
					if (ctype == null) {
						email.addEmailParameterType(EmailParameterType.OTHER);
					} else {
						if (ctype.equalsIgnoreCase("home")) {
							email.addEmailParameterType(EmailParameterType.HOME);
							email.addEmailParameterType(EmailParameterType.INTERNET);
						} else if (ctype.equalsIgnoreCase("work")) {
							email.addEmailParameterType(EmailParameterType.WORK);
							email.addEmailParameterType(EmailParameterType.INTERNET);
						} else if (ctype.equalsIgnoreCase("main")) {
							email.addEmailParameterType(EmailParameterType.PREF);
							email.addEmailParameterType(EmailParameterType.INTERNET);
						} else {
							email.addEmailParameterType(EmailParameterType.OTHER);
							email.addExtendedEmailParameterType(new XEmailParameterType(ctype));
						}
					}
					
					vcard.addEmail(email);
				} else if (pts[0].equals("url")) {
					// A URL keeps only its value; its label is not written.
					URLType urlType = new URLType((String)contactInfo.get(key));
					vcard.addURL(urlType);
				} else if (pts[0].equals("Street")) {
					// Each part goes onto the shared AddressFeature for its label, so parts with
					// the same label form one address.
					AddressFeature tmp = setupAddress(label,pts[0],vcardAddresses);
					tmp.setStreetAddress((String)contactInfo.get(key));
				} else if (pts[0].equals("ZIP")) {
					AddressFeature tmp = setupAddress(label,pts[0],vcardAddresses);
					tmp.setPostalCode((String)contactInfo.get(key));
				} else if (pts[0].equals("City")) {
					AddressFeature tmp = setupAddress(label,pts[0],vcardAddresses);
					tmp.setLocality((String)contactInfo.get(key));
				} else if (pts[0].equals("State")) {
					AddressFeature tmp = setupAddress(label,pts[0],vcardAddresses);
					tmp.setRegion((String)contactInfo.get(key));
				} else if (pts[0].equals("Country")) {
					AddressFeature tmp = setupAddress(label,pts[0],vcardAddresses);
					tmp.setCountryName((String)contactInfo.get(key));
				}
			}
			
			//Add the addresses to the vcard
			Iterator<AddressFeature> itr = vcardAddresses.values().iterator();
			// The grouping map is a HashMap, so the order of the ADR entries is not defined.
			while (itr.hasNext()) {
				AddressFeature addr = itr.next();
				vcard.addAddress(addr);
			}
			
			((VCardErrorHandling)vcard).setThrowExceptions(false);

			// With exception throwing turned off on the card, the writer is set to vCard 3.0
			// output, MIME-DIR line folding and RFC 2426 compatibility.
			VCardWriter writer = new VCardWriter();
			writer.setOutputVersion(VCardVersion.V3_0);
			writer.setFoldingScheme(FoldingScheme.MIME_DIR);
			writer.setCompatibilityMode(CompatibilityMode.RFC2426);
			writer.setVCard(vcard);

			return writer.buildVCardString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * As in setupDisplayAddress, the reference test catches keys with no colon, which are grouped
	 * under "unknown". On first use a UTF-8 AddressType is created and given HOME or WORK when the
	 * unwrapped label matches; any other label gets no type.
	 */
	private AddressFeature setupAddress(String label, String key, HashMap<String, AddressFeature> addresses) {
		if (label == key) {
			label = "unknown";
		}
		
		AddressFeature addr = addresses.get(label);
		if (addr == null) {
			addr = new AddressType();
			addr.setCharset("UTF-8");
			addresses.put(label, addr);
			
			String ctype = unwrapCheckPutLabel(label);
			if (ctype.startsWith("_$!<") && ctype.endsWith(">!$_"))
				ctype = ctype.substring(4, ctype.length() - 4);
			
			if (ctype.equalsIgnoreCase("home")) {
				addr.addAddressParameterType(AddressParameterType.HOME);
			} else if (ctype.equalsIgnoreCase("work")) {
				addr.addAddressParameterType(AddressParameterType.WORK);
			}			
		}
		
		return addr;
	}

}
