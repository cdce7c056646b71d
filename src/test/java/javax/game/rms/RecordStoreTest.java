/*
 * Checks RecordStore against the app's storage. Ids start at 1 and only grow, a deletion leaves a
 * gap, and data survives closing and reopening. Opening without create must fail for a store never
 * made or since deleted.
 */
package javax.game.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.tordetix.net.MidpRunner;

import java.io.IOException;

import javax.game.app.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MidpRunner.class)
public class RecordStoreTest {
	@Before
	public void useAppStorage() {
		// Set before each test, because every test opens a store.
		Display.context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void recordsAndIdsSurviveCloseAndReopen() throws Exception {
		RecordStore store = RecordStore.openRecordStore("scores", true);
		// Offset 1 and length 2 store only {1, 2}, as getRecord(1) confirms after reopening.
		assertEquals(1, store.addRecord(new byte[] { 9, 1, 2 }, 1, 2));
		assertEquals(2, store.addRecord(new byte[] { 3 }, 0, 1));
		assertEquals(3, store.addRecord(new byte[] { 4 }, 0, 1));
		store.deleteRecord(2);
		store.setRecord(3, new byte[] { 5, 6 }, 0, 2);
		store.closeRecordStore();

		store = RecordStore.openRecordStore("scores", false);
		RecordEnumeration records = store.enumerateRecords();
		// The enumeration gives id 1, then record 3 with its replaced data, and skips the deleted
		// id 2.
		assertEquals(1, records.nextRecordId());
		assertArrayEquals(new byte[] { 5, 6 }, records.nextRecord());
		assertFalse(records.hasNextElement());
		assertArrayEquals(new byte[] { 1, 2 }, store.getRecord(1));
		// a deleted id stays unused
		assertEquals(4, store.addRecord(new byte[0], 0, 0));
		try {
			store.getRecord(2);
			fail("deleted record read");
		} catch (IOException expected) {
		}
		store.closeRecordStore();
	}

	@Test
	public void openWithoutCreateThrowsForMissingAndDeletedStores() throws Exception {
		try {
			RecordStore.openRecordStore("never", false);
			fail("missing store opened");
		} catch (IOException expected) {
		}
		// Opened again without create, to show the store exists before it is deleted.
		RecordStore.openRecordStore("gone", true).closeRecordStore();
		RecordStore.openRecordStore("gone", false).closeRecordStore();
		RecordStore.deleteRecordStore("gone");
		try {
			RecordStore.openRecordStore("gone", false);
			fail("deleted store opened");
		} catch (IOException expected) {
		}
	}
}
