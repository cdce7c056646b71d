/*
 * Keeps two clocks. One counts milliseconds since the class loaded. The other extrapolates the
 * last value passed to syncTo by the local time that has passed since then. syncTo also watches
 * how far local time runs ahead of the synced values and switches readClock to Date when that gap
 * grows.
 */
package com.tordetix.cache2;

import java.util.Date;

public final class GameTimer {

	public static long lastSample;
	public static int lastValue;
	public static long syncBase;
	public static long syncStamp;
	public static long startTime = System.currentTimeMillis();
	public static boolean initialized = false;
	public static boolean driftCorrection = false;

	public final static int getElapsedMillis() {
		long now = System.currentTimeMillis();

		if (now < startTime) {
			// When the wall clock moves back, the start is reset, so the result is 0 instead of a
			// negative difference.
			startTime = now;
		}

		return (int) (now - startTime);
	}

	public final static void syncTo(int value) {
		// A syncBase of 0 means unset, so the first call only records the base and its local
		// stamp.
		if (syncBase == 0L) {
			syncBase = value;
			syncStamp = System.currentTimeMillis();
		} else {
			long systemDelta = System.currentTimeMillis() - syncStamp;
			long messageDelta = value - syncBase;

			// Correction turns on when local time has gained more than 40000 ms over the synced
			// values since the base while the last sample is under 40000 ms old, and turns off
			// once the gain is below 40000 ms.
			if (systemDelta - messageDelta > 40000L
					&& System.currentTimeMillis() - lastSample < 40000L) {
				driftCorrection = true;
			} else if (systemDelta - messageDelta < 40000L) {
				driftCorrection = false;
			}
		}

		lastSample = readClock();
		lastValue = value;
	}

	public final static int getCurrentTime() {
		long now = readClock();
		// A lastValue of 5000 sampled 120 ms ago gives 5120.
		return lastValue + (int) (now - lastSample);
	}

	public final static long readClock() {
		return driftCorrection ? new Date().getTime() : System
				.currentTimeMillis();
	}
}
