package org.eclipse.nebula.widgets.gallery;

/**
 * Stand-in for the Nebula Gallery's item renderer: an image with an optional label.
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
