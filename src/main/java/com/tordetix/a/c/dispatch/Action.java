/*
 * Abstract step applied to a component root using a game canvas.
 */
package com.tordetix.a.c.dispatch;

import com.tordetix.ui.Component;

import javax.game.ui.GameCanvas;

public abstract class Action {

	public abstract void apply(Component root, GameCanvas canvas);

}
