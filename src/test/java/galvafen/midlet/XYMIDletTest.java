/*
 * Integration tests on a started XYMIDlet that is given a fresh MapScene. They cover server
 * packets handled through MessageQueue.dispatchAll, and the hero walking on a loaded map and
 * reporting its move over a loopback socket. Map changes driven by a script import run with the
 * loader's worker thread, and the tests also cover avatar parts loading and timed notices. Helpers
 * build stage archives, compressed maps and packets as received. frame() copies the key snapshot
 * the way the game thread does and then runs one update. tearDown closes the connection and
 * server, turns the map scene off, and stops the worker.
 */
package galvafen.midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static galvafen.sprite.GameTestSupport.archive;
import static galvafen.sprite.GameTestSupport.stageHeader;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.cache.ResourceCache;
import com.tordetix.cache2.GameTimer;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.droid.GameActivity;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.map.MapLoader;
import com.tordetix.map.level.MapData;
import com.tordetix.map.level.StageFile;
import com.tordetix.net.Connection;
import com.tordetix.net.MessageQueue;
import com.tordetix.net.MidpRunner;
import com.tordetix.net.NetTask;
import com.tordetix.net.Packet;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.util.KeyState;
import com.tordetix.util.LzwEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.game.ui.GameCanvas;

import galvafen.effect2.MapLayer;
import galvafen.effect2.MapScene;
import galvafen.sprite.GameAssets;
import galvafen.sprite.GameTestSupport;
import galvafen.sprite.PlayerSprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XYMIDletTest {
    private XYMIDlet midlet;
    private ServerSocket server;
    /**
     * Started by moveToMap at most once per test and joined in tearDown.
     */
    private Thread worker;

    @Before
    public void setUp() throws IOException {
        midlet = GameTestSupport.start();
        // A new MapScene per test keeps tileMap and state from one test out of the next.
        midlet.gameScreen = new MapScene();
    }

    @After
    public void tearDown() throws Exception {
        NetTask.closeConnection();
        if (server != null) {
            server.close();
        }
        MapScene.enabled = false;
        if (worker != null) {
            // Clears the running flag before joining; the join waits at most 5 s.
            GameController.running = false;
            worker.join(5000);
        }
    }

    /** A packet as it arrives from the server. */
    private static Packet received(Packet sent) {
        // finish() fills data as for sending; building a new Packet from those bytes reads it back
        // as the receiver would.
        sent.finish();
        return new Packet(sent.data);
    }

    /**
     * A stage (or map package) of 16 pixel tiles with no NPC sprites and one map m: its data, or
     * the version of data still to come from the server, and its 8 by 8 half tiles, passable but
     * for the column wall.
     */
    private static byte[] stage(int m, Object map, int wall) throws IOException {
        // Five zero bytes compressed make an empty sheet, stored as 0.ctn in the npc archive so
        // the stage has no NPC sprites.
        byte[] emptySheet = LzwEncoder.compressBytes(new byte[] {0, 0, 0, 0, 0});
        byte[] npc = archive("0.ctn", emptySheet);
        byte[] flags = new byte[64];
        for (int i = 0; i < flags.length; i++) {
            // Cell i lies in column i % 8 of the 8 by 8 grid: the wall column gets 0 and every
            // other column 2. With wall 4, cells 4, 12, ..., 60 are blocked, and with -1 no cell
            // matches.
            flags[i] = (byte) (i % 8 == wall ? 0 : 2);
        }
        // The map entries are named after m, so map 5 yields "5.m" for its data and "5.mc" for the
        // compressed cell flags.
        return archive("0.stg", stageHeader(), "npc.anp", npc, m + ".m", map, m + ".mc",
                LzwEncoder.compressBytes(flags));
    }

    @Test
    public void resourcePacketIsStoredAndServedByTheAssetLoader() throws IOException {
        midlet.onStart();
        byte[] data = {1, 2, 3, 4};
        Packet packet = new Packet(101);
        packet.writeString("icon.pip");
        packet.writeInt(3);
        packet.writeBytes(data);
        MessageQueue.enqueue(received(packet));

        MessageQueue.dispatchAll();

        // The asset loader now serves the packet's bytes under the name it carried.
        assertArrayEquals(data, GameThread.assetLoader.load("icon.pip"));
    }

    @Test
    public void mapFilePacketFillsTheRootStageFile() throws IOException {
        midlet.onStart();
        // The map entry holds Integer 5 rather than bytes, so the 610 packet for map 5 fills it
        // in.
        StageFile stage = new StageFile(stage(5, Integer.valueOf(5), -1));
        midlet.gameScreen.tileMap = stage;
        byte[] map = {9, 8, 7};
        Packet packet = new Packet(610);
        packet.writeShort((short) 1);
        packet.writeInt(5);
        packet.writeString("");
        packet.writeInt(2);
        packet.writeBytes(map);
        MessageQueue.enqueue(received(packet));

        MessageQueue.dispatchAll();

        assertArrayEquals(map, (byte[]) stage.lookup("5.m"));
        // the file is kept for the next start under the map id in hex
        assertArrayEquals(map, GameThread.assetLoader.load("5"));
    }

    /** One game frame: the key snapshot GameThread takes, then the update. */
    private void frame() {
        KeyState.activeBits = KeyState.pendingBits;
        // The mask keeps the pending bits at odd positions and clears the even ones once they have
        // been copied into activeBits.
        KeyState.pendingBits &= 0xAAAAAAAAAAAAAAAAL;
        midlet.update();
    }

    /** A 64 by 64 map of 16 pixel tiles with no layers or objects, compressed as it is sent. */
    private static byte[] map() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        // The label "field" is what the map-change test reads back from state.label.
        out.writeUTF("field");
        out.writeShort(64);
        out.writeShort(64);
        out.writeByte(8);
        out.writeByte(1);
        out.writeInt(1);
        out.writeByte(-1);
        out.write(new byte[16]);
        for (int i = 0; i < 7; i++) {
            out.writeByte(2);
            out.writeByte(0);
            out.writeShort(0);
        }
        return LzwEncoder.compressBytes(bytes.toByteArray());
    }

    /** Reads the frames the game sent until one of the given type. */
    private static DataInputStream nextPacket(DataInputStream in, int type) throws IOException {
        // Skips frames of every other type; if the wanted type never comes, the read blocks on the
        // socket.
        while (true) {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            DataInputStream packet = new DataInputStream(new ByteArrayInputStream(data));
            // The first short of each frame is its packet type.
            if (packet.readShort() == type) {
                return packet;
            }
        }
    }

    @Test
    public void playerWalksOneStepPerKeyPressOnTheMapAndReportsIt() throws Exception {
        // the map scene is on, as the world script turns it on (CommandDispatcher 20509)
        MapScene.enabled = true;
        GameAssets player = GameAssets.createPlayer(7, "hero", "hero.ctn", (byte) 0);
        // Registered so the scene can find the hero when it enters the map.
        SpriteRegistry.registerSprite(player);
        // map 5 arrives, and the scene is told to enter it with the hero at (24, 24)
        midlet.gameScreen.tileMap = new StageFile(stage(5, Integer.valueOf(5), -1));
        Packet file = new Packet(610);
        file.writeShort((short) 1);
        file.writeInt(5);
        file.writeString("");
        file.writeInt(1);
        file.writeBytes(map());
        MessageQueue.enqueue(received(file));
        midlet.gameScreen.setViewport(5, 0, 24, 24);
        midlet.gameScreen.reloadState();
        // After reloadState, one frame must bring the scene into a MapLayer with the hero at
        // 24,24, as the asserts check.
        frame();
        assertTrue(midlet.gameScreen.layer instanceof MapLayer);
        assertEquals(24, player.getX());
        assertEquals(24, player.getY());

        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Opens the static connection straight to the test server, so the game's reports arrive on
        // peer.
        NetTask.connection = new Connection("127.0.0.1:" + server.getLocalPort());
        NetTask.connection.open();
        Socket peer = server.accept();
        player.setRate(100);
        // the last report was from this spot, long ago
        player.lastReportX = 24;
        player.lastReportY = 24;
        player.lastReportTime = GameTimer.getCurrentTime() - 10000;

        // key index 1 walks down (direction 0)
        KeyState.keyTapped(1);
        // The step length is measured, not assumed: four frames must move the hero down only, and
        // a fifth frame must add nothing, so one tap gives one step.
        for (int i = 0; i < 4; i++) {
            frame();
        }
        int step = player.getY() - 24;
        assertTrue(step > 0);
        assertEquals(24, player.getX());
        frame();
        assertEquals(24 + step, player.getY());

        // The report skips a leading int and then carries x 24, the new y and direction 0.
        DataInputStream sent = nextPacket(new DataInputStream(peer.getInputStream()), 1025);
        sent.readInt();
        assertEquals(24, sent.readShort());
        assertEquals(24 + step, sent.readShort());
        assertEquals(0, sent.readByte());
    }

    /** Packet 101 as the server sends it: a resource and its version. */
    private static Packet resource(String name, byte[] data) throws IOException {
        Packet packet = new Packet(101);
        packet.writeString(name);
        packet.writeInt(1);
        packet.writeBytes(data);
        return received(packet);
    }

    /**
     * A script moves the hero to map id at x, y (import 20629), with the loader's worker running
     * as a start runs it; frames run until the scene has entered the new map.
     */
    private void moveToMap(int id, int x, int y, Packet... arriving) throws Exception {
        // Starts the loader once per test with running set; tearDown clears it and joins the
        // thread.
        if (worker == null) {
            GameController.running = true;
            worker = new Thread(GameThread.asyncLoader);
            worker.start();
        }
        // state is replaced when a new map is entered, so the loop polls by identity, with up to
        // 500 frames 10 ms apart.
        MapData before = midlet.gameScreen.state;
        // Calls the map import with id, 0, x and y as its four arguments.
        CommandDispatcherTest.script(20629, 4).run(0, new int[] {id, 0, x, y});
        // Packets are queued only after the import call, so the server's answer follows the
        // request as it would in play.
        for (Packet packet : arriving) {
            MessageQueue.enqueue(packet);
        }
        for (int i = 0; i < 500 && midlet.gameScreen.state == before; i++) {
            Thread.sleep(10);
            frame();
        }
        assertNotSame(before, midlet.gameScreen.state);
    }

    @Test
    public void mapImportLoadsTheSavedPackageThenOneFromTheServer() throws Exception {
        MapScene.enabled = true;
        GameThread.assetLoader.saveResource("5.pkg", 1, stage(0, map(), -1));
        moveToMap(0x50, 24, 24);
        assertEquals("field", midlet.gameScreen.state.label);
        assertTrue(midlet.gameScreen.layer instanceof MapLayer);

        // the map image the minimap asked for comes in a packet 101
        MapLoader.loaded = false;
        MessageQueue.enqueue(resource("5_0.png", GameTestSupport.square()));
        frame();
        assertTrue(MapLoader.loaded);

        // package 6 is only on the server, which sends it when asked
        moveToMap(0x60, 24, 24, resource("6.pkg", stage(0, map(), -1)));
        assertTrue(midlet.gameScreen.layer instanceof MapLayer);
    }

    @Test
    public void heroWalkingIntoABlockedTileStopsBeforeIt() throws Exception {
        MapScene.enabled = true;
        GameAssets player = GameAssets.createPlayer(7, "hero", "hero.ctn", (byte) 0);
        SpriteRegistry.registerSprite(player);
        // half tile column 4 (x 32 to 39) is blocked from top to bottom
        GameThread.assetLoader.saveResource("5.pkg", 1, stage(0, map(), 4));
        moveToMap(0x50, 16, 24);
        assertEquals(16, player.getX());
        player.setRate(100);

        // key index 3 walks right (direction 1)
        for (int i = 0; i < 10; i++) {
            // Each tap gets five frames to finish its step before the next tap.
            KeyState.keyTapped(3);
            for (int j = 0; j < 5; j++) {
                frame();
            }
        }
        // the 16 px feet box ends at x 31, just before the blocked cells
        assertEquals(24, player.getX());
    }

    /**
     * A player sprite (20641) dressed by id (20740, 20701, 20759, 20772) tells when all its parts
     * are in (20829).
     */
    @Test
    public void avatarPartsPickedByIdLoadBeforeTheAvatarCountsAsLoaded() throws Exception {
        byte[] sheet = GameTestSupport.sheet();
        // Parts 11 to 13 are saved on the device, but 14 is not.
        for (int id = 11; id <= 13; id++) {
            GameThread.assetLoader.saveResource(id + ".ctn", 1, sheet);
        }
        int avatar = CommandDispatcherTest.script(20641, 4).run(0, new int[] {8,
                ScriptInterpreter.addHeapObject("guest"), ScriptInterpreter.addHeapObject("clt_ani.ctn"), 0});
        // Pairs of import id and part id: each import dresses the avatar with one part.
        int[] parts = {20740, 11, 20701, 12, 20759, 13, 20772, 14};
        for (int i = 0; i < parts.length; i += 2) {
            CommandDispatcherTest.script(parts[i], 2).run(0, new int[] {avatar, parts[i + 1]});
        }
        CommandDispatcher loaded = CommandDispatcherTest.script(20829, 1);
        // Runs pending load callbacks so the saved parts come in; the avatar still reports 0 while
        // part 14 is missing.
        ResourceCache.drainCallbacks();
        assertEquals(0, loaded.run(0, new int[] {avatar}));

        // the weapon is not on the device: it comes from the server
        GameThread.assetLoader.saveResource("14.ctn", 1, sheet);
        ResourceCache.drainCallbacks();
        // With 14.ctn saved and the callbacks drained, the avatar reports loaded and has face,
        // hair and weapon children.
        assertEquals(1, loaded.run(0, new int[] {avatar}));
        PlayerSprite sprite = (PlayerSprite) ScriptInterpreter.getHeapObject(avatar);
        assertTrue(sprite.hasChild("face") && sprite.hasChild("hair") && sprite.hasChild("weapon"));
    }

    private static boolean hasRed(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int c : pixels) {
            // Counts a pixel as red only if it is strongly red with little green or blue, so
            // antialiased edges and the background do not count.
            if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) {
                return true;
            }
        }
        return false;
    }

    private boolean drawShowsNotice() {
        // The 240 px width matches GameActivity.screenWidth set by the notice test.
        Bitmap bitmap = Bitmap.createBitmap(240, 100, Bitmap.Config.ARGB_8888);
        midlet.draw(new GameCanvas(bitmap));
        return hasRed(bitmap);
    }

    @Test
    public void queuedNoticeIsDrawnForItsTimeThenDropped() throws Exception {
        GameActivity.screenWidth = 240;
        midlet.noticeActive = true;
        midlet.queueNotice(1000, "WWWW");

        // the first frame takes the notice from the queue, the next ones draw it
        assertFalse(drawShowsNotice());
        assertTrue(drawShowsNotice());
        // 1100 ms outlasts the 1000 ms notice, so the next draw drops it and the queue is empty.
        Thread.sleep(1100);
        assertFalse(drawShowsNotice());
        assertEquals(0, midlet.notices.size());
        assertFalse(drawShowsNotice());
    }
}
