package com.tordetix.a.c.dispatch;

/**
 * Style entry of a component type; EntryTable stores instances as lookup values and the
 * component keeps its own as its anchor. data is the value scripts read back (CommandDispatcher
 * 20738).
 */
public final class Slot {
	public Object data;
}
