import java.io.File;
import java.io.IOException;

public class SnapchatGroupPlist extends ScavengerHTMLSummary {
	public SnapchatGroupPlist(MBDB mb, File f) {
	}

	@Override
	public String getTitle() {
		return "Snapchat Group";
	}

	@Override
	public String getImageName() {
		return "appdata.png";
	}

	@Override
	public String getDefaultSaveName() {
		return "SnapchatGroupPlist.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		throw new UnsupportedOperationException("issue 9");
	}
}
