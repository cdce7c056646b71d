package com.tordetix.gui.widget;

import com.tordetix.cache2.GameTimer;
import com.tordetix.game.loop.GameController;
import com.tordetix.util.MathUtil;

// Mover — moves an actor from a start point to a target over time, using a
// timed linear interpolation and updating the actor's facing as it goes.
public class Mover {
    // the actor being moved; used for position, facing, and sprite state
    public Actor owner;
    // when true, the queued destination is started once the current move
    // settles (see settle())
    public boolean queued = false;
    // when true, the owner's frame is re-applied as facing and animation
    // when the move stops
    public boolean deferred = false;
    // coordinate the current move started from (dead reckoning origin)
    public int startX;
    public int startY;
    // destination coordinate for the current move
    public int targetX;
    public int targetY;
    // queued destination, copied into start/target when the current move ends
    public int queuedTargetX;
    public int queuedTargetY;
    // queued travel speed, consumed alongside queuedTargetX/Y
    public int queuedSpeed;
    // travel speed in distance units per second; 0 means no timed travel
    public int speed;
    // time (GameTimer) captured when the move was accepted
    public int startTime;
    // time after which the actor snaps straight to target
    public int endTime;
    // set while a move is in flight
    public boolean moving;
    // distance from the start point to the target
    public int pathLength;
    // step counter, cleared when a move is started with reset
    public int stepCount;

    // Computes the path length and end time of the current move and, while
    // there is distance to cover, sets the owner's facing. Returns the facing
    // direction so the caller can choose the animation to play.
    public int advance() {
        // Recomputed for every new leg, so pathLength is always measured from the position where
        // the leg began.
        pathLength = MathUtil.distance(startX, startY, targetX, targetY);
        int direction = MathUtil.directionOf(startX, startY, targetX, targetY);
        // A zero-length move leaves startTime, endTime and facing unchanged; update() then places
        // the actor on the target at once.
        if (pathLength > 0) {
            startTime = GameTimer.getCurrentTime();
            endTime = startTime;
            if (speed != 0) {
                // Travel time in ms is distance * 1000 / speed: 200 units at 100 per second ends
                // 2000 ms after start. With speed 0, endTime equals startTime, so the next update
                // snaps to the target.
                endTime += ((pathLength * 1000) / speed);
            }
            owner.setAlign(direction);
        }
        return direction;
    }

    // Accept a target and start moving. Ignored while the screen is paused
    // or the owner actor is modal.
    public final void moveTo(int x, int y, int speed) {
        startMove(x, y, speed, false, -1);
    }

    // Internal entry shared by moveTo and the packed path. A positive packed
    // value carries the target as (x << 16) | y; otherwise the given x/y
    // are used.
    public final void startMove(int x, int y, int speed, boolean reset, int packed) {
        // A refused move changes no state, so any move already in flight goes on.
        if (GameController.instance.getRootScreen().paused || owner.modal) {
            return;
        }
        startX = owner.getX();
        startY = owner.getY();
        // Only a positive packed value is decoded; 0 or a negative value falls back to x/y.
        // 0x00640032 gives target 100, 50.
        if (packed > 0) {
            targetX = (packed >>> 16) & 0xFFFF;
            targetY = packed & 0xFFFF;
        } else {
            targetX = x;
            targetY = y;
        }
        this.speed = speed;
        // Starting a new move drops any pending queued destination.
        queued = false;
        if (reset) {
            stepCount = 0;
        }
        moving = true;
        int direction = advance();
        owner.updateState(direction, true, false);
    }

    // Settle the move. With a queued target, immediately chain into the
    // queued destination. Otherwise clear moving and re-sync the sprite
    // frame: deferred re-applies the owner's frame, and the trailing sync
    // only runs when stopAnimation is true.
    public final void settle(boolean stopAnimation) {
        if (queued) {
            // The chained leg starts from wherever the actor actually is, not from the old target.
            startX = owner.getX();
            startY = owner.getY();
            targetX = queuedTargetX;
            targetY = queuedTargetY;
            speed = queuedSpeed;
            queued = false;
            moving = true;
            advance();
            owner.setLastDirection(owner.getAlign());
            owner.updateState(owner.getAlign(), true, false);
        } else {
            moving = false;
            if (deferred) {
                owner.setAlign(owner.getAlign());
                owner.setLastDirection(owner.getAlign());
            }
            if (stopAnimation && owner != null) {
                owner.updateState(owner.getAlign(), false, false);
            }
        }
    }

    public void update() {
        // Once the time has run out, or the owner turns modal, the actor is put exactly on the
        // target.
        if (GameTimer.getCurrentTime() > endTime || owner.modal) {
            owner.setOrigin(targetX, targetY);
            settle(true);
            return;
        }
        // Arrival is tested on 5-unit cells by integer division. x 103 and target 101 both give
        // 20, so the actor stops early and lands exactly on the target.
        if (owner.getX() / 5 == targetX / 5 && owner.getY() / 5 == targetY / 5) {
            owner.setOrigin(targetX, targetY);
            settle(true);
            return;
        }
        // Dead reckoning: lerp the position along the movement vector. The
        // elapsed time is biased by +100ms.
        int elapsed = GameTimer.getCurrentTime() - startTime + 100;
        // Keeps a clock reading before startTime from sending the actor backwards.
        if (elapsed <= 0) {
            elapsed = 100;
        }
        int distX = targetX - startX;
        int distY = targetY - startY;
        int newX;
        int newY;
        // Guards against dividing by a zero pathLength.
        if (pathLength == 0) {
            newX = targetX;
            newY = targetY;
        } else {
            // Distance covered so far: 500 ms at 100 per second gives 50. Of a 200-unit leg along
            // x, that moves x to startX + 50.
            int position = (elapsed * speed) / 1000;
            newX = startX + ((distX * position) / pathLength);
            newY = startY + ((distY * position) / pathLength);
        }
        owner.setOrigin(newX, newY);
        // Facing comes from the whole leg, not from the current position, so it stays fixed during
        // a leg.
        int direction = MathUtil.directionOf(startX, startY, targetX, targetY);
        owner.setLastDirection(owner.getAlign());
        owner.updateState(direction, true, false);
    }
}
