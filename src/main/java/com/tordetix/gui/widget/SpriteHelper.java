/*
 * Static functions scripts use on actors. Attached animations go into the actor's animations table
 * and free ones into the global ListenerRegistry table, both keyed by the animation serial. Parts
 * are shown, hidden and played by name through Panel's part methods. Routes go through
 * PathWalker.startRoute, where a target serial of -1 means a fixed destination. Touch paths are
 * steps queued on routeQueue, which the actor's tick walks.
 */
package com.tordetix.gui.widget;

import com.tordetix.cache.AnimatedSprite;
import com.tordetix.cache.AnimationListener;
import com.tordetix.util.MathUtil;

/**
 * Script-side helpers over Actor: attached animations, part actions, routes and touch paths, and
 * the free animations of ListenerRegistry.
 */
public final class SpriteHelper {

    /** Attaches animation to actor at offset x, y; returns its key (the animation's serial). */
    public static int attachAnimation(Actor actor, AnimatedSprite animation, int x, int y) {
        animation.setOffset(x, y);
        animation.setVisible(true);
        // An animation with the same serial replaces the earlier one, and drawSimple draws every
        // entry.
        actor.animations.put(new Integer(animation.getSerial()), animation);
        return animation.getSerial();
    }

    /** Shows or hides the part named action. */
    public static void setAction(Actor actor, String action, boolean shown) {
        if (shown) {
            actor.enableChild(action);
        } else {
            actor.disableChild(action);
        }
    }

    public static boolean hasAnyAction(Actor actor, String[] actions) {
        for (int i = 0; i < actions.length; i++) {
            if (actor.hasAction(actions[i])) {
                return true;
            }
        }
        return false;
    }

    /** Plays sequence on the part named action, in play mode modes[0]. */
    public static void playAction(Actor actor, String action, int sequence, Object data, int[] modes) {
        // Only modes[0] is read, and modes must hold at least one element.
        actor.updateChildFull(action, sequence, modes[0], 0, null, data, null);
    }

    public static int[] getPosition(Actor actor) {
        return new int[] {actor.getX(), actor.getY()};
    }

    /** Routes actor from one point to another at speed, stopping within tolerance. */
    public static void setPath(Actor actor, int fromX, int fromY, int toX, int toY, int speed, int tolerance) {
        // Note the argument order: tolerance comes before speed. There is no target to follow
        // (-1), no path array and no blocking.
        actor.pathFollower.startRoute(fromX, fromY, toX, toY, tolerance, speed, -1, null, false);
    }

    public static void setState(Actor actor, int state, boolean force) {
        actor.state = state;
        // force re-applies the current facing and movement, so updateState reports a change and
        // the subclass can pick the sequence for the new state.
        if (force) {
            actor.updateState(actor.getAlign(), actor.moving, true);
        }
    }

    public static void turn(Actor actor, int direction) {
        actor.updateState(direction, actor.moving, true);
    }

    /** Turns actor toward the actor with the given serial. */
    public static void faceTo(Actor actor, int serial) {
        Actor other = com.tordetix.cache2.SpriteRegistry.findById(serial);
        // An unknown serial leaves the actor unchanged.
        if (other != null) {
            turn(actor, MathUtil.directionOf(actor.getX(), actor.getY(), other.getX(), other.getY()));
        }
    }

    /** Routes actor to x, y; path is posted with the end event. */
    public static boolean findPath(Actor actor, int toX, int toY, int speed, int tolerance, int[] path, boolean blocking) {
        return actor.pathFollower.startRoute(actor.getX(), actor.getY(), toX, toY, tolerance, speed, -1, path, blocking);
    }

    /** Routes actor to target and keeps following it. */
    public static boolean findPathTo(Actor actor, int speed, int tolerance, Actor target, int[] path, boolean blocking) {
        // The target's position is read once, now; its serial lets the walker keep following it.
        return actor.pathFollower.startRoute(actor.getX(), actor.getY(), target.getX(), target.getY(), tolerance, speed, target.getSerial(), path, blocking);
    }

    /** Adds a touch path step (after the queued ones when append is set) walked at speed. */
    public static void walk(Actor actor, boolean append, int x, int y, int speed, int[] path) {
        if (!append) {
            // Without append the queue is emptied first, so x, y becomes the only step. With
            // append, a call for (5, 9) after (1, 2) walks to (1, 2) and then to (5, 9).
            actor.pathFollower.clearTouchPath();
        }
        actor.routeQueue.addElement(new int[] {x, y});
        // One speed applies to the whole queue, and the latest call wins.
        actor.touchPathSpeed = speed;
        actor.walkingTouchPath = true;
        // Replaces the array that Actor.getPath returns.
        actor.pathFollower.routePoints = path;
    }

    public static void stop(Actor actor) {
        actor.pathFollower.stopRoute();
    }

    public static void clearPath(Actor actor) {
        actor.pathFollower.clearTouchPath();
    }

    /** Plays animation at x, y among the registry's animations; returns its serial. */
    public static int registerItem(AnimatedSprite animation, int x, int y, int sequence, int mode, int repeats, AnimationListener listener, Object data) {
        animation.setOffset(x, y);
        // Registered only in the global table, not on any actor.
        animation.play(sequence, mode, repeats, listener, data);
        animation.setVisible(true);
        ListenerRegistry.listeners.put(new Integer(animation.getSerial()), animation);
        return animation.getSerial();
    }

    public static int registerItemFlag(AnimatedSprite animation, int x, int y, int sequence, int mode, boolean pingPong) {
        animation.setOffset(x, y);
        animation.setPingPong(pingPong);
        // Plays with no repeat count, listener or data.
        animation.play(sequence, mode, 0, null, null);
        animation.setVisible(true);
        ListenerRegistry.listeners.put(new Integer(animation.getSerial()), animation);
        return animation.getSerial();
    }
}
