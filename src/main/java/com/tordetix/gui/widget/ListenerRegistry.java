/*
 * Keeps a public table of AnimatedSprite values: tick() advances each one and dispatch(GameCanvas)
 * draws each one onto the canvas, each in one pass over the table.
 */
package com.tordetix.gui.widget;

import com.tordetix.cache.AnimatedSprite;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.game.ui.GameCanvas;

/**
 * Static set of sprites that are advanced and drawn as a group.
 */
public final class ListenerRegistry {

    /**
     * Callers add and remove entries directly; only the values are used here, and each must be an
     * AnimatedSprite or the cast fails.
     */
    public static Hashtable listeners = new Hashtable();

    public static void tick() {
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            ((AnimatedSprite) e.nextElement()).advance();
        }
    }

    public static void dispatch(GameCanvas canvas) {
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            ((AnimatedSprite) e.nextElement()).draw(canvas);
        }
    }
}
