/*
 * Checks AssetLoader's choice between a saved copy of a resource and the one packaged with the
 * tests. A saved copy wins once written, and it survives a new loader after flush. A disabled
 * store or a saved version that differs from the one requested falls back to the packaged bytes.
 * Each test calls loadIndex on a new loader before any load.
 */
package com.tordetix.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.tordetix.game.loop.GameController;
import com.tordetix.net.MidpRunner;

import javax.game.app.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MidpRunner.class)
public class AssetLoaderTest {
    // A file packed at the class-path root of the tests.
    private static final String NAME = "robolectric.properties";
    /**
     * Differs from the packaged bytes, so each assertion shows which source answered.
     */
    private static final byte[] SAVED = {1, 2, 3};

    private byte[] packed;

    @Before
    public void setUp() {
        // Storage goes through Display.context, so it must point at the application before any
        // loader runs.
        Display.context = RuntimeEnvironment.getApplication();
        new GameController();
        // The packaged bytes are read directly to compare against what the loader returns.
        packed = ResourceReader.readResource(NAME);
        assertNotNull(packed);
    }

    @Test
    public void savedResourceComesBeforeThePackagedOne() {
        AssetLoader assets = new AssetLoader();
        assets.loadIndex();
        assertArrayEquals(packed, assets.load(NAME));
        // Here the version comes before the data; saveFile below takes them the other way round.
        assets.saveResource(NAME, 5, SAVED);
        assertArrayEquals(SAVED, assets.load(NAME));
    }

    @Test
    public void savedCopyIsFoundAfterARestart() {
        AssetLoader assets = new AssetLoader();
        assets.loadIndex();
        assets.saveFile(NAME, SAVED, 5);
        // Without flush the restarted loader's index would not be expected to list the saved copy.
        assets.flush();
        AssetLoader restarted = new AssetLoader();
        restarted.loadIndex();
        assertArrayEquals(SAVED, restarted.load(NAME));
    }

    @Test
    public void copyOfAnotherVersionOrADisabledStoreGivesThePackagedOne() {
        AssetLoader assets = new AssetLoader();
        assets.loadIndex();
        assets.saveResource(NAME, 5, SAVED);
        assets.setEnabled(false);
        assertArrayEquals(packed, assets.load(NAME));
        assets.setEnabled(true);
        // Version 5 matches the saved copy, so it is returned; version 6 does not, so the packaged
        // one is.
        assets.setVersion(NAME, 5);
        assertArrayEquals(SAVED, assets.load(NAME));
        assets.setVersion(NAME, 6);
        assertArrayEquals(packed, assets.load(NAME));
    }
}
