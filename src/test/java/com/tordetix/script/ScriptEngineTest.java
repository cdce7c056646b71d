/*
 * Tests the script engine through module bytes built with Etf. Loading a module runs its init
 * function, and exports are called by name through callScript. A yield suspends the engine until
 * ResourceCache.update resumes it, and imports reach the UI, text drawing and images. setUp
 * registers a Controller, empties the cache and saves module() as "t.etf", so every test loads the
 * same module fresh. tearDown releases the cache again so loaded entries do not leak between
 * tests.
 */
package com.tordetix.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.a.resource.Sprite;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.net.MidpRunner;
import com.tordetix.net.Packet;
import com.tordetix.ui.LayerRoot;
import com.tordetix.ui.UiManager;
import com.tordetix.util.LzwEncoder;
import com.tordetix.util.TextPainter;

import java.io.ByteArrayOutputStream;

import javax.game.app.Display;
import javax.game.ui.GameCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
public class ScriptEngineTest {

    /**
     * Gives every owner a ScriptInterpreter2; the tests only need one to exist while modules load.
     */
    static final class Controller extends GameController {
        @Override
        public ScriptInterpreter2 wrap(Object owner) {
            return new ScriptInterpreter2(owner);
        }
    }

    /**
     * Filler body for function slots the tests never call.
     */
    static final byte[] RETURN = Etf.code(37);

    /**
     * f0 stores 42 in global 0; get returns global 0; ask yields (13081) and stores the resume
     * value in global 0; root builds a LayerRoot (8497); paint draws literal 0 (258, 259, 275);
     * digits stores its image (13593) and draws 0 with it on the canvas at 5,5 (258, 13594).
     */
    static byte[] module() throws Exception {
        // "Hello" is the only string in the table, so it is the literal 0 that paint draws;
        // callScript finds exports by these names.
        return Etf.module(new String[] { "Hello" }, new String[] { "get", "ask", "root", "paint", "digits" }, 1,
                Etf.code(51, 0, 0, 0, 42, 62, 0, 0, 0, 0, 37),
                RETURN, RETURN, RETURN, RETURN, RETURN, RETURN,
                Etf.code(61, 0, 0, 0, 0, 38),
                Etf.code(39, 0x33, 0x19, 0, 1, 62, 0, 0, 0, 0, 37),
                Etf.code(58, 0, 64, 29, 0, 39, 0x21, 0x31, 2, 1, 38),
                Etf.code(39, 1, 2, 0, 1, 28, 0, 0, 0, 0,
                        27, 0, 0, 0, 0, 51, 0, 0xff, 0xff, 0xff, 39, 1, 3, 2, 0,
                        27, 0, 0, 0, 0, 51, 0x80, 0, 0, 0, 53, 10, 53, 10, 53, 20, 39, 1, 0x13, 5, 0,
                        37),
                Etf.code(27, 0, 0, 0, 0, 39, 0x35, 0x19, 1, 0,
                        39, 1, 2, 0, 1, 53, 0, 53, 5, 53, 5, 53, 0, 53, 0, 39, 0x35, 0x1A, 6, 0, 37));
    }

    @Before
    public void setUp() throws Exception {
        Display.context = RuntimeEnvironment.getApplication();
        new Controller();
        ResourceCache.releaseAll();
        // Resets the state the missing-file test checks, so every test starts from -1.
        ResourceCache.loadState = -1;
        GameThread.assetLoader.saveResource("t.etf", 1, LzwEncoder.compressBytes(module()));
    }

    @After
    public void tearDown() {
        ResourceCache.releaseAll();
    }

    @Test
    public void loadRunsInitAndExportReturnsItsValue() {
        // load returns an id and entryById gives its MovieInstance; get returning 42 shows the
        // init function ran during load.
        MovieInstance movie = ResourceCache.entryById(ResourceCache.load("t", (byte) 0));
        assertEquals(42, movie.callScript("get", null));
    }

    /** A packet reaching a script after an earlier handler disposed it passes it by. */
    @Test
    public void advanceSkipsADisposedScript() {
        MovieInstance movie = ResourceCache.entryById(ResourceCache.load("t", (byte) 0));
        // After dispose, advance with a packet must simply return; the test passes by not
        // throwing.
        movie.dispose();
        movie.advance(new Packet(1));
    }

