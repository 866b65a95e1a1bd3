/*
 * Options screen that loads the current Settings into choice, number and text items and writes
 * them back when saved. Piece set, animation, sound, volume, vibration and language are saved
 * under the shared lock on every save. Opponent, level, side, name and password are saved directly
 * only when the game state is 0. Otherwise, when not connected, a changed opponent or side first
 * opens a confirm dialog whose answer either applies them or puts the items back. Apart from
 * opening that dialog, each path ends in controller.commandAction.
 */
package com.obvora.chess;

import com.obvora.ui.util.Lock;
import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.ChoiceItem;
import com.obvora.ui.form.Item;
import com.obvora.ui.form.ItemList;
import com.obvora.ui.form.NumberItem;
import com.obvora.ui.form.TextInputItem;
import com.obvora.ui.form.TextMenu;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Form for editing the game and user options.
 */
public class OptionsForm extends ItemList implements CommandListener {

    /**
     * Static and reassigned by each constructor. commandAction tells confirm and revert apart from
     * save and cancel only by identity, since revert and cancel share a label.
     */
    public static Command saveCommand;
    public static Command cancelCommand;
    public static Command confirmCommand;
    public static Command revertCommand;
    private final ChoiceItem opponentChoice;
    private final SpinnerItem depthGauge;
    private final ChoiceItem colorChoice;
    private final ChoiceItem pieceSetChoice;
    private final ChoiceItem animateChoice;
    private final ChoiceItem soundChoice;
    private final NumberItem volumeSlider;
    private final ChoiceItem vibrationChoice;
    private final ChoiceItem languageChoice;
    private final TextInputItem nameField;
    private final TextInputItem passwordField;
    private final ChessController controller;
    private final Game game;
    private final Lock lock;

