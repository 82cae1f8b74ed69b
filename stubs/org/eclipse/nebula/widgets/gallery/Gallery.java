package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the Nebula Gallery widget, which no registry here serves.
 */
public class Gallery extends Canvas {
	public Gallery(Composite parent, int style) {
		super(parent, style);
		throw new UnsupportedOperationException("issue 7");
	}

	public void setGroupRenderer(NoGroupRenderer r) {
	}

	public void setItemRenderer(DefaultGalleryItemRenderer r) {
	}

	public void setVirtualGroups(boolean virtual) {
	}

	public void setItemCount(int count) {
	}

	public GalleryItem[] getSelection() {
		return new GalleryItem[0];
	}

	public int getSelectionCount() {
		return 0;
	}

	public int indexOf(GalleryItem item) {
		return -1;
	}

	public void removeAll() {
	}

	public void addSelectionListener(SelectionListener l) {
	}
}
