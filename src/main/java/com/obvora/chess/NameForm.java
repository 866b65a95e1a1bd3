/*
 * Dialog form that holds a name string for its caller and offers localized accept and decline
 * commands, with itself registered as the command listener.
 */
package com.obvora.chess;

import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.base.WidgetCanvas;

import javax.microedition.lcdui.Command;

public class NameForm extends DebouncedMenu {

  /**
   * Static, so each new form replaces the shared commands; code comparing commands by identity has
   * to use the current values.
   */
  public static Command okCommand, cancelCommand;

  private String name;

  public NameForm(WidgetCanvas canvas, ChessController controller) {
    super(canvas, controller.uiContext, controller);
    LocalizedStrings ls = controller.uiContext.strings;
    okCommand = new Command(ls.accept(), Command.OK, 1);
    cancelCommand = new Command(ls.decline(), Command.CANCEL, 1);
    addCommand(okCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
