package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;

/**
 * Stand-in for the Nebula Gallery's item: a group of a Gallery, or a picture of a group. Items
 * are made by setItemCount and filled by the Gallery's SWT.SetData event.
 */
public class GalleryItem extends Item {
	private final Gallery gallery;
	private final GalleryItem parentItem;
	final ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
	boolean filled;

	/**
	 * Package-private, unlike Nebula's public constructors; only setItemCount makes items.
	 */
	GalleryItem(Gallery gallery, GalleryItem parentItem) {
		super(parentItem == null ? gallery : parentItem, SWT.NONE);
		this.gallery = gallery;
		this.parentItem = parentItem;
	}

	@Override protected void checkSubclass() {
	}

	/** The group holding this picture, or null for a group. */
	public GalleryItem getParentItem() {
		return parentItem;
	}

	public int indexOf(GalleryItem item) {
		checkWidget();
		return items.indexOf(item);
	}

	public void setItemCount(int count) {
		checkWidget();
		gallery.setItemCount(items, count, this);
	}

	@Override public void setText(String text) {
		super.setText(text);
		gallery.redraw();
	}

	@Override public void setImage(Image image) {
		super.setImage(image);
		gallery.redraw();
	}
}
