/*
 * Builds HTML photo galleries from backup records and saves the gallery's files to a folder. A
 * PhotoGalleryFilter picks the records. A constructor draws matching records that are found in the
 * backup from an iterator, up to a cap. getMultiGallery splits a newest-first record list into
 * pages by sharing one iterator across constructors, and getMultiGalleryByMonth groups by birth
 * month. getHTMLForSummary drops records whose encryption key fails to verify, sorts once and
 * writes a thumbnail grid; doCustomSave decrypts each file into a folder under a sanitized name.
 */
import com.drew.metadata.Metadata;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class NicePhotoGallery extends ScavengerHTMLSummary {

	/**
	 * Accepts any record whose path Util treats as an image or video, in any domain.
	 */
	static class AllMediaFilter implements PhotoGalleryFilter {
		@Override
		public boolean shouldBeInGallery (MBDB.Record r) {
			return Util.isImage(r.path) || Util.isVideo(r.path);
		}
	};

	/**
	 * Accepts media-domain records under Library/SMS, whatever their file type.
	 */
	static class SMSAttachmentFilter implements PhotoGalleryFilter {
		@Override
		public boolean shouldBeInGallery (MBDB.Record r) {
			return r.domain!=null && r.domain.equals("MediaDomain") && r.path!=null && r.path.startsWith("Library/SMS");
		}
	};

	/**
	 * Camera roll originals: the path must contain "APPLE/" somewhere, as in 100APPLE/, and .DBG
	 * files are excluded.
	 */
	static class CameraRollFilter implements PhotoGalleryFilter {
		@Override
		public boolean shouldBeInGallery (MBDB.Record r) {
			// example:
			//Domain            : CameraRollDomain
			//Path              : Media/DCIM/100APPLE/IMG_0878.JPG

			return r.domain!=null && r.domain.equals("CameraRollDomain") && r.path!=null && r.path.startsWith("Media/DCIM") && r.path.lastIndexOf("APPLE/")>=0 && !r.path.endsWith(".DBG"); 
		}
	};

	/**
	 * Only the uppercase .JPG suffix matches here, so a path ending in IMG_0878.jpg is rejected.
	 */
	static class CameraRollThumbnailFilter implements PhotoGalleryFilter {
		@Override
		public boolean shouldBeInGallery (MBDB.Record r) {
			// example:
			//Domain            : CameraRollDomain
			//Path              : Media/PhotoData/Thumbnails/V2/DCIM/100APPLE/IMG_0878.JPG

			return r.domain!=null && r.domain.equals("CameraRollDomain") && r.path!=null && r.path.startsWith("Media/PhotoData/Thumbnails/V2/DCIM") && r.path.lastIndexOf("APPLE/")>=0 && r.path.endsWith(".JPG"); 
		}
	};

	/**
	 * Needs an exact domain and a path prefix, limited to images and videos; e.g. domain
	 * "AppDomain-x" with prefix "Documents/" accepts Documents/a/b.png.
	 */
	static class GenericFilter implements PhotoGalleryFilter {
		private String _domain;
		private String _parentPath;
		public GenericFilter (String domain, String parentPath) {
			_domain = domain;
			_parentPath = parentPath;
		}
		
		@Override
		public boolean shouldBeInGallery (MBDB.Record r) {
			return r.domain!=null && r.domain.equals(_domain) && r.path!=null 
					&& r.path.startsWith(_parentPath) && (Util.isImage(r.path) || Util.isVideo(r.path)); 
		}
	};

	
	/**
	 * Matches the substring anywhere in the path, in any domain, limited to images and videos.
	 */
	static class WildcardFilter implements PhotoGalleryFilter {
		private String _substring;
		public WildcardFilter (String substringMatch) {
			_substring = substringMatch;
		}

		@Override
		public boolean shouldBeInGallery (MBDB.Record r) {
			return r.path!=null && r.path.indexOf(_substring)>=0 && (Util.isImage(r.path) || Util.isVideo(r.path));
		}
	};

	/**
	 * The domain only has to contain the given text, so every domain that includes it matches.
	 */
	static class AppGroupFilter implements PhotoGalleryFilter {
		private String _domain;
		public AppGroupFilter(String domain) {
			_domain = domain;
		}

		@Override
		public boolean shouldBeInGallery(MBDB.Record r) {
			return r.domain != null && r.domain.contains(_domain)  && (Util.isImage(r.path) || Util.isVideo(r.path));
		}
	};
	
	static class WhatsAppFilter extends AppGroupFilter {
		public WhatsAppFilter() {
			super("net.whatsapp.WhatsApp");
		}

		/**
		 * A path ending in .thumb is accepted even where the domain test fails; a null path is
		 * rejected first, so neither test sees it.
		 */
		@Override
		public boolean shouldBeInGallery(MBDB.Record r) {
			if (r.path == null)
				return false;
			return super.shouldBeInGallery(r) || r.path.endsWith(".thumb");
		}
	}
	
	interface PhotoGalleryFilter {
		boolean shouldBeInGallery (MBDB.Record r);
	}

	
	/**
	 * Records shown and saved; getHTMLForSummary may remove entries and reorders them in place.
	 */
	protected ArrayList<MBDB.Record> photoFiles;
	protected boolean isSorted = false;
	protected String myTitle;
	protected boolean alwaysFullVersion = false;
	/**
	 * Starts empty and disabled; the iterator constructor enables it only when it keeps at least
	 * one record.
	 */
	protected NicePhotoGallery () {
		photoFiles = new ArrayList<MBDB.Record> ();
		isEnabled = false;
	}
	
	public NicePhotoGallery (MBDB mbdb, File parentDir, PhotoGalleryFilter filter, String title, boolean trialOverride) {
		this(mbdb, parentDir, filter, title);
		alwaysFullVersion = trialOverride;
	}
	
	/**
	 * A null database yields a disabled gallery; otherwise every record is scanned with no cap.
	 */
	public NicePhotoGallery (MBDB mbdb, File parentDir, PhotoGalleryFilter filter, String title) {
		this (mbdb==null ? null : mbdb.getRecordList().iterator(), parentDir, filter, title, Integer.MAX_VALUE);
	}
	
	/**
	 * Reads from the iterator until maxToGet records have been kept or it runs out. A record is
	 * kept only when the filter accepts it, it is a backed-up file and Util finds it under
	 * parentDir; skipped records do not count. The cap is checked before next(), so no record is
	 * consumed past it and the next gallery starts where this one stopped.
	 */
	protected NicePhotoGallery (Iterator<MBDB.Record> mbdbIterator, File parentDir, PhotoGalleryFilter filter, String title, int maxToGet) {
		this ();
		
		if (mbdbIterator == null) {
			isEnabled = false;
			return;
		}
		
		this.myTitle = title;
		
		int recordCount = 0;
		while (recordCount < maxToGet && mbdbIterator.hasNext()) {
			MBDB.Record r = mbdbIterator.next();
			
			if (filter.shouldBeInGallery(r)) {
				if (!r.isBackedUpFile())
					continue;
				File lpath = Util.findRecordInBackup(parentDir, r);
				if (lpath != null) { 
					photoFiles.add(r);
					++recordCount;
				}
			}
		}

		if (photoFiles.size() > 0) {
			isEnabled = true;
		}
	}

	/**
	 * Pages of at most 5000 kept records each.
	 */
	public static ArrayList<NicePhotoGallery> getMultiGallery (MBDB mbdb, File parentDir, PhotoGalleryFilter filter, 
			String title) {
		return getMultiGallery(mbdb, parentDir, filter, title, 5000);
	}
	
	/**
	 * All galleries draw from one newest-first iterator, each keeping up to maxPerGallery records.
	 * E.g. 12000 kept records with a cap of 5000 give pages of 5000, 5000 and 2000, titled "T
	 * (1/3)" to "T (3/3)". A last constructor that keeps nothing is disabled and dropped. A single
	 * page keeps the plain title.
	 */
	public static ArrayList<NicePhotoGallery> getMultiGallery (MBDB mbdb, File parentDir, PhotoGalleryFilter filter, 
			String title, int maxPerGallery) {
		ArrayList<NicePhotoGallery> galleries = new ArrayList<NicePhotoGallery> ();
		
		if (mbdb == null) 
			return galleries;
		
		// sort by date, newest to oldest
		ArrayList<MBDB.Record> records = (ArrayList<MBDB.Record>)mbdb.getRecordList().clone();
		Collections.sort(records, new MBDB.MBDBDateNewestComparator());
		
		Iterator<MBDB.Record> mbdbIt = records.iterator();

		while (mbdbIt.hasNext()) {
			NicePhotoGallery npg = new NicePhotoGallery (mbdbIt, parentDir, filter, title, maxPerGallery);
			if (npg.isEnabled) {
				galleries.add(npg);
			}
		}

		// if more than one, number the pages
		int galleryCt = galleries.size();
		if (galleryCt > 1) {
			for (int i = 0; i < galleryCt; ++i) {
				NicePhotoGallery gal = galleries.get(i);
				gal.myTitle = title + " ("+(i+1) + "/" + galleryCt + ")";
			}
		}
		
		return galleries;
	}

	/**
	 * Puts kept records into one gallery per calendar month of their birth time, titled like
	 * "3/2021 T", with months in the newest-first order that the sort gives. The constructor
	 * applies the same filter and backup checks again to each group's records, with no cap.
	 */
	public static ArrayList<NicePhotoGallery> getMultiGalleryByMonth (MBDB mbdb, File parentDir, PhotoGalleryFilter filter, String title) {
		ArrayList<NicePhotoGallery> galleries = new ArrayList<NicePhotoGallery> ();
		
		if (mbdb == null) 
			return galleries;

		Calendar cd = Calendar.getInstance();
		
		// sort by date, newest to oldest
		ArrayList<MBDB.Record> records = (ArrayList<MBDB.Record>)mbdb.getRecordList().clone();
		Collections.sort(records, new MBDB.MBDBDateNewestComparator());
		
		Iterator<MBDB.Record> mbdbIt = records.iterator();

		Map<String, ArrayList<MBDB.Record>> groupedRecords = new LinkedHashMap<String, ArrayList<MBDB.Record>> ();
		while (mbdbIt.hasNext()) {
			MBDB.Record r = mbdbIt.next ();

			if (filter.shouldBeInGallery(r)) {
				if (!r.isBackedUpFile()) {
					continue;
				}
				
				File lpath = Util.findRecordInBackup(parentDir, r);
				if (lpath != null) {
					System.out.println (r);
					System.out.println(r.getBirth());
					// getBirth is in seconds; e.g. 1600000000 becomes 1600000000000 ms before the
					// month and year are read in the default time zone.
					cd.setTime(new Date (r.getBirth() * 1000L));
					int month = cd.get(Calendar.MONTH);
					int year = cd.get(Calendar.YEAR);
					
					// Calendar.MONTH is zero-based, so one is added: January 2020 becomes the key
					// "1/2020". The map keeps the order the groups are first met in, newest first.
					String groupingCategory = "" + (month + 1) + "/" + year;
					
					ArrayList<MBDB.Record> grouping = groupedRecords.get(groupingCategory);
					if (grouping == null) {
						grouping = new ArrayList<MBDB.Record> (50);
						groupedRecords.put(groupingCategory, grouping);
					}
					grouping.add(r);
				}
			}
			
		}

		for (String key : groupedRecords.keySet()) {
			ArrayList<MBDB.Record> tmp = groupedRecords.get(key);
			NicePhotoGallery npg = new NicePhotoGallery (tmp.iterator(), parentDir, filter, key + " " + title, Integer.MAX_VALUE);
			galleries.add(npg);
		}
		
		return galleries;
	}

	public String getTitle() {
		return myTitle;
	}

	public String getImageName() {
		return "photos.png";
	}

	public String getLoadingTitle() {
		return "Loading Gallery";
	}

	public String getLoadingMessage() {
		return "Processing photos and generating thumbnails where needed...";
	}
	
	public String getDefaultSaveName() {
		return "gallery";
	}
	
	public boolean supportsLoadingBar() {
		return true;
	}
	
	/**
	 * Adds spacing after the footer only in trial mode.
	 */
	public void writeTrialFooter (BufferedWriter writer, int itemsAllowed, String itemName, int actualItemCount, String stripeStatusPath, boolean isTrial) throws IOException {
		super.writeTrialFooter(writer, itemsAllowed, itemName, actualItemCount, stripeStatusPath, isTrial);
		if (isTrial)
			writer.write("<br/><br/>");
	}

	protected String getTrialFooterTitle() {
		return "camera roll photos";
	}
	
	@Override
	public File getHTMLForSummary(Keybag k, boolean isTrial, File backupDirectory, String stripeStatusPath) throws IOException {
		try {
			if (alwaysFullVersion)
				isTrial = false;

			int removedCount = 0;
			if (k != null) {
				for (int i = 0; i < photoFiles.size (); ++i) {
					MBDB.Record r = photoFiles.get(i);
					if (r.hasEncryptionKey()) {
						if (!r.verifyEncryptionKey(k)) {
							// Removing at index i moves the next record into slot i, so i is
							// stepped back to examine it.
							photoFiles.remove(i);
							--i;
							++removedCount;
						}
					}
				}
			}
			// The progress maximum is 10 for sorting, one per 89 photos and one to finish; e.g.
			// 178 photos give 10 + 2 + 1 = 13, which is matched by the 10, the ticks at counts 0
			// and 89, and the final 1.
			int initProgress = 10;
			int secondProgress = photoFiles.size()/89;
			int cropProgress = 1;
			int potentialMax = secondProgress + initProgress + cropProgress;
			
			if (_pcb != null)
				_pcb.setMax (potentialMax);
			if (!isSorted) {
				Collections.sort (photoFiles, new MBDB.MBDBDateNewestComparator());
				isSorted = true;
			}
			
			if (_pcb != null)
				_pcb.incrementProgress(initProgress);
			
			File output = File.createTempFile("gallery", ".html");
			output.deleteOnExit ();
			
			BufferedWriter writer = makeWriterAndBootstrapHeader (output, "Phone Archive Viewer Camera Roll");
			
			int count = 0;
			int max = 3;
			// stays true while no photo has GPS data, in which case the GPS note is hidden
			boolean showGPSWarning = true;
			writer.write("<br/>");
			writeTrialFooter (writer, max, "full size photos in " + getTitle(), photoFiles.size(), stripeStatusPath, isTrial);
			writer.write ("<div id=\"gpsdisc\" class=\"alert alert-warning alert-dismissible\" role=\"alert\"><strong>Note:</strong> GPS coordinates are embedded in the photo file, and should only be used as approximate reference.</div>");
			if (removedCount > 0) {
				writer.write("<div id=\"gpsdisc\" class=\"alert alert-danger alert-dismissible\" role=\"alert\">");
				writer.write("" + removedCount);
				writer.write(" photos were found that were affected by the iOS encryption bug <a href=\"https://vendor-site.example/blog/ios10-backup-encryption-bugs/\">discussed on our blog</a>. Those broken photo files are omitted in the display below.</div>");
			}
			
			int column = 0;
			writer.write("<div class=\"row\">");
			for (MBDB.Record r : photoFiles) {
				// This is checked before count is incremented, so ticks fall on the 1st, 90th,
				// 179th photo and so on.
				if (_pcb != null && count % 89 == 0)
					_pcb.incrementProgress(1);

				try {
					count++;

					boolean blurImg = isTrial && count > max;

					// Every fourth photo closes the current row and opens a new one; the first
					// photo closes the empty row opened above. column advances only on success, so
					// a failed photo does not shift the grid.
					if (column % 4 == 0) {
						writer.write("</div>");
						writer.write("<div class=\"row\" style=\"margin-bottom:20px;\">");
					}

					writer.write("<div class=\"col-xs-3 col-sm-3 col-md-3 col-lg-3 \">");
			
					writer.write("<a ");
					if (!blurImg) {
						writer.write("href=\"");
						String domain = URLEncoder.encode (r.domain);
						String path = URLEncoder.encode (r.path);

						writer.write ("galry://" + domain + "/" + path);

						writer.write("\"");
					} else {
						writer.write("href=\"galry://trial\"");
					}

					Metadata md = null;

					writer.write(" class=\"thumbnail\" style=\"margin-bottom:0px\">");
					writer.write("<img src=\"");

					// Videos get a fixed icon and no EXIF read, so they never get a GPS link.
					if (Util.isVideo(r.path)) {
						writer.write (Util.getHTMLResURL ("/res/browser_html/video.png"));
						writer.write("\"");
					} else {
						File lpath = Util.findRecordInBackup(backupDirectory, r);
						
						md = Util.getExifMetadata(lpath, r, k);
						
						byte data[] = Util.getEXIFThumbnail(md);
						
						// Without an embedded EXIF thumbnail, a placeholder image is written under
						// the genthumb class, carrying the record's domain and path, so the
						// thumbnail can be produced later; otherwise the EXIF thumbnail is inlined
						// as base64.
						if (data == null) {
							writer.write(Util.getHTMLResURL("/res/browser_html/loading.png"));
							writer.write("\" thmb-domain=\"");
							writer.write(StringEscapeUtils.escapeHtml4(r.domain));
							writer.write("\" thmb-path=\"");
							writer.write(StringEscapeUtils.escapeHtml4(r.path));
							writer.write("\" class=\"genthumb\"");
						} else {
							writer.write("data:image;base64,");
							writer.write(Base64.encodeBase64String(data));
							writer.write("\"");
						}
					}
					writer.write(" data-toggle=\"tooltip\" title=\"");
					writer.write(StringEscapeUtils.escapeHtml4(r.domain));
					writer.write("-");
					writer.write(StringEscapeUtils.escapeHtml4(r.path));
					writer.write("\"");

					writer.write ("></a>");
					// A GPS link is added when the EXIF data yields one, and the first such link
					// keeps the GPS note from being hidden.
					if (md != null) {
						String gpsLink = Util.getGPSURL(Util.getGPS (md));

						if (gpsLink != null) {
							writer.write("<a data-toggle=\"tooltip\" title=\"GPS Coordinate Estimate\" href=\"" + gpsLink
									+ "\"><span class=\"glyphicon glyphicon-map-marker\" aria-hidden=\"true\"></span> <span class=\"sr-only\">GPS Coordinate Estimate</span>GPS</a>");
							 showGPSWarning = false;
						}
						md = null;
					}
					writer.write("</div>");

					column++;
				} catch (Exception e) {
					 writer.write("</div>");
					 e.printStackTrace();
				}
			}
			writer.write("</div>"); // ending row
			writer.write("</div>");
			
			writer.write(
					"<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.11.1/jquery.min.js\"></script>");
			writer.write(
					"<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.1/js/bootstrap.min.js\"></script>");

			try (InputStream unveil = Util.class.getResourceAsStream("res/bb_unveil_js.html")) {
				IOUtils.copy(unveil, writer);
			}
			
			if (showGPSWarning) {
				writer.write("<script>$('#gpsdisc').hide();</script>");
			}

			writer.write("</body></html>");
			writer.close();

			if (_pcb != null)
				_pcb.incrementProgress(1);
			
			
			return output;
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
	}
	
	/**
	 * Creates outputDir if needed, ignoring any failure there, then decrypts each record's
	 * backed-up file into it; records not found in the backup are skipped. It returns true only
	 * when no save threw an IOException. Any other exception ends the loop at once and is rethrown
	 * as RuntimeException.
	 */
	@Override
	public boolean doCustomSave (String outputDir, Keybag k, boolean isTrial, File backupDirectory, String stripeStatusPath) {
		try {
			File output = new File(outputDir);
			try {
				output.mkdirs ();
			} catch (Exception e) {
			
			}
			
			// A photo that fails to save does not stop the others; the first failure is thrown
			// once all were tried.
			IOException failed = null;
			for (MBDB.Record r : photoFiles) {
				try {
					// Files are named after their parent folder and file name; e.g.
					// Media/DCIM/100APPLE/IMG_0878.JPG is saved as 100APPLE_IMG_0878.JPG, and a
					// path with no folder gets an empty prefix and a leading underscore.
					String name = FilenameUtils.getName(r.path);
					String parentDir = FilenameUtils.getFullPathNoEndSeparator(r.path);
					String parentDirName = FilenameUtils.getName(parentDir);
					if (parentDirName == null)
						parentDirName = "photo";
					
					// save .altPath entries under a .jpg name; an existing file with the same name gets overwritten
					if (name.endsWith(".altPath")) {
						name = name.replace(".altPath", ".jpg");
					}
					
					if (!Util.isMac()) {
						parentDirName = sanitizeLastPathComponent(parentDirName);
						name = sanitizeLastPathComponent(name);
					}
					File destination = new File(output, parentDirName + "_" + name);
					
					File backupLocation = Util.findRecordInBackup(backupDirectory, r);
					
					if (backupLocation != null)
						EncryptionReader.decryptFile(backupLocation, r, k, destination);
				} catch (IOException e) {
					if (failed == null)
						failed = e;
				}
			}
			if (failed != null)
				throw failed;
			return true;
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
	}
	
	private static final int MAX_PATH_COMPONENT = 75;
    /**
     * Truncates to MAX_PATH_COMPONENT characters, then replaces control characters 0x01 to 0x1f
     * and the listed punctuation with underscores; null gives "no name". E.g. "a:b?.jpg" becomes
     * "a_b_.jpg". Because truncation comes first, an extension beyond the 75th character is lost.
     */
    public static String sanitizeLastPathComponent(String last) {
    	if (last == null)
    		return "no name";
    	
    	StringBuffer cleaned = new StringBuffer(last);
    	if (cleaned.length() > MAX_PATH_COMPONENT) {
    		cleaned.delete(MAX_PATH_COMPONENT, cleaned.length());
    	}
    	
    	for (int i = 0; i < cleaned.length(); ++i) {
    		char c = cleaned.charAt(i);
    		if (c >= 0x01 && c <= 0x1f) {
    			cleaned.setCharAt(i, '_');
    			continue;
    		}
    		// <, >, :, ", /, \, |, ?, * and a few more
    		switch (c) {
			case '<':
			case '>':
			case ':':
			case '\"':
			case '/':
			case '\\':
			case '|':
			case '?':
			case '*':
			case '&':
			case '+':
			case '=':
			case ';':
			case '[':
			case ']':
				cleaned.setCharAt(i, '_');
				break;
			default:
				break;
			}
    	}
    	
    	return cleaned.toString();
    }
	
}
