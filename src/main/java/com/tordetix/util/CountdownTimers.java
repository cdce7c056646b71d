/*
 * Keeps countdown timers in a static table keyed by int ids. create records a start time and a
 * duration and returns the id, remainingMillis and remainingSeconds subtract the elapsed time from
 * that duration, restart moves the start time to now, and remove or clearAll drop entries. A
 * positive limit measures time with GameTimer; zero or a negative limit uses the system clock,
 * with the absolute value as the duration.
 */
package com.tordetix.util;

import com.tordetix.cache2.GameTimer;
import java.util.Hashtable;

final public class CountdownTimers {
	private long startTime;
	private int durationMs;
	/**
	 * 0 means elapsed time comes from GameTimer.getCurrentTime and 1 means it comes from
	 * System.currentTimeMillis; restart and both readers use this flag to pick the same clock that
	 * create used.
	 */
	private byte usesSystemClock;

	/**
	 * This table is shared by every caller, and ids from idSource are its keys, so clearAll
	 * invalidates every id handed out so far.
	 */
	private static Hashtable timers = new Hashtable();
	private static IdCounter idSource = new IdCounter();

	private CountdownTimers(int limit) {
		usesSystemClock = 0;
		durationMs = limit;
	}

	public static int create(int limit) {
		CountdownTimers timer = new CountdownTimers(Math.abs(limit));
		if (limit > 0) {
			timer.usesSystemClock = 0;
			timer.startTime = GameTimer.getCurrentTime();
		} else {
			timer.usesSystemClock = 1;
			timer.startTime = System.currentTimeMillis();
		}
		int id = idSource.next();
		timers.put(new Integer(id), timer);
		return id;
	}

	public static void clearAll() {
		timers.clear();
	}

	public static void remove(int id) {
		timers.remove(new Integer(id));
	}

	/**
	 * Integer division truncates toward zero, so 1500 ms left gives 1 and -1500 ms gives -1, which
	 * is the same value returned for an unknown id.
	 */
	public static int remainingSeconds(int id) {
		Object entry = timers.get(new Integer(id));
		if (entry != null) {
			CountdownTimers timer = (CountdownTimers) entry;
			if (timer.usesSystemClock == 0) {
				return (timer.durationMs - (int) (GameTimer
						.getCurrentTime() - timer.startTime)) / 1000;
			}
			return (timer.durationMs - (int) (System.currentTimeMillis() - timer.startTime)) / 1000;
		}
		return -1;
	}

	/**
	 * For example, a 5000 ms timer read 1200 ms after create returns 3800, and the result keeps
	 * falling below zero once the duration has passed.
	 */
	public static int remainingMillis(int id) {
		Object entry = timers.get(new Integer(id));
		if (entry != null) {
			CountdownTimers timer = (CountdownTimers) entry;
			if (timer.usesSystemClock == 0) {
				return timer.durationMs
						- (int) (GameTimer.getCurrentTime() - timer.startTime);
			}
			return timer.durationMs - (int) (System.currentTimeMillis() - timer.startTime);
		}
		return -1;
	}

	public static void restart(int id) {
		CountdownTimers timer = (CountdownTimers) timers.get(new Integer(id));
		if (timer != null) {
			timer.startTime = timer.usesSystemClock == 0 ? GameTimer.getCurrentTime() : System.currentTimeMillis();
		}
	}
}
