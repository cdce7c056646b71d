/*
 * Checks that when a script listener cancels the command it is handling, the next queued command
 * is still delivered. The test installs a GameController whose wrap gives each owner a
 * ScriptInterpreter2, saves an LZW-packed module, loads it through ResourceCache, posts two
 * commands and processes the queue once.
 */
package com.tordetix.cache2;

import static org.junit.Assert.assertEquals;

import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.net.MidpRunner;
import com.tordetix.script.Etf;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.util.LzwEncoder;

import javax.game.app.Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MidpRunner.class)
public class CommandQueueTest {
	@After
	public void tearDown() {
		// Both the cache and the queue are static, so they are emptied after each test.
		ResourceCache.releaseAll();
		CommandQueue.clear();
	}

	/**
	 * f0 listens to commands 5 and 8 (13104); f6 adds the command's data (13097) to global 0 and
	 * cancels the current command (13095, 13096); get returns global 0.
	 */
	@Test
	public void listenerCancellingTheCurrentCommandKeepsTheNextOne() throws Exception {
		Display.context = RuntimeEnvironment.getApplication();
		// Created for its effect only; wrap supplies a ScriptInterpreter2 for each script owner.
		new GameController() {
			@Override
			public ScriptInterpreter2 wrap(Object owner) {
				return new ScriptInterpreter2(owner);
			}
		};
		// Empties the queue again after the controller is made, so only the two posts below are
		// processed.
		CommandQueue.clear();
		byte[] none = Etf.code(37);
		// Eight functions: f0 registers the listener, f1 to f5 are empty, f6 is the handler, and
		// the last is the exported get. The module has one global.
		GameThread.assetLoader.saveResource("q.etf", 1, LzwEncoder.compressBytes(Etf.module(new String[0],
				new String[] { "get" }, 1,
				Etf.code(53, 5, 39, 0x33, 0x30, 1, 0, 53, 8, 39, 0x33, 0x30, 1, 0, 37),
				none, none, none, none, none,
				Etf.code(61, 0, 0, 0, 0, 39, 0x33, 0x29, 0, 1, 1, 62, 0, 0, 0, 0,
						39, 0x33, 0x27, 0, 1, 39, 0x33, 0x28, 1, 0, 37),
				Etf.code(61, 0, 0, 0, 0, 38))));
		MovieInstance movie = ResourceCache.entryById(ResourceCache.load("q", (byte) 0));
		CommandQueue.post(5, 1);
		CommandQueue.post(8, 2);
		CommandQueue.process();
		// 1 + 2 = 3: both commands reached f6, so the cancel inside the first one did not drop the
		// second.
		assertEquals(3, movie.callScript("get", null));
	}
}
