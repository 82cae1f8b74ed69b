import java.io.File;
import java.io.IOException;

public class VoiceMemoData extends ScavengerHTMLSummary {
	public VoiceMemoData(MBDB mb, File f, ScavengerFileFilter filter) {
	}

	@Override
	public String getTitle() {
		return "Voice Memos";
	}

	@Override
	public String getImageName() {
		return "appdata.png";
	}

	@Override
	public String getDefaultSaveName() {
		return "VoiceMemoData.html";
	}

	@Override
	public File getHTMLForSummary(Keybag kb, boolean isTrial, File backupDir, String udid) throws IOException {
		throw new UnsupportedOperationException("issue 8");
	}
}
