/*
 * The contract for an avatar built from four parts chosen by id; isLoaded is polled until every
 * chosen part is ready.
 */
package com.tordetix.engine.actor;

/**
 * An avatar whose parts the scripts pick by id (imports 20701 face, 20740 body, 20759 hair, 20772
 * weapon) and whose loading they poll (20829): the game's sprites (galvafen.sprite.Sprite).
 */
public interface ActorView {

	void setBody(int id);

	void setFace(int id);

	void setHair(int id);

	void setWeapon(int id);

	/** True once every part picked so far has loaded. */
	boolean isLoaded();
}
