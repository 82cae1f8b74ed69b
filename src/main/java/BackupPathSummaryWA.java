/*
 * Backup-location summary that differs from its parent only in the image name it reports.
 */
import java.io.File;

class BackupPathSummaryWA extends BackupPathSummary {
	
	public BackupPathSummaryWA(MBDB mbdb, File toSummarize) {
		super(mbdb, toSummarize);
	}
	
	@Override
	public String getImageName() {
		return "recover_48.png";
	}
}
