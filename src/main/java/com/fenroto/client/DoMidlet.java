/*
 * Application entry point that publishes itself in a static field. The first startApp builds a
 * GameCanvas on the display, shows it and starts its thread, and later calls do nothing. exit runs
 * destroyApp, then notifyDestroyed, then clears the instance.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class DoMidlet extends MIDlet {
    public static DoMidlet instance;
    public boolean started;
    public GameCanvas canvas;
    public static Display display;

    public DoMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (!started) {
            started = true;
            display = Display.getDisplay(this);
            canvas = new GameCanvas(display);
            display.setCurrent(canvas);
            canvas.startThread();
        }
    }

    /**
     * Expects startApp to have run first, since canvas is null until then.
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // The game thread and the music stop only through stopGame.
        if (canvas != null) {
            canvas.stopGame();
        }
    }

    public void exit() {
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
