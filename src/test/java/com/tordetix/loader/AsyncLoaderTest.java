/*
 * Runs an AsyncLoader worker while a reset is requested and the game is marked running, with
 * stderr captured. The test passes only if the worker never reports an
 * IllegalMonitorStateException while it waits out the reset.
 */
package com.tordetix.loader;

import static org.junit.Assert.assertFalse;

import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.net.MidpRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class AsyncLoaderTest {
	@Test
	public void idleWorkerWaitsOutARequestedReset() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Autoflush makes anything the worker prints reach the buffer before the assertion.
		System.setErr(new PrintStream(err, true));
		GameController.running = true;
		GameThread.resetRequested = true;
		Thread worker = new Thread(new AsyncLoader());
		try {
			worker.start();
			// Gives the worker time to reach its wait for the reset.
			Thread.sleep(100);
		} finally {
			// running must be cleared before join, or join would wait on a worker that never
			// leaves its loop; the static flags and stderr are restored for later tests.
			GameController.running = false;
			worker.join();
			GameThread.resetRequested = false;
			System.setErr(stderr);
		}
		assertFalse(err.toString().contains("IllegalMonitorStateException"));
	}
}
