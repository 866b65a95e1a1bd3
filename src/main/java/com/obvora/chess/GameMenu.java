package com.obvora.chess;

import javax.microedition.lcdui.Command;

import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.form.CommandItem;
import com.obvora.ui.form.CommandMenu;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.util.Lock;

public final class GameMenu extends CommandMenu {
	
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int MODE_FOUR = 4;
	
	public static Command cmdSettings;
	public static Command cmdPlay;
	public static Command cmdMore;
	public static Command cmdBack;
	public static Command cmdOpen;
	public static Command cmdSave;
	public static Command cmdLoad;
	public static Command cmdExit;
	public static Command cmdHelp;
	public static Command cmdConnect;
	public static Command cmdDisconnect;
	public static Command cmdQuit;

	private final CommandItem itemSettings;
	private final CommandItem itemPlay;
	private final CommandItem itemMore;
	private final CommandItem itemBack;
	private final CommandItem itemOpen;
	private final CommandItem itemSave;
	private final CommandItem itemLoad;
	private final CommandItem itemExit;
	private final CommandItem itemHelp;
	private final CommandItem itemConnect;
	private final CommandItem itemDisconnect;
	private final CommandItem itemQuit;
	
	private final ChessController session;
	private final Game game;
	
	private int mode;
	
	/**
	 * Each construction replaces the shared static commands, so only the newest menu's items match
	 * them.
	 */
	public GameMenu( WidgetCanvas creator, ChessController session ) {
		super( creator, session.uiContext );
		
		this.session = session;
		this.game = session.gameState;
		
		LocalizedStrings strings = theme.strings;
		
		cmdSettings = new Command( strings.draw(), Command.OK, 1 );
		cmdPlay = new Command( strings.resign(), Command.OK, 1 );
		cmdMore = new Command( strings.search() + "...", Command.OK, 1 );
		cmdBack = new Command( strings.message(), Command.OK, 1 );
		cmdOpen = new Command( strings.options() + "...", Command.OK, 1 );
		cmdSave = new Command( strings.statistics() + "...", Command.OK, 1 );
		cmdLoad = new Command( strings.help() + "...", Command.OK, 1 );
		cmdExit = new Command( strings.about() + "...", Command.OK, 1 );
		cmdHelp = new Command( strings.abort(), Command.OK, 1 );
		cmdConnect = new Command( strings.adjourn(), Command.OK, 1 );
		cmdDisconnect = new Command( strings.logout(), Command.OK, 1 );
		cmdQuit = new Command( strings.quit(), Command.OK, 1 );
		
		itemSettings = new CommandItem( this, cmdSettings );
		itemPlay = new CommandItem( this, cmdPlay );
		itemMore = new CommandItem( this, cmdMore );
		itemBack = new CommandItem( this, cmdBack );
		itemOpen = new CommandItem( this, cmdOpen );
		itemSave = new CommandItem( this, cmdSave );
		itemLoad = new CommandItem( this, cmdLoad );
		itemExit = new CommandItem( this, cmdExit );
		itemHelp = new CommandItem( this, cmdHelp );
		itemConnect = new CommandItem( this, cmdConnect );
		itemDisconnect = new CommandItem( this, cmdDisconnect );
		itemQuit = new CommandItem( this, cmdQuit );
		
		// -1 matches no mode, so the first setMode call is never skipped by the same-mode check.
		mode = -1;
		setMode( MODE_ONE );
		setCommandListener( session );
	}
	
	/**
	 * The game state is read under the session lock, but the lock is released before the items
	 * change, so UI work never runs while it is held.
	 */
	public void updateToggle() {
		Lock lock = session.getLock();
		lock.acquireWrite();
		int state;
		try {
			state = game.getState();
		} finally {
			lock.release();
		}
		switch ( state ) {
			// State 0 disables itemPlay; every other state enables it.
			case 0:
				itemPlay.setFocused( false );
				break;
			default:
				itemPlay.setFocused( true );
				break;
		}
	}
	
	public void onShow() {
		updateToggle();
		super.onShow();
	}
	
	public void setMode( int next ) {
		// Setting the current mode again does nothing. Items that depend on settings, such as
		// itemSave and itemConnect, are refreshed only when the mode changes.
		if ( next == this.mode ) {
			return;
		}
		
		this.mode = next;
		clear();
		setTitle(( String )null );
		int level = session.getSettings().opponentType;
		
		switch ( next ) {
			case MODE_ONE:
				addItem( itemOpen );
				addItem( itemSave );
				addItem( itemLoad );
				addItem( itemExit );
				addItem( itemQuit );
				break;
			case MODE_TWO:
				addItem( itemPlay );
				addItem( itemOpen );
				// itemSave appears in this mode only when opponentType is 0.
				if ( level == 0 ) {
					addItem( itemSave );
				}
				addItem( itemLoad );
				addItem( itemExit );
				addItem( itemQuit );
				break;
			case MODE_THREE:
				addItem( itemSettings );
				addItem( itemPlay );
				addItem( itemBack );
				addItem( itemOpen );
				addItem( itemLoad );
				addItem( itemExit );
				addItem( itemHelp );
				addItem( itemConnect );
				// Recomputed each time this mode is entered, from the session's flag at that
				// moment.
				itemConnect.setFocused( !session.isGuest() );
				addItem( itemDisconnect );
				addItem( itemQuit );
				break;
			case MODE_FOUR:
				addItem( itemMore );
				addItem( itemOpen );
				addItem( itemLoad );
				addItem( itemExit );
				addItem( itemDisconnect );
				addItem( itemQuit );
				setTitle( "FICS" );
				break;
		}
	}
	
}
