package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.widgets.Item;

/**
 * Stand-in for the Nebula Gallery's item: a group or a picture of a Gallery.
 */
public class GalleryItem extends Item {
	public GalleryItem(Gallery parent, int style) {
		super(parent, style);
	}

	public GalleryItem getParentItem() {
		return null;
	}

	public int indexOf(GalleryItem item) {
		return -1;
	}

	public void setItemCount(int count) {
	}
}
