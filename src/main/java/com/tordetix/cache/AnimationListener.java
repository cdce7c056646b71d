package com.tordetix.cache;

/**
 * Told by an AnimatedSprite when its playback reaches an event: reason, the sprite's serial and
 * the data passed to play.
 */
public interface AnimationListener {
    void onAnimationEvent(int reason, int serial, Object data);
}
