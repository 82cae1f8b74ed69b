/*
 * Renders one WhatsApp chat session from a device backup as a Bootstrap-styled HTML page. The page
 * is either a temporary preview file or a saved file placed beside its decrypted attachments.
 * Messages for the session id are read in date order from ZWAMESSAGE, and group events become
 * centred labels. Each media row is looked up in ZWAMEDIAITEM, matched to a backup file record,
 * and decrypted with the keybag. doCustomSave picks a free file name, calls generateHTML in file
 * mode and records the resulting path in lastSaveIndex, which getCustomSaveOpenLocation later
 * returns.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class WhatsAppSummary extends ScavengerHTMLSummary {
	/**
	 * Used as the page title and save name; the constructor falls back to contactID when no name
	 * is given.
	 */
	private String displayName;
	private String contactID;
	/**
	 * Matched against ZCHATSESSION to pick this conversation's messages.
	 */
	private long sessionID;
	private String convoThumb = null;
	private MBDB.Record myContacts;
	/**
	 * Backup file index searched by domain and relative path to locate attachment and thumbnail
	 * files.
	 */
	private MBDB myWAFiles;
	/**
	 * Open chat database; when it is null the summary is disabled, because generateHTML queries it
	 * directly.
	 */
	private Connection myChatConnection;

	@Override
	public String getTitle() {
		return displayName;
	}

	@Override
	public String getImageName() {
		return "wa_icon128.png";
	}

	@Override
	public String getNonResourceImage() {
		return convoThumb;
	}

	@Override
	public String getLoadingMessage() {
		return "Formatting WhatsApp History...";
	}

	@Override
	public String getLoadingTitle() {
		return "Formatting";
	}

	@Override
	public String getDefaultSaveName() {
		return displayName + " WhatsApp";
	}

	/**
	 * Only the chat connection, file index, ids, names and thumbnail are kept.
	 */
	public WhatsAppSummary(MBDB myBackup, File myBackupRoot, Connection myChatConnection, MBDB.Record myContacts, MBDB myWAFiles, String displayName,
			String contactID, long sessionID, String convoThumb) {
		this.myChatConnection = myChatConnection;
		this.myContacts = myContacts;
		this.myWAFiles = myWAFiles;
		this.sessionID = sessionID;
		this.contactID = contactID;
		this.convoThumb = convoThumb;
		if (displayName != null) {
			this.displayName = displayName;
		} else {
			this.displayName = contactID;
		}

		isEnabled = myChatConnection != null;
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File myBackupRoot, String extendedInfo) throws IOException {
		// Preview output is a temp file removed at JVM exit, rendered with fileMode false so
		// attachments are linked by absolute internal URL.
		File html = File.createTempFile("whatsapp", ".html");
		html.deleteOnExit();
		return generateHTML(html, false, keybag, trial, myBackupRoot, extendedInfo);
	}

	@SuppressWarnings("resource")
	public File generateHTML(File html, boolean fileMode, Keybag keybag, boolean trial, File myBackupRoot, String extendedInfo)
			throws IOException {
		try {
			// In trial mode every row is still counted, but only the first three are rendered.
			// With 10 rows, rows 1–3 are written and itemsWritten ends at 10, so the footer can
			// report the full total. Group events count toward this limit too.
			final int trialLimitItems = 3;
			int itemsWritten = 0;
			BufferedWriter outBuffer = makeWriterAndBootstrapHeader(html, "Decipher WhatsApp Conversation with " + displayName);

			outBuffer.write("<style>@media print {"
					+ ".alert { padding: 5px; margin-bottom: 5px; } "
					+ "body {line-height:1; font-size:14px; } "
					+ ".h4, h5, .h5, h6, .h6 {margin-top: 5px; margin-bottom: 5px;} "
					+ ".panel-heading {padding: 5px; } "
					+ ".panel-title { font-size: 14px;} "
					+ ".panel-body { padding: 5px;} "
					+ ".img-responsive {max-height:400px;} "
					+ ".panel {page-break-after: always;  page-break-inside: avoid; }"
					+ "</style>");

			if (fileMode) {
				// Saved files also limit image height on screen.
				outBuffer.write("<style>.img-responsive {max-height:400px;}</style>");
			}
			outBuffer.write("<h4 class=\"center-block text-center\">Conversation with " + escapeHtml(displayName) + "</h4>");
			outBuffer.write("<h5 class=\"center-block text-center\">(" + escapeHtml(contactID) + ")</h5>");
			// Column 3 is a constant, so the sender, recipient and push name are read from columns
			// 4–6. Ascending date order makes the page read chronologically.
			PreparedStatement chatStmt = myChatConnection.prepareStatement("SELECT ZISFROMME, ZMESSAGEDATE, 1, " + "ZFROMJID, ZTOJID, ZPUSHNAME, "
					+ "ZTEXT, ZMEDIAITEM, ZGROUPEVENTTYPE " + "from ZWAMESSAGE WHERE ZCHATSESSION=? ORDER BY ZMESSAGEDATE ");
			chatStmt.setLong(1, sessionID);
			ResultSet chatRS = chatStmt.executeQuery();

			DateFormat shortDateFormatter = getShortDateFormatter();
			while (chatRS.next()) {
				itemsWritten++;
				// Uses continue rather than break so counting runs to the end of the result set.
				if (trial && itemsWritten > trialLimitItems) {
					continue;
				}
				boolean itemIsFromMe = chatRS.getBoolean(1);
				long mesgDate = chatRS.getLong(2);
				@SuppressWarnings("unused")
				String senderID = SqliteJDBC.getEmojiSafeString(chatRS, 4);
				@SuppressWarnings("unused")
				String recipientID = SqliteJDBC.getEmojiSafeString(chatRS, 5);
				String senderName = SqliteJDBC.getEmojiSafeString(chatRS, 6);
				String itemText = SqliteJDBC.getEmojiSafeString(chatRS, 7);
				long mediaItem = chatRS.getLong(8);
				int groupEventType = chatRS.getInt(9);
				outBuffer.write("<div class=\"row\">");
				// A nonzero group event type replaces the whole message. Types 4 and 12 have
				// labels and any other value gets a generic one. The row div is closed here and
				// the loop continues, so no message column is opened.
				if (groupEventType != 0) {
					// group event rather than a regular message
					outBuffer.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
					switch (groupEventType) {
					case 4:
						outBuffer.write("Group Icon Changed");
						break;
					case 12:
						outBuffer.write("Event Created");
						break;
					default:
						outBuffer.write("Unknown group event");
					}
					outBuffer.write("</span></p></div>");
					continue;
				}

				// Outgoing messages are pushed three grid columns to the right so the two sides of
				// the conversation separate visually.
				if (itemIsFromMe) {
					outBuffer.write("<div class=\"col-xs-9 col-xs-offset-3\">");
				} else {
					outBuffer.write("<div class=\"col-xs-9\">");
				}
				outBuffer.write("<small>");
				if (senderName != null) {
					outBuffer.write(escapeHtml(senderName));
					outBuffer.write(" - ");
				}
				// The normalized timestamp is treated as seconds and scaled by 1000 to the
				// milliseconds Date expects.
				outBuffer.write(shortDateFormatter.format(new Date((PDB.normalizedTimestamp(mesgDate) * 1000L))));
				outBuffer.write("</small>");

				// A text bubble is written only when text exists, so a media-only message shows
				// just its header line and attachment panel.
				if (itemText != null) {
					if (itemIsFromMe) {
						outBuffer.write("<div class=\"alert alert-success text-right\">");
					} else {
						outBuffer.write("<div class=\"alert alert-warning text-left\">");
					}
					outBuffer.write("<p>");
					outBuffer.write(escapeHtml(itemText));
					outBuffer.write("</p>");
					outBuffer.write("</div>");
				}

				if (mediaItem > 0) {
					// then query the mediaItem table
					Statement mediaStatement = myChatConnection.createStatement();
					// The id is a long read from the database, so it is concatenated as a plain
					// number. Each matching row becomes its own panel.
					ResultSet msResultSet = mediaStatement.executeQuery("SELECT ZTITLE, ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM WHERE ZWAMEDIAITEM.Z_PK="
							+ mediaItem);
					while (msResultSet.next()) {
						String attchTitle = SqliteJDBC.getEmojiSafeString(msResultSet, 1);
						String attchLocalPath = SqliteJDBC.getEmojiSafeString(msResultSet, 2);
						String attchThumbPath = SqliteJDBC.getEmojiSafeString(msResultSet, 3);
						// Attachment to add.
						if (itemIsFromMe) {
							outBuffer.write("<div class=\"panel panel-success text-right\">");
						} else {
							outBuffer.write("<div class=\"panel panel-warning text-left\">");
						}
						if (attchTitle != null) {
							outBuffer.write("<div class=\"panel-heading\"><p class=\"panel-title\">");
							outBuffer.write(escapeHtml(attchTitle));
							outBuffer.write("</p></div>");
						}
						if (attchLocalPath != null) {
							outBuffer.write("<div class=\"panel-body\">");

							// Media paths are stored relative to the app's Library folder, so the
							// prefix is added before searching the WhatsApp app domain.
							MBDB.Record attchRecord = myWAFiles.findRecord("AppDomain-net.whatsapp.WhatsApp", "Library/" + attchLocalPath);
							MBDB.Record thumbRecord = null;
							if (attchThumbPath != null) {
								thumbRecord = myWAFiles.findRecord("AppDomain-net.whatsapp.WhatsApp", "Library/" + attchThumbPath);
							}
							// Without a separate thumbnail the attachment itself is used. The
							// identity check in the branch below then treats the attachment as
							// directly displayable.
							if (thumbRecord == null) {
								thumbRecord = attchRecord;
							}

							if (attchRecord != null) {

								File srcfile = getFileReference(attchRecord, myBackupRoot, fileMode, html, keybag);
								File imgFile;
								// Audio is tested first, so it always gets the bundled placeholder
								// even when no thumbnail exists.
								if (attchRecord.path.endsWith(".aac") || attchRecord.path.endsWith(".amr")) {
									// audio files get a placeholder image
									imgFile = getFileReference("res/audio_eq_blue.png", fileMode, html);
								} else if (attchRecord == thumbRecord) {
									// image mode - the link is the image target
									imgFile = srcfile;
								} else if (fileMode && Util.isImage(srcfile.getName())) {
									// saved images serve as their own thumbnails
									imgFile = srcfile;
								} else {
									// otherwise show the thumbnail
									imgFile = getFileReference(thumbRecord, myBackupRoot, fileMode, html, keybag);
								}
								// The link always targets the full attachment, while the embedded
								// image may be a thumbnail or placeholder.
								outBuffer.write("<a href=\"");
								// linked thumbnail:
								if (fileMode) {
									// reference just the file name in the HTML
									// so that it works from any location.
									outBuffer.write(srcfile.getName());
								} else {
									// reference the file by its absolute path
									outBuffer.write(Util.internalUrl(srcfile.getAbsolutePath()));
								}
								outBuffer.write("\">");
								outBuffer.write("<img src=\"");

								outBuffer.write(Util.imgSrcUrl(imgFile.getAbsolutePath()));

								if (itemIsFromMe) {
									outBuffer.write("\" class=\"img img-responsive pull-right\" ");
								} else {
									outBuffer.write("\" class=\"img img-responsive pull-left\" ");
								}
								// A fixed height is set only when the full file is shown inline,
								// not for a thumbnail or the audio placeholder.
								if (imgFile == srcfile) {
									outBuffer.write("height=\"400\" ");
								}
								outBuffer.write("/> </a>");
							} else {
								outBuffer.write("<p>Attachment not found</p>");
							}
							outBuffer.write("</div>");
						}
						outBuffer.write("</div>");
					}
					msResultSet.close();
					mediaStatement.close();
				}
				outBuffer.write("</div>");
				// end message block
				outBuffer.write("</div>");
			}
			chatRS.close();
			chatStmt.close();

			// Receives the total row count, not the number rendered, so a trial footer can say how
			// many were left out.
			writeTrialFooter(outBuffer, trialLimitItems, "WhatsApp messages", itemsWritten, extendedInfo, trial);

			closeBootstrapHeadersAndWriter(outBuffer);
			return html;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Null input gives null. Only these five characters are replaced, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// For example "Tom & 'Jo'" becomes "Tom &amp; &#39;Jo&#39;".
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * In save mode the record is decrypted into the output file's folder under its base name with
	 * a leading dot, so Library/Media/abc.jpg becomes .abc.jpg next to the HTML. In preview mode
	 * only records with an encryption key are decrypted, into a temp file that keeps the
	 * extension. Other records are returned at their backup location unchanged.
	 */
	private File getFileReference(MBDB.Record theRecord, File myBackupRoot, boolean saveMode, File outputSaveFile, Keybag keybag) throws IOException {
		File encryptedFile = new File(myBackupRoot, theRecord.backupLocation());
		File retVal = null;
		if (saveMode) {
			retVal = new File(outputSaveFile.getParent(), "." + FilenameUtils.getName(theRecord.path));
			try {
				// Decryption is attempted whenever saving, whether or not the record has a key. A
				// padding failure is swallowed and the target file is still returned.
				EncryptionReader.decryptFile(encryptedFile, theRecord, keybag, retVal);
			} catch (BadPaddingException e) {
				// can't decrypt the file - leave it as-is and don't
				// delete.
			}
		} else {
			if (theRecord.hasEncryptionKey()) {
				retVal = File.createTempFile("tmp", "." + FilenameUtils.getExtension(theRecord.path));
				retVal.deleteOnExit();
				try {
					EncryptionReader.decryptFile(encryptedFile, theRecord, keybag, retVal);
				} catch (BadPaddingException e) {
					// can't decrypt the file - leave it as-is and don't
					// delete.
				}
			} else {
				retVal = encryptedFile;
			}
		}
		return retVal;
	}

	/**
	 * Shared across all instances: maps a bundled resource name to the temp file it was copied to,
	 * so preview mode extracts each resource once per JVM.
	 */
	private static final TreeMap<String, String> _tempedResources = new TreeMap<String, String>();
	/**
	 * Path of the most recently saved HTML. It is cleared before each save so a failed save leaves
	 * it null.
	 */
	private String lastSaveIndex;

	/**
	 * In save mode the resource is copied into the output folder under its base name only if no
	 * file of that name is there, so repeated audio messages share one copy. In preview mode the
	 * cached temp copy is reused or created.
	 */
	private File getFileReference(String resourceFileName, boolean saveMode, File outputSaveFile) throws IOException {
		File retVal;
		if (saveMode) {
			retVal = new File(outputSaveFile.getParentFile(), FilenameUtils.getName(resourceFileName));
			if (!retVal.exists()) {
				// copy the icon to the folder
				InputStream bis = Util.class.getResourceAsStream(resourceFileName);
				FileOutputStream fos = new FileOutputStream(retVal);
				try {
					PDB.copyFileStreams(bis, fos);
				} catch (BadPaddingException e1) {
					// this shouldn't happen on built-in resources.
					throw new RuntimeException(e1);
				}
				IOUtils.closeQuietly(bis);
				IOUtils.closeQuietly(fos);
			}
		} else {
			String localFile = _tempedResources.get(resourceFileName);
			if (localFile == null) {
				// The temp copy always gets a .png suffix, whatever the resource's own extension.
				retVal = File.createTempFile("default_attch", ".png");
				retVal.deleteOnExit();
				localFile = retVal.getAbsolutePath();
				InputStream bis = Util.class.getResourceAsStream(resourceFileName);
				FileOutputStream fos = new FileOutputStream(retVal);
				try {
					PDB.copyFileStreams(bis, fos);
				} catch (BadPaddingException e1) {
					// this shouldn't happen on built-in resources.
					throw new RuntimeException(e1);
				}
				IOUtils.closeQuietly(bis);
				IOUtils.closeQuietly(fos);
				_tempedResources.put(resourceFileName, localFile);
			}
			retVal = new File(localFile);

		}
		return retVal;
	}

	@Override
	public boolean doCustomSave(String dirName, Keybag keybag, boolean trial, File myBackupRoot, String extendedInfo) {
		try {
			File saveDir = new File(dirName);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			// If the name is taken, numbered names are tried: when "Bob.html" exists, "Bob2.html"
			// is tried, then "Bob3.html", and so on.
			String fileName = Splitter.sanitizeForFileName(displayName);
			File htmlSaveFile = new File(saveDir, fileName + ".html");
			int suffix = 2;
			while (htmlSaveFile.exists()) {
				htmlSaveFile = new File(saveDir, fileName + (suffix++) + ".html");
			}
			lastSaveIndex = null;
			// fileMode is True if we should be saving
			File fullHTML = generateHTML(htmlSaveFile, true, keybag, trial, myBackupRoot, extendedInfo);
			lastSaveIndex = fullHTML.getAbsolutePath();
			return true;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getCustomSaveMessage(String dirPath) {
		return "Conversation and attachments saved to " + dirPath + ". We’ll open your saved messages file for you now.";
	}

	
	@Override
	public String getCustomSaveOpenLocation(String pathFromRoot) {
		// Falls back to the caller's path when no save has completed since the last reset.
		return lastSaveIndex == null ? pathFromRoot : lastSaveIndex;
	}

}
