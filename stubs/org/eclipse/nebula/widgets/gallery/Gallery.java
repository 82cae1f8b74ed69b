/*
 * Shows virtual items in a grid that scrolls vertically. Each top-level item is a group whose
 * children fill rows of fixed-size cells, with no header. Its count is known only once SetData has
 * filled it, so any height calculation may fire SetData. Paint, hit-testing and the scroll range
 * all walk the groups in order, subtracting or adding each group's height. Clicks change the
 * selection and send Selection, and double clicks send DefaultSelection.
 */
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Stand-in for the Nebula Gallery widget, which no registry here serves. It draws the children of
 * its groups in a scrolling grid, each as its image over its label; groups get no header. Items
 * are virtual: each one is filled by an SWT.SetData event the first time it is needed.
 */
public class Gallery extends Canvas {
	/**
	 * Cells are a fixed 100 pixels, with images scaled to at most 88. No setting changes this in
	 * this stub, unlike Nebula, where the group renderer's item size does.
	 */
	private static final int CELL = 100, IMAGE = 88;

	private final ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
	private final ArrayList<GalleryItem> selection = new ArrayList<GalleryItem>();
	private DefaultGalleryItemRenderer itemRenderer = new DefaultGalleryItemRenderer();
	private GalleryItem anchor;
	private int labelHeight;

