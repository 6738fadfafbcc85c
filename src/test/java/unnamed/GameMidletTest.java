/*
 * Launches the game headless in MicroEmulator and checks the whole flow. The screen appears and
 * the loop moves the chain. A missing pack ends the launch with a trace. Resources, strings and
 * sounds load. Key codes map to actions, and fire changes the chain. Exit ends the MIDlet. The
 * tests poll with short sleeps because the game loop and the emulator run on their own threads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.infusio.ifpm.emulator.Res;

public class GameMidletTest {

    // Starts the game in MicroEmulator as its host does, its classes on the system class loader
    static GameMidlet start() {
        Headless.main(new String[] {"--usesystemclassloader", "unnamed.GameMidlet"});
        // The launched MIDlet is read back from ResourceMidlet.instance.
        return (GameMidlet) ResourceMidlet.instance;
    }

    static void waitUntilShown(GameMidlet midlet) throws InterruptedException {
        // This polls up to 100 times, 20 ms apart, for about two seconds in all, until the canvas
        // becomes current.
        for (int i = 0; i < 100 && ResourceMidlet.display.getCurrent() != midlet.screen; i++) {
            Thread.sleep(20);
        }
        assertSame(midlet.screen, ResourceMidlet.display.getCurrent());
    }

    @After
    public void restorePack() {
        // The flag is reset so a test that removes the pack leaves the next test unaffected.
        Res.packMissing = false;
    }

    @Test
    public void launchShowsTheScreenAndTheLoopPlaysRounds() throws Exception {
        GameMidlet midlet = start();
        waitUntilShown(midlet);
        Stage stage = midlet.stage;
        int length = 0;
        for (Creature creature = stage.head; creature != null; creature = creature.next) {
            length++;
        }
        assertEquals(Stage.CHAIN_LENGTH, length);
        // The loop has run once the head's lifetime turns positive.
        for (int i = 0; i < 100 && stage.head.lifetime <= 0; i++) {
            Thread.sleep(20);
        }
        assertTrue("the loop moves the chain", stage.head.lifetime > 0);

        Image image = Image.createImage(midlet.screen.getWidth(), midlet.screen.getHeight());
        midlet.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, stage.shot.posX, stage.shot.posY, 1, 1);
        // On a fresh stage the background is black, so any non-black pixel at the shot's position
        // shows that the shot was painted.
        assertTrue("the shot is drawn", (pixel[0] & 0xFFFFFF) != 0);

        // The head passes the start of the first segment: the round is over and a new one starts
        stage.head.path = stage.getRoute(0);
        stage.head.progress = 0;
        midlet.updateGame();
        // The head cannot move back past the first segment, so updateGame swaps in a new stage.
        assertNotSame(stage, midlet.stage);
    }

    @Test
    public void launchWithoutThePackPrintsTheTraceAndEnds() {
        // With the pack gone, the launch fails on resource 0. System.err is captured to read the
        // printed trace.
        Res.packMissing = true;
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setErr(new PrintStream(trace, true));
        GameMidlet midlet;
        try {
            midlet = start();
        } finally {
            // System.err is restored in finally, even if start throws.
            System.setErr(err);
        }
        assertTrue(trace.toString().indexOf("Resource /0 not found.") >= 0);
        // No screen was made and the emulator holds no context for the MIDlet, so it has ended.
        assertNull(midlet.screen);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void resourcesLoadAndAMissingEntryIsNull() throws Exception {
        start();
        byte[] wav = ResourceMidlet.loadBytes(Stage.SHOT_SOUND_ID);
        // The sound entry is a WAV file, as its RIFF header shows.
        assertArrayEquals("RIFF".getBytes(), new byte[] {wav[0], wav[1], wav[2], wav[3]});
        Image shadow = ResourceMidlet.loadImage(45);
        assertEquals(20, shadow.getWidth());
        assertEquals(20, shadow.getHeight());
        // The track's first byte is its segment count, 23, which matches segments 0 to 22 used in
        // CreatureTest.
        assertEquals(23, ResourceMidlet.openStream(Stage.TRACK_ID).readUnsignedByte());
        // Entry 3 is absent, and each loader answers null for it.
        assertNull(ResourceMidlet.loadBytes(3));
        assertNull(ResourceMidlet.loadImage(3));
        assertNull(ResourceMidlet.openStream(3));
    }

    @Test
    public void stringsComeFromTheTableThenFromTheCache() {
        start();
        String title = ResourceMidlet.loadString(0);
        assertEquals("Creatures", title);
        assertEquals("4/6 colour  5 fire", ResourceMidlet.loadString(1));
        // A second load returns the same String object, which shows that the string came from the
        // cache.
        assertSame(title, ResourceMidlet.loadString(0));
    }

    @Test
    public void soundPlaysTheWavCachesItAndStops() throws Exception {
        start();
        ResourceMidlet.playSound(Stage.SHOT_SOUND_ID, true);
        // Slot 0 of players and playingIds holds the sound that is now running.
        Player player = ResourceMidlet.players[0];
        assertEquals(Stage.SHOT_SOUND_ID, ResourceMidlet.playingIds[0]);
        assertNotNull(ResourceMidlet.soundCache.get(new Integer(Stage.SHOT_SOUND_ID)));
        Thread.sleep(50);
        assertTrue("the player runs", player.getMediaTime() > 0);

        ResourceMidlet.playSound(3, false);
        // Playing the absent entry 3 leaves slot 0's player in place and caches nothing under 3.
        assertSame(player, ResourceMidlet.players[0]);
        assertNull(ResourceMidlet.soundCache.get(new Integer(3)));

        final Vector events = new Vector();
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player source, String event, Object data) {
                events.addElement(event);
            }
        });
        // After stopSound the player reports END_OF_MEDIA to its listeners.
        ResourceMidlet.stopSound();
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(PlayerListener.END_OF_MEDIA, events.elementAt(0));
    }

    @Test
    public void keysMapToActionsAndFireReachesTheChain() throws Exception {
        // Device code -5 is fire (5), key 4 is left (3), -4 is right (4), key 0 maps to 13, and an
        // unknown key maps to 0.
        assertEquals(5, ResourceMidlet.mapKeyCode(-5));
        assertEquals(3, ResourceMidlet.mapKeyCode(Canvas.KEY_NUM4));
        assertEquals(4, ResourceMidlet.mapKeyCode(-4));
        assertEquals(13, ResourceMidlet.mapKeyCode(Canvas.KEY_NUM0));
        assertEquals(0, ResourceMidlet.mapKeyCode('x'));

        GameMidlet midlet = start();
        waitUntilShown(midlet);
        Stage stage = midlet.stage;
        Creature shot = stage.shot;
        // fire merges the shot into the head or inserts a creature behind it
        int before = stage.head.slotCount + Creature.instanceCount;
        // The key goes through the emulator's display, so it reaches Stage.keyPressed by way of
        // GameScreen and the MIDlet.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(-5);
        for (int i = 0; i < 100 && stage.shot == shot; i++) {
            Thread.sleep(20);
        }
        assertNotSame(shot, stage.shot);
        assertEquals(before + 2, stage.head.slotCount + Creature.instanceCount);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameMidlet midlet = start();
        waitUntilShown(midlet);
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The canvas's only command is the Exit added in the GameScreen constructor.
        CommandUI exit = (CommandUI) display.getCurrentUI().getCommandsUI().elementAt(0);
        assertEquals("Exit", exit.getCommand().getLabel());
        display.commandAction(exit.getCommand(), midlet.screen);
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(MIDletBridge.getMIDletContext(midlet));
        // The loop's thread field is null, as hideNotify leaves it.
        assertNull(midlet.screen.thread);
    }
}
