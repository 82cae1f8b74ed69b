package org.eclipse.nebula.widgets.gallery;

/**
 * Stand-in for the Nebula Gallery's item renderer: the stand-in Gallery draws each picture's
 * image, with its label below when labels are shown.
 */
public class DefaultGalleryItemRenderer {
	private boolean showLabels = true;

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public boolean isShowLabels() {
		return showLabels;
	}
}
