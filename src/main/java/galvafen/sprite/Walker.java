/*
 * Moves the owner sprite in a straight line from start to target over a time span. advance begins
 * a move: it measures the path, sets the start and end times and turns the owner toward the
 * target. update then places the owner by elapsed time and keeps its facing, and settles it on the
 * target once time runs out, the owner is modal, or it is close enough.
 */
package galvafen.sprite;

import com.tordetix.cache2.GameTimer;
import com.tordetix.gui.widget.Mover;
import com.tordetix.util.MathUtil;
import galvafen.path.DirectionUtil;

/**
    控制精灵的移动
 */
public final class Walker extends Mover {

    /**
        为true时移动中不更新朝向
     */
    public boolean stopped;

    /**
        管理移动中的sprite
     */
    @Override
    public final void update() {
        if ((GameTimer.getCurrentTime() > this.endTime) || (this.owner.modal)) {
            this.owner.setOrigin(this.targetX, this.targetY);

            settle(true);

        }
        else if ((this.owner.getX() / 5 == this.targetX / 5) && (this.owner.getY() / 5 == this.targetY / 5)) {
            this.owner.setOrigin(this.targetX, this.targetY);

            settle(true);
        }
        else {
            //计算时间差
            int elapsed = GameTimer.getCurrentTime() - this.startTime + 100;
            if (elapsed <= 0) {
                elapsed = 100;
            }

            int dx = this.targetX - this.startX;
            int dy = this.targetY - this.startY;

            //计算距离
            int distance = elapsed * this.speed / 1000;

            int x, y;
            if (this.pathLength == 0) { //由于目标过近而发生的除0问题
                x = this.targetX;
                y = this.targetY;
            }
            else {
                // speed is per second: elapsed 500 and speed 120 give distance
                // 60, so with dx 120 and pathLength 120, x moves 60.
                x = this.startX + dx * distance / this.pathLength;
                y = this.startY + dy * distance / this.pathLength;
            }

            owner.setOrigin(x, y);
            // Facing comes from start and target rather than the current position, so it stays the
            // same for the whole move; the previous align is saved as the last direction first.
            if (!stopped) {
                int dirs[] = DirectionUtil.computeDirection(owner.getAlign(), owner.transition, startX, startY, targetX, targetY);
                owner.setLastDirection(owner.getAlign());

                owner.updateState(dirs[0], true, false);
            }
        }
    }

    /**
        开始移动
     */
    @Override
    public final int advance() {
        //计算移动长度
        pathLength = MathUtil.distance(startX, startY, targetX, targetY);

        int dirs[] = {owner.getAlign(), owner.transition};
        // A sprite with a parent gets 6 added to short paths: pathLength 5 becomes 11, while 12 or
        // more is unchanged.
        if ((this.owner.parent != null) && (this.pathLength < 12)) {
            this.pathLength += 6;
        }

        // With pathLength 0 no times or facing are set, and the return value depends on the
        // current transition.
        if (this.pathLength > 0) {
            // 确定时间
            this.startTime = GameTimer.getCurrentTime();

            this.endTime = this.startTime;

            // With speed 0, endTime equals startTime, so the next update snaps to the target.
            if (this.speed != 0) {
                // Example: pathLength 120 at speed 60 puts endTime 2000 after startTime.
                this.endTime += this.pathLength * 1000 / this.speed;
            }

            int dx = this.targetX - this.startX;
            int dy = this.targetY - this.startY;

            dirs = new int[] {owner.getAlign(), owner.transition};
            if ((dx != 0) || (dy != 0)) {
                if (Math.abs(dx) - Math.abs(dy) >= 0) {
                    if (dx >= 0) {
                        dirs[0] = 1;
                        if (dy >= 0) {
                            dirs[1] = 2;
                        } else {
                            dirs[1] = 0;
                        }
                    } else {
                        dirs[0] = 2;
                        if (dy >= 0) {
                            dirs[1] = 3;
                        } else {
                            dirs[1] = 1;
                        }
                    }
                } else if (dy >= 0) {
                    dirs[0] = 0;
                    if (dx >= 0) {
                        dirs[1] = 2;
                    } else {
                        dirs[1] = 3;
                    }
                } else {
                    dirs[0] = 3;
                    if (dx >= 0) {
                        dirs[1] = 0;
                    } else {
                        dirs[1] = 1;
                    }
                }
            }

            owner.setAlign((byte) dirs[0]);
        }

        // Returns 2 when the secondary direction is 1 or 3 and 1 otherwise; the table above
        // matches DirectionUtil.computeDirection.
        return dirs[1] != 1 && dirs[1] != 3 ? 1 : 2;
    }
}
