/*
 * A one-column list of CommandItems with OK and Cancel commands. It acts as its own listener so it
 * can swap OK for the highlighted item's command before passing it on to the listener given
 * through setCommandListener.
 */
package com.obvora.ui.form;

import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.base.WidgetCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class CommandMenu extends ItemList implements CommandListener {
	public static Command okCommand;
	public static Command cancelCommand;
	private CommandListener listener;

	public CommandMenu(WidgetCanvas canvas, UiContext theme) {
		super(canvas, theme, 1, true);
		LocalizedStrings strings = theme.strings;
		okCommand = new Command(strings.ok(), Command.OK, 1);
		cancelCommand = new Command(strings.cancel(), Command.CANCEL, 1);
		addCommand(okCommand);
		addCommand(cancelCommand);
		super.setCommandListener(this);
		listener = null;
	}

	/**
	 * Overridden so the superclass keeps this menu as its listener; the listener given here only
	 * receives forwarded commands.
	 */
	public void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	protected void handleKeyAction(KeyRepeatTask task) {
		if (task.action == Canvas.FIRE) {
			commandAction(okCommand, canvas);
			task.consumed = true;
			task.repeatable = false;
		} else {
			super.handleKeyAction(task);
		}
	}

	/**
	 * Every item must be a CommandItem, since OK casts the selected one. With no selection, OK
	 * passes through unchanged, and Cancel always does.
	 */
	public void commandAction(Command cmdRaw, Displayable disp) {
		Command cmd = cmdRaw;
		if (cmdRaw == okCommand) {
			if (selectedIndex >= 0) {
				cmd = ((CommandItem)getItem(selectedIndex)).command;
			}
		}
		if (listener != null) {
			listener.commandAction(cmd, canvas);
		}
	}
}
