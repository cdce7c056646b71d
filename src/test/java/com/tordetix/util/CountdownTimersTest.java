/*
 * Checks that restarting a timer created with a limit of 0 or less measures its 5000 ms from the
 * restart.
 */
package com.tordetix.util;

import static org.junit.Assert.assertTrue;

import com.tordetix.cache2.GameTimer;

import org.junit.Test;

public class CountdownTimersTest {
	@Test
	public void restartedSystemClockTimerCountsFromNow() {
		GameTimer.syncTo(1000);
		// a limit of 0 or less runs on the system clock
		int id = CountdownTimers.create(-5000);
		CountdownTimers.restart(id);
		int left = CountdownTimers.remainingMillis(id);
		// After restart with a -5000 limit, at most 5000 ms and more than 4000 ms may be left,
		// which allows for the time between restart and the read.
		assertTrue("left " + left, left > 4000 && left <= 5000);
	}
}
