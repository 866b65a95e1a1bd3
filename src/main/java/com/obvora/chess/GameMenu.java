/*
 * Builds the command menu and swaps its items to match the app's current mode. The constructor
 * creates one localized Command per action, wraps each in a CommandItem owned by this menu, fills
 * the idle layout and sends every command to the session. setMode rebuilds the item list for a
 * mode, and updateToggle, run on each onShow, reads the game state under the session lock to
 * switch the resign item.
 */
package com.obvora.chess;

import javax.microedition.lcdui.Command;

import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.form.CommandItem;
import com.obvora.ui.form.CommandMenu;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.util.Lock;

public final class GameMenu extends CommandMenu {
	
	public static final int MODE_IDLE = 1;
	public static final int MODE_GAME = 2;
	public static final int MODE_ONLINE_GAME = 3;
	public static final int MODE_LOBBY = 4;
	
	/**
	 * Static so other code can reach these commands; each new GameMenu replaces them with fresh
	 * instances.
	 */
	public static Command cmdDraw;
	public static Command cmdResign;
	public static Command cmdSearch;
	public static Command cmdMessage;
	public static Command cmdOptions;
	public static Command cmdStatistics;
	public static Command cmdHelp;
	public static Command cmdAbout;
	public static Command cmdAbort;
	public static Command cmdAdjourn;
	public static Command cmdLogout;
	public static Command cmdQuit;

	private final CommandItem itemDraw;
	private final CommandItem itemResign;
	private final CommandItem itemSearch;
	private final CommandItem itemMessage;
	private final CommandItem itemOptions;
	private final CommandItem itemStatistics;
	private final CommandItem itemHelp;
	private final CommandItem itemAbout;
	private final CommandItem itemAbort;
	private final CommandItem itemAdjourn;
	private final CommandItem itemLogout;
	private final CommandItem itemQuit;
	
	private final ChessController session;
	/**
	 * Game state read by updateToggle, taken from the session so both refer to the same object.
	 */
	private final Game game;
	
	private int mode;
	
	public GameMenu( WidgetCanvas creator, ChessController session ) {
		super( creator, session.uiContext );
		
		this.session = session;
		this.game = session.gameState;
		
		LocalizedStrings strings = theme.strings;
		
		// Labels for search, options, statistics, help and about get a trailing "..."; every
		// command uses type OK and priority 1.
		cmdDraw = new Command( strings.draw(), Command.OK, 1 );
		cmdResign = new Command( strings.resign(), Command.OK, 1 );
		cmdSearch = new Command( strings.search() + "...", Command.OK, 1 );
		cmdMessage = new Command( strings.message(), Command.OK, 1 );
		cmdOptions = new Command( strings.options() + "...", Command.OK, 1 );
		cmdStatistics = new Command( strings.statistics() + "...", Command.OK, 1 );
		cmdHelp = new Command( strings.help() + "...", Command.OK, 1 );
		cmdAbout = new Command( strings.about() + "...", Command.OK, 1 );
		cmdAbort = new Command( strings.abort(), Command.OK, 1 );
		cmdAdjourn = new Command( strings.adjourn(), Command.OK, 1 );
		cmdLogout = new Command( strings.logout(), Command.OK, 1 );
		cmdQuit = new Command( strings.quit(), Command.OK, 1 );
		
		itemDraw = new CommandItem( this, cmdDraw );
		itemResign = new CommandItem( this, cmdResign );
		itemSearch = new CommandItem( this, cmdSearch );
		itemMessage = new CommandItem( this, cmdMessage );
		itemOptions = new CommandItem( this, cmdOptions );
		itemStatistics = new CommandItem( this, cmdStatistics );
		itemHelp = new CommandItem( this, cmdHelp );
		itemAbout = new CommandItem( this, cmdAbout );
		itemAbort = new CommandItem( this, cmdAbort );
		itemAdjourn = new CommandItem( this, cmdAdjourn );
		itemLogout = new CommandItem( this, cmdLogout );
		itemQuit = new CommandItem( this, cmdQuit );
		
		// -1 matches no MODE_ constant, so the setMode call below always builds the list.
		mode = -1;
		setMode( MODE_IDLE );
		setCommandListener( session );
	}
	
	public void updateToggle() {
		// The lock is held only while the state is read and is released in finally even if
		// getState throws; the item itself is changed after release.
		Lock lock = session.getLock();
		lock.acquireWrite();
		int state;
		try {
			state = game.getState();
		} finally {
			lock.release();
		}
		switch ( state ) {
			// State 0 disables itemResign; every other state enables it.
			case 0:
				itemResign.setFocused( false );
				break;
			default:
				itemResign.setFocused( true );
				break;
		}
	}
	
	public void onShow() {
		// Refreshes the resign item before super.onShow, so the menu appears with the current game
		// state.
		updateToggle();
		super.onShow();
	}
	
	public void setMode( int next ) {
		// Setting the current mode again does nothing. Items that depend on settings, such as
		// itemStatistics and itemAdjourn, are refreshed only when the mode changes.
		if ( next == this.mode ) {
			return;
		}
		
		this.mode = next;
		// The list and title are reset first; only MODE_LOBBY sets a title again, and an
		// unrecognized mode is still stored but leaves an empty, untitled menu.
		clear();
		setTitle(( String )null );
		int opponentType = session.getSettings().opponentType;
		
		switch ( next ) {
			case MODE_IDLE:
				addItem( itemOptions );
				addItem( itemStatistics );
				addItem( itemHelp );
				addItem( itemAbout );
				addItem( itemQuit );
				break;
			case MODE_GAME:
				addItem( itemResign );
				addItem( itemOptions );
				// itemStatistics appears in this mode only when opponentType is 0.
				if ( opponentType == 0 ) {
					addItem( itemStatistics );
				}
				addItem( itemHelp );
				addItem( itemAbout );
				addItem( itemQuit );
				break;
			case MODE_ONLINE_GAME:
				addItem( itemDraw );
				addItem( itemResign );
				addItem( itemMessage );
				addItem( itemOptions );
				addItem( itemHelp );
				addItem( itemAbout );
				addItem( itemAbort );
				addItem( itemAdjourn );
				// Adjourn is enabled only when session.isGuest() is false.
				itemAdjourn.setFocused( !session.isGuest() );
				addItem( itemLogout );
				addItem( itemQuit );
				break;
			case MODE_LOBBY:
				addItem( itemSearch );
				addItem( itemOptions );
				addItem( itemHelp );
				addItem( itemAbout );
				addItem( itemLogout );
				addItem( itemQuit );
				setTitle( "FICS" );
				break;
		}
	}
	
}
