/*
 * Hands out increasing int ids from 1, one per synchronized next() call.
 */
package com.tordetix.util;

/** ID计数器 */
public final class IdCounter {
	private int counter = 1;

	public final synchronized int next() {
		return counter++;
	}
}
