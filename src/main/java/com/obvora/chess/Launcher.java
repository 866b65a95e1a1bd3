/*
 * MIDlet entry point that shows a splash widget with the logo at once and builds the game in a
 * second thread. The first startApp shows the canvas and starts the thread. run then waits
 * briefly, creates the ChessController, drops the splash and logo and starts the game. Later
 * lifecycle calls go to the controller: startApp shows its screen, pauseApp hides it and
 * destroyApp shuts it down.
 */
package com.obvora.chess;

import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.UiContext;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * It's the entry point, extends MIDlet.
 */
public class Launcher extends MIDlet implements Runnable {

    private final WidgetCanvas canvas;
    private Image logo;
    private Thread gameThread = null;
    private ChessController game = null;
    private SplashCanvas splash;
    private UiContext context = new UiContext(this, new Timer());


    public Launcher() {
        canvas = new WidgetCanvas(context);
        try {
            // A missing or unreadable logo is ignored and leaves logo null.
            logo = Image.createImage("/img/logo.png");
        } catch (Exception e) {
        }
        splash = new SplashCanvas(canvas, logo);
        canvas.setCurrentWidget(splash);
    }

    public synchronized void startApp() {
        if (game == null && gameThread == null) {
            Display.getDisplay(this).setCurrent(canvas);
            gameThread = new Thread(this);
            gameThread.start();
        } else if (game != null) {
            game.showScreen();
        }
    }

    public void pauseApp() {
        if (game != null) {
            game.hideScreen();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            game.shutdown(unconditional);
        }
    }

    /**
     * startApp and run share the instance lock, so a startApp arriving while run works waits until
     * game is set.
     */
    public synchronized void run() {
        gameThread = null;
        canvas.repaint();
        try {
            Thread.sleep(300);
        } catch (Exception e) {
        }
        game = new ChessController(context, canvas, logo);
        splash = null;
        logo = null;
        System.gc();
        game.startGame();
    }
}
