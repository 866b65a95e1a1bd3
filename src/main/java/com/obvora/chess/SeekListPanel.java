/*
 * Keeps the list of open seeks and a queue of incoming challenges, and draws a two-row panel under
 * the list. The panel's first row holds captions and its second shows the selected seek's values.
 * Every change this class makes to the rows, the seeks array or the queue happens under the
 * inherited write lock, which keeps rows and seeks aligned. A row's focused flag marks a seek as
 * live: addGame sets it, scheduleRemoval clears it and starts a two-second RemoveSeekTask, and
 * removeSeek only drops rows that are still unmarked, so a seek re-added during the delay
 * survives.
 */
package com.obvora.chess;

import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.BitmapFont;
import com.obvora.ui.form.ItemList;
import com.obvora.ui.form.LabelRowItem;
import com.obvora.ui.form.Rect;
import com.obvora.ui.form.UiContext;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Lists open seeks sorted by name, with a detail panel at the bottom showing the time, increment
 * and colour of the selected seek. Seeks are keyed by id, and the seeks array always stays
 * index-aligned with the list rows.
 */
public class SeekListPanel extends ItemList {
    /**
     * Shared by all instances and rebuilt by refresh, so their labels follow the current strings.
     */
    public static Command okCommand;
    public static Command cancelCommand;
    /**
     * Row colours for seeks flagged resume; they override the rated and unrated palettes.
     */
    public final int[] resumePalette = BitmapFont.makePalette(0xFF0000FF, 0xFF000000);
    public String joiningName = null;
    /**
     * One entry per list row, in the same order; each insert or removal replaces it with a new
     * array.
     */
    private GameSettings[] seeks;
    /**
     * Pending challenges, at most one per name; putChallenge fills it and dequeueSeek drains it
     * from the front.
     */
    private Vector queue;
    /**
     * Panel drawn over the bottom of the list, holding detailRow (captions) above headerRow (the
     * selected seek's values).
     */
    private ItemList headerPanel;
    private LabelRowItem detailRow;
    private LabelRowItem headerRow;
    /**
     * Reused by onSizeChanged and redraw to hold the panel bounds.
     */
    private Rect scratchRect;

    public SeekListPanel(WidgetCanvas canvas, UiContext context, CommandListener listener) {
        super(canvas, context, 2, true);
        setTitle("FICS");
        // Starts empty, so findIndex and getSelected work before any seek arrives.
        this.seeks = new GameSettings[0];
        this.queue = new Vector();
        this.scratchRect = new Rect(0, 0, 0, 0);
        this.headerPanel = new ItemList(canvas, context, 3, false);
        this.headerPanel.setBackgroundColor(0x80000000);
        this.detailRow = new LabelRowItem(this.headerPanel, 3);
        this.headerRow = new LabelRowItem(this.headerPanel, 3);
        this.headerRow.labels[0] = "";
        this.headerRow.labels[1] = "";
        this.headerRow.labels[2] = "";
        refresh();
        this.headerPanel.addItem(this.detailRow);
        this.headerPanel.addItem(this.headerRow);
        setCommandListener(listener);
    }

    /**
     * Rewrites the captions and commands from theme.strings and sizes the panel's columns against
     * two-digit placeholder values. It then restores the real values through updateHeader.
     */
    public void refresh() {
        lock.acquireWrite();

        try {
            LocalizedStrings strings = theme.strings;
            // Placeholder text so the columns are measured wide enough.
            this.headerRow.labels[0] = "88" + strings.minuteUnit() + " ";
            this.headerRow.labels[1] = "88" + strings.secondUnit() + " ";
            this.detailRow.labels[0] = strings.time() + " ";
            this.detailRow.labels[1] = strings.surcharge() + " ";
            this.detailRow.labels[2] = strings.color();

            for (int i = 0; i < this.headerRow.labels.length; i++) {
                this.headerPanel.setColumnWidth(i, this.headerPanel.measureColumn(i));
            }

            updateHeader();
            // The old commands are removed before the static fields are replaced; otherwise they
            // would stay attached next to the new ones.
            removeCommand(okCommand);
            removeCommand(cancelCommand);
            okCommand = new Command(strings.join(), 4, 1);
            cancelCommand = new Command(strings.menu(), 3, 1);
            addCommand(okCommand);
            addCommand(cancelCommand);
        } finally {
            lock.release();
        }

        // Repaint is requested only after the lock is released.
        requestRepaint();
    }

