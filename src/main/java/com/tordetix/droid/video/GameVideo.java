package com.tordetix.droid.video;

/**
 * A video the scripts poll for its loading (import 24606). Nothing in the game creates one yet;
 * the import acts on whatever object a script hands in that implements it.
 */
public interface GameVideo {

	/** How much of the video has loaded, in percent. */
	int getLoadProgress();
}
