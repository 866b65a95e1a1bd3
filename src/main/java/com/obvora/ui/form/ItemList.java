/*
 * Lays out, scrolls and paints a bordered list of Item rows in shared columns, and moves a
 * selection between items whose isFocused() is true. onSizeChanged and show measure the items,
 * size the bounds, set column widths and row height, and then rebuild pixel buffers. That order
 * matters because each step reads the results of the one before. Painting reads items, selection
 * and topIndex under a Lock that mutators and key handling take for writing, and dirty tells a
 * buffered list when to refill its off-screen image. Held up or down keys repeat through a
 * KeyRepeatTask on the theme's timer.
 */
package com.obvora.ui.form;

import com.obvora.ui.util.Lock;
import com.obvora.ui.base.Widget;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.clip.ClipSaver;
import com.obvora.ui.form.clip.ShadowFactory;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList extends Widget{
	
	/**
	 * Compared with getGameAction results. The values 1 and 6 equal the MIDP Canvas.UP and
	 * Canvas.DOWN game actions.
	 */
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 6;
	
	/** Width reserved for the scrollbar */
	public static final int SCROLLBAR_WIDTH = 7;

	public final UiContext theme;
	
	private final Vector items;
	
	/**
	 * Pixel width of each column, shared by every item's paintItem call. Its length is fixed by
	 * the constructor's column count.
	 */
	private final int[] columnWidths;
	
	private int rowHeight;
	
	private final Rect bounds;
	
	/**
	 * Shift from the centred position, set by show and applied again by onSizeChanged.
	 */
	protected Point offset;
	
	protected boolean selectable;
	
	/**
	 * Index of the highlighted row, or -1 when nothing is selected.
	 */
	protected int selectedIndex;
	
	/**
	 * Index of the first row drawn; rows above it are scrolled out of view.
	 */
	protected int topIndex;
	
	/** Number of fully-visible items */
	protected int visibleCount;
	
	private boolean wrap;
	
	/**
	 * Task of the key being held. It is read by the timer thread in KeyRepeatTask.run, and
	 * clearing or replacing it makes the old task cancel itself.
	 */
	private volatile KeyRepeatTask repeatTask;
	
	/** Pixels drawn behind the list */
	private int[] backgroundPixels;
	
	/** Background of selected row */
	private int[] selectionPixels;
	
	/** Base of scrollbar */
	private int[] scrollTrackPixels;
	
	private int[] scrollThumbPixels;
	
	/**
	 * Alpha-only colour taken from the theme and used for the scrollbar and selection glows.
	 * setBackgroundColor does not change it.
	 */
	private int backgroundColor;
	
	/**
	 * Current ARGB fill. An alpha below 0xff switches painting to backgroundPixels.
	 */
	protected int color;
	
	protected final Lock lock = new Lock(10);
	
	private boolean buffered;
	
	/** Off-screen buffer */
	private Image buffer;
	
	private Graphics bufferGraphics;
	
	/** Whether the list needs to be re-rendered to buffer */
	protected boolean dirty;
	
	private boolean cacheItems;
	
	/** Cached item graphics */
	private Image cacheImage;
	
	public ItemList(WidgetCanvas canvas, UiContext theme, int columns, boolean selectable) {
		super(canvas);
		this.items = new Vector();
		this.columnWidths = new int[columns];
		this.rowHeight = 1;
		this.bounds = new Rect(0, 0, 0, 0);
		this.offset = new Point(0, 0);
		this.selectedIndex = -1;
		this.selectable = selectable;
		this.topIndex = 0;
		this.wrap = true;
		this.theme = theme;
		// The menu alpha with black RGB, so the default background is translucent and gets drawn
		// from the shadow pixel array.
		backgroundColor = (theme.menuAlpha & 0xff) << 24;
		this.color = backgroundColor;
	}
	
	/** Toggles drawing through an off-screen buffer */
	public void setBuffered(boolean b) {
		this.buffered = b;
		reallocateBuffers();
	}
	
	/** Cache item graphics to avoid repainting. This will break if there are
	 * changes to any existing item */
	public void setCacheItems(boolean b) {
		cacheItems = b;
		// A list already laid out builds its cache now; otherwise the layout does.
		if (bounds.width > 0) {
			reallocateBuffers();
		}
	}
	
	/** Set the background color */
	public void setBackgroundColor(int argb) {
		this.color = argb;
		// A list already laid out gets its background pixels again in the new colour.
		if (bounds.width > 0) {
			backgroundPixels = null;
			reallocateBuffers();
			dirty = true;
		}
	}
	
	public void onSizeChanged(int screenWidth, int screenHeight) {
		int w, h, rh;
		
		/* Reset position */
		topIndex = 0;
		
		w = measureWidth();
		h = measureHeight();
		
		// When not all rows fit, the height is cut to the 2-pixel border plus whole rows. For
		// example, 100 available and rows of 20 give 2 + 4 * 20 = 82.
		if (h > getAvailableHeight()) {
			h = 2;
			rh = getMaxItemHeight();
			h += (getAvailableHeight() - h) / rh * rh;
		}
		
		bounds.width = w;
		bounds.height = h;
		
		bounds.x = (getWidth() - w) / 2 + offset.x;
		
		if (canvas.layoutMode == WidgetCanvas.LAYOUT_SPLIT) {
			bounds.y = (canvas.getHeight() - h) / 2 + offset.y;
		} else {
			bounds.y = (getAvailableHeight() - h) / 2 + offset.y +
					(title == null ? 0 : WidgetCanvas.softKeyHeight);
		}
		
		// Column widths and row height must be set before reallocateBuffers, which paints the item
		// cache with them, and before ensureVisible, which relies on visibleCount.
		for (int i = 0; i < columnWidths.length; i++) {
			setColumnWidth(i, measureColumn(i));
		}
		
		setRowHeight(getMaxItemHeight());
		
		/* Reallocate buffers */
		reallocateBuffers();
		
		if (selectedIndex != -1) {
			ensureVisible(selectedIndex);
		} else {
			focusFirst();
		}
		
		dirty = true;
	}
	
	public void show(int x, int y) {
		int w, h, rh;
		
		/* Reset position */
		topIndex = 0;
		
		offset.x = x;
		offset.y = y;
		
		w = measureWidth();
		h = measureHeight();
		
		if (h > getAvailableHeight()) {
			h = 2;
			rh = getMaxItemHeight();
			h += (getAvailableHeight() - h) / rh * rh;
		}
		
		bounds.width = w;
		bounds.height = h;
		
		bounds.x = (getWidth() - w) / 2 + x;
		// Unlike onSizeChanged, this adds the soft-key offset whenever layoutMode is LAYOUT_SPLIT,
		// even when there is no title.
		bounds.y = (getAvailableHeight() - h) / 2 + y +
				(title == null && canvas.layoutMode != WidgetCanvas.LAYOUT_SPLIT ?
						0 : WidgetCanvas.softKeyHeight);
		
		for (int i = 0; i < columnWidths.length; i++) {
			setColumnWidth(i, measureColumn(i));
		}
		
		setRowHeight(getMaxItemHeight());
		
		/* Reallocate buffers */
		reallocateBuffers();
		
		// redraw moves the selection back to the first item whose isFocused() is true.
		redraw();
	}
	
	public void redraw() {
		focusFirst();
		dirty = true;
		canvas.setTopWidget(this);
	}
	
	/** If this is true, the list wraps around when scrolling past either end */
	public void setWrap(boolean b) {
		wrap = b;
	}
	
	public void addItem(Item item) {
		lock.acquireWrite();
		try {
			items.addElement(item);
			if (selectedIndex >= 0) ensureVisible(selectedIndex);
			dirty = true;
		} finally {
			lock.release();
		}
		// The scrollbar pixel arrays are resized afterwards because the thumb height depends on
		// the item count.
		updateScrollBuffers();
	}
	
	public void insertItem(Item item, int pos) {
		lock.acquireWrite();
		try {
			items.insertElementAt(item, pos);
			// Example: with item 3 selected, inserting at 2 moves the index to 4, so the same item
			// stays selected.
			if (pos <= selectedIndex) selectedIndex++;
			if (selectedIndex >= 0) ensureVisible(selectedIndex);
			dirty = true;
		} finally {
			lock.release();
		}
		updateScrollBuffers();
	}
	
	public void removeItem(int pos) {
		lock.acquireWrite();
		try {
			items.removeElementAt(pos);
			// Removing the selected item clears the selection rather than moving it to a
			// neighbour.
			if (pos < selectedIndex) selectedIndex--;
			else if (pos == selectedIndex) selectedIndex = -1;
			// Pulls the view up one row when fewer than visibleCount items remain from topIndex
			// onward.
			if (topIndex > 0 && size() - topIndex < visibleCount) topIndex--;
			if (selectedIndex >= 0) ensureVisible(selectedIndex);
			dirty = true;
		} finally {
			lock.release();
		}
		updateScrollBuffers();
	}
	
	public void clear() {
		lock.acquireWrite();
		try {
			items.removeAllElements();
			selectedIndex = -1;
			topIndex = 0;
			dirty = true;
		} finally {
			lock.release();
		}
	}
	
	public Item getItem(int pos) {
		return (Item) items.elementAt(pos);
	}
	
	public int size() {
		return items.size();
	}
	
	public Item getSelectedItem() {
		lock.acquireRead();
		try {
			if (selectedIndex == -1) return null;
			else return (Item) items.elementAt(selectedIndex);
		} finally {
			lock.release();
		}
	}
	
	public int getColumnWidth(int pos) {
		lock.acquireRead();
		try {
			return columnWidths[pos];
		} finally {
			lock.release();
		}
	}
	
	public int measureColumn(int pos) {
		int w, maxw;
		
		maxw = 0;
		lock.acquireRead();
		try {
			for (int i = 0; i < size(); i++) {
				w = getItem(i).getColumnWidth(pos);
				if (w > maxw) maxw = w;
			}
		} finally {
			lock.release();
		}
		
		return maxw;
	}
	
	/** Returns the width needed to fit all entries */
	public int measureWidth() {
		int w = 0, cw;
		
		lock.acquireRead();
		try {
			/* First, calculate with column width */
			for (int i = 0; i < columnWidths.length; i++) {
				w += measureColumn(i);
			}
			
			// Example: columns of 30 and 40 give 70 + 7 = 77. An item whose content is 90 wide
			// raises this to 97, and the 2-pixel border makes 99.
			w += SCROLLBAR_WIDTH;
			
			/* Then, with each items' desired width */
			for (int i = 0; i < size(); i++) {
				cw = getItem(i).getContentWidth() + SCROLLBAR_WIDTH;
				if (cw > w) w = cw;
			}
		} finally {
			lock.release();
		}
		return w + 2;
	}
	
	/** Returns the height of the tallest item */
	public int getMaxItemHeight() {
		// Starts at 1, so an empty list still yields a non-zero row height for the division in
		// updateVisibleCount.
		int h = 1, ch;
		
		lock.acquireRead();
		try {
			for (int i = 0; i < size(); i++) {
				ch = getItem(i).getRowHeight();
				if (ch > h) h = ch;
			}
		} finally {
			lock.release();
		}
		
		return h;
	}
	
	/** Returns the height needed to fit all entries */
	public int measureHeight() {
		lock.acquireRead();
		try {
			return 2 + getMaxItemHeight() * size();
		} finally {
			lock.release();
		}
	}
	
	public void setColumnWidth(int pos, int width) {
		lock.acquireWrite();
		try {
			columnWidths[pos] = width;
		} finally {
			lock.release();
		}
	}
	
	public void setRowHeight(int rh) {
		lock.acquireWrite();
		try {
			rowHeight = rh;
			updateVisibleCount();
		} finally {
			lock.release();
		}
	}
	
	/** Height of one row */
	public int getRowHeight() {
		lock.acquireRead();
		try {
			return rowHeight;
		} finally {
			lock.release();
		}
	}
	
	public void setBounds(int x, int y, int width, int height) {
		lock.acquireWrite();
		try {
			bounds.x = x;
			bounds.y = y;
			bounds.width = width;
			bounds.height = height;
			updateVisibleCount();
			reallocateBuffers();
		} finally {
			lock.release();
		}
	}
	
	private void updateVisibleCount() {
		// Example: bounds 82 high with rows of 20 give (82 - 2) / 20 = 4.
		visibleCount = (bounds.height - 2) / rowHeight;
	}
	
	public void paintContent(Graphics g) {
		// If the lock is taken, painting does not wait: a buffered list shows its last image and
		// an unbuffered one draws nothing this frame.
		if (!lock.tryLock()) {
			if (buffered) {
				g.drawImage(buffer, bounds.x, bounds.y, 0);
			}
			return;
		}
		try {
			doPaintContent(g);
		} finally {
			lock.release();
		}
	}
	
	private void doPaintContent(Graphics g2) {
		Graphics g = g2;
		if (buffered) {
			if (!dirty) {
				g.drawImage(buffer, bounds.x, bounds.y, 0);
				return;
			}
			g = bufferGraphics;
		}
		int cx = 0, cy = 0, iy;
		ClipSaver clipSaver = new ClipSaver(g);
		Item item;
		boolean selected;
		if (buffered) {
			// Shifts drawing so the list's top-left lands at 0,0 in the buffer, which is exactly
			// the size of bounds.
			cx = -bounds.x;
			cy = -bounds.y;
		}
		g.clipRect(bounds.x + cx, bounds.y + cy, bounds.width, bounds.height);
		if ((color & 0xff000000) != 0xff000000) {
			if (buffered) {
				// The buffer is filled afresh, as when it was made, so the last frame does not
				// show through the translucent pixels.
				g.setColor(color);
				g.fillRect(bounds.x + cx, bounds.y + cy, bounds.width, bounds.height);
			}
			g.drawRGB(backgroundPixels, 0, bounds.width, bounds.x + cx,
					bounds.y + cy, bounds.width, bounds.height, true);
		} else {
			g.setColor(color);
			g.fillRect(bounds.x + cx, bounds.y + cy, bounds.width, bounds.height);
		}
		iy = cy + bounds.y + 1;
		int widthMod = 0;
		/* Draw scrollbar */
		int h = bounds.height - 2;
		// The scrollbar appears only when some items fall outside the visible rows.
		int sh = size() - visibleCount;
		if (sh > 0) {
			int sw = SCROLLBAR_WIDTH - 1;
			int xs = cx;
			int ys = cy + 1;
			int x = xs + (bounds.x + bounds.width - SCROLLBAR_WIDTH);
			// Example: h 80, 10 items and 4 visible give a 32-pixel thumb. With sh 6 and topIndex
			// 3, it sits 3 * 48 / 6 = 24 pixels down.
			int thumbHeight = visibleCount * h / size();
			if (thumbHeight < 6) thumbHeight = 6;
			int y = ys + bounds.y;
			// Without glow pixels, as when the menu alpha is opaque, plain rectangles are drawn
			// instead.
			if (scrollTrackPixels == null) {
				g.setColor(0x7f7f7f7f);
				g.fillRect(x, y, sw, h);
			} else {
				g.drawRGB(scrollTrackPixels, 0, sw, x, y, sw, h, true);
			}
			y += topIndex * (h - thumbHeight) / sh;
			if (scrollThumbPixels == null) {
				g.setColor(0);
				g.fillRect(x, y, sw, thumbHeight);
				g.setColor(0xffffff);
				g.fillRect(x, y + 1, sw, thumbHeight - 2);
			} else {
				g.drawRGB(scrollThumbPixels, 0, sw, x, y, sw, thumbHeight, true);
			}
			widthMod = SCROLLBAR_WIDTH;
		}
		
		if (cacheItems) {
			int ix = cx + this.bounds.x;
			// The cache holds every row, so it is shifted up by topIndex rows and the bounds clip
			// hides the rest. It was painted with no row selected, so this path draws no
			// highlight.
			int iy2 = cy + this.bounds.y - topIndex * rowHeight;
			g.drawImage(cacheImage, ix, iy2, 0);
		} else {
			int ix = cx + this.bounds.x;
			int top = cy + this.bounds.y;
			ClipSaver cs2 = new ClipSaver(g);
			// Runs to topIndex + visibleCount inclusive, so the partly visible row below the last
			// full one is drawn too and cut off by the clip.
			for (int i = topIndex; i < size() && i <= topIndex + visibleCount; i++) {
				item = getItem(i);
				selected = selectedIndex == i;
				cs2.saveClip(g);
				// Each row is clipped to both the list and its own row, so an item cannot paint
				// over its neighbours.
				g.clipRect(ix, top, bounds.width, bounds.height);
				g.clipRect(ix, iy, bounds.width, rowHeight);
				if (selected) {
					if (selectionPixels != null) {
						g.drawRGB(selectionPixels, 0, bounds.width - 2 - widthMod,
								ix + 1, iy, bounds.width - 2 - widthMod,
								rowHeight, true);
					} else {
						g.setColor(0xffffff);
						g.fillRect(ix + 1, iy, bounds.width - 2 - widthMod,
								rowHeight);
					}
				}
				item.paintItem(g, ix + 1, iy, bounds.width - 2 - widthMod,
						rowHeight, columnWidths, selected);
				iy += rowHeight;
				cs2.restoreClip();
			}
		}
		
		if (buffered) {
			// Cleared only after a full paint into the buffer, so later frames reuse it until
			// something sets dirty again.
			dirty = false;
			g2.drawImage(buffer, bounds.x, bounds.y, 0);
		}
		
		clipSaver.restoreClip();
	}
	
	private void reallocateBuffers() {
		// Collects garbage first, so released images can be reclaimed before new ones are
		// allocated.
		System.gc();
		
		if (cacheItems) {
			// The cache leaves out the scrollbar column when one will show. It is as tall as the
			// whole list, not just the view.
			int scrollMod = size() - visibleCount > 0 ? SCROLLBAR_WIDTH : 0;
			int width = bounds.width - scrollMod;
			int height = measureHeight();
			/* Keep old cacheImage if possible */
			if (cacheImage == null || width != cacheImage.getWidth() ||
					height != cacheImage.getHeight()) {
				cacheImage = Image.createImage(width, height);
				Graphics g = cacheImage.getGraphics();
				g.setColor(color);
				g.fillRect(0, 0, width, height);
				int ix = 0, iy = 1;
				// Rows start at y = 1 under the top border, matching the row positions in
				// doPaintContent.
				for (int i = 0, sz = size(); i < sz; i++) {
					getItem(i).paintItem(g, ix + 1, iy,
							bounds.width - 2 - scrollMod,
							rowHeight, columnWidths, false);
					iy += rowHeight;
				}
			}
		} else {
			cacheImage = null;
			System.gc();
		}
		
		if (buffered) {
			// Recreated only on a size change. The fill gives the first frame a defined
			// background.
			if (buffer == null ||
					bounds.width != buffer.getWidth() ||
					bounds.height != buffer.getHeight()) {
				buffer = Image.createImage(bounds.width, bounds.height);
				bufferGraphics = buffer.getGraphics();
				bufferGraphics.setColor(color);
				bufferGraphics.fillRect(0, 0, bounds.width, bounds.height);
			}
		} else {
			buffer = null;
			bufferGraphics = null;
			System.gc();
		}
		if ((color & 0xff000000) != 0xff000000) {
			// Rebuilt only when the pixel count changes, which is why setBackgroundColor sets it
			// to null first.
			if (backgroundPixels == null ||
					bounds.width * bounds.height != backgroundPixels.length) {
				backgroundPixels = ShadowFactory.createShadow(bounds.width, bounds.height, color);
			}
		} else {
			backgroundPixels = null;
		}
		
		updateScrollBuffers();
	}
	
	/** Update scroll bar and related buffers */
	private void updateScrollBuffers() {
		
		/* Skip all buffers if the background alpha is fully opaque */
		if (backgroundColor == 0xff000000) {
			/* No selection */
			selectionPixels = null;
			/* No scroll track/thumb */
			scrollTrackPixels = null;
			scrollThumbPixels = null;
			return;
		}
		
		boolean scroll;
		// Uses the same h, sh and thumb formula as doPaintContent, so each array length equals the
		// width times height passed to drawRGB there.
		int h = bounds.height - 2;
		int sh = size() - visibleCount;
		if (sh > 0 && bounds.height > 0) {
			if (scrollTrackPixels == null ||
					(SCROLLBAR_WIDTH - 1) * (h) != scrollTrackPixels.length) {
				// The track glow keeps the menu alpha and takes 0x7f7f7f as its RGB.
				scrollTrackPixels = ShadowFactory.createGlow(SCROLLBAR_WIDTH - 1,
						h, backgroundColor | (0x7f7f7f7f & 0xffffff));
			}
			int size = visibleCount * (h) / size();
			if (size < 6) size = 6;
			if (scrollThumbPixels == null ||
					(SCROLLBAR_WIDTH - 1) * size != scrollThumbPixels.length) {
				scrollThumbPixels = ShadowFactory.createGlow(SCROLLBAR_WIDTH - 1, size,
						backgroundColor | 0xffffff);
			}
			scroll = true;
		} else scroll = false;
		
		// A list that cannot select never needs selection pixels.
		if (!selectable) return;
		
		int scrollMod = scroll ? SCROLLBAR_WIDTH : 0;
		int w = bounds.width - scrollMod - 2;
		if (w > 0) {
			// The width matches bounds.width - 2 - widthMod, which is used when painting the
			// selected row.
			if (selectionPixels == null || w * rowHeight != selectionPixels.length) {
				selectionPixels = ShadowFactory.createGlow(w, rowHeight,
						backgroundColor | 0xffffff);
			}
		}
	}
	
	/** Reposition item if needed */
	protected void ensureVisible(int pos) {
		// Scrolls by the least amount needed. For example, topIndex 0, visibleCount 4 and pos 6
		// give down = 6 - 3 = 3, so topIndex becomes 3.
		if (topIndex > pos) {
			topIndex = pos;
		} else {
			int down = pos - (topIndex + visibleCount - 1);
			if (down > 0) {
				topIndex += down;
			}
		}
	}
	
	protected void moveDown() {
		int maxTopPos = size() - visibleCount;
		
		if (selectable) {
			/* Select the next focusable item within view */
			for (int i = selectedIndex + 1; i <= topIndex + visibleCount && i < size(); i++) {
				if (getItem(i).isFocused()) {
					selectedIndex = i;
					ensureVisible(selectedIndex);
					return;
				}
			}
		}
		
		/* If inc top is possible */
		if (topIndex < maxTopPos) {
			// With no selectable item in reach, the view scrolls one row and the selection stays
			// put.
			topIndex++;
		} else if (wrap) {
			topIndex = 0;
			/* Wrap selection to top */
			if (selectable) {
				for (int i = 0; i < visibleCount && i < size(); i++) {
					if (getItem(i).isFocused()) {
						selectedIndex = i;
						return;
					}
				}
			}
		}
	}
	
	protected void moveUp() {
		
		if (selectable) {
			/* Select the previous focusable item within view */
			for (int i = selectedIndex - 1; i >= topIndex - 1 && i >= 0; i--) {
				if (getItem(i).isFocused()) {
					selectedIndex = i;
					ensureVisible(selectedIndex);
					return;
				}
			}
		}
		
		/* If dec top is possible */
		if (topIndex > 0) {
			topIndex--;
		} else if (wrap) {
			// Wraps to the last page: 10 items with 4 visible give topIndex 6, while lists shorter
			// than the view stay at 0.
			int maxTopPos = size() - visibleCount;
			if (maxTopPos < 0) topIndex = 0;
			else topIndex = maxTopPos;
			if (selectable) {
				for (int i = size() - 1; i >= topIndex; i--) {
					if (getItem(i).isFocused()) {
						selectedIndex = i;
						return;
					}
				}
			}
		}
	}
	
	protected void handleKeyAction(KeyRepeatTask task) {
		boolean needRepaint = false;
		lock.acquireWrite();
		try {
			/* Check item first */
			boolean itemConsumed = false;
			// The selected item sees the key first; if it sets consumed, the list does not move.
			if (selectedIndex >= 0) {
				Item item = getItem(selectedIndex);
				item.onEvent(task);
				if (task.consumed) {
					itemConsumed = true;
					needRepaint = true;
				}
			}
			if (!itemConsumed) switch (task.action) {
			case KEY_UP:
				moveUp();
				// Up and down always count as handled and repeat while held.
				task.consumed = true;
				task.repeatable = true;
				needRepaint = true;
				break;
			case KEY_DOWN:
				moveDown();
				task.consumed = true;
				task.repeatable = true;
				needRepaint = true;
				break;
			}
			// An unconsumed key leaves dirty as it was, so a change still waiting for its paint is
			// kept.
			dirty = dirty || needRepaint;
		} finally {
			lock.release();
		}
		if (needRepaint) requestRepaint();
	}
	
	public void onKeyPressed(int keyCode) {
		int action = canvas.getGameAction(keyCode);
		// Each press replaces the held task, so any earlier repeating task cancels itself on its
		// next run.
		repeatTask = new KeyRepeatTask(this, action);
		KeyRepeatTask task = repeatTask;
		if (task != null) {
			handleKeyAction(task);
		}
		// Scheduled only if the press asked to repeat and no release or new press replaced the
		// task meanwhile. The first repeat comes after 600 ms, then every 200 ms.
		if (repeatTask == task && task.repeatable) {
			theme.timer.schedule(task, 600, 200);
		}
	}
	
	public void onKeyReleased(int keyCode) {
		// Dropping the reference stops repetition, because the timer task cancels itself when it
		// next runs.
		repeatTask = null;
	}
	
	public void onHide() {
		repeatTask = null;
	}
	
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (!b) repeatTask = null;
	}

	protected void focusFirst() {
		lock.acquireWrite();
		try {
			// Clears the selection and any held key before searching, so a non-selectable list
			// ends with selectedIndex -1.
			selectedIndex = -1;
			repeatTask = null;
			if (!selectable) return;
			for (int i = 0; i < size(); i++) {
				if (getItem(i).isFocused()) {
					selectedIndex = i;
					ensureVisible(selectedIndex);
					return;
				}
			}
		} finally {
			lock.release();
		}
	}
	
	/**
	 * Timer task carrying one key press. The same object goes to the item and the list on the
	 * first press and on every repeat.
	 */
	public static class KeyRepeatTask extends TimerTask {
		
		private final ItemList owner;
		
		/** Game key action */
		public final int action;
		
		/** Whether this key press has been handled */
		public boolean consumed;
		
		/** Whether the key action should repeat when held */
		public boolean repeatable;
		
		/** How many times the event has been repeated */
		public int repeatCount;
		
		public KeyRepeatTask(ItemList owner, int action) {
			this.owner = owner;
			this.action = action;
			consumed = false;
			repeatable = false;
			repeatCount = 0;
		}
		
		public void run() {
			/* Make sure another key hasn't been pressed */
			if (this != owner.repeatTask) {
				cancel();
				return;
			}
			// Reset so that handleKeyAction handles each repeat afresh.
			consumed = false;
			repeatCount++;
			owner.handleKeyAction(this);
		}
		
	}
	
}
