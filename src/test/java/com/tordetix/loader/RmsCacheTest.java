/*
 * Checks RmsCache persistence and eviction with app storage as the backing store. One test saves
 * entries, opens a new cache and loads it, and expects the last value and priority put for each
 * key. The other fills a small cache and checks which entry gives way to a new one.
 */
package com.tordetix.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tordetix.net.MidpRunner;

import javax.game.app.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MidpRunner.class)
public class RmsCacheTest {
	@Before
	public void useAppStorage() {
		// The store is reached through Display.context, so it must be set before any cache is
		// built.
		Display.context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void savedEntriesLoadInANewCache() {
		RmsCache cache = new RmsCache((byte) 2, 100, "res", true);
		cache.put("a.png", new byte[] { 1, 2 }, 7);
		cache.put("b.ctn", new byte[] { 3 }, 1);
		// A second put for "a.png" replaces the first, so the reopened cache has two keys with the
		// newer bytes and priority 8.
		cache.put("a.png", new byte[] { 4, 5, 6 }, 8);
		cache.save();

		// A new instance with the same arguments reads what save wrote, once load is called.
		RmsCache reopened = new RmsCache((byte) 2, 100, "res", true);
		reopened.load();
		assertArrayEquals(new byte[] { 4, 5, 6 }, reopened.get("a.png"));
		assertEquals(8, reopened.getPriority("a.png"));
		assertArrayEquals(new byte[] { 3 }, reopened.get("b.ctn"));
		assertEquals(2, reopened.keys().size());
	}

	@Test
	public void fullCacheEmptiesASlotForTheNewEntry() {
		// With these settings the cache holds only two of these entries.
		RmsCache cache = new RmsCache((byte) 2, 10, "res", false);
		cache.put("a", new byte[8], 0);
		cache.put("b", new byte[8], 0);
		// All three have priority 0, and "a", the first one put, is the entry dropped for "c".
		cache.put("c", new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 }, 0);
		assertNull(cache.get("a"));
		assertArrayEquals(new byte[8], cache.get("b"));
		assertArrayEquals(new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 }, cache.get("c"));
	}
}
