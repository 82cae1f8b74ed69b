/*
 * Opens SQLite databases through the sqlite-jdbc driver, either from a plain path or from a backup
 * record. A backup record is first copied into a temporary file, and decrypted when a keybag and a
 * per-record key exist. A write-ahead log record, when supplied and present, is placed beside that
 * copy under the same name plus "-wal", so SQLite reads it together with the main file. The static
 * block runs on first use of the class: it points the driver's temporary directory into the
 * application directory and loads the driver class.
 */
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.sqlite.SQLiteConfig;

public class SqliteJDBC {
	static {
		try {
			final File tmp = new File(PDB.decipherAppDirFile, "zsqltmp");
			tmp.mkdir();
			
			System.setProperty("org.sqlite.tmpdir", tmp.getAbsolutePath());
			
			
			Class<?> cls = Class.forName("org.sqlite.JDBC");
			System.out.println(cls);
		} catch (final Exception cnf) {
			// A failure here surfaces as an ExceptionInInitializerError on first use of the class,
			// and the class stays unusable afterwards.
			throw new RuntimeException("Unable to load sqlite jdbc driver.", cnf);
		}
	}

	public static Charset UTF8_CHARSET=Charset.forName("UTF-8");

	public static Connection connectToDB(final File dbfile) {
		return connectToDB(dbfile.getAbsolutePath());
	}

	public static Connection connectToDB(final String dbfile) {
		Connection ret=null;
		final String url  = "jdbc:sqlite:"+dbfile;

		SQLiteConfig config = new SQLiteConfig();
		config.setEncoding(SQLiteConfig.Encoding.UTF8);
		try {
			ret=DriverManager.getConnection(url, config.toProperties());
		} catch (final SQLException e) {
			// Driver errors are rethrown unchecked, so this overload returns a connection or
			// throws, but never returns null.
			throw new RuntimeException("error connecting to db: ", e);
		}
		if (ret == null) {
			throw new RuntimeException("Failed to connect to db: " + url);
		}
		return ret;
	}

	public static Connection connectToDB(final MBDB.Record dbRecord, final File backupDir,final Keybag k){
		return connectToDB(dbRecord, null, backupDir, k);
	}

	public static Connection connectToDB(final MBDB.Record dbRecord, final MBDB.Record dbRecordWal, final File backupDir,final Keybag k) {
		try {
			File fileOnDisk = Util.findRecordInBackup(backupDir, dbRecord);
			// A record with no file in the backup yields null instead of an exception. I/O
			// failures and a wrong password below also yield null.
			if ( fileOnDisk == null )
				return null;
			final File tmpFile = File.createTempFile("dbbtemp", "sqlite");
			tmpFile.deleteOnExit();
			
			File fileWalOnDisk=null;
			File walTmpFile=null;
			if(dbRecordWal!=null){
				fileWalOnDisk=Util.findRecordInBackup(backupDir, dbRecordWal);
				if(fileWalOnDisk!=null && fileWalOnDisk.exists()){
					// SQLite looks for the log at the database path plus "-wal", so the copy must
					// sit in the same directory under that name. A log missing from the backup is
					// dropped, and the database opens alone.
					walTmpFile=new File(tmpFile.getParent(), tmpFile.getName()+"-wal");
					walTmpFile.deleteOnExit();
				}else{
					fileWalOnDisk=null;
				}
			}

			if (k!=null) {
				try {
					final byte[] key = dbRecord.getDecryptionKey(k);
					// A record without its own key is copied unchanged, even when a keybag was
					// given.
					if (key == null) {
						PDB.copyFile(fileOnDisk, tmpFile);
					} else {
						Keybag.AESDecrypt(key, fileOnDisk, tmpFile);
					}
					if(dbRecordWal!=null && fileWalOnDisk!=null){
						final byte[] keyWal = dbRecordWal.getDecryptionKey(k);
						//Copy the wal as is when it has no key.
						if(keyWal==null){
							PDB.copyFile(fileWalOnDisk, walTmpFile);
						}else{
							Keybag.AESDecrypt(keyWal, fileWalOnDisk, walTmpFile);
						}
					}
					

				} catch (final Keybag.InvalidPasswordException e) {
					System.out.println("encrypted with the wrong password?");
					e.printStackTrace();
					return null;
				}
			} else {
				PDB.copyFile(fileOnDisk, tmpFile);
				if(dbRecordWal!=null && fileWalOnDisk!=null){
					PDB.copyFile(fileWalOnDisk, walTmpFile);
				}
			}
			System.out.println("Connecting to: "+tmpFile);
			// The connection opens the temporary copy, so writes through it do not reach the
			// backup file.
			return SqliteJDBC.connectToDB(tmpFile.getAbsolutePath());
		} catch (final IOException e) {
			return null;
		}
	}

	public static String getEmojiSafeString(final ResultSet results,final int index) throws SQLException{
		String value=null;
		// The raw bytes are decoded as UTF-8 here, so four-byte sequences such as emoji go through
		// Java's charset decoder. A SQL NULL and a zero-length value both give null.
		final byte[] bytes=results.getBytes(index);
		if(bytes!=null && bytes.length!=0){
			value=UTF8_CHARSET.decode(ByteBuffer.wrap(bytes)).toString();
		}
		return value;
	}

}
