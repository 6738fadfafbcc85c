/*
 * Runs a fixed-rate game loop on its own thread. Each pass updates the MIDlet's game, repaints,
 * waits for that paint to finish, then sleeps one tick. Showing the canvas starts a new thread.
 * Hiding it clears the thread field, which lets the running loop fall out.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The game's Canvas: its loop runs while it is shown, and it hands keys and Exit to the MIDlet
public final class GameScreen extends Canvas implements Runnable, CommandListener {
    /**
     * Milliseconds slept between passes, so there are at most about twenty passes a second once
     * update and paint time are added.
     */
    public static final int TICK = 50;
    public ResourceMidlet midlet;
    public Thread thread;

    public GameScreen(final ResourceMidlet midlet) {
        this.midlet = midlet;
        this.addCommand(new Command("Exit", Command.EXIT, 1));
        this.setCommandListener(this);
    }

    protected final void showNotify() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    protected final void hideNotify() {
        this.thread = null;
    }

    public final void run() {
        final Thread current = Thread.currentThread();
        // The loop keeps running only while this thread is still the one recorded. After
        // hideNotify clears the field, or a later showNotify replaces it, the old loop ends after
        // its current pass.
        while (this.thread == current) {
            this.midlet.updateGame();
            this.repaint();
            // This blocks until paint has run, so every frame is drawn before the next update
            // changes the stage.
            this.serviceRepaints();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected final void paint(final Graphics graphics) {
        this.midlet.paint(graphics);
    }

    protected final void keyPressed(final int keyCode) {
        this.midlet.onKeyPressed(keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        this.midlet.onKeyReleased(keyCode);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Every command leads to exit, and Exit is the only command added.
        this.midlet.handleExit();
    }
}
