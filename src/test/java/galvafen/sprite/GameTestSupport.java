/*
 * Static helpers for the game tests: start() resets the static game state and stores assets in the
 * loader, and the other methods build byte arrays with DataOutputStream. Every short and int is
 * written big-endian, so each field's width matters as much as its value. square() and sheet() are
 * exactly what start() stores under shadow.png and clt_ani.ctn. The sheet refers to shadow.png by
 * name, so those two must stay paired. The tests call start() before creating any sprite.
 */
package galvafen.sprite;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.cache2.BaseScreen;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.droid.activity.galvafen.MacaqueActivity;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.gui.widget.Mover;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;
import com.tordetix.util.KeyState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

import galvafen.midlet.XYMIDlet;

/**
 * Starts the game controller for the game tests, after a reset as GameThread does one. What the
 * server would send is given here: the sprites' shared script "game_sprite" (an empty module) and
 * the shadow and selection-ring sheet "clt_ani.ctn" (one grey square for every sequence).
 */
public final class GameTestSupport {

    /** The game controller parts an actor or a map reaches: the root screen and a plain Mover. */
    public static final class Controller extends GameController {
        /**
         * One screen instance is handed out on every getRootScreen() call, and its update() does
         * nothing.
         */
        final BaseScreen root = new BaseScreen() {
            @Override
            public void update() {
            }
        };

        @Override
        public BaseScreen getRootScreen() {
            return root;
        }

        @Override
        public Mover createMover() {
            return new Mover();
        }
    }

    public static XYMIDlet start() throws IOException {
        // the game's activity, as the system creates it
        Robolectric.buildActivity(MacaqueActivity.class).create();
        // The caches, key state, sprite registry and current player are all static, so without
        // these resets one test's leftovers would be seen by the next.
        ResourceCache.releaseAll();
        ResourceCache.update();
        KeyState.reset();
        SpriteRegistry.clearAll();
        GameAssets.current = null;
        XYMIDlet midlet = new XYMIDlet();
        GameThread.assetLoader.saveResource("shadow.png", 1, square());
        GameThread.assetLoader.saveResource("clt_ani.ctn", 1, sheet());
        Sprite.gameMovie = new MovieInstance("game_sprite", emptyScript(), (byte) 0);
        return midlet;
    }

    public static byte[] square() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. The array holds the encoded
        // file bytes, not raw pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** One cell showing the square, and 25 sequences of one step on it. */
    public static byte[] sheet() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeByte(1);
        out.writeInt(0);
        // This count matches the 25 entries the loop writes. Changing one without the other shifts
        // every byte after it.
        out.writeByte(25);
        for (int i = 0; i < 25; i++) {
            out.writeByte(1);
            out.writeInt(1);
        }
        out.writeByte(1);
        // Must match the name start() saves the square under.
        out.writeUTF("shadow.png");
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /**
     * A package of name and data pairs; an Integer in place of data is a version still to come
     * from the server.
     */
    public static byte[] archive(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("arc");
        out.writeInt(0);
        // One entry per name and data pair, so the count is half the argument count. With an odd
        // number of arguments, reading the last pair's data throws ArrayIndexOutOfBoundsException.
        out.writeShort(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            out.writeUTF((String) entries[i]);
            // An Integer is written as flag 1 followed by the version. Anything else is cast to
            // byte[], so another type throws ClassCastException. Data goes out as flag 0, then its
            // length, then the bytes; for example, "a" with three bytes writes the name, 0, 3 and
            // the three bytes.
            if (entries[i + 1] instanceof Integer) {
                out.writeByte(1);
                out.writeInt((Integer) entries[i + 1]);
            } else {
                out.writeByte(0);
                out.writeInt(((byte[]) entries[i + 1]).length);
                out.write((byte[]) entries[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    /** A stage's header: 16 pixel tiles, no NPC sprites. */
    public static byte[] stageHeader() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(16);
        out.writeShort(16);
        out.writeShort(0);
        out.writeUTF("stage");
        return bytes.toByteArray();
    }

    /** A module with one empty function and no exports or imports. */
    static byte[] emptyScript() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1162300418);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(16);
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeShort(17236);
        out.writeShort(1);
        out.writeInt(7);
        out.writeByte(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(17218);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(19522);
        out.writeShort(0);
        out.writeShort(0);
        return bytes.toByteArray();
    }
}
