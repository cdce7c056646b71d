package com.tordetix.gui.widget;

import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.game.loop.GameController;
import com.tordetix.map.MapView;
import com.tordetix.util.MathUtil;

import java.util.Vector;

/**
 * Controls tile-grid path following for a moving {@link Actor}.
 * Advances waypoints each frame until the target is reached, then
 * fires an event on the actor.
 */
public final class PathWalker {

    public boolean moving;

    public Actor actor;
    protected Vector waypoints;
    protected boolean waitingForRoute;
    protected int tolerance;
    protected int speed;
    protected int targetId;
    protected short[] lastStep;

    public int[] routePoints;

    public PathWalker(Actor owner) {
        waypoints = new Vector();
        actor = owner;
    }

    /** Advances one waypoint toward the destination. */
    public final void followWaypoints() {
        while (true) {
            if (GameController.instance.getRootScreen().animating) {
                waypoints.removeAllElements();
            }
            if (waypoints.size() <= 0) {
                break;
            }
            short[] goal = (short[]) waypoints.lastElement();
            short[] dest = new short[] {goal[0], goal[1]};

            // While tracking, the destination follows the tracked actor's position. If that actor
            // is not found, the last waypoint is used.
            if (targetId >= 0) {
                Actor tracked = SpriteRegistry.findById(targetId);
                if (tracked != null) {
                    dest[0] = (short) tracked.getX();
                    dest[1] = (short) tracked.getY();
                }
            }

            // A tolerance of 0 disables the early stop.
            if (tolerance > 0 && MathUtil.distance(actor.getX(), actor.getY(), dest[0], dest[1]) <= tolerance) {
                actor.mover.settle(true);
                waypoints.removeAllElements();
                break;
            }

            short[] step = (short[]) waypoints.firstElement();
            if (actor.getX() != step[0] || actor.getY() != step[1]) {
                if (lastStep == null || lastStep[0] != step[0] || lastStep[1] != step[1]) {
                    actor.mover.moveTo(step[0], step[1], speed);
                    lastStep = step;
                }
                break;
            }
            waypoints.removeElementAt(0);
        }

        if (waypoints.size() == 0) {
            if (!waitingForRoute) {
                // The route points are read before stopRoute clears them.
                int[] pendingPath = routePoints;
                stopRoute();
                if (pendingPath != null) {
                    actor.postEvent(10120, pendingPath);
                }
            } else if (targetId >= 0) {
                // waypoints is always empty here, so cur is the actor's own position.
                short[] cur;
                if (waypoints.size() > 0) {
                    cur = (short[]) waypoints.lastElement();
                } else {
                    cur = new short[] {(short) actor.getX(), (short) actor.getY()};
                }
                Actor tracked = SpriteRegistry.findById(targetId);
                // Replans when the target has moved beyond tolerance and stops when the target is
                // gone. Otherwise it keeps waiting.
                if (tracked != null && MathUtil.distance(cur[0], cur[1], tracked.getX(), tracked.getY()) > tolerance) {
                    startRoute(actor.getX(), actor.getY(), tracked.getX(), tracked.getY(), tolerance, speed, targetId, routePoints, waitingForRoute);
                } else if (tracked == null) {
                    stopRoute();
                }
            } else {
                stopRoute();
            }
        }
    }

    /** Computes a tile-grid route from (fromX, fromY) to (toX, toY). */
    public final boolean startRoute(int fromX, int fromY, int toX, int toY, int tolerance, int speed, int trackedId, int[] path, boolean blocking) {
        // Returns false unless keyMap is empty and a map view exists.
        if (actor.keyMap.size() <= 0 && MapView.instance != null) {
            if (actor == GameController.instance.getPlayer()) {
                int[] completed = routePoints;
                if (completed != null) {
                    actor.postEvent(10121, completed);
                }
            }
            stopRoute();

            // Pixel to flag-grid cell (half a tile) by integer division, e.g. x 70 with halfTileW 16
            // gives cell 4.
            int sx = fromX / MapView.instance.model.halfTileW;
            int sy = fromY / MapView.instance.model.halfTileH;
            int tx = toX / MapView.instance.model.halfTileW;
            int ty = toY / MapView.instance.model.halfTileH;
            int mask = 2;
            if (actor.isDead()) {
                mask = 4;
            }

            short[][] plan;
            if (actor.animated) {
                plan = MapView.instance.findPath(sx, sy, tx, ty, (byte) mask);
            } else {
                plan = new short[0][];
            }

            // blocking sets waitingForRoute even when no plan is found.
            if (blocking) {
                moving = true;
                waitingForRoute = true;
            }

            if (plan != null) {
                moving = true;
                this.tolerance = tolerance;
                this.speed = speed;
                targetId = trackedId;
                lastStep = null;
                routePoints = path;
                waypoints.addElement(new short[] {(short) fromX, (short) fromY});
                // The first and last plan cells are replaced by the exact start and target pixels.
                // Inner cells map to cell centres, e.g. cell 2 of width 16 gives 2*16+8 = 40.
                // Values above 32767 wrap when cast to short.
                for (int i = 1; i < plan.length - 1; i++) {
                    waypoints.addElement(new short[] {(short) (plan[i][0] * MapView.instance.model.halfTileW + MapView.instance.model.halfTileW / 2), (short)
                            (plan[i][1] * MapView.instance.model.halfTileH + MapView.instance.model.halfTileH / 2)});
                }
                waypoints.addElement(new short[] {(short) toX, (short) toY});
                return true;
            }
        }
        return false;
    }

    /** Cancels the in-flight route. */
    public final void stopRoute() {
        moving = false;
        waitingForRoute = false;
        tolerance = 0;
        targetId = -1;
        speed = actor.getDefaultStep();
        waypoints.removeAllElements();
        lastStep = null;
        routePoints = null;
        actor.mover.settle(!actor.modal);
        actor.locked = false;
    }

    /** Steps the actor's queued path forward by one entry when the current one is reached. */
    public final void advanceTouchPath() {
        if (actor.routeQueue.size() > 0) {
            int[] step = (int[]) actor.routeQueue.firstElement();
            if (actor.getX() == step[0] && actor.getY() == step[1]) {
                actor.routeQueue.removeElementAt(0);
                // The next step is issued at once; the last one ends like a route, with its event.
                if (actor.routeQueue.size() > 0) {
                    advanceTouchPath();
                } else {
                    followWaypoints();
                }
                return;
            }
            // lastTouchStep holds the last step issued, so moveTo is sent once per step.
            if (actor.lastTouchStep == null || actor.lastTouchStep[0] != step[0] || actor.lastTouchStep[1] != step[1]) {
                actor.mover.moveTo(step[0], step[1], actor.touchPathSpeed);
                actor.lastTouchStep = step;
            }
        }
        if (actor.routeQueue.size() == 0) {
            clearTouchPath();
        }
    }

    public final void clearTouchPath() {
        actor.routeQueue.removeAllElements();
        actor.lastTouchStep = null;
        actor.walkingTouchPath = false;
        actor.touchPathSpeed = actor.getDefaultStep();
    }
}
