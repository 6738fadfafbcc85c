/*
 * Tests Creature against a real Stage built from the pack inside a started emulator. The tests
 * cover chain linking and spacing, movement across track segments, drawing of slots, blinking and
 * animation, and the mask and type rules for matching, merging and filling slots. Each pixel check
 * reads one colour back from an offscreen image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CreatureTest {
    static Stage stage;

    @BeforeClass
    public static void startGame() {
        // The emulator must be running before the pack can be read, and the stage then loads its
        // track from that pack.
        GameMidletTest.start();
        stage = new Stage();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so the checks compare plain RGB values.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void appendSpacesTheChainAndInsertAfterShiftsThoseBehind() {
        Creature head = new Creature(1, (byte) 2, 30, 0);
        Creature second = head.append(0, (byte) 1, 0, 0);
        Creature third = second.append(0, (byte) 1, 0, 0);
        // append spaces followers 22 apart: a head at 30 puts the second creature at 8 and the
        // third at -14.
        assertEquals(8, second.lifetime);
        assertEquals(-14, third.lifetime);
        assertSame(head, second.prev);

        head.insertAfter(3, (byte) 4, 0, 0);
        Creature inserted = head.next;
        assertEquals(3, inserted.type);
        // The mask has one bit per colour, so colour 4 gives 1 << 4 = 16.
        assertEquals(1 << 4, inserted.mask);
        assertSame(head, inserted.prev);
        assertSame(inserted, second.prev);
        // insertAfter takes the place right behind the head and pushes each later creature back by
        // 22, so 8 becomes -14 and -14 becomes -36.
        assertEquals(8, inserted.lifetime);
        assertEquals(-14, second.lifetime);
        assertEquals(-36, third.lifetime);
    }

    @Test
    public void moveBackCrossesSegmentsAndEndsAtTheStartOfTheFirst() {
        // The pack's track: row y 30 from x 16 rightward; segment 1 runs backward
        Creature creature = new Creature(0, (byte) 0, 0, 2);
        // From segment 2, five steps back cross into segment 1 and land at (54, 30). Segment 1 now
        // records the creature as occupant, and segment 2 is left empty.
        assertTrue(creature.moveBack(5));
        assertSame(stage.getRoute(1), creature.path);
        assertEquals(54, creature.posX);
        assertEquals(30, creature.posY);
        assertSame(creature, creature.path.occupant);
        assertNull(stage.getRoute(2).occupant);

        int moves = 0;
        // Repeated 11-step moves must reach the first segment, where moveBack answers false,
        // within ten tries.
        while (creature.moveBack(11) && moves < 10) {
            moves++;
        }
        assertTrue(creature.path.isFirst);
        assertTrue(moves < 10);

        // A creature made with a negative third argument still accepts the move but stays at x 0.
        Creature waiting = new Creature(0, (byte) 0, -20, 2);
        assertTrue(waiting.moveBack(11));
        assertEquals(0, waiting.posX);
        // The one-argument constructor builds a full creature. Placed on segment 0 by hand, it
        // still answers true.
        Creature full = new Creature(0);
        full.path = stage.getRoute(0);
        assertTrue(full.moveBack(11));
    }

    @Test
    public void advanceGoesIntoNextAndStopsAtTheLastSegmentsEnd() {
        // Segment 21 runs forward along row y 100, the last one (22) backward to x 161
        Creature creature = new Creature(0, (byte) 0, 100, 21);
        // Two 16-step advances from 100 on segment 21 carry the creature into segment 22 at (150,
        // 100). Another advance leaves it there, at the end of the last segment.
        creature.advance(16);
        assertTrue(creature.advance(16));
        assertSame(stage.getRoute(22), creature.path);
        assertEquals(150, creature.posX);
        assertEquals(100, creature.posY);
        assertTrue(creature.advance(16));
        assertSame(stage.getRoute(22), creature.path);
        assertEquals(150, creature.posX);
    }

    @Test
    public void drawPaintsSlotsAtTheirOffsetsAndAReverseOneBlinks() {
        Image image = Image.createImage(100, 100);
        Graphics graphics = image.getGraphics();
        Creature creature = new Creature(0, (byte) 0, 1, 0);
        creature.setPosition(50, 50);
        creature.draw(graphics);
        // One slot of colour 0 fills the centre with 0xE62828, while x 40 keeps the new image's
        // white.
        assertEquals(0xE62828, pixel(image, 50, 50));
        assertEquals(0xFFFFFF, pixel(image, 40, 50));

        creature.addSlot();
        graphics.fillRect(0, 0, 100, 100);
        creature.draw(graphics);
        // With a second slot, colour 0 and colour 1 are drawn around the centre at the Offsets
        // entries for slots 0 and 1.
        assertEquals(0xE62828, pixel(image, 47 + Offsets.slotOffsetX[0], 47 + Offsets.slotOffsetY[0] + 3));
        assertEquals(0x28C828, pixel(image, 52 + Offsets.slotOffsetX[1], 52 + Offsets.slotOffsetY[1]));

        Creature shaded = new Creature(0, (byte) 2, 1, 0);
        shaded.merge(new Creature(0, (byte) 3, 1, 0));
        shaded.setPosition(20, 20);
        shaded.draw(graphics);
        // A merged creature drawn at (20, 20) reads grey 0x464646 at (11, 11).
        assertEquals(0x464646, pixel(image, 11, 11));

        // A blinking creature alternates between shown and hidden on successive draws, starting
        // shown.
        creature.blinking = true;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 100, 100);
        creature.draw(graphics);
        assertEquals(0xE62828, pixel(image, 47, 45));
        graphics.fillRect(0, 0, 100, 100);
        creature.draw(graphics);
        assertEquals(0, pixel(image, 47, 45));
        creature.draw(graphics);
        assertEquals(0xE62828, pixel(image, 47, 45));

        Creature animated = new Creature(104, (byte) 3, 1, 0);
        for (int i = 1; i <= 4; i++) {
            animated.draw(graphics);
            // Type 104's sprite frame advances one per draw and wraps after four, so the frames
            // run 1, 2, 3, 0.
            assertEquals(i % 4, animated.sprites[3].frame);
        }
    }

    @Test
    public void matchesMaskAndCanMergeFollowTheTypes() {
        Creature plain = new Creature(1, (byte) 0, 0, 0);
        // matchesMask accepts masks that share no bit with the creature's own. Colour 0 has mask
        // 1: 1 & 2 is 0, so it matches, but 1 & 3 is not 0.
        assertTrue(plain.matchesMask((byte) 2));
        assertFalse(plain.matchesMask((byte) 3));
        assertTrue(plain.canMerge(new Creature(1, (byte) 1, 0, 0)));
        assertFalse(plain.canMerge(new Creature(2, (byte) 1, 0, 0)));
        Creature joker = new Creature(104, (byte) 1, 0, 0);
        // Type 104 merges with a plain type in both directions, but not with type 101. Type 103
        // merges with type 1.
        assertTrue(plain.canMerge(joker));
        assertTrue(joker.canMerge(plain));
        assertFalse(joker.canMerge(new Creature(101, (byte) 1, 0, 0)));
        assertTrue(plain.canMerge(new Creature(103, (byte) 0, 0, 0)));

        Creature bomb = new Creature(101, (byte) 2, 0, 0);
        assertTrue(bomb.matchesMask((byte) 1));
        // Type 101 with colour 2 has mask 4. It matches mask 1 but not its own mask. Type 105 also
        // matches mask 1, while type 107 does not.
        assertFalse(bomb.matchesMask(bomb.mask));
        assertTrue(new Creature(105, (byte) 0, 0, 0).matchesMask((byte) 1));
        assertFalse(new Creature(107, (byte) 0, 0, 0).matchesMask((byte) 1));
    }

    @Test
    public void mergeTakesSlotsMaskAndTheOthersTypeForTheAnimatedOne() {
        Creature head = new Creature(2, (byte) 0, 0, 0);
        Creature other = new Creature(2, (byte) 3, 0, 0);
        other.maxChain = 4;
        // The merge joins the masks (1 | 8), takes the other creature's slot-3 sprite, counts one
        // chain step and adopts the larger maxChain of 4. resetChain sets the count back to 0.
        head.merge(other);
        assertEquals(2, head.slotCount);
        assertEquals(1 | 8, head.mask);
        assertSame(other.sprites[3], head.sprites[3]);
        assertEquals(1, head.chainCount);
        assertEquals(4, head.maxChain);
        head.resetChain();
        assertEquals(0, head.chainCount);

        Creature joker = new Creature(104, (byte) 1, 0, 0);
        joker.merge(new Creature(3, (byte) 5, 0, 0));
        // Type 104 takes on the merged creature's type, and its own slot sprite is reframed to
        // that type, 3.
        assertEquals(3, joker.type);
        assertEquals(3, joker.sprites[1].frame);
        assertEquals(2 | 32, joker.mask);

        Creature taker = new Creature(2, (byte) 0, 0, 0);
        taker.merge(new Creature(104, (byte) 4, 0, 0));
        // A plain type keeps its own type and reframes the incoming slot-4 sprite to 2.
        assertEquals(2, taker.type);
        assertEquals(2, taker.sprites[4].frame);
    }

    @Test
    public void addSlotFillsTheCreatureUntilItIsReady() {
        Creature creature = new Creature(1, (byte) 0, 0, 0);
        for (int i = 1; i < 6; i++) {
            assertFalse(creature.isReady());
            // Five addSlot calls take a one-slot creature to six slots, so every bit of mask 63 is
            // set and slot 5 has a sprite.
            creature.addSlot();
        }
        assertTrue(creature.isReady());
        assertEquals(63, creature.mask);
        assertNotNull(creature.sprites[5]);
        Creature special = new Creature(101, (byte) 0, 0, 0);
        // Type 101 is ready after just one added slot.
        special.addSlot();
        assertTrue(special.isReady());
    }

    @Test
    public void fullCreatureIsFramedByTheSelectedColor() {
        Stage.selectedColor = 4;
        Creature full = new Creature(107);
        // With selected colour 4, slot 0 of full creature 107 uses frame 3 of a 40-pixel-wide
        // sheet.
        assertEquals(3, full.sprites[0].frame);
        assertEquals(40, full.sprites[0].image.getWidth());
        assertTrue(full.isReady());
        assertEquals(63, full.mask);
        // The selected colour is set back to 0 so later creatures and tests see the default.
        Stage.selectedColor = 0;
        assertEquals(2, new Creature(2).sprites[5].frame);
    }
}
