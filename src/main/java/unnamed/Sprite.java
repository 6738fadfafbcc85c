/*
 * Loads one image from the resource pack and paints a single square frame of it. The frame is cut
 * at frame times the sheet's height, and its anchor point is placed at the position. A hidden
 * sprite paints nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sheet from the pack: square frames side by side, drawn with the anchor at the position
public final class Sprite {
    public Image image;
    public int frame;
    public int anchorX, anchorY;
    public int posX, posY;
    public boolean visible;

    public Sprite(final int id) {
        try {
            this.image = ResourceMidlet.loadImage(id);
        } catch (IOException ex) {
            // An I/O failure is rethrown unchecked, keeping only the exception's text.
            throw new RuntimeException(ex.toString());
        }
        this.visible = true;
    }

    public final void setFrame(final int frame) {
        this.frame = frame;
    }

    public final void setAnchor(final int anchorX, final int anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public final int getWidth() {
        // Frames are square, so a frame is as wide as the sheet is high.
        return this.image.getHeight();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void paint(final Graphics graphics) {
        if (this.visible) {
            final int size = this.image.getHeight();
            // With a 20-pixel-high sheet, frame 2 is the region from x 40 to 59. An anchor of (10,
            // 10) at position (50, 50) puts that region's top-left corner at (40, 40).
            graphics.drawRegion(this.image, this.frame * size, 0, size, size, javax.microedition.lcdui.game.Sprite.TRANS_NONE, this.posX - this.anchorX, this.posY - this.anchorY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
