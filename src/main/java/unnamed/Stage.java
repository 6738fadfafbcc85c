/*
 * Builds a round from the pack's track entry. The segments are read into a doubly linked list of
 * Route objects that share one point array. A chain of random creatures is then lined up on the
 * last segment and a shot is made. Each update moves every creature back one step and ends the
 * round when one cannot move. Key actions recolour the shot or fire it, either merging it into the
 * head or inserting a new creature just behind the head.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// The play field: the track, the chain of creatures crawling along it and the shot
public final class Stage {
    public static final int TRACK_ID = 1;
    public static final int SHOT_SOUND_ID = 2;
    public static final int TYPE_COUNT = 4;
    public static final int COLOR_COUNT = 6;
    public static final int CHAIN_LENGTH = 12;
    public static Stage instance;
    public static int selectedColor;
    public int activeColor;
    public Route[] routes;
    public Creature head;
    public Creature shot;
    public Random random;

    // Track entry: u8 segment count; per segment a boolean forward, shorts originX and originY,
    // u8 length; then the points of every segment in order, as x, y byte pairs
    public Stage() {
        // The static instance is set before anything else, so a later static lookup finds the
        // newest stage.
        instance = this;
        this.random = new Random();
        try {
            final DataInputStream in = ResourceMidlet.openStream(TRACK_ID);
            this.routes = new Route[in.readUnsignedByte()];
            int pointOffset = 0;
            for (int i = 0; i < this.routes.length; ++i) {
                final Route route = new Route();
                route.forward = in.readBoolean();
                route.originX = in.readShort();
                route.originY = in.readShort();
                route.length = in.readUnsignedByte();
                // Each segment's points start right after the previous segment's. For lengths 3
                // and 4, the offsets are 0 and 6 and the array holds 14 bytes.
                route.pointOffset = pointOffset;
                pointOffset += route.length << 1;
                // Each segment is linked to the one read just before it, so the list follows file
                // order.
                if (i > 0) {
                    route.previous = this.routes[i - 1];
                    route.previous.next = route;
                }
                this.routes[i] = route;
            }
            // The first segment is the end of the track that the chain moves back toward.
            this.routes[0].isFirst = true;
            // pointOffset now totals two bytes per point across all segments, which is the size of
            // the trailing point block.
            Route.points = new byte[pointOffset];
            in.readFully(Route.points);
            in.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
        // The chain enters at the last segment
        final int last = this.routes.length - 1;
        this.head = new Creature(this.random.nextInt(TYPE_COUNT), (byte) this.random.nextInt(COLOR_COUNT), 0, last);
        Creature tail = this.head;
        // This makes CHAIN_LENGTH creatures in all: the head plus eleven, each appended behind the
        // latest tail.
        for (int i = 1; i < CHAIN_LENGTH; ++i) {
            tail = tail.append(this.random.nextInt(TYPE_COUNT), (byte) this.random.nextInt(COLOR_COUNT), 0, last);
        }
        this.newShot(this.random.nextInt(TYPE_COUNT), this.random.nextInt(COLOR_COUNT));
    }

    public final Route getRoute(final int index) {
        return this.routes[index];
    }

    public final void newShot(final int type, final int color) {
        this.shot = new Creature(type, (byte) color, 0, this.routes.length - 1);
        // The shot sits centred horizontally, 30 pixels above the bottom edge of the screen.
        this.shot.setPosition(ResourceMidlet.instance.screen.getWidth() / 2, ResourceMidlet.instance.screen.getHeight() - 30);
    }

    // Answers false when the round is over
    public final boolean update() {
        // The walk goes from head to tail. The first creature that cannot move back ends the round
        // at once, and the creatures behind it are not moved on that tick.
        for (Creature creature = this.head; creature != null; creature = creature.next) {
            if (!creature.moveBack(1)) {
                return false;
            }
        }
        return true;
    }

    public final void paint(final Graphics graphics) {
        final int width = ResourceMidlet.instance.screen.getWidth();
        final int height = ResourceMidlet.instance.screen.getHeight();
        graphics.setColor(0x000000);
        // A black clear each frame removes the previous positions before the chain and shot are
        // redrawn.
        graphics.fillRect(0, 0, width, height);
        for (Creature creature = this.head; creature != null; creature = creature.next) {
            creature.draw(graphics);
        }
        this.shot.draw(graphics);
        graphics.setColor(0xFFFFFF);
        // The pack's title and hint strings are centred, one at the top and one at the bottom.
        graphics.drawString(ResourceMidlet.loadString(0), width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(ResourceMidlet.loadString(1), width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // Actions from ResourceMidlet.mapKeyCode: 3 left, 4 right, 5 fire
    public final void keyPressed(final int action) {
        // A single creature's slot is its colour
        final int color = this.shot.activeSlot;
        if (action == 3) {
            // Left steps the colour down with wraparound: colour 0 becomes (0 + 6 - 1) % 6 = 5.
            // Adding COLOR_COUNT keeps the left operand non-negative, so % never yields a negative
            // colour.
            this.newShot(this.shot.type, (color + COLOR_COUNT - 1) % COLOR_COUNT);
        } else if (action == 4) {
            // Right steps up with wraparound, so colour 5 becomes 0. Rebuilding the shot keeps its
            // type and places it at the start position again.
            this.newShot(this.shot.type, (color + 1) % COLOR_COUNT);
        } else if (action == 5) {
            // A merge needs both conditions: the head must accept the shot's mask, and the two
            // types must be compatible. Otherwise a new creature of the shot's type and colour
            // goes in directly behind the head.
            if (this.head.matchesMask(this.shot.mask) && this.head.canMerge(this.shot)) {
                this.head.merge(this.shot);
            } else {
                this.head.insertAfter(this.shot.type, (byte) color, 0, this.routes.length - 1);
            }
            ResourceMidlet.playSound(SHOT_SOUND_ID, false);
            // Every fire, merged or inserted, is followed by a fresh random shot.
            this.newShot(this.random.nextInt(TYPE_COUNT), this.random.nextInt(COLOR_COUNT));
        }
    }
}
