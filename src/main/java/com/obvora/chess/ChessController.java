package com.obvora.chess;

import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.form.BitmapFont;
import com.obvora.ui.form.CommandMenu;
import com.obvora.ui.form.Point;
import com.obvora.ui.form.TextMenu;
import com.obvora.ui.form.UiContext;
import com.obvora.ui.base.Widget;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.util.Lock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class ChessController implements ValueListener, CommandListener, Runnable, DataListener, SearchListener {

    private static final Point NO_SQUARE = new Point(100, 100);

    private static final int WAIT_MS = 2000;

    private static final int STORE_VERSION = 7;

    private static final String STORE_NAME = "ChessStore";

    private boolean eulaAccepted = false;

    public static Command menuCommand, startCommand, backCommand, closeCommand, nextCommand, resignCommand, resignSavedCommand, acceptCommand, declineCommand, cancelCommand, takeBackCommand, askTakeBackCommand, drawCommand, closeErrorCommand, cancelTakeBackCommand, acceptTakeBackCommand, declineTakeBackCommand, acceptAbortCommand, declineAbortCommand, acceptAdjournCommand, declineAdjournCommand, registerCommand, closeLoginCommand, cancelConnectCommand, cancelSeekCommand, cancelJoinCommand, closeNoticeCommand, sendCommand, replyCommand, closeChatCommand, cancelMessageCommand, acceptEulaCommand, declineEulaCommand;

    private ChessSearch search = null;
    private final Settings settings;
    public final UiContext uiContext;
    public final Game gameState;
    public final ChessBoard screen;
    public final WidgetCanvas canvas;
    private final Lock lock;
    private volatile byte[] savedState;
    private Object[] commandSlots;
    private Point pendingKey;
    private boolean running;
    private TimerTask clockTask;
    private SearchState searchState;
    private volatile OptionsForm optionsForm = null;
    private PromotionMenu promotionMenu = null;
    private NetworkConnection connection = null;
    private SeekListPanel seekList = null;
    private NameForm pendingOffer = null;
    private DebouncedMenu activeMenu = null;
    private boolean guest = false;
    private String loginName = null;
    private boolean rated = false;
    private Vector messageQueue = new Vector();
    private TextBox messageBox = null;
    private String messageTarget = null;
    private SoundPlayer soundPlayer;
    private RatingSystem ratingSystem;

    public ChessController(UiContext context, WidgetCanvas widgetCanvas, Image image) {
        uiContext = context;
        canvas = widgetCanvas;
        gameState = new Game();
        lock = new Lock(10);
        search = new ChessSearch(this);
        settings = new Settings(uiContext.midlet);
        ratingSystem = new RatingSystem();
        screen = new ChessBoard(canvas, gameState, uiContext, settings, image, lock);
        screen.setCommandListener((CommandListener) this);
        screen.setListener((ValueListener) this);
        switch (loadState()) {
            case 0:
                settings.setDefaults();
            case 1:
                lock.acquireWrite();
                try {
                    gameState.reset();
                } finally {
                    lock.release();
                }
                break;
            default:
                break;
        }
        settings.applyTo(this, lock);
        createCommands();
        soundPlayer = new SoundPlayer(settings);
        commandSlots = new Object[2];
        pendingKey = null;
        searchState = new SearchState();
    }

    public void startGame() {
        if (!eulaAccepted) {
            canvas.setMenuOpen(true);
            BitmapFont smallFont = uiContext.smallFont;
            TextMenu menuList = new TextMenu(canvas, smallFont, uiContext.strings.eulaText(), uiContext, uiContext.whitePalette);
            menuList.setTitle("EULA");
            menuList.setWrap(false);
            menuList.addCommand(acceptEulaCommand);
            menuList.addCommand(declineEulaCommand);
            menuList.setCommandListener(this);
            menuList.setBackgroundColor(0xff008000);
            canvas.setMenuOpen(true);
            menuList.redraw();
            new Thread(this).start();
            return;
        }
        canvas.setCurrentWidget(screen);
        canvas.setMenuOpen(true);
        showScreen();
        refreshBoard();
        if (!running) {
            new Thread(this).start();
        }
        if (settings.soundEnabled) {
            soundPlayer.playFanfare();
        }
    }

    public void showScreen() {
        Display display = Display.getDisplay(uiContext.midlet);
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        screen.refresh();
        refreshCommands();
    }

    public void hideScreen() {
        screen.clearPendingTask();
    }

    public void shutdown(boolean force) {
        NetworkConnection conn = this.connection;
        if (conn != null) {
            conn.send(new MessageWriter(9).toBytes());
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) {
            }
            conn.close();
        }
        synchronized (this) {
            running = false;
            notifyAll();
        }
        saveState();
        soundPlayer.shutdown();
        uiContext.timer.cancel();
        Display.getDisplay(uiContext.midlet).setCurrent(null);
    }

    public void createCommands() {
        if (seekList != null) { seekList.refresh(); }
        LocalizedStrings strings = uiContext.strings; screen.removeCommand(menuCommand);
screen.removeCommand(startCommand); menuCommand = new Command(strings.menu(), Command.CANCEL, 1);
startCommand = new Command(strings.start(), Command.OK, 1); backCommand = new Command(strings.back(), Command.CANCEL, 1);
closeCommand = new Command(strings.close(), Command.CANCEL, 1); nextCommand = new Command(strings.next(), Command.OK, 1);
resignCommand = new Command(strings.resign(), Command.CANCEL, 1); 
resignSavedCommand = new Command(strings.resign(), Command.OK, 1); cancelCommand = 
new Command(strings.cancel(), Command.CANCEL, 1); drawCommand = new Command(strings.draw(), Command.OK, 1);
acceptCommand = new Command(strings.accept(), Command.OK, 1); declineCommand = new Command(strings.decline(), Command.CANCEL, 1);
takeBackCommand = new Command(strings.takeBack(), Command.OK, 1); askTakeBackCommand = new Command(strings.takeBack(), Command.OK, 1);
cancelTakeBackCommand = new Command(strings.cancel(), Command.CANCEL, 1); acceptTakeBackCommand = new Command(strings.accept(), Command.OK, 1);
declineTakeBackCommand = new Command(strings.decline(), Command.CANCEL, 1); acceptAbortCommand = new Command(strings.accept(), Command.OK, 1);
declineAbortCommand = new Command(strings.decline(), Command.CANCEL, 1); acceptAdjournCommand = new Command(strings.accept(), Command.OK, 1);
declineAdjournCommand = new Command(strings.decline(), Command.CANCEL, 1); closeErrorCommand = new Command(strings.close(), Command.OK, 1);
cancelConnectCommand = new Command(strings.cancel(), Command.CANCEL, 1); registerCommand = new Command(strings.register(), Command.CANCEL, 1);
closeLoginCommand = new Command(strings.close(), Command.OK, 1); cancelSeekCommand = new Command(strings.cancel(), Command.CANCEL, 1);
cancelJoinCommand = new Command(strings.cancel(), Command.CANCEL, 1); closeNoticeCommand = new Command(strings.close(), Command.OK, 1);
sendCommand = new Command(strings.send(), Command.OK, 1); 
replyCommand = new Command(strings.reply(), Command.OK, 1); closeChatCommand = new Command(strings.close(), Command.CANCEL, 1);
cancelMessageCommand = new Command(strings.cancel(), Command.CANCEL, 1); acceptEulaCommand = new Command(strings.accept(), Command.OK, 1);
declineEulaCommand = new Command(strings.decline(), Command.CANCEL, 1);
    }

    public synchronized void commandAction(Command command, Displayable displayable) {
        if (commandSlots[0] == null) { commandSlots[0] = command; commandSlots[1] = displayable; this.notify(); }
    }

    public void handleCommand(Command command, Displayable displayable) {
        if (command == closeCommand || command == LevelForm.doneCommand) {
            resetMove();
            lock.acquireRead();
            try {
                if (gameState.getState() != 0 && screen.getLayoutMode() == 1) {
                    canvas.scheduleTimeout(WAIT_MS);
                }
            } finally {
                lock.release();
            }
        } else if (command == backCommand) {
            lock.acquireRead();
            int state;
            try {
                state = gameState.getState();
                if (gameState.getState() != 0 && screen.getLayoutMode() == 1) {
                    canvas.scheduleTimeout(WAIT_MS);
                }
            } finally {
                lock.release();
            }
            if (state == 0 && seekList != null) {
                canvas.setCurrentWidget(seekList);
            } else {
                canvas.setCurrentWidget(screen);
            }
            refreshBoard();
        }
        if (command == cancelCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            lock.acquireWrite();
            try {
                if (gameState.getState() == 11) {
                    gameState.finishTurn();
                    Point target = currentSquare();
                    screen.selectSquare(target.x, target.y);
                }
            } finally {
                lock.release();
            }
            screen.refresh();
            refreshBoard();
        } else if (command == menuCommand || command == SeekListPanel.cancelCommand) {
            lock.acquireRead();
            int state;
            try {
                state = gameState.getState();
            } finally {
                lock.release();
            }
            GameMenu menu = newMoveScreen();
            if (state == 0) {
                int menuMode = GameMenu.MODE_IDLE;
                if (connection != null && seekList != null) {
                    int connState;
                    synchronized (connection) {
                        connState = connection.getState();
                    }
                    if (connState == 6) {
                        menuMode = GameMenu.MODE_ONLINE_GAME;
                    } else {
                        menuMode = GameMenu.MODE_LOBBY;
                    }
                }
                menu.setMode(menuMode);
                menu.show(0, 0);
            } else if (settings.opponentType == 2) {
                menu.setMode(GameMenu.MODE_ONLINE_GAME);
                menu.show(0, 0);
            } else if (state != 4 && state != 5 && state != 6 && state != 8 && state != 7 && state != 10 && state != 9) {
                getSearch().setPaused(true);
                canvas.setMenuOpen(true);
                screen.clearPendingTask();
                scheduleClock(true);
                menu.setMode(GameMenu.MODE_GAME);
                menu.show(0, 0);
            }
        } else if (command == startCommand) {
            handleSelect();
        } else if (command == resignSavedCommand) {
            if (settings.opponentType == 2) {
                MessageWriter writer = new MessageWriter(35);
                this.connection.send(writer.toBytes());
                lock.acquireWrite();
                try {
                    Profile profile;
                    if (gameState.getCurrentPlayer().value == 2) {
                        profile = gameState.getCurrentPlayer();
                    } else {
                        profile = gameState.getOpponent();
                    }
                    gameState.declareWinner(profile);
                } finally {
                    lock.release();
                }
            } else {
                savedState = null;
                canvas.setTopWidget(null);
                getSearch().stopSearch();
                screen.stopAnimation(false);
                lock.acquireWrite();
                try {
                    gameState.reset();
                    if (gameState.getPlayer(0).value == 1 || gameState.getPlayer(1).value == 1) {
                        ratingSystem.recordLoss(settings.difficulty - 1);
                    }
                } finally {
                    lock.release();
                }
            }
            screen.refresh();
            refreshBoard();
        } else if (command == CommandMenu.cancelCommand || command == SettingsForm.cancelCommand) {
            lock.acquireRead();
            try {
                if (gameState.getState() != 0 && screen.getLayoutMode() == 1) {
                    canvas.scheduleTimeout(WAIT_MS);
                }
            } finally {
                lock.release();
            }
            canvas.setTopWidget(null);
            refreshBoard();
        } else if (command == drawCommand) {
            MessageWriter writer = new MessageWriter(33);
            this.connection.send(writer.toBytes());
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
        } else if (command == GameMenu.cmdDraw) {
            canvas.setMenuOpen(true);
            DebouncedMenu drawMenu = getOptionsScreen();
            drawMenu.setText(uiContext.strings.drawOfferLinesOf());
            drawMenu.showAt(null, 0L, 0, 0);
        } else if (command == GameMenu.cmdResign || command == resignCommand) {
            canvas.setMenuOpen(true);
            DebouncedMenu dialog = getDialogScreen();
            dialog.setText(uiContext.strings.resignConfirmLinesOf());
            dialog.showAt(null, 0L, 0, 0);
        } else if (command == GameMenu.cmdOptions) {
            canvas.setMenuOpen(true);
            getGameLogScreen().show(0, 0);
        } else if (command == GameMenu.cmdStatistics) {
            getPlayerScreen().show(0, 0);
        } else if (command == GameMenu.cmdHelp) {
            getBackScreen().redraw();
        } else if (command == GameMenu.cmdAbout) {
            DebouncedMenu aboutDlg = newTextScreen();
            aboutDlg.setText(uiContext.strings.aboutLines());
            aboutDlg.setTitle(uiContext.strings.about());
            aboutDlg.showAt(closeCommand, 0L, 0, 0);
        } else if (command == GameMenu.cmdQuit || command == declineEulaCommand) {
            shutdown(false);
            uiContext.midlet.notifyDestroyed();
        } else if (command == GameMenu.cmdSearch) {
            canvas.setMenuOpen(true);
            new SettingsForm(canvas, this, lock, guest).show(0, 0);
        } else if (command == GameMenu.cmdMessage) {
            canvas.setTopWidget(null);
            lock.acquireWrite();
            String name;
            try {
                int connState;
                synchronized (this.connection) {
                    connState = this.connection.getState();
                }
                if (gameState.getState() == 0 && connState != 6) {
                    GameSettings game = seekList.getSelected();
                    if (game == null) {
                        name = null;
                    } else {
                        name = game.name;
                    }
                } else if (gameState.getPlayer(0).value == 2) {
                    name = gameState.getPlayer(0).name;
                } else {
                    name = gameState.getPlayer(1).name;
                }
            } finally {
                lock.release();
            }
            if (name != null) {
                synchronized (messageQueue) {
                    if (messageBox == null) {
                        messageTarget = name;
                        messageBox = new TextBox(uiContext.strings.onLabel() + ": " + name, "", 160, 0);
                        messageBox.addCommand(sendCommand);
                        messageBox.addCommand(cancelMessageCommand);
                        messageBox.setCommandListener(this);
                    }
                    Display.getDisplay(uiContext.midlet).setCurrent(messageBox);
                }
            }
        } else if (command == GameMenu.cmdAbort) {
            MessageWriter writer = new MessageWriter(41);
            this.connection.send(writer.toBytes());
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
        } else if (command == GameMenu.cmdAdjourn) {
            MessageWriter writer = new MessageWriter(43);
            this.connection.send(writer.toBytes());
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
        } else if (command == GameMenu.cmdLogout) {
            screen.stopAnimation(false);
            lock.acquireWrite();
            try {
                gameState.reset();
                screen.refresh();
            } finally {
                lock.release();
            }
            settings.applyTo(this, lock);
            refreshBoard();
            canvas.setTopWidget(null);
            canvas.setCurrentWidget(screen);
            MessageWriter writer = new MessageWriter(9);
            NetworkConnection conn = this.connection;
            if (conn != null) {
                this.connection = null;
                conn.send(writer.toBytes());
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ex) {
                }
                conn.close();
                seekList = null;
            }
        } else if (command == OptionsForm.saveCommand) {
            getSettings().applyTo(this, lock);
            snapshotState();
            lock.acquireRead();
            try {
                if (gameState.getState() != 0 && screen.getLayoutMode() == 1) {
                    canvas.scheduleTimeout(WAIT_MS);
                }
            } finally {
                lock.release();
            }
            canvas.setTopWidget(null);
            screen.refresh();
            refreshBoard();
            optionsForm = null;
        } else if (command == OptionsForm.confirmCommand) {
            getSearch().stopSearch();
            screen.stopAnimation(false);
            lock.acquireWrite();
            try {
                gameState.reset();
                if (gameState.getPlayer(0).value == 1 || gameState.getPlayer(1).value == 1) {
                    ratingSystem.recordLoss(settings.difficulty - 1);
                }
            } finally {
                lock.release();
            }
        } else if (command == OptionsForm.cancelCommand) {
            lock.acquireRead();
            try {
                if (gameState.getState() != 0 && screen.getLayoutMode() == 1) {
                    canvas.scheduleTimeout(WAIT_MS);
                }
            } finally {
                lock.release();
            }
            canvas.setTopWidget(null);
            refreshBoard();
            optionsForm = null;
        } else if (command == SettingsForm.okCommand) {
            canvas.setTopWidget(null);
            MessageWriter writer = new MessageWriter(20);
            writer.write(0);
            lock.acquireRead();
            try {
                writer.write(settings.seekMinutes);
                writer.write(settings.seekIncrement);
                writer.write(settings.seekRated);
                writer.write((byte) settings.onlineSide);
            } finally {
                lock.release();
            }
            this.connection.send(writer.toBytes());
            this.activeMenu = newMenu(uiContext.strings.waitingOpponentLinesOf(), cancelSeekCommand, 0, "FICS");
        } else if (command == cancelSeekCommand) {
            MessageWriter writer = new MessageWriter(21);
            writer.write(0);
            this.connection.send(writer.toBytes());
            canvas.setTopWidget(null);
            this.activeMenu = null;
        } else if (command == SeekListPanel.okCommand) {
            GameSettings game = seekList.getSelected();
            if (game != null && seekList.isMarked(game.id)) {
                String nameArg = game.name;
                MessageWriter writer;
                String[] items;
                if (game.resume) {
                    writer = new MessageWriter(14);
                    synchronized (this.connection) {
                        writer.write(nameArg);
                    }
                    items = uiContext.strings.previousGameLinesOf();
                } else {
                    writer = new MessageWriter(12);
                    synchronized (this.connection) {
                        writer.write(game.id);
                    }
                    items = uiContext.strings.joiningLinesOf();
                }
                synchronized (this.connection) {
                    seekList.joiningName = nameArg;
                    this.connection.setState(4);
                }
                newMenu(replaceAll(items, "\u0001", nameArg), cancelJoinCommand, 0, "FICS");
                this.connection.send(writer.toBytes());
            } else {
                String text;
                if (game == null) {
                    text = uiContext.strings.users();
                } else {
                    text = game.name;
                }
                newMenu(replaceAll(uiContext.strings.unavailableLinesOf(), "\u0001", text), closeCommand, 0, "FICS");
            }
        } else if (command == NameForm.okCommand) {
            canvas.setTopWidget(null);
            MessageWriter writer = new MessageWriter(11);
            synchronized (this.connection) {
                writer.write(pendingOffer.getName());
            }
            writer.write(true);
            this.connection.send(writer.toBytes());
        } else if (command == NameForm.cancelCommand) {
            canvas.setTopWidget(null);
            MessageWriter writer = new MessageWriter(11);
            synchronized (this.connection) {
                writer.write(pendingOffer.getName());
            }
            writer.write(false);
            this.connection.send(writer.toBytes());
            synchronized (this.connection) {
                this.connection.setState(2);
                pendingOffer = null;
            }
            showNextChallenge();
            DebouncedMenu menu = this.activeMenu;
            boolean waiting;
            synchronized (this.connection) {
                waiting = this.connection.getState() == 2;
            }
            if (waiting && menu != null) {
                menu.showAt(null, 0L, 0, 0);
            }
        } else if (command == cancelJoinCommand) {
            canvas.setTopWidget(null);
            MessageWriter writer = new MessageWriter(13);
            synchronized (this.connection) {
                writer.write(seekList.joiningName);
            }
            this.connection.send(writer.toBytes());
            synchronized (this.connection) {
                this.connection.setState(2);
                seekList.joiningName = null;
            }
            showNextChallenge();
        } else if (command == closeNoticeCommand) {
            canvas.setTopWidget(null);
            showNextChallenge();
            DebouncedMenu menu = this.activeMenu;
            boolean waiting;
            synchronized (this.connection) {
                waiting = this.connection.getState() == 2;
            }
            if (waiting && menu != null) {
                menu.showAt(null, 0L, 0, 0);
            }
        } else if (command == acceptCommand) {
            canvas.setTopWidget(null);
            MessageWriter writer = new MessageWriter(34);
            writer.write(true);
            this.connection.send(writer.toBytes());
            lock.acquireWrite();
            try {
                gameState.declareDraw();
            } finally {
                lock.release();
            }
            screen.refresh();
            refreshBoard();
        } else if (command == declineCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            MessageWriter writer = new MessageWriter(34);
            writer.write(false);
            this.connection.send(writer.toBytes());
        } else if (command == takeBackCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            lock.acquireWrite();
            try {
                gameState.finishTurn();
            } finally {
                lock.release();
            }
            handleCompletedTurn();
        } else if (command == askTakeBackCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            lock.acquireRead();
            int count;
            try {
                count = gameState.getCurrentPlayer().value == 0 ? 2 : 1;
                if (count == 2 && gameState.getHistory().size() == 1) {
                    count = 1;
                }
            } finally {
                lock.release();
            }
            MessageWriter writer = new MessageWriter(37);
            writer.write(count);
            this.connection.send(writer.toBytes());
        } else if (command == cancelTakeBackCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
        } else if (command == acceptTakeBackCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            MessageWriter writer = new MessageWriter(38);
            writer.write(true);
            this.connection.send(writer.toBytes());
        } else if (command == declineTakeBackCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            MessageWriter writer = new MessageWriter(38);
            writer.write(false);
            this.connection.send(writer.toBytes());
        } else if (command == acceptAbortCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            MessageWriter writer = new MessageWriter(42);
            writer.write(true);
            this.connection.send(writer.toBytes());
        } else if (command == declineAbortCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            MessageWriter writer = new MessageWriter(42);
            writer.write(false);
            this.connection.send(writer.toBytes());
        } else if (command == acceptAdjournCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            MessageWriter writer = new MessageWriter(44);
            writer.write(true);
            this.connection.send(writer.toBytes());
        } else if (command == declineAdjournCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            MessageWriter writer = new MessageWriter(44);
            writer.write(false);
            this.connection.send(writer.toBytes());
        } else if (command == PromotionMenu.promoteCommand) {
            canvas.setTopWidget(null);
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            if (settings.opponentType == 2) {
                MessageWriter writer = new MessageWriter(45);
                writer.write(promotionMenu.getColumns());
                this.connection.send(writer.toBytes());
            }
            lock.acquireWrite();
            try {
                gameState.setPromotion(promotionMenu.getColumns());
            } finally {
                lock.release();
            }
            finishMove();
        } else if (command == nextCommand) {
            if (screen.getLayoutMode() == 1) {
                canvas.scheduleTimeout(WAIT_MS);
            }
            canvas.setTopWidget(null);
            lock.acquireWrite();
            try {
                gameState.finishTurn();
                Point target = currentSquare();
                screen.selectSquare(target.x, target.y);
            } finally {
                lock.release();
            }
            screen.refresh();
            refreshBoard();
        } else if (command == sendCommand) {
            MessageWriter writer = new MessageWriter(101);
            writer.write(messageTarget);
            writer.write(messageBox.getString());
            this.connection.send(writer.toBytes());
            Display.getDisplay(uiContext.midlet).setCurrent(canvas);
            lock.acquireRead();
            try {
                if (gameState.getState() != 0 && screen.getLayoutMode() == 1) {
                    canvas.scheduleTimeout(WAIT_MS);
                }
            } finally {
                lock.release();
            }
            synchronized (messageQueue) {
                messageBox = null;
                messageTarget = null;
                showNextMessage();
            }
        } else if (command == replyCommand) {
            Display.getDisplay(uiContext.midlet).setCurrent(messageBox);
            canvas.setWidgetAt(null, 0);
        } else if (command == closeChatCommand) {
            canvas.setWidgetAt(null, 0);
            lock.acquireRead();
            try {
                if (gameState.getState() != 0 && screen.getLayoutMode() == 1) {
                    canvas.scheduleTimeout(WAIT_MS);
                }
            } finally {
                lock.release();
            }
            synchronized (messageQueue) {
                messageBox = null;
                messageTarget = null;
                showNextMessage();
            }
        } else if (command == cancelMessageCommand) {
            Display.getDisplay(uiContext.midlet).setCurrent(canvas);
            lock.acquireRead();
            try {
                if (gameState.getState() != 0 && screen.getLayoutMode() == 1) {
                    canvas.scheduleTimeout(WAIT_MS);
                }
            } finally {
                lock.release();
            }
            synchronized (messageQueue) {
                messageBox = null;
                showNextMessage();
            }
        } else if (command == cancelConnectCommand) {
            canvas.setTopWidget(null);
            canvas.setCurrentWidget(screen);
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } else if (command == registerCommand) {
            DebouncedMenu infoDlg = new DebouncedMenu(canvas, uiContext, this);
            infoDlg.setText(TextMenu.wrapText(uiContext.strings.ficsAccountText(), uiContext.font, canvas.getWidth() - 20));
            infoDlg.addCommand(closeErrorCommand);
            infoDlg.showAt(null, 0L, 0, 0);
        } else if (command == closeErrorCommand || command == closeLoginCommand) {
            lock.acquireWrite();
            try {
                gameState.reset();
            } finally {
                lock.release();
            }
            settings.applyTo(this, lock);
            screen.refresh();
            refreshBoard();
            canvas.setTopWidget(null);
            canvas.setWidgetAt(null, 0);
            canvas.setCurrentWidget(screen);
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
            seekList = null;
            if (command == closeLoginCommand) {
                getGameLogScreen().show(0, 0);
            }
        } else if (command == acceptEulaCommand) {
            eulaAccepted = true;
            startGame();
        }
    }

    public synchronized void setIndex(int param) {
        if (pendingKey == null) {
            int gameAction = canvas.getGameAction(param);
            pendingKey = new Point(param, gameAction);
            this.notify();
        }
    }

    private void handleKey(int keyCode, int gameAction) {
        // '1' takes a move back, '3' replays it
        if (keyCode == 49) {
            handleCompletedTurn();
            return;
        }
        if (keyCode == 51) {
            redoMove();
            return;
        }
        lock.acquireRead();
        try {
            if (gameState.getState() != 0 && gameState.getCurrentPlayer().value != 0) {
                return;
            }
        } finally {
            lock.release();
        }
        screen.setMoveHidden(false);
        switch (gameAction) {
            case 1:
                moveCursorUp();
                return;
            case 2:
                moveCursorLeft();
                return;
            case 5:
                moveCursorRight();
                return;
            case 6:
                moveCursorDown();
                return;
            case 8:
                screen.stopAnimation(true);
                handleSelect();
                return;
            default:
                return;
        }
    }

    public void setEnabled(boolean shown) {
        if (shown) {
            if (canvas.getWidgetAt(0) == null && canvas.getWidgetAt(1) == null && gameState.getState() != 11) {
                refreshBoard();
            }
            screen.refresh();
        } else {
            screen.clearPendingTask();
            if (settings.opponentType != 2) {
                scheduleClock(true);
            }
        }
    }

    private void refreshCommands() {
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        if (state == 0) {
            screen.addCommand(startCommand);
            screen.addCommand(menuCommand);
        } else if (state == 1) {
            screen.removeCommand(startCommand);
            screen.addCommand(menuCommand);
        }
        screen.canvas.updateSoftKeys();
    }

    private Point currentSquare() {
        lock.acquireRead();
        try {
            return gameState.getCurrentKing();
        } finally {
            lock.release();
        }
    }

    // Finds the nearest square in the given direction that the player can pick or move to
    private Point findNearestSquare(int x, int y, int dx, int dy) {
        lock.acquireRead();
        try {
            int state = gameState.getState();
            if (state == 1 || state == 2) {
                long now = System.currentTimeMillis();
                MoveStack moves;
                if (state == 1) {
                    moves = new MoveStack(28);
                } else {
                    moves = gameState.getLegalMoves();
                }
                MoveRecord move = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
                Point selected = gameState.getSelectedSquare();
                if (dx != 0) {
                    if (now - searchState.time > 800L) {
                        searchState.reset();
                    }
                    if (dx == -1) {
                        if (searchState.direction == SearchState.RIGHT) {
                            searchState.reset();
                            return screen.toViewSquare(searchState.lastCursor.x, searchState.lastCursor.y);
                        }
                        searchState.maxX = x - 1;
                    } else {
                        if (searchState.direction == SearchState.LEFT) {
                            searchState.reset();
                            return screen.toViewSquare(searchState.lastCursor.x, searchState.lastCursor.y);
                        }
                        searchState.minX = x + 1;
                    }
                    Point best = null;
                    boolean retried = false;
                    while (true) {
                        int bestDistance = 1000;
                        int step = 1;
                        for (int col = x + dx; col >= searchState.minX && col <= searchState.maxX && step * step <= bestDistance; col += dx, step++) {
                            int span = searchState.maxY - searchState.minY;
                            int below = y - searchState.minY;
                            for (int i = 0; i <= span; i++) {
                                int row;
                                if (i <= below) {
                                    row = y - i;
                                } else {
                                    row = y + i - below;
                                }
                                int offset = Math.abs(row - y);
                                int distance = step * step + offset * offset;
                                if (distance <= bestDistance) {
                                    Point square = screen.toBoardPosition(col, row);
                                    if (state == 1) {
                                        gameState.generateMovesFrom(square.x, square.y, moves, false);
                                        if (moves.getCount() > 0
                                                && (distance != bestDistance || Math.abs(square.y - y) < Math.abs(best.y - y))) {
                                            best = square;
                                            bestDistance = distance;
                                        }
                                    } else if (square.x == selected.x && square.y == selected.y) {
                                        if (distance != bestDistance || Math.abs(square.y - y) < Math.abs(best.y - y)) {
                                            best = square;
                                            bestDistance = distance;
                                        }
                                    } else {
                                        for (int j = 0; j < moves.getCount(); j++) {
                                            moves.getAt(j, move);
                                            if (move.toX == square.x && move.toY == square.y
                                                    && (distance != bestDistance || Math.abs(square.y - y) < Math.abs(best.y - y))) {
                                                best = square;
                                                bestDistance = distance;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (best != null || retried) {
                            break;
                        }
                        searchState.reset();
                        retried = true;
                    }
                    if (best != null) {
                        return best;
                    }
                }
                if (dy != 0) {
                    if (now - searchState.time > 800L) {
                        searchState.reset();
                    }
                    if (dy == -1) {
                        if (searchState.direction == SearchState.DOWN) {
                            searchState.reset();
                            return screen.toViewSquare(searchState.lastCursor.x, searchState.lastCursor.y);
                        }
                        searchState.maxY = y - 1;
                    } else {
                        if (searchState.direction == SearchState.UP) {
                            searchState.reset();
                            return screen.toViewSquare(searchState.lastCursor.x, searchState.lastCursor.y);
                        }
                        searchState.minY = y + 1;
                    }
                    Point best = null;
                    boolean retried = false;
                    while (true) {
                        int bestDistance = 1000;
                        int step = 1;
                        for (int row = y + dy; row >= searchState.minY && row <= searchState.maxY && step * step <= bestDistance; row += dy, step++) {
                            int span = searchState.maxX - searchState.minX;
                            int left = x - searchState.minX;
                            for (int i = 0; i <= span; i++) {
                                int col;
                                if (i <= left) {
                                    col = x - i;
                                } else {
                                    col = x + i - left;
                                }
                                int offset = Math.abs(col - x);
                                int distance = step * step + offset * offset;
                                if (distance <= bestDistance) {
                                    Point square = screen.toBoardPosition(col, row);
                                    if (state == 1) {
                                        gameState.generateMovesFrom(square.x, square.y, moves, false);
                                        if (moves.getCount() > 0 && (distance != bestDistance || Math.abs(square.x - x) < Math.abs(best.x - x))) {
                                            best = square;
                                            bestDistance = distance;
                                        }
                                    } else if (square.x == selected.x && square.y == selected.y) {
                                        if (distance != bestDistance || Math.abs(square.x - x) < Math.abs(best.x - x)) {
                                            best = square;
                                            bestDistance = distance;
                                        }
                                    } else {
                                        for (int j = 0; j < moves.getCount(); j++) {
                                            moves.getAt(j, move);
                                            if (move.toX == square.x && move.toY == square.y
                                                    && (distance != bestDistance || Math.abs(square.x - x) < Math.abs(best.x - x))) {
                                                best = square;
                                                bestDistance = distance;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (best != null || retried) {
                            break;
                        }
                        searchState.reset();
                        retried = true;
                    }
                    if (best != null) {
                        return best;
                    }
                }
                return NO_SQUARE;
            }
            return NO_SQUARE;
        } finally {
            lock.release();
        }
    }

    private void moveCursorLeft() {
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        if (state == 0) {
            return;
        }
        if (state == 1) {
            screen.setHidden(false);
        }
        Point cursor = screen.getCursor();
        Point view = screen.toViewSquare(cursor.x, cursor.y);
        Point target = findNearestSquare(view.x, view.y, -1, 0);
        if (target != NO_SQUARE) {
            screen.clearPendingTask();
            screen.selectSquare(target.x, target.y);
            searchState.lastCursor = new Point(view.x, view.y);
            searchState.direction = SearchState.LEFT;
            searchState.time = System.currentTimeMillis();
            if (state == 1) {
                screen.refresh();
            } else {
                canvas.repaint();
            }
            screen.resetBlink();
        }
    }

    private void moveCursorRight() {
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        if (state == 0) {
            return;
        }
        if (state == 1) {
            screen.setHidden(false);
        }
        Point cursor = screen.getCursor();
        Point view = screen.toViewSquare(cursor.x, cursor.y);
        Point target = findNearestSquare(view.x, view.y, 1, 0);
        if (target != NO_SQUARE) {
            screen.clearPendingTask();
            screen.selectSquare(target.x, target.y);
            searchState.lastCursor = new Point(view.x, view.y);
            searchState.direction = SearchState.RIGHT;
            searchState.time = System.currentTimeMillis();
            if (state == 1) {
                screen.refresh();
            } else {
                canvas.repaint();
            }
            screen.resetBlink();
        }
    }

    private void moveCursorDown() {
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        if (state == 0) {
            return;
        }
        if (state == 1) {
            screen.setHidden(false);
        }
        Point cursor = screen.getCursor();
        Point view = screen.toViewSquare(cursor.x, cursor.y);
        Point target = findNearestSquare(view.x, view.y, 0, 1);
        if (target != NO_SQUARE) {
            screen.clearPendingTask();
            screen.selectSquare(target.x, target.y);
            searchState.lastCursor = new Point(view.x, view.y);
            searchState.direction = SearchState.DOWN;
            searchState.time = System.currentTimeMillis();
            if (state == 1) {
                screen.refresh();
            } else {
                canvas.repaint();
            }
            screen.resetBlink();
        }
    }

    private void moveCursorUp() {
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        if (state == 0) {
            return;
        }
        if (state == 1) {
            screen.setHidden(false);
        }
        Point cursor = screen.getCursor();
        Point view = screen.toViewSquare(cursor.x, cursor.y);
        Point target = findNearestSquare(view.x, view.y, 0, -1);
        if (target != NO_SQUARE) {
            screen.clearPendingTask();
            screen.selectSquare(target.x, target.y);
            searchState.lastCursor = new Point(view.x, view.y);
            searchState.direction = SearchState.UP;
            searchState.time = System.currentTimeMillis();
            if (state == 1) {
                screen.refresh();
            } else {
                canvas.repaint();
            }
            screen.resetBlink();
        }
    }

    private void handleSelect() {
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        switch (state) {
            case 0:
                if (settings.opponentType == 2) {
                    if (connection == null) {
                        connectToServer();
                    }
                    break;
                }
                startNewGame();
                break;
            case 1:
                screen.setHidden(false);
                screen.setMoveHidden(false);
                searchState.reset();
                selectPieceAtCursor();
                break;
            case 2:
                searchState.reset();
                lock.acquireRead();
                try {
                    Point cursor = screen.getCursor();
                    if ((cursor.y == 0 || cursor.y == 7) && PieceCodes.getKind(gameState.getHeldPiece()) == 1) {
                        promotionMenu = new PromotionMenu(canvas, this);
                        promotionMenu.setCommandListener(this);
                        promotionMenu.show(0, 0);
                        break;
                    }
                } finally {
                    lock.release();
                }
                finishMove();
                break;
            default:
                break;
        }
    }

    private void startNewGame() {
        lock.acquireWrite();
        try {
            search.setLevel(0);
            gameState.newGame();
            ratingSystem.clearUpdated();
        } finally {
            lock.release();
        }
        Point start = currentSquare();
        screen.selectSquare(start.x, start.y);
        screen.setHidden(false);
        screen.refresh();
        if (screen.getLayoutMode() == 1) {
            canvas.scheduleTimeout(WAIT_MS);
        }
        refreshBoard();
    }

    public ChessSearch getSearch() {
        return search;
    }

    public void onBestMove(MoveRecord move, int value) {
        screen.setMoveHidden(true);
        screen.selectSquare(move.fromX, move.fromY);
        selectPieceAtCursor();
        if (settings.animate) {
            screen.animateMove(move.fromX, move.fromY, move.toX, move.toY);
        } else {
            screen.selectSquare(move.toX, move.toY);
        }
        screen.setMoveHidden(false);
        finishMove();
    }

    public void applyMove(MoveRecord move) {
        screen.setMoveHidden(true);
        screen.selectSquare(move.fromX, move.fromY);
        selectPieceAtCursor();
        if (settings.animate) {
            screen.animateMove(move.fromX, move.fromY, move.toX, move.toY);
        } else {
            screen.selectSquare(move.toX, move.toY);
        }
        screen.setMoveHidden(false);
        finishMove();
    }

    private void selectPieceAtCursor() {
        screen.clearPendingTask();
        Point cursor = screen.getCursor();
        lock.acquireWrite();
        int state;
        try {
            gameState.selectSquare(cursor.x, cursor.y, false);
            state = gameState.getState();
        } finally {
            lock.release();
        }
        if (state == 1) {
            screen.resetBlink();
            return;
        }
        screen.setHidden(true);
        screen.refresh();
        refreshBoard();
    }

    private void finishMove() {
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        if (state != 2) {
            return;
        }
        screen.clearPendingTask();
        screen.stopAnimation(true);
        Point cursor = screen.getCursor();
        Thread thread = null;
        lock.acquireWrite();
        int newState;
        try {
            gameState.moveSelectedTo(cursor.x, cursor.y, false);
            newState = gameState.getState();
            if (newState != 1 && (gameState.getCurrentPlayer().value == 0 || !gameState.isReviewing() && gameState.getCurrentPlayer().value != 0)) {
                if (newState == 13) {
                    if (gameState.getCurrentPlayer().value == 0) {
                        thread = screen.highlightMove(gameState.getLastMove(), true);
                    }
                } else {
                    boolean humanToMove = gameState.getCurrentPlayer().value == 0;
                    thread = screen.highlightMove(gameState.getLastMove(), humanToMove);
                    if (!humanToMove) {
                        thread = null;
                    }
                }
            }
        } finally {
            lock.release();
        }
        if (newState == 13) {
            if (settings.soundEnabled) {
                soundPlayer.playMove();
            }
            screen.refresh();
            if (thread != null) {
                try {
                    thread.join();
                    thread = null;
                } catch (InterruptedException ex) {
                }
            }
            if (!settings.animate) {
                try {
                    Thread.sleep(400L);
                } catch (InterruptedException ex) {
                }
            } else {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ex) {
                }
            }
            MoveRecord move = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
            lock.acquireWrite();
            try {
                gameState.getLegalMoves().getAt(0, move);
                screen.selectSquare(move.fromX, move.fromY);
                gameState.selectSquare(move.fromX, move.fromY, false);
            } finally {
                lock.release();
            }
            screen.refresh();
            if (settings.animate) {
                screen.animateMove(move.fromX, move.fromY, move.toX, move.toY);
            }
            lock.acquireWrite();
            try {
                if (!settings.animate) {
                    screen.selectSquare(move.toX, move.toY);
                }
                gameState.moveSelectedTo(move.toX, move.toY, false);
                newState = gameState.getState();
                if (!gameState.isReviewing() && (settings.opponentType == 1 || gameState.getCurrentPlayer().value != 0)) {
                    screen.highlightMove(gameState.getLastMove(), false);
                }
            } finally {
                lock.release();
            }
        }
        if (newState == 1) {
            lock.acquireRead();
            Point selected;
            try {
                selected = gameState.getSelectedSquare();
            } finally {
                lock.release();
            }
            screen.selectSquare(selected.x, selected.y);
        }
        if (newState == 12 && settings.soundEnabled) {
            soundPlayer.playMove();
        }
        lock.acquireRead();
        try {
            if (settings.vibrationEnabled && gameState.getCurrentPlayer().value != 0) {
                Display.getDisplay(uiContext.midlet).vibrate(100);
            }
        } finally {
            lock.release();
        }
        screen.setHidden(false);
        screen.refresh();
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
            }
            if (settings.opponentType == 1) {
                screen.highlightMove(gameState.getLastMove(), false);
            }
        }
        if (newState == 12) {
            if (!settings.animate) {
                try {
                    Thread.sleep(400L);
                } catch (InterruptedException ex) {
                }
            } else {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ex) {
                }
            }
        }
        refreshBoard();
    }

    private void handleCompletedTurn() {
        lock.acquireRead();
        int state;
        try {
            if (settings.opponentType == 2 && gameState.getLastMove() != null) {
                int count = gameState.getCurrentPlayer().value == 0 ? 2 : 1;
                if (count == 2 && gameState.getHistory().size() == 1) {
                    count = 1;
                }
                String[] lines = replaceAll(uiContext.strings.takeBackQuestionLinesOf(), "\u0001", String.valueOf(count));
                DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
                dialog.addCommand(askTakeBackCommand);
                dialog.addCommand(cancelTakeBackCommand);
                dialog.setText(lines);
                dialog.showAt(null, 0L, 0, 0);
                canvas.setMenuOpen(true);
                return;
            }
            state = gameState.getState();
        } finally {
            lock.release();
        }
        screen.stopAnimation(true);
        switch (state) {
            case 1: {
                lock.acquireRead();
                boolean computerToMove;
                try {
                    computerToMove = gameState.getCurrentPlayer().value == 1;
                } finally {
                    lock.release();
                }
                MoveRecord move;
                do {
                    if (computerToMove) {
                        getSearch().stopSearch();
                    }
                    screen.clearPendingTask();
                    screen.setHidden(true);
                    lock.acquireRead();
                    try {
                        move = gameState.getLastMove();
                    } finally {
                        lock.release();
                    }
                    if (move == null) {
                        break;
                    }
                    lock.acquireWrite();
                    try {
                        screen.setMoveHidden(true);
                        screen.selectSquare(move.toX, move.toY);
                        gameState.selectSquare(move.toX, move.toY, true);
                    } finally {
                        lock.release();
                    }
                    screen.refresh();
                    if (settings.animate) {
                        screen.animateMove(move.toX, move.toY, move.fromX, move.fromY);
                    }
                    if (settings.soundEnabled) {
                        soundPlayer.playMove();
                    }
                    lock.acquireWrite();
                    int newState;
                    try {
                        if (!settings.animate) {
                            screen.selectSquare(move.fromX, move.fromY);
                        }
                        gameState.moveSelectedTo(move.fromX, move.fromY, true);
                        newState = gameState.getState();
                    } finally {
                        lock.release();
                    }
                    screen.refresh();
                    if (!settings.animate) {
                        try {
                            Thread.sleep(400L);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ex) {
                        }
                    }
                    if (newState == 13) {
                        MoveRecord followUp = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
                        lock.acquireWrite();
                        try {
                            gameState.getLegalMoves().getAt(0, followUp);
                            screen.selectSquare(followUp.fromX, followUp.fromY);
                            gameState.selectSquare(followUp.fromX, followUp.fromY, true);
                        } finally {
                            lock.release();
                        }
                        screen.refresh();
                        if (settings.animate) {
                            screen.animateMove(followUp.fromX, followUp.fromY, followUp.toX, followUp.toY);
                        }
                        if (settings.soundEnabled) {
                            soundPlayer.playMove();
                        }
                        lock.acquireWrite();
                        try {
                            if (!settings.animate) {
                                screen.selectSquare(followUp.toX, followUp.toY);
                            }
                            gameState.moveSelectedTo(followUp.toX, followUp.toY, true);
                        } finally {
                            lock.release();
                        }
                        screen.refresh();
                        if (!settings.animate) {
                            try {
                                Thread.sleep(400L);
                            } catch (InterruptedException ex) {
                            }
                        } else {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                    lock.acquireWrite();
                    try {
                        gameState.finishTurn();
                        computerToMove = gameState.getCurrentPlayer().value == 1;
                    } finally {
                        lock.release();
                    }
                } while (computerToMove);
                if (move != null) {
                    screen.selectSquare(move.fromX, move.fromY);
                }
                screen.setHidden(false);
                snapshotState();
                break;
            }
            case 2:
                lock.acquireRead();
                try {
                    if (gameState.getCurrentPlayer().value == 1) {
                        return;
                    }
                } finally {
                    lock.release();
                }
                screen.clearPendingTask();
                screen.setHidden(true);
                lock.acquireWrite();
                try {
                    Point selected = gameState.getSelectedSquare();
                    screen.selectSquare(selected.x, selected.y);
                    gameState.moveSelectedTo(selected.x, selected.y, false);
                } finally {
                    lock.release();
                }
                screen.setHidden(false);
                break;
            default:
                return;
        }
        screen.refresh();
        refreshBoard();
    }

    private void redoMove() {
        lock.acquireRead();
        int state;
        try {
            if (settings.opponentType == 2) {
                return;
            }
            state = gameState.getState();
        } finally {
            lock.release();
        }
        screen.stopAnimation(true);
        switch (state) {
            case 2:
                lock.acquireRead();
                try {
                    if (gameState.getNextMove() == null) {
                        return;
                    }
                } finally {
                    lock.release();
                }
                lock.acquireWrite();
                try {
                    Point selected = gameState.getSelectedSquare();
                    screen.selectSquare(selected.x, selected.y);
                    gameState.moveSelectedTo(selected.x, selected.y, false);
                    screen.setHidden(false);
                } finally {
                    lock.release();
                }
                // falls through
            case 1: {
                lock.acquireRead();
                try {
                    if (gameState.getNextMove() == null) {
                        return;
                    }
                } finally {
                    lock.release();
                }
                screen.clearPendingTask();
                screen.setHidden(true);
                lock.acquireRead();
                boolean computerToMove;
                try {
                    computerToMove = gameState.getCurrentPlayer().value == 1;
                } finally {
                    lock.release();
                }
                if (computerToMove) {
                    getSearch().stopSearch();
                }
                boolean more;
                do {
                    lock.acquireWrite();
                    MoveRecord move;
                    try {
                        if ((move = gameState.getNextMove()) == null) {
                            break;
                        }
                        screen.setMoveHidden(true);
                        screen.selectSquare(move.fromX, move.fromY);
                        gameState.selectSquare(move.fromX, move.fromY, false);
                    } finally {
                        lock.release();
                    }
                    screen.refresh();
                    if (settings.animate) {
                        screen.animateMove(move.fromX, move.fromY, move.toX, move.toY);
                    }
                    if (settings.soundEnabled) {
                        soundPlayer.playMove();
                    }
                    lock.acquireWrite();
                    int newState;
                    try {
                        if (!settings.animate) {
                            screen.selectSquare(move.toX, move.toY);
                        }
                        if (PieceCodes.getKind(move.piece) == 1 && (move.toY == 0 || move.toY == 7)) {
                            gameState.setPromotionFrom(move);
                        }
                        gameState.moveSelectedTo(move.toX, move.toY, false);
                        newState = gameState.getState();
                    } finally {
                        lock.release();
                    }
                    screen.refresh();
                    if (!settings.animate) {
                        try {
                            Thread.sleep(400L);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ex) {
                        }
                    }
                    if (newState == 13) {
                        MoveRecord followUp = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
                        lock.acquireWrite();
                        try {
                            gameState.getLegalMoves().getAt(0, followUp);
                            screen.selectSquare(followUp.fromX, followUp.fromY);
                            gameState.selectSquare(followUp.fromX, followUp.fromY, false);
                        } finally {
                            lock.release();
                        }
                        screen.refresh();
                        if (settings.animate) {
                            screen.animateMove(followUp.fromX, followUp.fromY, followUp.toX, followUp.toY);
                        }
                        if (settings.soundEnabled) {
                            soundPlayer.playMove();
                        }
                        lock.acquireWrite();
                        try {
                            if (!settings.animate) {
                                screen.selectSquare(followUp.toX, followUp.toY);
                            }
                            gameState.moveSelectedTo(followUp.toX, followUp.toY, false);
                        } finally {
                            lock.release();
                        }
                        screen.refresh();
                        if (!settings.animate) {
                            try {
                                Thread.sleep(400L);
                            } catch (InterruptedException ex) {
                            }
                        } else {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                    lock.acquireWrite();
                    try {
                        if (gameState.getState() != 3 && gameState.getState() != 12) {
                            break;
                        }
                        gameState.finishTurn();
                        more = gameState.getCurrentPlayer().value == 1;
                    } finally {
                        lock.release();
                    }
                } while (more);
                lock.acquireRead();
                try {
                    MoveRecord next;
                    if ((next = gameState.getNextMove()) != null) {
                        screen.selectSquare(next.fromX, next.fromY);
                    } else {
                        Point start = currentSquare();
                        screen.selectSquare(start.x, start.y);
                    }
                    if (!gameState.isReviewing()) {
                        screen.setMoveHidden(false);
                    }
                    screen.setHidden(false);
                } finally {
                    lock.release();
                }
                screen.refresh();
                refreshBoard();
                break;
            }
            default:
                break;
        }
    }

    private void refreshBoard() {
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        refreshCommands();
        switch (state) {
            case 1:
                screen.resetBlink();
                scheduleClock(false);
                if (gameState.getCurrentPlayer().value == 1) {
                    getSearch().startSearch(gameState, lock);
                }
                break;
            case 2:
                screen.resetBlink();
                scheduleClock(false);
                break;
            case 3: {
                if (gameState.getCurrentPlayer().value == 0 && settings.opponentType != 1) {
                    if (settings.soundEnabled) {
                        soundPlayer.playMove();
                    }
                    if (!settings.animate) {
                        try {
                            Thread.sleep(400L);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException ex) {
                        }
                    }
                    resetMove();
                    break;
                }
                if (settings.soundEnabled) {
                    soundPlayer.playMove();
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ex) {
                    }
                }
                if (settings.soundEnabled) {
                    soundPlayer.playCheck();
                }
                DebouncedMenu dialog = newTextScreen();
                dialog.setText(uiContext.strings.checkLinesOf());
                dialog.showAt(closeCommand, 1000L, 0, 0);
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
                if (settings.soundEnabled) {
                    soundPlayer.playDraw();
                }
                // falls through
            case 4:
            case 10:
            case 16: {
                savedState = null;
                lock.acquireRead();
                try {
                    if (settings.opponentType == 2 && gameState.getCurrentPlayer().value == 0) {
                        sendLastMove();
                    }
                } finally {
                    lock.release();
                }
                canvas.setMenuOpen(true);
                DebouncedMenu dialog = newTextScreen();
                String[] lines;
                if (state == 6) {
                    lines = uiContext.strings.repetitionLinesOf();
                } else if (state == 5) {
                    lines = uiContext.strings.fiftyMoveLinesOf();
                } else if (state == 7) {
                    lines = uiContext.strings.stalemateLinesOf();
                } else if (state == 8) {
                    lines = uiContext.strings.insufficientMaterialLinesOf();
                } else if (state == 15) {
                    lines = uiContext.strings.mutualDrawLinesOf();
                } else if (state == 16) {
                    String[] template = uiContext.strings.resignedLinesOf();
                    lock.acquireRead();
                    try {
                        lines = replaceAll(replaceAll(template, "/1", gameState.getOpponent().name), "/2", gameState.getCurrentPlayer().name);
                    } finally {
                        lock.release();
                    }
                    if (settings.soundEnabled) {
                        soundPlayer.playFanfare();
                    }
                } else {
                    String[] template;
                    if (state == 9) {
                        template = uiContext.strings.timeoutDrawLinesOf();
                    } else if (state == 10) {
                        template = uiContext.strings.playerTimeoutLinesOf();
                    } else {
                        template = uiContext.strings.checkmateLinesOf();
                    }
                    if (settings.soundEnabled) {
                        soundPlayer.playFanfare();
                    }
                    lock.acquireWrite();
                    try {
                        lines = replaceAll(template, "/1", gameState.getCurrentPlayer().name);
                    } finally {
                        lock.release();
                    }
                }
                if (settings.opponentType != 2) {
                    dialog.addCommand(takeBackCommand);
                }
                dialog.setText(lines);
                if (settings.opponentType != 2) {
                    dialog.showAt(null, 0L, 0, 0);
                } else {
                    dialog.showAt(closeCommand, 0L, 0, 0);
                }
                break;
            }
            case 11:
                showNextPrompt();
                break;
            case 12:
                lock.acquireRead();
                try {
                    if (settings.opponentType == 2 && gameState.getCurrentPlayer().value == 0) {
                        sendLastMove();
                    }
                } finally {
                    lock.release();
                }
                lock.acquireWrite();
                try {
                    gameState.finishTurn();
                    Point start = currentSquare();
                    screen.selectSquare(start.x, start.y);
                } finally {
                    lock.release();
                }
                screen.refresh();
                snapshotState();
                refreshBoard();
                break;
            default:
                break;
        }
    }

    private void resetMove() {
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        canvas.setTopWidget(null);
        switch (state) {
            case 1:
            case 2:
                refreshBoard();
                break;
            case 3:
                lock.acquireRead();
                try {
                    if (settings.opponentType == 2 && gameState.getCurrentPlayer().value == 0) {
                        sendLastMove();
                    }
                } finally {
                    lock.release();
                }
                lock.acquireWrite();
                try {
                    gameState.finishTurn();
                    Point start = currentSquare();
                    screen.selectSquare(start.x, start.y);
                } finally {
                    lock.release();
                }
                screen.refresh();
                snapshotState();
                refreshBoard();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
                lock.acquireWrite();
                try {
                    if (gameState.getPlayer(0).value == 1 || gameState.getPlayer(1).value == 1) {
                        ratingSystem.recordDraw(settings.difficulty - 1);
                    }
                } finally {
                    lock.release();
                }
                // falls through
            case 4:
            case 10:
            case 16:
                if (settings.opponentType == 2) {
                    synchronized (connection) {
                        connection.setState(2);
                    }
                    canvas.setMenuOpen(true);
                    seekList.redraw();
                    showNextChallenge();
                }
                screen.stopAnimation(false);
                lock.acquireWrite();
                try {
                    if (gameState.getPlayer(0).value == 1 || gameState.getPlayer(1).value == 1) {
                        if (gameState.getCurrentPlayer().value == 0) {
                            ratingSystem.recordWin(settings.difficulty - 1);
                        } else {
                            ratingSystem.recordLoss(settings.difficulty - 1);
                        }
                    }
                    gameState.reset();
                } finally {
                    lock.release();
                }
                screen.refresh();
                refreshBoard();
                break;
            default:
                break;
        }
    }

    public GameMenu newMoveScreen() {
        System.gc();
        return new GameMenu(canvas, this);
    }

    public DebouncedMenu newTextScreen() {
        System.gc();
        DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
        dialog.addCommand(closeCommand);
        return dialog;
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public Lock getLock() {
        return lock;
    }

    public RatingSystem getRatingSystem() {
        return ratingSystem;
    }

    public Settings getSettings() {
        return settings;
    }

    public OptionsForm getGameLogScreen() {
        System.gc();
        OptionsForm form = optionsForm;
        if (form == null) {
            form = new OptionsForm(canvas, this, lock);
            optionsForm = form;
        }
        return form;
    }

    public LevelForm getPlayerScreen() {
        System.gc();
        return new LevelForm(canvas, this);
    }

    public TextMenu getBackScreen() {
        System.gc();
        TextMenu help = new TextMenu(canvas, uiContext.smallFont, uiContext.strings.helpText(), uiContext, uiContext.whitePalette);
        help.setTitle(uiContext.strings.help());
        help.setWrap(false);
        help.addCommand(backCommand);
        help.setCommandListener(this);
        help.setBackgroundColor(0xff008000);
        return help;
    }

    public DebouncedMenu getDialogScreen() {
        System.gc();
        DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
        dialog.addCommand(resignSavedCommand);
        dialog.addCommand(cancelCommand);
        return dialog;
    }

    public DebouncedMenu getOptionsScreen() {
        System.gc();
        DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
        dialog.addCommand(drawCommand);
        dialog.addCommand(cancelCommand);
        return dialog;
    }

    public void showNextPrompt() {
        System.gc();
        DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
        dialog.addCommand(nextCommand);
        dialog.addCommand(resignCommand);
        dialog.setText(uiContext.strings.unfinishedGameLinesOf());
        dialog.showAt(null, 0L, 0, 0);
        canvas.setMenuOpen(true);
    }

    public static String[] replaceAll(String[] lines, String token, String value) {
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = replaceFirst(lines[i], token, value);
        }
        return result;
    }

    public static String replaceFirst(String text, String token, String value) {
        int index = text.indexOf(token);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + value + text.substring(index + token.length());
    }

    public int loadState() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            int loaded;
            try {
                if (store.getNumRecords() == 0) {
                    return 0;
                }
                byte[] record = store.getRecord(firstRecordId(store));
                if (record == null) {
                    return 0;
                }
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                if (stream.readInt() != STORE_VERSION) {
                    return 0;
                }
                eulaAccepted = stream.readBoolean();
                lock.acquireWrite();
                try {
                    settings.load(stream);
                    ratingSystem.load(stream);
                    loaded = 1;
                    if (stream.readBoolean()) {
                        gameState.readFrom(stream, false);
                        search.setLevel(stream.readInt());
                        snapshotState();
                        loaded = 2;
                    }
                } finally {
                    lock.release();
                }
                stream.close();
            } finally {
                store.closeRecordStore();
            }
            return loaded;
        } catch (Exception ex) {
            deleteStore(STORE_NAME);
            return 0;
        }
    }

    public void saveState() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(STORE_VERSION);
                out.writeBoolean(eulaAccepted);
                settings.save(out);
                ratingSystem.save(out);
                byte[] game = savedState;
                if (game != null) {
                    out.writeBoolean(true);
                    out.write(game);
                } else {
                    out.writeBoolean(false);
                }
                byte[] data = bytes.toByteArray();
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(firstRecordId(store), data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            deleteStore(STORE_NAME);
        }
    }

    private void snapshotState() {
        lock.acquireRead();
        try {
            if (settings.opponentType == 2) {
                savedState = null;
                return;
            }
            if (gameState.getState() == 0) {
                savedState = null;
                return;
            }
            if (gameState.getState() == 2) {
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                gameState.writeTo(out);
                out.writeInt(search.getLevel());
                savedState = bytes.toByteArray();
            } catch (IOException ex) {
                savedState = null;
            }
        } finally {
            lock.release();
        }
    }

    private int firstRecordId(RecordStore store) throws InvalidRecordIDException, RecordStoreNotOpenException {
        return store.enumerateRecords(null, null, false).nextRecordId();
    }

    private void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    private DebouncedMenu newMenu(String[] lines, Command command, int delay, String title) {
        DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
        dialog.addCommand(command);
        dialog.setText(lines);
        dialog.setTitle(title);
        dialog.showAt(null, delay, 0, 0);
        return dialog;
    }

    public void run() {
        running = true;
        Command command = null;
        Displayable displayable = null;
        Point key = null;
        while (true) {
            synchronized (this) {
                try {
                    while (running && commandSlots[0] == null && pendingKey == null) {
                        this.wait();
                    }
                    if (!running) {
                        return;
                    }
                    if (commandSlots[0] != null) {
                        command = (Command) commandSlots[0];
                        displayable = (Displayable) commandSlots[1];
                    }
                    if (pendingKey != null) {
                        key = pendingKey;
                        pendingKey = null;
                    }
                } catch (InterruptedException ex) {
                }
            }
            if (command != null) {
                this.handleCommand(command, displayable);
                command = null;
                displayable = null;
                synchronized (this) {
                    commandSlots[0] = null;
                    commandSlots[1] = null;
                }
            }
            if (key != null) {
                handleKey(key.x, key.y);
                key = null;
            }
        }
    }

    private void showNextChallenge() {
        synchronized (connection) {
            if (connection.getState() != 2) {
                return;
            }
        }
        GameSettings game = seekList.dequeueSeek();
        if (game == null) {
            return;
        }
        LocalizedStrings strings = uiContext.strings;
        String[] lines;
        if (!game.resume) {
            lines = replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(uiContext.strings.challengeLinesOf(), "\u0001", game.name), "\u0002", game.rating == 0 ? "++++" : String.valueOf(game.rating)),
                    "\u0003", String.valueOf(game.timeMinutes)), "\u0004", String.valueOf(game.incrementSeconds)), "\u0005",
                    game.color == 0 ? strings.auto() : game.color == 1 ? strings.white() : strings.black()), "\u0006", game.rated ? strings.rated() : strings.unrated()),
                    "\u0007", game.timeControl == 0 ? strings.standard() : game.timeControl == 1 ? strings.blitz() : strings.lightning());
        } else {
            lines = replaceAll(uiContext.strings.inviteLinesOf(), "\u0001", game.name);
        }
        NameForm offer = new NameForm(canvas, this);
        offer.setItemStyle(1);
        offer.setText(lines);
        offer.setName(game.name);
        offer.setTitle("FICS");
        synchronized (connection) {
            connection.setState(3);
            pendingOffer = offer;
            pendingOffer.showAt(null, 0L, 0, 0);
        }
        if (settings.soundEnabled) {
            soundPlayer.playMove();
        }
        if (settings.vibrationEnabled) {
            Display.getDisplay(uiContext.midlet).vibrate(100);
        }
    }

    private void showNextMessage() {
        synchronized (messageQueue) {
            if (messageBox != null || messageQueue.isEmpty()) {
                return;
            }
            canvas.setMenuOpen(true);
            String[] entry = (String[]) messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
            String sender = entry[0];
            String text = entry[1];
            String[] lines = TextMenu.wrapText(sender + ": " + text, uiContext.font, canvas.getWidth() - 20);
            DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
            dialog.addCommand(replyCommand);
            dialog.addCommand(closeChatCommand);
            dialog.setText(lines);
            dialog.setTitle(uiContext.strings.chat());
            dialog.showMenu(null, 0L, 0, 0, 0);
            messageTarget = sender;
            messageBox = new TextBox(uiContext.strings.onLabel() + ": " + sender, "", 160, 0);
            messageBox.addCommand(sendCommand);
            messageBox.addCommand(cancelMessageCommand);
            messageBox.setCommandListener(this);
            return;
        }
    }

    private void connectToServer() {
        newMenu(uiContext.strings.connectingLinesOf(), cancelConnectCommand, 0, "FICS");
        connection = new NetworkConnection(this);
        connection.connect("socket://chess.example:1898");
    }

    public boolean isConnected() {
        return connection != null;
    }

    public NetworkConnection getConnection() {
        return connection;
    }

    public boolean isRated() {
        return rated;
    }

    public boolean isGuest() {
        return guest;
    }

    private void sendLastMove() {
        MessageWriter writer = new MessageWriter(32);
        lock.acquireRead();
        MoveRecord move;
        try {
            move = gameState.getLastMove();
        } finally {
            lock.release();
        }
        if (move == null) {
            return;
        }
        writer.write(move.fromX);
        writer.write(move.fromY);
        writer.write(move.toX);
        writer.write(move.toY);
        writer.write(false);
        connection.send(writer.toBytes());
    }

    // Handles one message from the game server by its type
    public void receiveData(int type, byte[] data) {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            switch (type) {
                case 0: {
                    MessageWriter writer = new MessageWriter(1);
                    writer.write(settings.userName);
                    writer.write(settings.userPassword);
                    writer.write(4);
                    String platform = System.getProperty("microedition.platform");
                    if (platform == null || platform.length() == 0) {
                        platform = "unknown";
                    }
                    String device = uiContext.midlet.getAppProperty("Obvora-Device");
                    if (device == null || device.length() == 0) {
                        device = "unknown";
                    }
                    String version = uiContext.midlet.getAppProperty("MIDlet-Version");
                    if (version == null || version.length() == 0) {
                        version = "unknown";
                    }
                    writer.write(device + "|" + platform);
                    writer.write(version + 'L');
                    connection.send(writer.toBytes());
                    newMenu(uiContext.strings.loginLinesOf(), cancelConnectCommand, 0, "FICS");
                    guest = false;
                    loginName = null;
                    break;
                }
                case 2: {
                    newMenu(TextMenu.wrapText(stream.readUTF(), uiContext.font, canvas.getWidth() - 20), closeErrorCommand, 0, "FICS");
                    connection.setState(0);
                    break;
                }
                case 3: {
                    String[] lines = TextMenu.wrapText(uiContext.strings.invalidLoginText(), uiContext.font, canvas.getWidth() - 20);
                    DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
                    dialog.setText(lines);
                    dialog.setTitle("FICS");
                    dialog.addCommand(closeLoginCommand);
                    dialog.addCommand(registerCommand);
                    dialog.showAt(null, 0L, 0, 0);
                    connection.setState(0);
                    break;
                }
                case 4: {
                    newMenu(TextMenu.wrapText(stream.readUTF(), uiContext.font, canvas.getWidth() - 20), closeErrorCommand, 0, "FICS");
                    connection.setState(0);
                    break;
                }
                case 5: {
                    canvas.setMenuOpen(true);
                    seekList = new SeekListPanel(canvas, uiContext, this);
                    seekList.setBackgroundColor(0xff008000);
                    seekList.redraw();
                    String notice = null;
                    if (stream.readBoolean()) {
                        notice = stream.readUTF();
                    }
                    if (loginName != null) {
                        String loggedIn = replaceFirst(uiContext.strings.guestText(), "\u0001", loginName);
                        if (notice == null) {
                            notice = loggedIn;
                        } else {
                            notice = notice + "\n\n" + loggedIn;
                        }
                    }
                    if (notice != null) {
                        String[] lines = TextMenu.wrapText(notice, uiContext.font, canvas.getWidth() - 20);
                        DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
                        dialog.addCommand(closeCommand);
                        dialog.setTitle("FICS");
                        dialog.setText(lines);
                        dialog.setWrap(false);
                        dialog.showAt(closeCommand, 0L, 0, 0);
                    }
                    synchronized (connection) {
                        connection.setState(2);
                        break;
                    }
                }
                case 6: {
                    guest = true;
                    loginName = stream.readUTF();
                    lock.acquireWrite();
                    try {
                        gameState.getPlayer(screen.getPerspective()).name = loginName;
                    } finally {
                        lock.release();
                    }
                    screen.refresh();
                    break;
                }
                case 10: {
                    String name = stream.readUTF();
                    int rating = stream.readInt();
                    int minutes = stream.readInt();
                    int increment = stream.readInt();
                    boolean rated = stream.readBoolean();
                    byte typeCode = stream.readByte();
                    byte colorCode = stream.readByte();
                    boolean resumed = stream.readBoolean();
                    GameSettings game = new GameSettings(0, name, rating, minutes, increment, rated, typeCode, colorCode, resumed);
                    boolean isNew = true;
                    synchronized (connection) {
                        if (connection.getState() == 3 && pendingOffer.getName().equals(name)) {
                            seekList.putChallenge(game, false);
                            connection.setState(2);
                            isNew = false;
                        }
                    }
                    if (isNew) {
                        seekList.putChallenge(game, true);
                    }
                    showNextChallenge();
                    break;
                }
                case 11: {
                    String name = stream.readUTF();
                    if (stream.readBoolean()) {
                        canvas.setCurrentWidget(screen);
                        synchronized (messageQueue) {
                            Widget top = canvas.getWidgetAt(0);
                            canvas.setCurrentWidget(screen);
                            if (top != null) {
                                canvas.setWidgetAt(top, 0);
                            }
                        }
                        seekList.clear();
                        activeMenu = null;
                    } else {
                        connection.setState(2);
                        seekList.joiningName = null;
                        pendingOffer = null;
                        newMenu(replaceAll(uiContext.strings.declineOfferLinesOf(), "\u0001", name), closeNoticeCommand, 0, "FICS");
                    }
                    synchronized (connection) {
                        seekList.joiningName = null;
                        pendingOffer = null;
                        break;
                    }
                }
                case 13: {
                    String name = stream.readUTF();
                    String[] lines = null;
                    synchronized (connection) {
                        int connState = connection.getState();
                        if (connState == 4 && seekList.joiningName.equals(name) || connState == 3 && pendingOffer.getName().equals(name)) {
                            connection.setState(2);
                            seekList.joiningName = null;
                            pendingOffer = null;
                            lines = replaceAll(uiContext.strings.unavailableLinesOf(), "\u0001", name);
                        }
                    }
                    if (lines != null) {
                        newMenu(lines, closeNoticeCommand, 0, "FICS");
                    }
                    break;
                }
                case 20: {
                    int id = stream.readInt();
                    String name = stream.readUTF();
                    int rating = stream.readInt();
                    int minutes = stream.readInt();
                    int increment = stream.readInt();
                    boolean rated = stream.readBoolean();
                    byte typeCode = stream.readByte();
                    byte colorCode = stream.readByte();
                    GameSettings game = new GameSettings(id, name, rating, minutes, increment, rated, typeCode, colorCode, false);
                    seekList.addGame(game);
                    seekList.updateList();
                    break;
                }
                case 21: {
                    int count = stream.readInt();
                    for (int i = 0; i < count; i++) {
                        seekList.scheduleRemoval(stream.readInt());
                    }
                    seekList.updateList();
                    break;
                }
                case 22: {
                    int id = stream.readInt();
                    String name = stream.readUTF();
                    int minutes = stream.readInt();
                    int increment = stream.readInt();
                    boolean rated = stream.readBoolean();
                    byte typeCode = stream.readByte();
                    byte colorCode = stream.readByte();
                    GameSettings game = new GameSettings(id, name, 0, minutes, increment, rated, typeCode, colorCode, true);
                    seekList.addGame(game);
                    seekList.updateList();
                    break;
                }
                case 30: {
                    synchronized (connection) {
                        if (connection.getState() == 5) {
                            if (settings.soundEnabled) {
                                soundPlayer.playMove();
                            }
                            if (settings.vibrationEnabled) {
                                Display.getDisplay(uiContext.midlet).vibrate(100);
                            }
                        }
                        connection.setState(5);
                    }
                    lock.acquireWrite();
                    try {
                        gameState.newGame();
                        gameState.readFrom(stream, true);
                        gameState.setRunning(false);
                        gameState.finishTurn();
                        screen.setSide(gameState.getPlayer(0).value == 0 ? 0 : 1);
                        rated = false;
                    } finally {
                        lock.release();
                    }
                    Point start = currentSquare();
                    screen.selectSquare(start.x, start.y);
                    screen.setHidden(false);
                    screen.refresh();
                    if (screen.getLayoutMode() == 1) {
                        canvas.scheduleTimeout(WAIT_MS);
                    }
                    refreshBoard();
                    break;
                }
                case 31: {
                    synchronized (connection) {
                        connection.setState(5);
                    }
                    int side = settings.onlineSide;
                    settings.onlineSide = stream.readByte() == 1 ? 0 : 1;
                    settings.applyTo(this, lock);
                    String opponent = stream.readUTF();
                    int minutes = stream.readInt();
                    stream.readInt();
                    rated = stream.readBoolean();
                    lock.acquireWrite();
                    try {
                        gameState.getPlayer(settings.onlineSide ^ 1).name = opponent;
                        if (loginName != null) {
                            gameState.getPlayer(settings.onlineSide).name = loginName;
                        }
                        gameState.newGame();
                        gameState.setClock(0, minutes * 60);
                        gameState.setClock(1, minutes * 60);
                    } finally {
                        lock.release();
                    }
                    Point start = currentSquare();
                    screen.selectSquare(start.x, start.y);
                    screen.setHidden(false);
                    screen.refresh();
                    if (screen.getLayoutMode() == 1) {
                        canvas.scheduleTimeout(WAIT_MS);
                    }
                    refreshBoard();
                    settings.onlineSide = side;
                    break;
                }
                case 32: {
                    MoveRecord move = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
                    move.fromX = stream.readByte();
                    move.fromY = stream.readByte();
                    move.toX = stream.readByte();
                    move.toY = stream.readByte();
                    if (stream.readBoolean()) {
                        lock.acquireWrite();
                        try {
                            gameState.setClock(0, stream.readInt());
                            gameState.setClock(1, stream.readInt());
                        } finally {
                            lock.release();
                        }
                    }
                    applyMove(move);
                    break;
                }
                case 33: {
                    lock.acquireRead();
                    String name;
                    try {
                        if (gameState.getCurrentPlayer().value == 2) {
                            name = gameState.getCurrentPlayer().name;
                        } else {
                            name = gameState.getOpponent().name;
                        }
                    } finally {
                        lock.release();
                    }
                    String[] lines = replaceAll(uiContext.strings.drawOfferedLinesOf(), "\u0001", name);
                    DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
                    dialog.addCommand(acceptCommand);
                    dialog.addCommand(declineCommand);
                    dialog.setText(lines);
                    dialog.showAt(null, 0L, 0, 0);
                    canvas.setMenuOpen(true);
                    if (settings.soundEnabled) {
                        soundPlayer.playMove();
                    }
                    if (settings.vibrationEnabled) {
                        Display.getDisplay(uiContext.midlet).vibrate(100);
                    }
                    break;
                }
                case 34: {
                    if (stream.readBoolean()) {
                        lock.acquireWrite();
                        try {
                            gameState.declareDraw();
                        } finally {
                            lock.release();
                        }
                        screen.refresh();
                        refreshBoard();
                        break;
                    }
                    lock.acquireRead();
                    String name;
                    try {
                        if (gameState.getCurrentPlayer().value == 2) {
                            name = gameState.getCurrentPlayer().name;
                        } else {
                            name = gameState.getOpponent().name;
                        }
                    } finally {
                        lock.release();
                    }
                    newMenu(replaceAll(uiContext.strings.drawDeclinedLinesOf(), "\u0001", name), closeCommand, 0, null);
                    canvas.setMenuOpen(true);
                    break;
                }
                case 35: {
                    lock.acquireWrite();
                    try {
                        Profile profile;
                        if (gameState.getCurrentPlayer().value == 2) {
                            profile = gameState.getOpponent();
                        } else {
                            profile = gameState.getCurrentPlayer();
                        }
                        gameState.declareWinner(profile);
                    } finally {
                        lock.release();
                    }
                    screen.refresh();
                    refreshBoard();
                    break;
                }
                case 36: {
                    lock.acquireWrite();
                    boolean changed;
                    try {
                        int before = gameState.getState();
                        gameState.setClock(0, stream.readInt());
                        gameState.setClock(1, stream.readInt());
                        changed = before != gameState.getState();
                    } finally {
                        lock.release();
                    }
                    screen.requestRepaint();
                    if (changed) {
                        refreshBoard();
                    }
                    break;
                }
                case 37: {
                    lock.acquireRead();
                    String name;
                    try {
                        if (gameState.getCurrentPlayer().value == 2) {
                            name = gameState.getCurrentPlayer().name;
                        } else {
                            name = gameState.getOpponent().name;
                        }
                    } finally {
                        lock.release();
                    }
                    int count = stream.readInt();
                    String[] lines = replaceAll(replaceAll(uiContext.strings.takeBackRequestLinesOf(), "\u0001", name), "\u0002", String.valueOf(count));
                    DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
                    dialog.addCommand(acceptTakeBackCommand);
                    dialog.addCommand(declineTakeBackCommand);
                    dialog.setText(lines);
                    dialog.showAt(null, 0L, 0, 0);
                    canvas.setMenuOpen(true);
                    if (settings.soundEnabled) {
                        soundPlayer.playMove();
                    }
                    if (settings.vibrationEnabled) {
                        Display.getDisplay(uiContext.midlet).vibrate(100);
                    }
                    break;
                }
                case 38: {
                    if (stream.readBoolean()) {
                        stream.readInt();
                        break;
                    }
                    lock.acquireRead();
                    String name;
                    try {
                        if (gameState.getCurrentPlayer().value == 2) {
                            name = gameState.getCurrentPlayer().name;
                        } else {
                            name = gameState.getOpponent().name;
                        }
                    } finally {
                        lock.release();
                    }
                    newMenu(replaceAll(uiContext.strings.takeBackDeclinedLinesOf(), "\u0001", name), closeCommand, 0, null);
                    canvas.setMenuOpen(true);
                    break;
                }
                case 39: {
                    int count = stream.readInt();
                    MoveRecord expected = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
                    expected.fromX = stream.readByte();
                    expected.fromY = stream.readByte();
                    expected.toX = stream.readByte();
                    expected.toY = stream.readByte();
                    lock.acquireRead();
                    int state;
                    try {
                        state = gameState.getState();
                    } finally {
                        lock.release();
                    }
                    screen.stopAnimation(true);
                    if (settings.vibrationEnabled) {
                        Display.getDisplay(uiContext.midlet).vibrate(100);
                    }
                    switch (state) {
                        case 2:
                            screen.clearPendingTask();
                            screen.setHidden(true);
                            lock.acquireWrite();
                            try {
                                Point selected = gameState.getSelectedSquare();
                                screen.selectSquare(selected.x, selected.y);
                                gameState.moveSelectedTo(selected.x, selected.y, false);
                            } finally {
                                lock.release();
                            }
                            screen.setHidden(false);
                            // falls through
                        case 1: {
                            screen.clearPendingTask();
                            screen.setHidden(true);
                            MoveRecord move = null;
                            for (int i = 0; i < count; i++) {
                                lock.acquireRead();
                                try {
                                    move = gameState.getLastMove();
                                } finally {
                                    lock.release();
                                }
                                if (move == null) {
                                    break;
                                }
                                lock.acquireWrite();
                                try {
                                    screen.setMoveHidden(true);
                                    screen.selectSquare(move.toX, move.toY);
                                    gameState.selectSquare(move.toX, move.toY, true);
                                } finally {
                                    lock.release();
                                }
                                screen.refresh();
                                if (settings.animate) {
                                    screen.animateMove(move.toX, move.toY, move.fromX, move.fromY);
                                }
                                if (settings.soundEnabled) {
                                    soundPlayer.playMove();
                                }
                                lock.acquireWrite();
                                int newState;
                                try {
                                    if (!settings.animate) {
                                        screen.selectSquare(move.fromX, move.fromY);
                                    }
                                    gameState.moveSelectedTo(move.fromX, move.fromY, true);
                                    newState = gameState.getState();
                                } finally {
                                    lock.release();
                                }
                                screen.refresh();
                                if (!settings.animate) {
                                    try {
                                        Thread.sleep(400L);
                                    } catch (InterruptedException ex) {
                                    }
                                } else {
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException ex) {
                                    }
                                }
                                if (newState == 13) {
                                    MoveRecord followUp = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
                                    lock.acquireWrite();
                                    try {
                                        gameState.getLegalMoves().getAt(0, followUp);
                                        screen.selectSquare(followUp.fromX, followUp.fromY);
                                        gameState.selectSquare(followUp.fromX, followUp.fromY, true);
                                    } finally {
                                        lock.release();
                                    }
                                    screen.refresh();
                                    if (settings.animate) {
                                        screen.animateMove(followUp.fromX, followUp.fromY, followUp.toX, followUp.toY);
                                    }
                                    if (settings.soundEnabled) {
                                        soundPlayer.playMove();
                                    }
                                    lock.acquireWrite();
                                    try {
                                        if (!settings.animate) {
                                            screen.selectSquare(followUp.toX, followUp.toY);
                                        }
                                        gameState.moveSelectedTo(followUp.toX, followUp.toY, true);
                                    } finally {
                                        lock.release();
                                    }
                                    screen.refresh();
                                    if (!settings.animate) {
                                        try {
                                            Thread.sleep(400L);
                                        } catch (InterruptedException ex) {
                                        }
                                    } else {
                                        try {
                                            Thread.sleep(50L);
                                        } catch (InterruptedException ex) {
                                        }
                                    }
                                }
                                lock.acquireWrite();
                                try {
                                    gameState.finishTurn();
                                } finally {
                                    lock.release();
                                }
                            }
                            if (move != null) {
                                screen.selectSquare(move.fromX, move.fromY);
                                lock.acquireRead();
                                MoveRecord last;
                                try {
                                    last = gameState.getLastMove();
                                } finally {
                                    lock.release();
                                }
                                boolean mismatch = false;
                                if (last == null) {
                                    if (expected.fromX != -1) {
                                        mismatch = true;
                                    }
                                } else if (last.fromX != expected.fromX || last.fromY != expected.fromY || last.toX != expected.toX
                                        || last.toY != expected.toY) {
                                    mismatch = true;
                                }
                                if (mismatch) {
                                    MessageWriter writer = new MessageWriter(30);
                                    connection.send(writer.toBytes());
                                }
                            } else {
                                MessageWriter writer = new MessageWriter(30);
                                connection.send(writer.toBytes());
                            }
                            screen.setHidden(false);
                            break;
                        }
                        default:
                            break;
                    }
                    if (stream.readBoolean()) {
                        lock.acquireWrite();
                        try {
                            gameState.setClock(0, stream.readInt());
                            gameState.setClock(1, stream.readInt());
                        } finally {
                            lock.release();
                        }
                    }
                    screen.refresh();
                    refreshBoard();
                    break;
                }
                case 40: {
                    synchronized (connection) {
                        connection.setState(2);
                    }
                    canvas.setMenuOpen(true);
                    seekList.redraw();
                    lock.acquireWrite();
                    String name;
                    try {
                        gameState.reset();
                        if (gameState.getPlayer(0).value == 2) {
                            name = gameState.getPlayer(0).name;
                        } else {
                            name = gameState.getPlayer(1).name;
                        }
                    } finally {
                        lock.release();
                    }
                    newMenu(replaceAll(uiContext.strings.leftGameLinesFor(stream.readBoolean()), "\u0001", name), closeCommand, 0, "FICS");
                    if (Display.getDisplay(uiContext.midlet).getCurrent() == canvas) {
                    }
                    messageBox = null;
                    break;
                }
                case 41: {
                    lock.acquireRead();
                    String name;
                    try {
                        if (gameState.getCurrentPlayer().value == 2) {
                            name = gameState.getCurrentPlayer().name;
                        } else {
                            name = gameState.getOpponent().name;
                        }
                    } finally {
                        lock.release();
                    }
                    String[] lines = replaceAll(uiContext.strings.abortRequestLinesOf(), "\u0001", name);
                    DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
                    dialog.addCommand(acceptAbortCommand);
                    dialog.addCommand(declineAbortCommand);
                    dialog.setText(lines);
                    dialog.showAt(null, 0L, 0, 0);
                    canvas.setMenuOpen(true);
                    if (settings.soundEnabled) {
                        soundPlayer.playMove();
                    }
                    if (settings.vibrationEnabled) {
                        Display.getDisplay(uiContext.midlet).vibrate(100);
                    }
                    break;
                }
                case 42: {
                    if (stream.readBoolean()) {
                        synchronized (connection) {
                            connection.setState(2);
                        }
                        canvas.setMenuOpen(true);
                        seekList.redraw();
                        lock.acquireWrite();
                        try {
                            gameState.reset();
                        } finally {
                            lock.release();
                        }
                        newMenu(uiContext.strings.abortedLinesOf(), closeCommand, 0, "FICS");
                        if (Display.getDisplay(uiContext.midlet).getCurrent() == canvas) {
                        }
                        messageBox = null;
                        break;
                    }
                    lock.acquireRead();
                    String name;
                    try {
                        if (gameState.getCurrentPlayer().value == 2) {
                            name = gameState.getCurrentPlayer().name;
                        } else {
                            name = gameState.getOpponent().name;
                        }
                    } finally {
                        lock.release();
                    }
                    newMenu(replaceAll(uiContext.strings.abortDeclinedLinesOf(), "\u0001", name), closeCommand, 0, null);
                    canvas.setMenuOpen(true);
                    break;
                }
                case 43: {
                    lock.acquireRead();
                    String name;
                    try {
                        if (gameState.getCurrentPlayer().value == 2) {
                            name = gameState.getCurrentPlayer().name;
                        } else {
                            name = gameState.getOpponent().name;
                        }
                    } finally {
                        lock.release();
                    }
                    String[] lines = replaceAll(uiContext.strings.adjournRequestLinesOf(), "\u0001", name);
                    DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
                    dialog.addCommand(acceptAdjournCommand);
                    dialog.addCommand(declineAdjournCommand);
                    dialog.setText(lines);
                    dialog.showAt(null, 0L, 0, 0);
                    canvas.setMenuOpen(true);
                    if (settings.soundEnabled) {
                        soundPlayer.playMove();
                    }
                    if (settings.vibrationEnabled) {
                        Display.getDisplay(uiContext.midlet).vibrate(100);
                    }
                    break;
                }
                case 44: {
                    if (stream.readBoolean()) {
                        synchronized (connection) {
                            connection.setState(2);
                        }
                        canvas.setMenuOpen(true);
                        seekList.redraw();
                        lock.acquireWrite();
                        try {
                            gameState.reset();
                        } finally {
                            lock.release();
                        }
                        newMenu(uiContext.strings.adjournedLinesOf(), closeCommand, 0, "FICS");
                        if (Display.getDisplay(uiContext.midlet).getCurrent() == canvas) {
                        }
                        messageBox = null;
                        break;
                    }
                    lock.acquireRead();
                    String name;
                    try {
                        if (gameState.getCurrentPlayer().value == 2) {
                            name = gameState.getCurrentPlayer().name;
                        } else {
                            name = gameState.getOpponent().name;
                        }
                    } finally {
                        lock.release();
                    }
                    newMenu(replaceAll(uiContext.strings.adjournDeclinedLinesOf(), "\u0001", name), closeCommand, 0, null);
                    canvas.setMenuOpen(true);
                    break;
                }
                case 45: {
                    lock.acquireWrite();
                    try {
                        gameState.setPromotion(stream.readByte());
                    } finally {
                        lock.release();
                    }
                    break;
                }
                case 101: {
                    String sender = stream.readUTF();
                    String text = stream.readUTF();
                    synchronized (messageQueue) {
                        String[] entry = new String[2];
                        entry[0] = sender;
                        entry[1] = text;
                        messageQueue.addElement(entry);
                        showNextMessage();
                        break;
                    }
                }
                case 110: {
                    String text = stream.readUTF();
                    String title = null;
                    if (stream.readBoolean()) {
                        title = stream.readUTF();
                    }
                    newMenu(TextMenu.wrapText(text, uiContext.font, canvas.getWidth() - 20), closeCommand, 0, title);
                    break;
                }
                case 200: {
                    MessageWriter writer = new MessageWriter(200);
                    writer.write(stream.readInt());
                    connection.send(writer.toBytes());
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            MessageWriter writer = new MessageWriter(250);
            writer.write(type);
            writer.write(data.length);
            for (int i = 0; i < data.length; i++) {
                writer.write(data[i]);
            }
            writer.write(String.valueOf(ex.getMessage()));
            writer.write(String.valueOf(ex.toString()));
            connection.send(writer.toBytes());
        }
    }

    public void onError(Exception error, NetworkConnection source) {
        if (connection == source) {
            if (connection != null) {
                String[] lines;
                if (error instanceof SecurityException) {
                    lines = uiContext.strings.noNetworkLinesOf();
                } else if (seekList != null) {
                    lines = uiContext.strings.noConnectionLinesOf();
                } else {
                    lines = uiContext.strings.connectFailedLinesOf();
                }
                connection.close();
                connection = null;
                seekList = null;
                DebouncedMenu dialog = new DebouncedMenu(canvas, uiContext, this);
                dialog.setText(lines);
                dialog.setTitle("FICS");
                dialog.addCommand(closeErrorCommand);
                dialog.showMenu(null, 0L, 0, 0, 0);
                canvas.setTopWidget(null);
            }
        } else if (source != null) {
            source.close();
        }
    }

    private void scheduleClock(boolean stop) {
        ClockTask task = null;
        lock.acquireRead();
        int state;
        try {
            state = gameState.getState();
        } finally {
            lock.release();
        }
        synchronized (this) {
            if (state == 11) {
                return;
            }
            if (stop) {
                clockTask = null;
            } else if (clockTask == null) {
                task = new ClockTask(this);
                clockTask = task;
            }
        }
        if (task != null) {
            uiContext.timer.schedule(task, 1000L);
        }
    }

    private class SearchState {
        public static final short NONE = 0;
        public static final short LEFT = 1;
        public static final short RIGHT = 2;
        public static final short UP = 4;
        public static final short DOWN = 8;
        public Point lastCursor;
        public short direction;
        public long time = System.currentTimeMillis();
        public int minX;
        public int maxX;
        public int minY;
        public int maxY;

        public SearchState() {
            lastCursor = new Point(0, 0);
            reset();
        }

        public void reset() {
            minX = 0;
            maxX = 7;
            minY = 0;
            maxY = 7;
            direction = NONE;
            time = System.currentTimeMillis();
        }
    }

    // Ticks the game clock once a second while a move is awaited
    private static class ClockTask extends TimerTask {
        private final ChessController controller;

        private ClockTask(ChessController controller) {
            this.controller = controller;
        }

        public void run() {
            controller.lock.acquireRead();
            int state;
            try {
                state = controller.gameState.getState();
            } finally {
                controller.lock.release();
            }
            ClockTask next;
            synchronized (controller) {
                if (controller.clockTask != this || state != 1 && state != 2 && state != 13) {
                    if (controller.clockTask == this) {
                        controller.clockTask = null;
                    }
                    cancel();
                    return;
                }
                next = new ClockTask(controller);
                controller.clockTask = next;
            }
            controller.lock.acquireWrite();
            int newState;
            try {
                controller.gameState.tickClock();
                newState = controller.gameState.getState();
            } finally {
                controller.lock.release();
            }
            if (newState != 10 && newState != 9) {
                if (!controller.screen.isAnimating()) {
                    controller.screen.requestRepaint();
                }
                controller.uiContext.timer.schedule(next, 1000L);
                return;
            }
            synchronized (controller) {
                controller.clockTask = null;
                cancel();
            }
            controller.refreshBoard();
        }
    }
}
