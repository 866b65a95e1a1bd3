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

    public static Command infoCommand;
    public static Command resetCommand;
    public static Command backCommand;
    public static Command doneCommand;
    private final ChoiceItem levelChoice;
    private final LabelRowItem firstStat;
    private final LabelRowItem secondStat;
    private final LabelRowItem thirdStat;
    private final LabelRowItem fourthStat;
    private final LabelRowItem fifthStat;
    private final ChessController controller;
    private int offset;
    private int selectedLevel;

    public LevelForm(WidgetCanvas canvas, ChessController controller) {
        super(canvas, controller.uiContext, 2, true);
        this.offset = 0;
        this.controller = controller;
        LocalizedStrings strings = theme.strings;
        // infoCommand and resetCommand share a label but are separate objects. commandAction tells
        // them apart by identity.
        infoCommand = new Command(strings.restart(), Command.OK, 1);
        resetCommand = new Command(strings.restart(), Command.OK, 1);
        backCommand = new Command(strings.cancel(), Command.CANCEL, 1);
        doneCommand = new Command(strings.close(), Command.CANCEL, 1);
        setTitle(theme.strings.statistics());
        setWrap(false);
        // Difficulty runs from 1 to 8 and is stored 1-based, while the choice index is 0-based.
        // For example, difficulty 3 selects index 2.
        selectedLevel = this.controller.getSettings().difficulty - 1;
		String[] levels = {
			"1", "2", "3", "4", "5", "6", "7", "8"
		};
        levelChoice = new ChoiceItem(this, strings.levelLabel(), levels);
        levelChoice.setShowArrows(true);
        firstStat = new LabelRowItem(this, 2);
        firstStat.labels[0] = strings.computer();
        firstStat.setPalette(theme.focusPalette);
        firstStat.setFocused(false);
        secondStat = new LabelRowItem(this, 2);
        secondStat.labels[0] = strings.players();
        secondStat.setPalette(theme.focusPalette);
        secondStat.setFocused(false);
        thirdStat = new LabelRowItem(this, 2);
        thirdStat.labels[0] = strings.wins();
        thirdStat.setPalette(theme.focusPalette);
        thirdStat.setFocused(false);
        fourthStat = new LabelRowItem(this, 2);
        fourthStat.labels[0] = strings.losses();
        fourthStat.setPalette(theme.focusPalette);
        fourthStat.setFocused(false);
        fifthStat = new LabelRowItem(this, 2);
        fifthStat.labels[0] = strings.draws();
        fifthStat.setPalette(theme.focusPalette);
        fifthStat.setFocused(false);
        refreshValues(false);
        addItem(levelChoice);
        addItem(firstStat);
        addItem(secondStat);
        addItem(thirdStat);
        addItem(fourthStat);
        addItem(fifthStat);
        addCommand(doneCommand);
        addCommand(infoCommand);
        setCommandListener(this);
    }

    /**
     * The stats are fetched before the lock is taken. Only the label updates are guarded.
     */
    private void refreshValues(boolean refresh) {
        Lock lock = controller.getLock();
        int[] stats = controller.getRatingSystem().getStats(selectedLevel);
        lock.acquireWrite();
        try {
            levelChoice.selected = selectedLevel;
            // The index layout of the stats array appears to be wins, losses, draws, then a fourth
            // count. Each index is shifted by offset, which is always 0 in this code.
            firstStat.labels[1] = String.valueOf(stats[3 + offset]);
            secondStat.labels[1] = String.valueOf(controller.getRatingSystem().getRating());
            thirdStat.labels[1] = String.valueOf(stats[0 + offset]);
            fourthStat.labels[1] = String.valueOf(stats[1 + offset]);
            fifthStat.labels[1] = String.valueOf(stats[2 + offset]);
        } finally {
            lock.release();
        }
        if (refresh) {
            requestRepaint();
        }
    }

    public void commandAction(Command command, Displayable current) {
        if (command == infoCommand) {
            // Reset asks for confirmation first. The dialog's reset or back command returns to
            // this listener.
            DebouncedMenu dialog = new DebouncedMenu(canvas, theme, this);
            dialog.addCommand(resetCommand);
            dialog.addCommand(backCommand);
            dialog.setText(theme.strings.resetStatsLinesOf());
            dialog.setTitle(theme.strings.statistics());
            dialog.showAt(null, 0L, 0, 0);
            return;
        } else if (command == resetCommand) {
            Lock lock = controller.getLock();
            // Clearing the stats takes the exclusive lock, while the label refresh uses the plain
            // acquire.
            lock.acquireWrite();
            try {
                controller.getRatingSystem().reset(selectedLevel);
            } finally {
                lock.release();
            }
            // After the reset, the refresh runs with the lock already released, and the command is
            // then treated as done.
            refreshValues(true);
            command = doneCommand;
        } else if (command == backCommand) {
            command = doneCommand;
        }
        controller.commandAction(command, current);
    }

    protected void handleKeyAction(ItemList.KeyRepeatTask action) {
        super.handleKeyAction(action);
        // Stats reload only when a key action actually changes the selected level, so other key
        // presses cause no reload.
        if (levelChoice.selected != selectedLevel) {
            selectedLevel = levelChoice.selected;
            refreshValues(true);
        }
    }
}
