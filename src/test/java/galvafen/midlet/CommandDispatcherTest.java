/*
 * Tests single game imports as a script calls them. script(id, argc) builds a minimal main module
 * whose only function pushes its arguments and calls the import. It then loads the module into a
 * CommandDispatcher and links its imports. Each test sets the game's static state, runs function 0
 * with plain ints or handles from ScriptInterpreter.addHeapObject, and checks the result or the
 * changed state. restoreView resets the statics the tests change, because they are shared by every
 * test in the run.
 */
package galvafen.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.cache.AnimatedSprite;
import com.tordetix.cache2.GameConfig;
import com.tordetix.map.MapView;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.util.HashtableMap;

import galvafen.effect2.UiConfig;
import galvafen.sprite.GameAssets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.game.ui.GameView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Game imports reached from a script: each test runs a one-function module whose function 0
 * passes its arguments to one import of the game's bindings and returns the result.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandDispatcherTest {

    @After
    public void restoreView() {
        GameView.useGL = false;
        MapView.scale = 1.0F;
        MapView.scrollX = 0;
        MapView.scrollY = 0;
        GameConfig.setCallback(null);
        GameAssets.selectTargetAnim = null;
    }

    /** The bindings with a loaded main module whose function 0 calls import id with argc args. */
    static CommandDispatcher script(int id, int argc) throws IOException {
        // The function body is one 5-byte push per argument, then the 5-byte call and a 1-byte
        // return, so it is 5 * argc + 6 bytes long.
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(code);
        for (int i = 0; i < argc; i++) {
            c.writeByte(27); // push local i
            c.writeInt(i);
        }
        c.writeByte(39); // call import id, argc arguments, push the result
        c.writeShort(id);
        c.writeByte(argc);
        c.writeByte(1);
        c.writeByte(38); // return the top value

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45474C03);
        out.writeShort(0); // main module
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(0); // globals
        out.writeShort(256); // stack
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeShort(0x4354); // "CT"
        out.writeShort(1);
        // The chunk length counts the argument count byte, one byte per argument, the short, the
        // code length int and the code: for argc 2 that is 1 + 2 + 2 + 4 + 16 = 25.
        out.writeInt(1 + argc + 2 + 4 + code.size());
        out.writeByte(argc);
        out.write(new byte[argc]);
        out.writeShort(0);
        out.writeInt(code.size());
        out.write(code.toByteArray());
        out.writeShort(0x4342); // "CB", no exports
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0x4C42); // "LB", no imported modules
        out.writeShort(0);
        out.writeShort(0);

        // linkImports runs after load, binding the import ids that the loaded code calls.
        CommandDispatcher vm = new CommandDispatcher(null);
        vm.load(bytes.toByteArray());
        vm.linkImports();
        return vm;
    }

    @Test
    public void screenPointBecomesPackedMapPoint() throws IOException {
        CommandDispatcher vm = script(20793, 2);
        MapView.scrollX = 100;
        MapView.scrollY = 40;

        // Screen point 3,5 plus scroll 100,40 gives map point 103,45, packed with x in the high 16
        // bits and y in the low 16.
        assertEquals((103 << 16) | 45, vm.run(0, new int[] {3, 5}));
    }

    @Test
    public void screenPointIsScaledDownWithGl() throws IOException {
        CommandDispatcher vm = script(20793, 2);
        MapView.scrollX = 100;
        MapView.scrollY = 40;
        GameView.useGL = true;
        MapView.scale = 2.0F;

        // With GL on and scale 2, the screen point 6,10 is halved to 3,5 before the scroll is
        // added, giving the same 103,45.
        assertEquals((103 << 16) | 45, vm.run(0, new int[] {6, 10}));
    }

    @Test
    public void startupConfigReplacesKeysAndSetsFlags() throws IOException {
        CommandDispatcher vm = script(20827, 2);
        UiConfig.keys.put("old", "old");
        // A 24-slot flag array; the asserts show slots 0, 9 and 23 becoming startMode, enterMapX
        // and loginMode.
        int[] flags = new int[24];
        flags[0] = 3;
        flags[9] = 120;
        flags[23] = 7;

        // Both arguments go in as heap handles; the key array replaces the whole old key set,
        // which drops "old".
        vm.run(0, new int[] {ScriptInterpreter.addHeapObject(new String[] {"a", "b"}),
                ScriptInterpreter.addHeapObject(flags)});

        assertTrue(UiConfig.keys.containsKey("a"));
        assertTrue(UiConfig.keys.containsKey("b"));
        assertFalse(UiConfig.keys.containsKey("old"));
        assertEquals(3, UiConfig.startMode);
        assertEquals(120, UiConfig.enterMapX);
        assertEquals(7, UiConfig.loginMode);
    }

    @Test
    public void startupConfigWithoutKeysKeepsTheOldOnes() throws IOException {
        CommandDispatcher vm = script(20827, 2);
        UiConfig.keys.clear();
        UiConfig.keys.put("old", "old");

        // Handle 0 in place of a key array leaves the existing keys as they are.
        vm.run(0, new int[] {0, ScriptInterpreter.addHeapObject(new int[24])});

        assertTrue(UiConfig.keys.containsKey("old"));
    }

    @Test
    public void vectorIndexMatchesTheSameObjectOnly() throws IOException {
        CommandDispatcher vm = script(20693, 2);
        // Two distinct but equal strings: the import must match by identity, so second is found at
        // 1 and a third equal string gives -1.
        String first = new String("x");
        String second = new String("x");
        Vector vector = new Vector();
        vector.addElement(first);
        vector.addElement(second);
        int handle = ScriptInterpreter.addHeapObject(vector);

        assertEquals(1, vm.run(0, new int[] {handle, ScriptInterpreter.addHeapObject(second)}));
        assertEquals(-1, vm.run(0, new int[] {handle, ScriptInterpreter.addHeapObject(new String("x"))}));
    }

    @Test
    public void scriptMapBecomesTheDisplayConfig() throws IOException {
        CommandDispatcher vm = script(24576, 1);
        HashtableMap store = new HashtableMap();
        store.put("ui", "ui");

        // With a map holding only "ui", GameConfig reports "ui" as available and "map" as
        // unavailable.
        vm.run(0, new int[] {ScriptInterpreter.addHeapObject(store)});

        assertFalse(GameConfig.isUnavailable("ui"));
        assertTrue(GameConfig.isUnavailable("map"));
    }

    @Test
    public void targetRingIsHiddenAndShownAgain() throws IOException {
        CommandDispatcher vm = script(20741, 1);
        GameAssets.selectTargetAnim = new AnimatedSprite("selectTarget");
        GameAssets.selectTargetAnim.setVisible(true);

        // Argument 0 hides the ring and 1 shows it again.
        vm.run(0, new int[] {0});
        assertFalse(GameAssets.selectTargetAnim.isVisible());
        vm.run(0, new int[] {1});
        assertTrue(GameAssets.selectTargetAnim.isVisible());
    }
}
