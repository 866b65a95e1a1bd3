package com.obvora.chess;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.obvora.ui.base.Widget;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.ItemList;
import com.obvora.ui.form.Point;

/**
 * Test helper: starts the Launcher MIDlet once per JVM in headless MicroEmulator (memory record
 * store, 240x320 screen) and drives it as a user does, through the canvas keys.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, LEFT = 52, SELECT = 53, RIGHT = 54, DOWN = 56;
    public static ChessController controller;

    private Phone() {
    }

    public static synchronized ChessController start() throws Exception {
        if (controller == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "240", "320", "com.obvora.chess.Launcher"});
                }
            });
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 30000;
            while (controller == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                Object midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet instanceof Launcher) {
                    controller = (ChessController) get(midlet, "game");
                }
            }
            if (controller == null) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            waitFor("the splash to end", new Check() {
                public boolean ok() throws Exception {
                    return focused() != null && !(focused() instanceof SplashCanvas);
                }
            });
        }
        return controller;
    }

    /**
     * The started program past the EULA, with no game, the board current and the given Options ›
     * Game choice (0 computer, 1 two players).
     */
    public static ChessController board(int opponentType) throws Exception {
        start();
        if ("EULA".equals(focused().getTitle())) {
            key(LEFT_SOFT);
        }
        idle();
        controller.getLock().acquireWrite();
        try {
            controller.gameState.reset();
        } finally {
            controller.getLock().release();
        }
        controller.canvas.setWidgetAt(null, 0);
        controller.canvas.setTopWidget(null);
        controller.canvas.setCurrentWidget(controller.screen);
        controller.getSettings().opponentType = opponentType;
        controller.getSettings().applyTo(controller, controller.getLock());
        refresh();
        return controller;
    }

    /** Lets the controller show what the game state asks for, as it does after each turn. */
    public static void refresh() throws Exception {
        Method refresh = ChessController.class.getDeclaredMethod("refreshBoard", new Class[0]);
        refresh.setAccessible(true);
        refresh.invoke(controller, new Object[0]);
    }

    private static server.GameServer server;

    /** Starts the game server stand-in on port 1898, once per JVM. */
    public static synchronized server.GameServer server() throws Exception {
        if (server == null) {
            server = new server.GameServer(1898, "stubs/accounts.txt");
            Thread t = new Thread(new Runnable() {
                public void run() {
                    server.run();
                }
            });
            t.setDaemon(true);
            t.start();
        }
        return server;
    }

    /** Options › Game: Online with the user and password, then Start: the seek list shows. */
    public static ChessController login(String user, String password) throws Exception {
        server();
        board(2);
        controller.getSettings().userName = user;
        controller.getSettings().userPassword = password;
        key(LEFT_SOFT);
        waitFor("the seek list", new Check() {
            public boolean ok() throws Exception {
                NetworkConnection c = controller.getConnection();
                return c != null && c.getState() == 2 && current() instanceof SeekListPanel;
            }
        });
        return controller;
    }

    /** Presses and releases a key on the game canvas, after the controller took the last one. */
    public static void key(int code) throws Exception {
        idle();
        waitFor("a dialog to take keys", new Check() {
            public boolean ok() throws Exception {
                Object task = focused() instanceof DebouncedMenu ? get(focused(), "pendingTask") : null;
                return task == null || !((Boolean) get(task, "waiting")).booleanValue();
            }
        });
        Method press = WidgetCanvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        Method release = WidgetCanvas.class.getDeclaredMethod("keyReleased", new Class[] {int.class});
        press.setAccessible(true);
        release.setAccessible(true);
        if ((code == LEFT_SOFT || code == RIGHT_SOFT) && !((Boolean) get(controller.canvas, "menuOpen")).booleanValue()) {
            // a hidden soft key bar takes a first press to show itself
            press.invoke(controller.canvas, new Object[] {new Integer(code)});
            release.invoke(controller.canvas, new Object[] {new Integer(code)});
        }
        press.invoke(controller.canvas, new Object[] {new Integer(code)});
        release.invoke(controller.canvas, new Object[] {new Integer(code)});
        idle();
    }

    /** Waits until the controller's thread has taken the pending command and key. */
    public static void idle() throws Exception {
        waitFor("the controller to take its input", new Check() {
            public boolean ok() throws Exception {
                return ((Object[]) get(controller, "commandSlots"))[0] == null && get(controller, "pendingKey") == null;
            }
        });
        Thread.sleep(150);
    }

    /** Moves the cursor to the square ("e2") with the cursor keys, as a player does. */
    public static void cursorTo(String square) throws Exception {
        int x = square.charAt(0) - 'a', y = '8' - square.charAt(1);
        for (int i = 0; i < 40; i++) {
            Point p = (Point) controller.screen.getCursor();
            if (p.x == x && p.y == y) {
                return;
            }
            key(p.x < x ? RIGHT : p.x > x ? LEFT : p.y > y ? UP : DOWN);
        }
        throw new AssertionError("the cursor does not reach " + square);
    }

    /** Lifts the piece on from and drops it on to with the cursor keys and Select. */
    public static void move(String from, String to) throws Exception {
        cursorTo(from);
        key(SELECT);
        cursorTo(to);
        key(SELECT);
    }

    /** Loads a position the way a saved game comes back (state 11), then answers Continue. */
    public static void resume(byte[] blob) throws Exception {
        idle();
        controller.getLock().acquireWrite();
        try {
            controller.gameState.readFrom(new DataInputStream(new ByteArrayInputStream(blob)), false);
        } finally {
            controller.getLock().release();
        }
        refresh();
        key(LEFT_SOFT);
        waitFor("the game to go on", new Check() {
            public boolean ok() throws Exception {
                return controller.gameState.getState() == Game.SELECTING;
            }
        });
    }

    /** Opens the board's Menu and selects its item at the index. */
    public static void menu(int index) throws Exception {
        key(RIGHT_SOFT);
        if (!(focused() instanceof GameMenu)) {
            throw new AssertionError("no menu");
        }
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** The piece code (colour and kind) on the square ("e4"). */
    public static int at(String square) {
        return controller.gameState.getBoard().get(square.charAt(0) - 'a', '8' - square.charAt(1)) & 15;
    }

    public static void waitForDialog() throws Exception {
        waitFor("a dialog", new Check() {
            public boolean ok() throws Exception {
                return focused() instanceof DebouncedMenu;
            }
        });
    }

    /** The lines of the dialog on top, joined by newlines. */
    public static String dialogText() throws Exception {
        ItemList list = (ItemList) focused();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            b.append(get(list.getItem(i), "text")).append('\n');
        }
        return b.toString();
    }

    public static String lines(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]).append('\n');
        }
        return b.toString();
    }

    public static Widget focused() throws Exception {
        return (Widget) get(controller.canvas, "focusedWidget");
    }

    public static Widget current() throws Exception {
        return (Widget) get(controller.canvas, "currentWidget");
    }

    public static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String controllerThread() {
        Thread[] all = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(all);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++) {
            StackTraceElement[] st = all[i].getStackTrace();
            for (int j = 0; j < st.length; j++) {
                if (st[j].getClassName().equals("com.obvora.chess.ChessController") && st[j].getMethodName().equals("run")) {
                    b.append(all[i].getName()).append(java.util.Arrays.asList(st).subList(0, Math.min(st.length, 8)));
                    break;
                }
            }
        }
        return b.toString();
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 20, check);
    }

    public static void waitFor(String what, int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + controller.gameState.getState()
                        + ", focus " + focused() + ", controller thread " + controllerThread() + ")");
            }
            Thread.sleep(50);
        }
    }
}
