/*
 * Converts a movement offset into facing codes: getDirection delegates to MathUtil.directionOf,
 * while computeDirection returns a new two-element array holding a primary and a secondary
 * direction.
 */
package galvafen.path;

import com.tordetix.util.MathUtil;

public final class DirectionUtil extends MathUtil
{
    /**
     * Facing of the offset (dx, dy): 0 down, 1 right, 2 left, 3 up, as MathUtil.directionOf.
     */
    public static int getDirection(int dx, int dy)
    {
        // Measures from the origin, so only the offset matters.
        return directionOf(0, 0, dx, dy);
    }

    //根据起点和终点计算朝向, 两点重合时保持原朝向
    public static int[] computeDirection(int dir, int subDir, int x1, int y1, int x2, int y2)
    {
            int dx = x2 - x1;
            int dy = y2 - y1;

            int dirs[] = {dir, subDir};
            if ((dx != 0) || (dy != 0))
            {
                // The larger axis sets the primary code, with ties going to the horizontal; the
                // sign of the other axis sets the secondary, with 0 counted as positive. Example:
                // dx 5, dy -3 gives {1, 0}; dx -2, dy 7 gives {0, 3}.
                if (Math.abs(dx) - Math.abs(dy) >= 0)
                {
                    if (dx >= 0)
                    {
                        dirs[0] = 1;
                        if (dy >= 0)
                        {
                            dirs[1] = 2;
                        } else
                        {
                            dirs[1] = 0;
                        }
                    } else
                    {
                        dirs[0] = 2;
                        if (dy >= 0)
                        {
                            dirs[1] = 3;
                        } else
                        {
                            dirs[1] = 1;
                        }
                    }
                } else
                if (dy >= 0)
                {
                    dirs[0] = 0;
                    if (dx >= 0)
                    {
                        dirs[1] = 2;
                    } else
                    {
                        dirs[1] = 3;
                    }
                } else
                {
                    dirs[0] = 3;
                    if (dx >= 0)
                    {
                        dirs[1] = 0;
                    } else
                    {
                        dirs[1] = 1;
                    }
                }
            }
            // Walker.advance applies the same table inline.
            return dirs;
    }
}