    public OptionsForm(WidgetCanvas canvas, ChessController controller, Lock lock) {
        super(canvas, controller.uiContext, 2, true);
        this.controller = controller;
        this.game = controller.gameState;
        this.lock = lock;
        LocalizedStrings strings = controller.uiContext.strings;
        saveCommand = new Command(strings.save(), Command.OK, 1);
        cancelCommand = new Command(strings.cancel(), Command.CANCEL, 1);
        // The confirm button reuses the resign label.
        confirmCommand = new Command(strings.resign(), Command.OK, 1);
        revertCommand = new Command(strings.cancel(), Command.CANCEL, 1);
        setTitle(strings.options());
		String[] opponentLabels = {
			strings.computer(), strings.twoPlayers(), strings.online()
		};
		String[] colorLabels = {
			strings.white(), strings.black()
		};
		String[] pieceSetLabels = {
			strings.defaultSet(), strings.standard()
		};
		// Index 0 is on and 1 is off, so a true setting maps to 0 and back: animate true selects
		// 0, and selection 0 saves true.
		String[] onOffLabels = {
			strings.on(), strings.off()
		};
        opponentChoice = new ChoiceItem(this, strings.game(), opponentLabels);
        depthGauge = new SpinnerItem(this, strings.level(), 1, 8, null);
        colorChoice = new ChoiceItem(this, strings.color(), colorLabels);
        pieceSetChoice = new ChoiceItem(this, strings.pieceSet(), pieceSetLabels);
        animateChoice = new ChoiceItem(this, strings.animate(), onOffLabels);
        soundChoice = new ChoiceItem(this, strings.sound(), onOffLabels);
        volumeSlider = new NumberItem(this, strings.volume(), 1, 10, null);
        vibrationChoice = new ChoiceItem(this, strings.vibration(), onOffLabels);
        languageChoice = new ChoiceItem(this, strings.language(), strings.languageNames());
        nameField = new TextInputItem(this, TextInputItem.TYPE_TEXT, strings.userLabel(), this.controller.getSettings().userName, 20, false);
        passwordField = new TextInputItem(this, TextInputItem.TYPE_PASSWORD, strings.password(), this.controller.getSettings().userPassword, 20, false);
        Settings settings = controller.getSettings();
        opponentChoice.selected = settings.opponentType;
        colorChoice.selected = settings.playerSide;
        pieceSetChoice.selected = settings.pieceSet;
        animateChoice.selected = settings.animate ? 0 : 1;
        soundChoice.selected = settings.soundEnabled ? 0 : 1;
        volumeSlider.value = settings.volume;
        vibrationChoice.selected = settings.vibrationEnabled ? 0 : 1;
        // languageIndex turns the stored code into a choice index, and on save languageCode turns
        // the index back into a code.
        languageChoice.selected = LocalizedStrings.languageIndex(settings.language);
        addItem(opponentChoice);
        addItem((Item) depthGauge);
        addItem(colorChoice);
        addItem(pieceSetChoice);
        addItem(animateChoice);
        addItem(soundChoice);
        addItem(volumeSlider);
        addItem(vibrationChoice);
        addItem(languageChoice);
        addItem(nameField);
        addItem(passwordField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    protected void focusFirst() {
        // The value equals !isConnected(), as 1 != 0 always holds. While connected, the opponent,
        // level, colour, name and password items get setFocused(false), and the rest always get
        // true before the base class picks the first item.
        boolean isNotConnected = !controller.isConnected() && 1 != 0;
        opponentChoice.setFocused(isNotConnected);
        depthGauge.setFocused(isNotConnected);
        colorChoice.setFocused(isNotConnected);
        pieceSetChoice.setFocused(true);
        animateChoice.setFocused(true);
        soundChoice.setFocused(true);
        volumeSlider.setFocused(true);
        vibrationChoice.setFocused(true);
        languageChoice.setFocused(true);
        nameField.setFocused(isNotConnected);
        passwordField.setFocused(isNotConnected);
        super.focusFirst();
    }

    public void commandAction(Command command, Displayable current) {
        if (command == saveCommand) {
            // The edited values are read before taking the lock. The lock then covers every
            // Settings write below, and the finally block releases it on the dialog's early return
            // too.
            String newName = nameField.getValue();
            String newPassword = passwordField.getValue();
            int opponentType = opponentChoice.selected;
            lock.acquireWrite();
            try {
                Settings settings = controller.getSettings();
                settings.pieceSet = pieceSetChoice.selected;
                settings.animate = animateChoice.selected == 0;
                settings.soundEnabled = soundChoice.selected == 0;
                settings.volume = volumeSlider.value;
                // The player's volume runs ten units per step on the 0..100 range, so a volume of 3
                // gives setVolume(30).
                controller.getSoundPlayer().setVolume(settings.volume * 10);
                settings.vibrationEnabled = vibrationChoice.selected == 0;
                // Only a different language code swaps uiContext.strings and rebuilds the
                // controller's commands, so saving with the same language keeps the existing
                // commands.
                String newLanguage = controller.uiContext.strings.languageCode(languageChoice.selected);
                if (!newLanguage.equals(settings.language)) {
                    settings.language = newLanguage;
                    controller.uiContext.strings = LocalizedStrings.forLanguage(settings.language);
                    controller.createCommands();
                }
                // With game state 0, the game settings and credentials are written at once and no
                // dialog appears.
                if (game.getState() == 0) {
                    settings.opponentType = opponentType;
                    settings.difficulty = depthGauge.value;
                    settings.playerSide = colorChoice.selected;
                    settings.userName = newName;
                    settings.userPassword = newPassword;
                } else if (!controller.isConnected()) {
                    settings.userName = newName;
                    settings.userPassword = newPassword;
                    // Changing these during a game needs confirmation first
                    if (settings.opponentType != opponentType || settings.playerSide != colorChoice.selected) {
                        // Text is wrapped to the canvas width minus 20 pixels in the theme font.
                        String[] lines = TextMenu.wrapText(theme.strings.optionsChangedText(), theme.font, canvas.getWidth() - 20);
                        DebouncedMenu dialog = new DebouncedMenu(canvas, theme, this);
                        dialog.addCommand(confirmCommand);
                        dialog.addCommand(revertCommand);
                        dialog.setText(lines);
                        dialog.setTitle(theme.strings.options());
                        dialog.showAt(null, 0L, 0, 0);
                        // Returning skips controller.commandAction, so the form stays until
                        // confirmCommand or revertCommand arrives, and the level, opponent and
                        // side stay unsaved until then.
                        return;
                    }
                }
            } finally {
                lock.release();
            }
        } else if (command == confirmCommand) {
            if (!controller.isConnected()) {
                // The controller sees confirmCommand before the new opponent, level and side are
                // stored. If the connection came up meanwhile, nothing is applied and only the
                // save goes on.
                controller.handleCommand(confirmCommand, current);
                Settings settings = controller.getSettings();
                settings.opponentType = opponentChoice.selected;
                settings.difficulty = depthGauge.value;
                settings.playerSide = colorChoice.selected;
            }
            command = saveCommand;
        } else if (command == revertCommand) {
            Settings settings = controller.getSettings();
            opponentChoice.selected = settings.opponentType;
            // Revert resets the three items from Settings, which the save step left unchanged for
            // them, then finishes like a save.
            depthGauge.value = settings.difficulty;
            colorChoice.selected = settings.playerSide;
            command = saveCommand;
        }
        // saveCommand, cancelCommand and the converted confirm and revert commands reach the
        // controller here.
        controller.commandAction(command, current);
    }
}
