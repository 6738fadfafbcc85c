/*
 * Anything the play field can paint onto a MIDP Graphics context.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Entity {
    void draw(Graphics graphics);
}
