/*
 * Tests RecordStoreUtil against the platform record store, backed by the application's storage. It
 * covers a plain write and read, and the leading flag byte that picks which record writeRecord and
 * readRecord use. It also checks that reading a store that does not exist leaves it uncreated.
 */
package com.tordetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordetix.net.MidpRunner;

import java.io.IOException;

import javax.game.app.Display;
import javax.game.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MidpRunner.class)
public class RecordStoreUtilTest {
	@Before
	public void useAppStorage() {
		// Record stores live in the Robolectric application's storage, so the context is set
		// before every test.
		Display.context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void writeThenReadGivesTheBytesBack() {
		assertTrue(RecordStoreUtil.writeRecord("save", new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, RecordStoreUtil.readRecord("save"));
	}

	@Test
	public void secondWriteReplacesTheFlaggedRecord() throws Exception {
		// a record not starting with flag 0 is skipped by read and write
		assertEquals(1, RecordStoreUtil.addRecord("save", new byte[] { 7, 7 }));
		RecordStoreUtil.writeRecord("save", new byte[] { 1 });
		RecordStoreUtil.writeRecord("save", new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 4, 5 }, RecordStoreUtil.readRecord("save"));
		assertArrayEquals(new byte[] { 0, 4, 5 }, RecordStoreUtil.readRecordById("save", 2));
		assertNull(RecordStoreUtil.readRecordById("save", 3));
		assertArrayEquals(new byte[] { 7, 7 }, RecordStoreUtil.readRecordById("save", 1));
	}

	@Test
	public void readOfMissingStoreGivesNullWithoutCreatingIt() throws Exception {
		assertNull(RecordStoreUtil.readRecord("absent"));
		try {
			// Opening with create false throws IOException when the store is absent; fail is
			// reached only if the read created it.
			RecordStore.openRecordStore("absent", false);
			fail("store created by a read");
		} catch (IOException expected) {
		}
	}
}
