/*
 * Looks up a Slot by integer event code, boxed as an Integer key.
 */
package com.tordetix.a.c.dispatch;

import java.util.Hashtable;

public final class EntryTable {
	/**
	 * 入口槽
	 */
	Hashtable entries;

	public final Slot findEntry(int event) {
		return (Slot) (entries.get(new Integer(event)));
	}
}
