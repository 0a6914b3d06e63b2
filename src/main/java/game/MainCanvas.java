/*
 * Sets up a full-screen canvas that hands painting, key events and size reports to static HG
 * handlers, and pauses the app through HG.instance when hidden.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
    public MainCanvas() {
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics graphics) {
        HG.paintGame(graphics);
    }

    /**
     * Presses and releases share one HG handler, told apart only by the flag.
     */
    protected final void keyPressed(int keyCode) {
        HG.onKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        HG.onKey(keyCode, false);
    }

    protected final void hideNotify() {
        HG.instance.pauseApp();
    }

    protected final void showNotify() {
        // Reports the current size each time the canvas becomes visible, not only when sizeChanged
        // fires.
        HG.onResize(this.getWidth(), this.getHeight());
    }

    protected final void sizeChanged(int width, int height) {
        HG.onResize(width, height);
    }
}