	public Gallery(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		GC gc = new GC(this);
		labelHeight = gc.getFontMetrics().getHeight() + 4;
		gc.dispose();

		Listener listener = new Listener() {
			@Override public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.Paint: paint(e.gc); break;
				case SWT.Resize: updateScrollBar(); break;
				case SWT.Selection: redraw(); break;
				case SWT.MouseDown: if (e.button == 1) click(itemAt(e.x, e.y), e.stateMask); break;
				case SWT.MouseDoubleClick:
					GalleryItem item = itemAt(e.x, e.y);
					if (item != null)
						send(SWT.DefaultSelection, item);
					break;
				case SWT.Dispose: removeAll(); break;
				}
			}
		};
		for (int type : new int[] { SWT.Paint, SWT.Resize, SWT.MouseDown, SWT.MouseDoubleClick, SWT.Dispose })
			addListener(type, listener);
		getVerticalBar().addListener(SWT.Selection, listener);
	}

	/** Groups are always drawn without headers here, as NoGroupRenderer does. */
	public void setGroupRenderer(NoGroupRenderer r) {
	}

	public void setItemRenderer(DefaultGalleryItemRenderer r) {
		itemRenderer = r;
		updateScrollBar();
	}

	/** Groups are always virtual here. */
	public void setVirtualGroups(boolean virtual) {
	}

	public void setItemCount(int count) {
		checkWidget();
		setItemCount(items, count, null);
	}

	public GalleryItem[] getSelection() {
		checkWidget();
		return selection.toArray(new GalleryItem[0]);
	}

	public int getSelectionCount() {
		checkWidget();
		return selection.size();
	}

	public int indexOf(GalleryItem item) {
		checkWidget();
		return items.indexOf(item);
	}

	public void removeAll() {
		checkWidget();
		setItemCount(items, 0, null);
	}

	public void addSelectionListener(SelectionListener l) {
		addTypedListener(l, SWT.Selection, SWT.DefaultSelection);
	}

	/** Grows list to count with unfilled items or disposes its items past count, children first. */
	void setItemCount(ArrayList<GalleryItem> list, int count, GalleryItem parentItem) {
		while (list.size() > count) {
			GalleryItem item = list.remove(list.size() - 1);
			setItemCount(item.items, 0, item);
			selection.remove(item);
			item.dispose();
		}
		while (list.size() < count)
			list.add(new GalleryItem(this, parentItem));
		updateScrollBar();
	}

	/** Sends SetData for an item the first time it is needed. */
	private void fill(GalleryItem item) {
		if (item.filled)
			return;
		item.filled = true;
		Event e = new Event();
		e.item = item;
		notifyListeners(SWT.SetData, e);
	}

	private void send(int type, GalleryItem item) {
		Event e = new Event();
		e.item = item;
		notifyListeners(type, e);
	}

	private int columns() {
		return Math.max(1, getClientArea().width / CELL);
	}

	private int cellHeight() {
		return CELL + (itemRenderer.isShowLabels() ? labelHeight : 0);
	}

	private int groupHeight(GalleryItem group, int columns) {
		fill(group);
		return (group.items.size() + columns - 1) / columns * cellHeight();
	}

	private void updateScrollBar() {
		int columns = columns(), height = 0, page = Math.max(1, getClientArea().height);
		for (GalleryItem group : items)
			height += groupHeight(group, columns);
		getVerticalBar().setValues(getVerticalBar().getSelection(), 0, Math.max(height, page), page, cellHeight() / 4, page);
		redraw();
	}

	private GalleryItem itemAt(int x, int y) {
		int columns = columns(), column = x / CELL;
		y += getVerticalBar().getSelection();
		for (GalleryItem group : items) {
			int height = groupHeight(group, columns);
			if (y < height) {
				int i = y / cellHeight() * columns + column;
				return column < columns && i < group.items.size() ? group.items.get(i) : null;
			}
			y -= height;
		}
		return null;
	}

	/** A plain click selects one item, ctrl toggles one and shift adds the range from the last click. */
	private void click(GalleryItem item, int stateMask) {
		if (item == null)
			return;
		if ((stateMask & SWT.MOD1) != 0 && (getStyle() & SWT.MULTI) != 0) {
			if (!selection.remove(item))
				selection.add(item);
		} else if ((stateMask & SWT.MOD2) != 0 && (getStyle() & SWT.MULTI) != 0 && anchor != null
				&& anchor.getParentItem() == item.getParentItem()) {
			ArrayList<GalleryItem> siblings = item.getParentItem().items;
			int from = siblings.indexOf(anchor), to = siblings.indexOf(item);
			selection.clear();
			for (int i = Math.min(from, to); i <= Math.max(from, to); i++)
				selection.add(siblings.get(i));
		} else {
			selection.clear();
			selection.add(item);
		}
		if ((stateMask & SWT.MOD2) == 0)
			anchor = item;
		redraw();
		send(SWT.Selection, item);
	}

	private void paint(GC gc) {
		int columns = columns(), cellHeight = cellHeight(), height = getClientArea().height;
		int y = -getVerticalBar().getSelection();
		for (GalleryItem group : items) {
			int groupHeight = groupHeight(group, columns);
			if (y + groupHeight > 0 && y < height) {
				int last = Math.min(group.items.size(), ((height - y) / cellHeight + 1) * columns);
				for (int i = Math.max(0, -y / cellHeight) * columns; i < last; i++)
					paintItem(gc, group.items.get(i), i % columns * CELL, y + i / columns * cellHeight, cellHeight);
			}
			y += groupHeight;
		}
	}

	private void paintItem(GC gc, GalleryItem item, int x, int y, int cellHeight) {
		fill(item);
		boolean selected = selection.contains(item);
		if (selected) {
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			gc.fillRoundRectangle(x + 2, y + 2, CELL - 4, cellHeight - 4, 8, 8);
		}
		Image image = item.getImage();
		if (image != null && !image.isDisposed()) {
			Rectangle b = image.getBounds();
			double scale = Math.min(1, (double) IMAGE / Math.max(b.width, b.height));
			int w = (int) (b.width * scale), h = (int) (b.height * scale);
			gc.drawImage(image, 0, 0, b.width, b.height, x + (CELL - w) / 2, y + (CELL - h) / 2, w, h);
		}
		if (itemRenderer.isShowLabels()) {
			String text = item.getText();
			if (gc.textExtent(text).x > CELL - 6) {
				while (text.length() > 0 && gc.textExtent(text + "...").x > CELL - 6)
					text = text.substring(0, text.length() - 1);
				text += "...";
			}
			gc.setForeground(getDisplay().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND));
			gc.drawText(text, x + (CELL - gc.textExtent(text).x) / 2, y + CELL - 2, true);
		}
	}
}
