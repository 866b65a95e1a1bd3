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

  private final NumberItem firstChoice;
  private final NumberItem secondChoice;
  private final ChoiceItem firstList;
  private final ChoiceItem secondList;

  /**
   * With challenge set, the yes/no item is forced to no and loses focus.
   */
  public SettingsForm(WidgetCanvas canvas, ChessController controller, Lock settingsLock, boolean challenge) {
    super(canvas, controller.uiContext, 2, true);
    this.controller = controller;
    this.guard = settingsLock;
    LocalizedStrings ls = controller.uiContext.strings;
    // The static commands are replaced on each construction; commandAction compares by identity,
    // so an older form's command will not match.
    okCommand = new Command(ls.search(), Command.OK, 1);
    cancelCommand = new Command(ls.cancel(), Command.CANCEL, 1);

    setTitle(ls.findOpponent());

    String[] s = { ls.white(), ls.black(), ls.auto() };
    String[] t = { ls.yes(), ls.no() };
    firstChoice = new NumberItem(this, ls.time(), 1, 60, ls.minutes());
    secondChoice = new NumberItem(this, ls.increment(), 0, 90, ls.seconds());
    firstList = new ChoiceItem(this, ls.color(), s);
    secondList = new ChoiceItem(this, ls.rated(), t);

    Settings opt = this.controller.getSettings();
    // The items are loaded from timeLimitMinutes, timeLimitSeconds, computerSide and
    // showCoordinates in Settings.
    firstChoice.value = opt.timeLimitMinutes;
    secondChoice.value = opt.timeLimitSeconds;
    firstList.selected = opt.computerSide;
    // Index 0 is yes, so a true showCoordinates selects 0.
    secondList.selected = opt.showCoordinates ? 0 : 1;

    addItem(firstChoice);
    addItem(secondChoice);
    addItem(firstList);
    addItem(secondList);

    if (challenge) {
      secondList.selected = 1;
      secondList.setFocused(false);
    }

    addCommand(okCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  public void commandAction(Command cmd, Displayable displayable) {
    if (cmd == okCommand) {
      // Settings are written under the shared lock, and the release in finally runs even if an
      // assignment throws.
      guard.acquireWrite();
      try {
        Settings opt = controller.getSettings();
        opt.timeLimitMinutes = firstChoice.value;
        opt.timeLimitSeconds = secondChoice.value;
        opt.computerSide = firstList.selected;
        opt.showCoordinates = secondList.selected == 0;
      } finally {
        guard.release();
      }
    }
    // Every command, including cancel, is forwarded to the controller after any save.
    controller.commandAction(cmd, displayable);
  }

}
