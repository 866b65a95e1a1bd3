/*
 * Statistics screen for the computer levels: a level chooser over 1 to 8 and read-only rows for
 * the computer value, the player rating, and the wins, losses and draws of the chosen level. Key
 * actions that move the chooser reload the rows from the rating system. Reset opens a dialog, and
 * confirming it clears that level's stats under the controller's write lock, reloads the rows and
 * closes the form. Every command except the reset prompt ends in controller.commandAction, with
 * reset and back turned into doneCommand.
 */
package com.obvora.chess;

import com.obvora.ui.util.Lock;
import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.ChoiceItem;
import com.obvora.ui.form.ItemList;
import com.obvora.ui.form.LabelRowItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class LevelForm extends ItemList implements CommandListener {

    /**
     * Static and reassigned by each constructor, and commandAction compares by identity against
     * the commands of the latest form built.
     */
    public static Command resetPromptCommand;
    public static Command resetCommand;
    public static Command backCommand;
    public static Command doneCommand;
    private final ChoiceItem levelChoice;
    private final LabelRowItem computerRow;
    private final LabelRowItem playerRow;
    private final LabelRowItem winsRow;
    private final LabelRowItem lossesRow;
    private final LabelRowItem drawsRow;
    private final ChessController controller;
    /**
     * Stays 0 in the shown code, so the rows read stats indices 0 to 3 directly.
     */
    private int offset;
    /**
     * Zero-based level index: a settings difficulty of 3 becomes 2, which selects the label "3".
     */
    private int selectedLevel;

    public LevelForm(WidgetCanvas canvas, ChessController controller) {
        super(canvas, controller.uiContext, 2, true);
        this.offset = 0;
        this.controller = controller;
        LocalizedStrings strings = theme.strings;
        // resetPromptCommand and resetCommand share a label but are separate objects.
        // commandAction tells them apart by identity.
        resetPromptCommand = new Command(strings.restart(), Command.OK, 1);
        resetCommand = new Command(strings.restart(), Command.OK, 1);
        backCommand = new Command(strings.cancel(), Command.CANCEL, 1);
        doneCommand = new Command(strings.close(), Command.CANCEL, 1);
        setTitle(theme.strings.statistics());
        setWrap(false);
        selectedLevel = this.controller.getSettings().difficulty - 1;
		String[] levels = {
			"1", "2", "3", "4", "5", "6", "7", "8"
		};
        levelChoice = new ChoiceItem(this, strings.levelLabel(), levels);
        levelChoice.setShowArrows(true);
        computerRow = new LabelRowItem(this, 2);
        computerRow.labels[0] = strings.computer();
        computerRow.setPalette(theme.focusPalette);
        computerRow.setFocused(false);
        playerRow = new LabelRowItem(this, 2);
        playerRow.labels[0] = strings.players();
        playerRow.setPalette(theme.focusPalette);
        playerRow.setFocused(false);
        winsRow = new LabelRowItem(this, 2);
        winsRow.labels[0] = strings.wins();
        winsRow.setPalette(theme.focusPalette);
        winsRow.setFocused(false);
        lossesRow = new LabelRowItem(this, 2);
        lossesRow.labels[0] = strings.losses();
        lossesRow.setPalette(theme.focusPalette);
        lossesRow.setFocused(false);
        drawsRow = new LabelRowItem(this, 2);
        drawsRow.labels[0] = strings.draws();
        drawsRow.setPalette(theme.focusPalette);
        drawsRow.setFocused(false);
        refreshValues(false);
        addItem(levelChoice);
        addItem(computerRow);
        addItem(playerRow);
        addItem(winsRow);
        addItem(lossesRow);
        addItem(drawsRow);
        addCommand(doneCommand);
        addCommand(resetPromptCommand);
        setCommandListener(this);
    }

    private void refreshValues(boolean refresh) {
        Lock lock = controller.getLock();
        // The stats array is fetched before locking, and only the label writes happen under the
        // write lock. Index 3 feeds the computer row, and indices 0, 1 and 2 feed the wins, losses
        // and draws rows.
        int[] stats = controller.getRatingSystem().getStats(selectedLevel);
        lock.acquireWrite();
        try {
            levelChoice.selected = selectedLevel;
            computerRow.labels[1] = String.valueOf(stats[3 + offset]);
            playerRow.labels[1] = String.valueOf(controller.getRatingSystem().getRating());
            winsRow.labels[1] = String.valueOf(stats[0 + offset]);
            lossesRow.labels[1] = String.valueOf(stats[1 + offset]);
            drawsRow.labels[1] = String.valueOf(stats[2 + offset]);
        } finally {
            lock.release();
        }
        // The constructor passes false, as it calls this before the items are added.
        if (refresh) {
            requestRepaint();
        }
    }

    public void commandAction(Command command, Displayable current) {
        if (command == resetPromptCommand) {
            DebouncedMenu dialog = new DebouncedMenu(canvas, theme, this);
            dialog.addCommand(resetCommand);
            dialog.addCommand(backCommand);
            dialog.setText(theme.strings.resetStatsLinesOf());
            dialog.setTitle(theme.strings.statistics());
            // Returning here leaves the form open and keeps the controller out until the dialog
            // answers with resetCommand or backCommand.
            dialog.showAt(null, 0L, 0, 0);
            return;
        } else if (command == resetCommand) {
            Lock lock = controller.getLock();
            // Clearing the stats takes the write lock, as the label refresh does.
            lock.acquireWrite();
            try {
                controller.getRatingSystem().reset(selectedLevel);
            } finally {
                lock.release();
            }
            refreshValues(true);
            // After a reset the controller receives doneCommand, so the form closes as if
            // doneCommand had been chosen.
            command = doneCommand;
        } else if (command == backCommand) {
            command = doneCommand;
        }
        controller.commandAction(command, current);
    }

    protected void handleKeyAction(ItemList.KeyRepeatTask action) {
        super.handleKeyAction(action);
        // The base class moves the chooser first, and the rows reload only when its index differs
        // from the cached level, so other keys cost no stats lookup.
        if (levelChoice.selected != selectedLevel) {
            selectedLevel = levelChoice.selected;
            refreshValues(true);
        }
    }
}
