package com.tordetix.a.c.dispatch;

/**
 * Has no members; EntryTable stores instances as lookup values.
 */
public final class Slot {
}