    /** bad(array) reads element 5 (54) of a one-element array, which throws. */
    @Test
    public void runTimeErrorReturnsZero() throws Exception {
        GameThread.assetLoader.saveResource("e.etf", 1, LzwEncoder.compressBytes(Etf.module(new String[0],
                new String[] { "bad" }, 1, RETURN, RETURN, RETURN, RETURN, RETURN, RETURN, RETURN,
                Etf.code(27, 0, 0, 0, 0, 53, 5, 54, 38))));
        MovieInstance movie = ResourceCache.entryById(ResourceCache.load("e", (byte) 0));
        // The one-element array makes index 5 out of range; callScript turns the run-time error
        // into 0 instead of throwing.
        assertEquals(0, movie.callScript("bad", new Object[] { new int[1] }));
    }

    @Test
    public void missingFileWaitsForQueuedDataUnderTheSameId() throws Exception {
        // No "absent.etf" is saved: load still hands out an id, but entryById gives null and
        // loadState becomes 1 while the cache waits for data.
        int id = ResourceCache.load("absent", (byte) 1);
        assertNull(ResourceCache.entryById(id));
        assertEquals(1, ResourceCache.loadState);
        // Data queued under the same name is loaded into the waiting id on the next update, and
        // loadState returns to -1.
        ResourceCache.queueData("absent", LzwEncoder.compressBytes(module()));
        ResourceCache.update();
        assertEquals(-1, ResourceCache.loadState);
        assertEquals(42, ResourceCache.entryById(id).callScript("get", null));
    }

    @Test
    public void yieldResumesWithTheGivenValue() {
        MovieInstance movie = ResourceCache.entryById(ResourceCache.load("t", (byte) 1));
        // The yield leaves the engine finished; an update with no resume value set keeps get at
        // 42, and only after setResumeValue(7) does the next update resume ask, which stores 7.
        movie.callScript("ask", null);
        assertTrue(movie.engine.isFinished());
        ResourceCache.update();
        assertEquals(42, movie.callScript("get", null));
        movie.engine.setResumeValue(7);
        ResourceCache.update();
        assertEquals(7, movie.callScript("get", null));
    }

    @Test
    public void uiImportBuildsLayerRoot() {
        MovieInstance movie = ResourceCache.entryById(ResourceCache.load("t", (byte) 1));
        // root returns a handle, UiManager.findNode maps it back to the node, and the node must be
        // the first entry of the movie's display list.
        int handle = movie.callScript("root", null);
        LayerRoot root = (LayerRoot) UiManager.findNode(movie, handle);
        assertSame(root, movie.displayList.elementAt(0));
    }

    /** Keeps the colour and the text drawn through it. */
    static final class TextCanvas extends GameCanvas {
        /**
         * Each call overwrites these, so the asserts see the last colour and string drawn.
         */
        int color;
        String text;
        int x, y, anchor;

        @Override
        public void setColor(int rgb) {
            color = rgb;
        }

        @Override
        public void drawString(String str, int x, int y, int anchor) {
            text = str;
            this.x = x;
            this.y = y;
            this.anchor = anchor;
        }
    }

    @Test
    public void drawImportsPaintTextOnTheCanvas() {
        MovieInstance movie = ResourceCache.entryById(ResourceCache.load("t", (byte) 1));
        TextCanvas canvas = new TextCanvas();
        // TextPainter.canvas is static, so the paint import draws here; the field is not reset
        // after the test.
        TextPainter.canvas = canvas;
        movie.callScript("paint", null);
        // Colour, position and anchor are the values paint passes through its imports to the
        // canvas.
        assertEquals(0xffffff, canvas.color);
        assertEquals("Hello", canvas.text);
        assertEquals(10, canvas.x);
        assertEquals(10, canvas.y);
        assertEquals(20, canvas.anchor);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void digitImportsDrawWithTheStoredImage() throws Exception {
        // A 20 by 20 red PNG becomes the Sprite argument; digits stores it, then draws with it at
        // 5,5 on a 40 by 40 frame, so pixel 14,14 lies inside the image (5 to 24) and must be red.
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap frame = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        TextPainter.canvas = new GameCanvas(frame);
        MovieInstance movie = ResourceCache.entryById(ResourceCache.load("t", (byte) 1));
        movie.callScript("digits", new Object[] { new Sprite(png.toByteArray()) });
        assertEquals(Color.RED, frame.getPixel(14, 14));
    }
}
