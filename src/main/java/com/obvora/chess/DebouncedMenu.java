/*
 * Shows a centred list of text items that sends one pending command, either when the user presses
 * game action 8 or automatically once a timeout passes, and ignores selections for the first 300
 * ms after showing. showMenu stores the command and timeout and lays the list out, then onShow
 * starts a DebounceTask that blocks selection until it runs. The key handler, commandAction and
 * the timer tasks share fired and pendingTask under the menu's monitor. A task that is no longer
 * pendingTask does nothing, so a selection cancels a scheduled automatic send.
 */
package com.obvora.chess;

import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.ItemList;
import com.obvora.ui.form.TextItem;
import com.obvora.ui.form.TextMenu;
import com.obvora.ui.form.UiContext;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class DebouncedMenu extends ItemList
        implements CommandListener {
    /**
     * Length of the blocking period after onShow. It is also subtracted from timeoutMillis, so the
     * total delay before an automatic send equals the timeout.
     */
    public static final int DEBOUNCE_MILLIS = 300;
    private final CommandListener listener;
    /**
     * Total time from onShow until the pending command is sent automatically; 0 or less means it
     * is never sent automatically.
     */
    private long timeoutMillis;
    private Command pendingCommand;
    /**
     * Alignment given to each TextItem that setText creates; changing it affects only items added
     * afterwards.
     */
    private int itemStyle;
    /**
     * Set once the pending command has been sent or claimed, so a later key press does not send it
     * again; onShow clears it.
     */
    private boolean fired;
    /**
     * The task currently in charge; a running task that no longer matches this reference returns
     * at once.
     */
    private DebounceTask pendingTask;

    public DebouncedMenu(WidgetCanvas canvas, UiContext context, CommandListener commandListener) {
        super(canvas, context, 1, false);
        this.listener = commandListener;
        this.pendingCommand = null;
        this.timeoutMillis = 0L;
        this.itemStyle = 2;
        // The menu listens to itself so every command passes through the debounce check before
        // reaching listener.
        setCommandListener(this);
    }

    public void setItemStyle(int alignment) {
        this.itemStyle = alignment;
    }

    /**
     * Appends one TextItem per label, in order, after any items already present.
     */
    public void setText(String[] labels) {
        for (int i = 0; i < labels.length; i++) {
            TextItem textItem = new TextItem(this, labels[i], theme.font);
            textItem.setAlignment(this.itemStyle);
            addItem(textItem);
        }
    }

    /**
     * Wraps text to the list width less 7 pixels and adds each resulting line as its own item.
     */
    public void addText(String text) {
        setText(TextMenu.wrapText(text, theme.font, getWidth() - 7));
    }

    public void showAt(Command command, long timeoutMs, int posX, int posY) {
        showMenu(command, timeoutMs, posX, posY, 1);
    }

    /**
     * Must run before the menu is shown, because onShow and the tasks read the pendingCommand and
     * timeoutMillis stored here.
     */
    public void showMenu(Command command, long timeoutMs, int posX, int posY, int position) {
        this.pendingCommand = command;
        this.timeoutMillis = timeoutMs;
        offset.x = posX;
        offset.y = posY;

        int width = measureWidth();
        int height = measureHeight();

        // Shrink to a whole number of rows when the list does not fit.
        if (height > getAvailableHeight()) {
            int bottomMargin = 2;
            int rowHeight = getMaxItemHeight();
            // Example: available height 90 and row height 14 give (90 - 2) / 14 = 6 rows, and 6 *
            // 14 + 2 = 86 pixels.
            height = (getAvailableHeight() - bottomMargin) / rowHeight * rowHeight + bottomMargin;
        }

        // Centres the list in the widget width, then shifts it by posX.
        int adjustedX = (getWidth() - width) / 2 + posX;

        int adjustedY;

        // Layout mode 1 centres on the full canvas height; otherwise the list is centred in the
        // available height and moved below the soft-key bar when a title is shown.
        if (canvas.layoutMode == 1) {
            adjustedY = (canvas.getHeight() - height) / 2 + posY;
        } else {
            adjustedY = (getAvailableHeight() - height) / 2 + posY + (title == null ? 0 : WidgetCanvas.softKeyHeight);
        }

        setColumnWidth(0, measureColumn(0));
        setRowHeight(getMaxItemHeight());
        setBounds(adjustedX, adjustedY, width, height);
        focusFirst();
        canvas.setWidgetAt(this, position);
    }

    public void onShow() {
        // Ignore selections until the debounce delay has passed.
        this.pendingTask = new DebounceTask(this, true);
        theme.timer.schedule(this.pendingTask, DEBOUNCE_MILLIS);
        // Clearing fired lets the key path send the command once the debounce task has run.
        this.fired = false;
    }

    public void onKeyPressed(int keyCode) {
        int action = canvas.getGameAction(keyCode);

        // Only game action 8 selects; other keys go to the list's own navigation.
        if (action == 8) {
            synchronized (this) {
                if (this.pendingTask != null && this.pendingTask.waiting) {
                    return;
                }

                if (this.fired) {
                    return;
                }

                // Claiming the command and dropping pendingTask under the lock makes any later
                // timeout task see that it was replaced, so it sends nothing.
                this.fired = true;
                this.pendingTask = null;
            }

            if (this.pendingCommand != null) {
                // The listener receives the canvas, not this menu, as the displayable.
                this.listener.commandAction(this.pendingCommand, canvas);
            }

            return;
        } else {
            super.onKeyPressed(keyCode);
        }
    }

    /**
     * Outside the debounce period, marks the menu fired, cancels any scheduled automatic send and
     * forwards the command. Unlike the key path, it does not check fired.
     */
    public void commandAction(Command command, Displayable displayable) {
        synchronized (this) {
            if (this.pendingTask != null && this.pendingTask.waiting) {
                return;
            }

            this.fired = true;
            this.pendingTask = null;
        }

        this.listener.commandAction(command, canvas);
    }

    /**
     * The first instance (waiting true) ends the debounce period. If time remains, it schedules a
     * second instance (waiting false) for the rest, and that instance sends the command.
     */
    private static class DebounceTask extends TimerTask {
        private final DebouncedMenu menu;
        public boolean waiting;

        public DebounceTask(DebouncedMenu menu, boolean waiting) {
            this.menu = menu;
            this.waiting = waiting;
        }

        public void run() {
            // Example: a 1000 ms timeout leaves 700 ms to wait after the debounce; 200 ms gives
            // -100, so the command goes out now; 0 gives -300, and nothing is sent.
            long remaining = this.menu.timeoutMillis - DEBOUNCE_MILLIS;

            synchronized (this.menu) {
                // A selection or a newer showing has replaced this task, so it must not act.
                if (this != menu.pendingTask) {
                    return;
                }

                // The task that sends the command marks it fired, so a key press does not send it
                // again.
                if (!this.waiting || remaining <= 0L && this.menu.timeoutMillis > 0L) {
                    this.menu.fired = true;
                }

                this.menu.pendingTask = null;

                // After the debounce delay, wait out the rest of the timeout and then fire the
                // pending command. The next task is stored under the lock, so a selection made
                // meanwhile cancels it.
                if (this.waiting && remaining > 0L) {
                    this.menu.pendingTask = new DebounceTask(this.menu, false);
                    this.menu.theme.timer.schedule(this.menu.pendingTask, remaining);
                    return;
                }
            }

            // Runs outside the lock, so the listener does not hold the menu's monitor.
            if (this.menu.pendingCommand != null && this.menu.timeoutMillis > 0L) {
                this.menu.listener.commandAction(this.menu.pendingCommand, this.menu.canvas);
            }
        }
    }
}
