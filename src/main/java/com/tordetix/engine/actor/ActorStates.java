/*
 * Static bit operations on Actor.flags: test, set and clear take masks, so one call may touch
 * several bits at once; clearFlags zeroes them all.
 */
package com.tordetix.engine.actor;

import com.tordetix.gui.widget.Actor;

/**
 * Script access to an actor's map flags (Actor.flags, set whole by setFlags when a map is entered
 * and sent with each move). A flag is a bit mask: bit 0 is the walking flag.
 */
public final class ActorStates {

	public static boolean hasFlag(Actor actor, int flag) {
		return (actor.flags & flag) != 0;
	}

	public static void setFlag(Actor actor, int flag) {
		actor.flags |= flag;
	}

	public static void clearFlag(Actor actor, int flag) {
		actor.flags &= ~flag;
	}

	public static void clearFlags(Actor actor) {
		actor.flags = 0;
	}
}
