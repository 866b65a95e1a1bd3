package com.obvora.chess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.obvora.ui.base.Widget;
import com.obvora.ui.base.WidgetCanvas;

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

    /** Presses and releases a key on the game canvas, after the controller took the last one. */
    public static void key(int code) throws Exception {
        idle();
        Method press = WidgetCanvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        Method release = WidgetCanvas.class.getDeclaredMethod("keyReleased", new Class[] {int.class});
        press.setAccessible(true);
        release.setAccessible(true);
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

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
