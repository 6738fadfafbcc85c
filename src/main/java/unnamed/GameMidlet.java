/*
 * Connects the screen's loop, paint and key callbacks to one Stage, and swaps in a freshly built
 * Stage whenever a round ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// The start: the MIDlet that runs the stage
public final class GameMidlet extends ResourceMidlet {
    public Stage stage;

    public final void initGame() {
        this.resetGame();
    }

    public final void updateGame() {
        // Stage.update answers false once a creature can no longer move, so the next tick plays on
        // a brand-new stage.
        if (!this.stage.update()) {
            this.resetGame();
        }
    }

    public final void resetGame() {
        this.stage = new Stage();
    }

    public final void handleExit() {
        stopSound();
        exitApp();
    }

    public final void paint(final Graphics graphics) {
        this.stage.paint(graphics);
    }

    public final void onKeyPressed(final int keyCode) {
        // Stage.keyPressed works on action numbers, not raw device key codes.
        this.stage.keyPressed(mapKeyCode(keyCode));
    }

    // The game acts on presses
    public final void onKeyReleased(final int keyCode) {
    }
}
