/*
 * Keeps a static table of sessions by id, each of which can run one script engine made by
 * GameController.wrap. The game calls create or load when a session arrives, and flush once per
 * frame to run every script's frame and resume functions. destroy, clearAll and reset run the
 * dispose functions. Shared statics hold the per-frame flag bits and the world interpreter, which
 * scripts reach through handleImport.
 */
package com.tordetix.cache2;

import com.tordetix.game.loop.GameController;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.script.ScriptInterpreter2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A script-carrying session (a quest or task) kept by id. Its script runs on an interpreter owned
 * by the session, so every global write of that script is mirrored to the server
 * (PacketSender.sendTriple, packet 0xa2) and its imports 16384-20479 come to handleImport. NPCs
 * list session ids; status 0 and 2 count as closed.
 */
public final class ScriptSession {

	/**
	 * Maps Integer id to ScriptSession. It is cloned before every walk, because destroy and the
	 * scripts run during a walk can change it.
	 */
	private static Hashtable sessions = new Hashtable();
	/** Bits raised since the last flush, for example 32 once a screen script is stored. */
	private static int flags;
	/** The game_world interpreter; session scripts call its exports through import 16393. */
	private static ScriptInterpreter world;

	public int session;
	public int status;
	public int[] params;
	public int[] values;
	public ScriptInterpreter2 engine;
	private Hashtable properties = new Hashtable();
	private int readyBits;
	private long startTime = System.currentTimeMillis();

	private ScriptSession(int id, int status, int[] params, int[] values) {
		this.session = id;
		this.status = status;
		this.params = params;
		this.values = values;
	}

	public static void create(int id, int status, int[] params, int[] values, byte[] code)
			throws IOException {
		create(id, status, params, values);
		load(id, code);
	}

	/**
	 * A session already kept under the id is destroyed first.
	 */
	public static void create(int id, int status, int[] params, int[] values) {
		// The old session's dispose runs before the new session is stored.
		destroy(id);
		sessions.put(new Integer(id), new ScriptSession(id, status, params, values));
	}

	/**
	 * Runs the script's dispose function (5) and drops the session.
	 */
	public static void destroy(int id) {
		// The session is removed before dispose runs, so a lookup of this id from the dispose
		// script finds nothing.
		ScriptSession s = (ScriptSession) sessions.remove(new Integer(id));
		if (s != null && s.engine != null) {
			s.engine.runFunction(5);
			s.engine.reset();
			s.engine = null;
		}
	}

	/**
	 * Loads an unpacked script module into the session and runs its init function (0). A missing
	 * session throws NullPointerException.
	 */
	public static void load(int id, byte[] code) throws IOException {
		ScriptSession s = find(id, false);
		ScriptInterpreter2 engine = GameController.instance.wrap(s);
		engine.load(code);
		engine.linkImports();
		// The new module is loaded and linked before the old engine is reset, so if load throws,
		// the session keeps its old script.
		if (s.engine != null) {
			s.engine.reset();
		}
		// engine is set before init runs, because handleImport uses it to resolve arguments for
		// imports 16389, 16390 and 16393.
		s.engine = engine;
		engine.runFunction(0);
	}

	/**
	 * A global written by the server: the index is the raw operand of the mirrored write.
	 */
	public static void setGlobal(int id, int index, int value) {
		ScriptSession s = find(id, false);
		if (s != null && s.engine != null) {
			s.engine.setGlobal(index, value);
		}
	}

	public static String getProperty(int id, String name) {
		ScriptSession s = find(id, false);
		// A value stored through import 16390 that is not a String makes this cast throw
		// ClassCastException.
		return s != null ? (String) s.properties.get(name) : null;
	}

	public static ScriptSession get(int id, boolean create) {
		return find(id, create);
	}

	/**
	 * With create set, a missing id gets an empty session with status 0.
	 */
	public static ScriptSession find(int id, boolean create) {
		ScriptSession s = (ScriptSession) sessions.get(new Integer(id));
		if (s == null && create) {
			// A session made here has null params and values, so imports 16387 and 16388 pass null
			// to addHeapObject.
			create(id, 0, null, null);
			s = (ScriptSession) sessions.get(new Integer(id));
		}
		return s;
	}

	public static void clearAll() {
		Enumeration keys = ((Hashtable) sessions.clone()).keys();
		while (keys.hasMoreElements()) {
			// Walks a copy of the keys, since destroy removes entries from the table.
			destroy(((Integer) keys.nextElement()).intValue());
		}
	}

	public static void reset() {
		clearAll();
		flags = 0;
		world = null;
	}

	/**
	 * Called every frame: each loaded script runs its frame function (1) and its resume point
	 * (3). The raised bits last for one frame.
	 */
	public static void flush() {
		// A copy, because a script's frame function may create or destroy sessions.
		Enumeration e = ((Hashtable) sessions.clone()).elements();
		while (e.hasMoreElements()) {
			ScriptSession s = (ScriptSession) e.nextElement();
			if (s.engine != null) {
				s.engine.runFunction(1);
				s.engine.runFunction(3);
			}
		}
		// Cleared only after every script has run, so all of them see the same bits through import
		// 16392.
		flags = 0;
	}

	public static void setFlag(int flag) {
		flags |= flag;
	}

	public static void attach(ScriptInterpreter engine) {
		world = engine;
	}

	public final void setStatus(byte status) {
		this.status = status;
	}

	public final void setParams(int[] params) {
		this.params = params;
	}

	/**
	 * Milliseconds since the session was created.
	 */
	public final long getTime() {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * True once the script has marked the given step ready (import 16391).
	 */
	public final boolean isReady(int step) {
		// Java masks the shift count to 5 bits, so step 33 tests the same bit as step 1.
		return (readyBits & 1 << step) != 0;
	}

	/**
	 * Imports 16384-20479 of the session's own script. Unknown ids return 0.
	 */
	public int handleImport(short id, int[] args) {
		int result = 0;
		switch (id) {
		case 16384:
			result = session;
			break;
		case 16385:
			result = status;
			break;
		case 16386:
			// Sets the status from the script; values 0 and 2 then make the session count as
			// closed.
			status = args[0];
			break;
		case 16387:
			result = ScriptInterpreter.addHeapObject(params);
			break;
		case 16388:
			result = ScriptInterpreter.addHeapObject(values);
			break;
		case 16389:
			// A missing key passes null to addHeapObject.
			result = ScriptInterpreter.addHeapObject(properties.get(engine.resolveValue(args[0])));
			break;
		case 16390:
			properties.put(engine.resolveValue(args[0]), engine.resolveValue(args[1]));
			break;
		case 16391:
			if (args[1] != 0) {
				// Example: args {3, 1} sets bit 8 (1 << 3), and args {3, 0} clears it.
				readyBits |= 1 << args[0];
			} else {
				readyBits &= ~(1 << args[0]);
			}
			break;
		case 16392:
			result = flags;
			break;
		case 16393:
			// With no world interpreter attached, the call is skipped and 0 is returned.
			if (world != null) {
				result = world.callExport((String) engine.resolveValue(args[0]),
						(int[]) engine.resolveValue(args[1]));
			}
			break;
		}
		return result;
	}
}
