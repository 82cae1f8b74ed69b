import java.io.File;

/**
 * The iOS 10+ manifest: Manifest.db, an SQLite database whose Files table lists the backup's
 * files, each stored under a folder named by the first two characters of its name.
 */
public class ManifestDB extends MBDB {
	public static class Record extends MBDB.Record {
		int dbflags;

		@Override
		public String backupLocation() {
			String sha1 = super.backupLocation();
			return sha1.substring(0, 2) + File.separator + sha1;
		}
	}

	public static class EmptyRecord extends ManifestDB.Record {
	}

	public ManifestDB() {
	}

	public ManifestDB(File backupDir) {
		this(backupDir, "Manifest.db");
	}

	protected ManifestDB(File parentDir, String dbFileName) {
		_recordList = null;
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public MBDB.Record newBlankRecord() {
		return new Record();
	}

	@Override
	public String getProperFilename() {
		return "Manifest.db";
	}

	@Override
	public void writeDB(File out) {
		throw new UnsupportedOperationException("issue 4");
	}

	public boolean verifyPasswordHash(String password) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void changePassword(String previous, String currentOrNull) {
		throw new UnsupportedOperationException("issue 4");
	}

	public static boolean stackTraceHasiOS10(Throwable t) {
		throw new UnsupportedOperationException("issue 4");
	}
}
