/*
 * Supplies the fixed labels for a photo gallery summary: the title, icon, loading texts and
 * default save name are constants here, while preparing, counting, labelling and saving the photos
 * are left to subclasses. The save message tells the user the result opens in a web browser.
 */
import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.tuple.ImmutablePair;

abstract class ScavengerPhotoSummary extends ScavengerSummary {
	private String title;
	private String icon;
	/**
	 * Not assigned in this class; a subclass must fill it before any code reads it.
	 */
	ArrayList<MBDB.Record> photoFiles;
	ScavengerPhotoSummary() {
		title="Gallery";
		icon="appdata.png";
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getImageName() {
		return icon;
	}

	@Override
	public String getLoadingTitle() {
		return "Loading Files";
	}

	@Override
	public String getLoadingMessage() {
		return "Computing files...";
	}

	public String getDefaultSaveName() {
		return "gallery";
	}
	
	/**
	 * Saves the photos at selectedRows, or all of them when none is selected, to desiredPath and
	 * reports through callback.
	 */
	abstract public boolean doCustomSave(String desiredPath, Keybag selectedKeybag, boolean isTrial, File backupDir, String udid, int[] selectedRows, ProgressCallback callback );

	public String getCustomSaveMessage(String saveFilePath) {
		return "Saved to "+saveFilePath +" You can open your saved file with any web browser, or simply double-click it. We'll open it for you now too.";
	}

	/**
	 * Returns the save path unchanged, so the location opened is the saved file itself.
	 */
	public String getCustomSaveOpenLocation(String saveFilePath) {
		return saveFilePath;
	}

	abstract public boolean filterSortAndPrepare(Keybag selectedKeybag, File backupDir, ProgressCallback callback);

	abstract public String getOverviewCountHTML();

	abstract public ImmutablePair[] getInfoLabels();
}
