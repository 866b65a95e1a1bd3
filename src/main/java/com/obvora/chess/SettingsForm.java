/*
 * Edits the seek settings for finding an online opponent: minutes, increment, color and rated flag
 * are loaded from the controller's Settings into form items, and on OK written back under the
 * settings write lock. Every command, OK or cancel, is then passed on to the controller, after any
 * values are stored.
 */
package com.obvora.chess;

import com.obvora.ui.util.Lock;
import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.ChoiceItem;
import com.obvora.ui.form.ItemList;
import com.obvora.ui.form.NumberItem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class SettingsForm extends ItemList implements CommandListener {

  public static Command okCommand;
  public static Command cancelCommand;

  private final ChessController controller;
  private final Lock guard;

  private final NumberItem minutesItem;
  private final NumberItem incrementItem;
  private final ChoiceItem colorChoice;
  private final ChoiceItem ratedChoice;

  /**
   * With guest set, the yes/no item is forced to no and loses focus.
   */
  public SettingsForm(WidgetCanvas canvas, ChessController controller, Lock settingsLock, boolean guest) {
    super(canvas, controller.uiContext, 2, true);
    this.controller = controller;
    this.guard = settingsLock;
    LocalizedStrings ls = controller.uiContext.strings;
    okCommand = new Command(ls.search(), Command.OK, 1);
    cancelCommand = new Command(ls.cancel(), Command.CANCEL, 1);

    setTitle(ls.findOpponent());

    String[] s = { ls.white(), ls.black(), ls.auto() };
    String[] t = { ls.yes(), ls.no() };
    // Minutes range 1 to 60 and increment 0 to 90 seconds; the color index 0, 1, 2 follows the
    // white, black, auto labels.
    minutesItem = new NumberItem(this, ls.time(), 1, 60, ls.minutes());
    incrementItem = new NumberItem(this, ls.increment(), 0, 90, ls.seconds());
    colorChoice = new ChoiceItem(this, ls.color(), s);
    ratedChoice = new ChoiceItem(this, ls.rated(), t);

    Settings opt = this.controller.getSettings();
    // The items are loaded from seekMinutes, seekIncrement, onlineSide and seekRated in
    // Settings.
    minutesItem.value = opt.seekMinutes;
    incrementItem.value = opt.seekIncrement;
    colorChoice.selected = opt.onlineSide;
    // Index 0 is yes, so a true seekRated selects 0.
    ratedChoice.selected = opt.seekRated ? 0 : 1;

    addItem(minutesItem);
    addItem(incrementItem);
    addItem(colorChoice);
    addItem(ratedChoice);

    // Applied after loading, so it overrides a saved rated choice; a guest pressing OK therefore
    // stores seekRated as false.
    if (guest) {
      ratedChoice.selected = 1;
      ratedChoice.setFocused(false);
    }

    addCommand(okCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  public void commandAction(Command cmd, Displayable displayable) {
    if (cmd == okCommand) {
      // The write lock keeps other lock holders from seeing a half-updated set of seek fields;
      // release sits in finally so an exception cannot leave it held.
      guard.acquireWrite();
      try {
        Settings opt = controller.getSettings();
        opt.seekMinutes = minutesItem.value;
        opt.seekIncrement = incrementItem.value;
        opt.onlineSide = colorChoice.selected;
        opt.seekRated = ratedChoice.selected == 0;
      } finally {
        guard.release();
      }
    }
    // Runs after the values are stored and the lock released, so the controller sees the new
    // settings.
    controller.commandAction(cmd, displayable);
  }

}
