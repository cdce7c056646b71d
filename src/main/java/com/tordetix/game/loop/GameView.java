package com.tordetix.game.loop;

import com.tordetix.cache2.BaseScreen;

import javax.game.ui.GameCanvas;

/**
  * Interface defining a game view that can be rendered by GameThread.
  */
public interface GameView {

	/** Called when the game loop starts and again after a reset. */
	public void onStart();

	/** Called once per frame to update the game logic. */
	public void update();

	/**
	 * Called each frame to draw the game content.
	 *
	 * @param gc the canvas to draw on
	 */
	public void draw(GameCanvas gc);

	/**
	 * Called each frame after the root screen has been painted, also when
	 * drawing failed.
	 *
	 * @param gc the canvas to draw on
	 */
	public void drawOverlay(GameCanvas gc);

	/**
	 * Returns the root screen for this view, painted onto the canvas after
	 * the game content.  May return null.
	 */
	public BaseScreen getRootScreen();
}