    /**
     * Linear search by seek id that returns -1 when the id is absent; every caller here already
     * holds the lock.
     */
    private int findIndex(int id) {
        for (int i = 0; i < this.seeks.length; i++) {
            if (id == this.seeks[i].id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * True only while the seek's row is live, that is, it was added and has not since been passed
     * to scheduleRemoval.
     */
    public boolean isMarked(int id) {
        lock.acquireRead();

        try {
            int index = findIndex(id);

            if (index == -1) {
                return false;
            } else {
                return getItem(index).isFocused();
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Inserts a new seek in name order, or updates an existing seek with the same id in place. An
     * update marks the row live again, which stops a pending scheduleRemoval from deleting it.
     */
    public void addGame(GameSettings settings) {
        lock.acquireWrite();

        try {
            int index;

            if ((index = findIndex(settings.id)) == -1) {
                // Keep the list sorted by name, ignoring case.
                String name = settings.name.toLowerCase();
                int insertAt = this.seeks.length;

                // Inserts before the first name that sorts later, and equal names go after
                // existing ones. Example: alice and carol plus Bob give insertAt 1, because "bob"
                // sorts before "carol".
                for (int i = 0; i < this.seeks.length; i++) {
                    if (name.compareTo(this.seeks[i].name.toLowerCase()) < 0) {
                        insertAt = i;
                        break;
                    }
                }

                GameSettings[] newSeeks = new GameSettings[this.seeks.length + 1];
                System.arraycopy(this.seeks, 0, newSeeks, 0, insertAt);
                LabelRowItem row = new LabelRowItem(this, 2);
                row.labels[0] = settings.name;
                // A rating of 0 is shown as "++++".
                row.labels[1] = settings.rating == 0 ? "++++" : String.valueOf(settings.rating);

                if (settings.rated) {
                    row.setPalette(theme.whitePalette);
                } else {
                    row.setPalette(theme.selectedPalette);
                }

                // The resume palette overrides the one chosen just above when resume is
                // set.
                if (settings.resume) {
                    row.setPalette(this.resumePalette);
                }

                // insertItem may shift the selection when the new row lands before it.
                int oldSelected = selectedIndex;
                insertItem(row, insertAt);
                newSeeks[insertAt] = settings;

                if (insertAt < this.seeks.length) {
                    System.arraycopy(this.seeks, insertAt, newSeeks, insertAt + 1, this.seeks.length - insertAt);
                }

                // seeks is replaced before updateHeader runs, so selectedIndex reads the entry
                // aligned with the new rows.
                this.seeks = newSeeks;

                if (oldSelected != selectedIndex) {
                    updateHeader();
                }

                // With nothing selected, the new row becomes the selection.
                if (selectedIndex == -1) {
                    selectedIndex = insertAt;
                    updateHeader();
                }

                ensureVisible(selectedIndex);
            } else {
                LabelRowItem row = (LabelRowItem) getItem(index);
                // Re-marks the row as live.
                row.setFocused(true);
                row.labels[0] = settings.name;
                row.labels[1] = settings.rating == 0 ? "++++" : String.valueOf(settings.rating);

                if (settings.rated) {
                    row.setPalette(theme.whitePalette);
                } else {
                    row.setPalette(theme.selectedPalette);
                }

                if (settings.resume) {
                    row.setPalette(this.resumePalette);
                }

                this.seeks[index] = settings;
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Removes the row and seek with this id only when the row is unmarked; a missing id or a live
     * row leaves everything unchanged.
     */
    public void removeSeek(int id) {
        boolean removed = false;
        lock.acquireWrite();

        try {
            int index;

            if ((index = findIndex(id)) > -1 && !getItem(index).isFocused()) {
                int oldSelected = selectedIndex;

                // Keeps the same seek selected when a row at or above it goes. Example: with row 3
                // selected, removing row 1 gives 2, and removing row 3 itself selects row 2.
                // Removing row 0 while it is selected gives -1, and focusFirst then picks the
                // selection.
                if (index <= oldSelected) {
                    oldSelected--;
                }

                // Row and seek drop the same index under one lock, so they stay aligned.
                removeItem(index);
                GameSettings[] newSeeks = new GameSettings[this.seeks.length - 1];
                System.arraycopy(this.seeks, 0, newSeeks, 0, index);

                if (index < this.seeks.length - 1) {
                    System.arraycopy(this.seeks, index + 1, newSeeks, index, this.seeks.length - 1 - index);
                }

                this.seeks = newSeeks;

                if (oldSelected >= 0) {
                    selectedIndex = oldSelected;
                    ensureVisible(selectedIndex);
                } else {
                    focusFirst();
                }

                updateHeader();
                removed = true;
            }
        } finally {
            lock.release();
        }

        // Repaints only when something changed, outside the lock.
        if (removed) {
            requestRepaint();
        }
    }

    /**
     * Also empties the challenge queue.
     */
    public void clear() {
        lock.acquireWrite();

        try {
            super.clear();
            this.seeks = new GameSettings[0];
            this.queue.removeAllElements();
        } finally {
            lock.release();
        }
    }

    /**
     * Returns null when no row is selected.
     */
    public GameSettings getSelected() {
        lock.acquireRead();

        try {
            if (selectedIndex == -1) {
                return null;
            }

            return this.seeks[selectedIndex];
        } finally {
            lock.release();
        }
    }

    /**
     * Drops queued challenges with the same name, then queues this one at the end or, when
     * addAtEnd is false, at the front so it is dequeued next.
     */
    public void putChallenge(GameSettings settings, boolean addAtEnd) {
        lock.acquireWrite();

        try {
            Enumeration elements = this.queue.elements();

            while (elements.hasMoreElements()) {
                GameSettings existing = (GameSettings) elements.nextElement();

                if (existing.name.equals(settings.name)) {
                    this.queue.removeElement(existing);
                }
            }

            if (addAtEnd) {
                this.queue.addElement(settings);
            } else {
                this.queue.insertElementAt(settings, 0);
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Returns the front of the queue, or null when the queue is empty.
     */
    public GameSettings dequeueSeek() {
        lock.acquireWrite();

        try {
            if (this.queue.size() == 0) {
                return null;
            } else {
                GameSettings result = (GameSettings) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
                return result;
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Lays out the list and the bottom panel for the current size. It keeps the existing selection
     * visible, or focuses the first row when none is selected.
     */
    public void onSizeChanged(int width, int height) {
        int headerWidth = getWidth() - 2;
        int headerHeight = this.headerPanel.measureHeight();

        for (int i = 0; i < this.headerRow.labels.length; i++) {
            this.headerPanel.setColumnWidth(i, this.headerPanel.measureColumn(i));
        }

        // The detail panel sits at the bottom; the list fills the space above it.
        this.headerPanel.setRowHeight(this.headerPanel.getMaxItemHeight());
        this.scratchRect.x = 1;
        // Bottom of the list area less the panel height and a 1-pixel gap; the title offset moves
        // the panel below the soft-key bar.
        this.scratchRect.y = (title == null ? 0 : WidgetCanvas.softKeyHeight) + getAvailableHeight() - (headerHeight + 1);
        this.scratchRect.width = headerWidth;
        this.scratchRect.height = headerHeight;
        this.headerPanel.setBounds(
                this.scratchRect.x,
                this.scratchRect.y,
                this.scratchRect.width,
                this.scratchRect.height);
        int totalWidth = getWidth();
        int availableHeight = getAvailableHeight() - (headerHeight + 1);
        // The rating column is as wide as four digits.
        int timeColumnWidth = theme.font.stringWidth("9999");
        // The name column takes what remains after padding, the rating column and 11 more pixels.
        // Example: width 240, padding 2 and rating column 28 give 240 - 4 - 28 - 4 - 7 = 197.
        setColumnWidth(
                0,
                totalWidth - 2 * theme.padding - timeColumnWidth - 4 - 7);
        setColumnWidth(1, timeColumnWidth);
        setRowHeight(theme.font.getHeight() + 2 * theme.gap);
        // The list ends where the panel begins.
        setBounds(0, title == null ? 0 : WidgetCanvas.softKeyHeight, totalWidth, availableHeight);
        setBuffered(true);

        if (selectedIndex != -1) {
            ensureVisible(selectedIndex);
        } else {
            focusFirst();
        }

        updateHeader();
        dirty = true;
    }

    /**
     * Same layout as onSizeChanged, but it always moves focus to the first row and makes this
     * panel the canvas's current widget.
     */
    public void redraw() {
        int headerWidth = getWidth() - 2;
        int headerHeight = this.headerPanel.measureHeight();

        for (int i = 0; i < this.headerRow.labels.length; i++) {
            this.headerPanel.setColumnWidth(i, this.headerPanel.measureColumn(i));
        }

        this.headerPanel.setRowHeight(this.headerPanel.getMaxItemHeight());
        this.scratchRect.x = 1;
        this.scratchRect.y = (title == null ? 0 : WidgetCanvas.softKeyHeight) + getAvailableHeight() - (headerHeight + 1);
        this.scratchRect.width = headerWidth;
        this.scratchRect.height = headerHeight;
        this.headerPanel.setBounds(
                this.scratchRect.x,
                this.scratchRect.y,
                this.scratchRect.width,
                this.scratchRect.height);
        int totalWidth = getWidth();
        int availableHeight = getAvailableHeight() - (headerHeight + 1);
        int timeColumnWidth = theme.font.stringWidth("9999");
        setColumnWidth(
                0,
                totalWidth - 2 * theme.padding - timeColumnWidth - 4 - 7);
        setColumnWidth(1, timeColumnWidth);
        setRowHeight(theme.font.getHeight() + 2 * theme.gap);
        setBounds(0, title == null ? 0 : WidgetCanvas.softKeyHeight, totalWidth, availableHeight);
        setBuffered(true);
        focusFirst();
        updateHeader();
        canvas.setCurrentWidget(this);
    }

    /**
     * Clears the full canvas height in the background colour, paints the rows, then paints the
     * panel so it stays on top of them.
     */
    public void paintContent(Graphics graphics) {
        int canvasWidth = getWidth();
        int canvasHeight = canvas.getHeight();
        graphics.setColor(color);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        super.paintContent(graphics);
        this.headerPanel.paintContent(graphics);
    }

    /**
     * Updates the panel and repaints only when a key actually moved the selection.
     */
    protected void handleKeyAction(ItemList.KeyRepeatTask task) {
        int previousSelected = selectedIndex;
        super.handleKeyAction(task);

        if (previousSelected != selectedIndex) {
            updateHeader();
            requestRepaint();
        }
    }

    /**
     * Fills headerRow from the selected seek, or blanks all three values when nothing is selected.
     */
    private void updateHeader() {
        LocalizedStrings strings = theme.strings;
        lock.acquireWrite();

        try {
            if (selectedIndex == -1) {
                this.headerRow.labels[0] = "";
                this.headerRow.labels[1] = "";
                this.headerRow.labels[2] = "";
            } else {
                GameSettings seek = this.seeks[selectedIndex];
                this.headerRow.labels[0] = String.valueOf(seek.timeMinutes) + strings.minuteUnit();
                this.headerRow.labels[1] = String.valueOf(seek.incrementSeconds) + strings.secondUnit();
                // color 0 means automatic colour, 1 white, otherwise black.
                this.headerRow.labels[2] =
                        seek.color == 0 ? strings.auto() : (seek.color == 1 ? strings.white() : strings.black());
            }
        } finally {
            lock.release();
        }
    }

    /**
     * A row is removed only if addGame has not marked it again within the 2000 ms delay.
     */
    public void scheduleRemoval(int id) {
        lock.acquireWrite();

        try {
            int index;

            // Grey the row out and drop it after two seconds unless it is added again meanwhile.
            if ((index = findIndex(id)) > -1) {
                // The task gets the id rather than the index, because rows may shift before it
                // runs.
                RemoveSeekTask task = new RemoveSeekTask(this, id);
                ((LabelRowItem) getItem(index)).setPalette(null);
                getItem(index).setFocused(false);
                theme.timer.schedule(task, 2000L);
                dirty = true;
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Marks the panel for redraw and asks for a repaint without changing any data.
     */
    public void updateList() {
        dirty = true;
        requestRepaint();
    }

    private static class RemoveSeekTask extends TimerTask {
        /**
         * Holds the seek key (id), not a row index.
         */
        int index;
        private final SeekListPanel menu;

        public RemoveSeekTask(SeekListPanel menu, int index) {
            this.menu = menu;
            this.index = index;
        }

        /**
         * Goes through removeSeek, so the row is dropped only if it is still unmarked at that
         * time.
         */
        public void run() {
            menu.removeSeek(this.index);
        }
    }
}
