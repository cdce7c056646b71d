/*
 * Chooses sprites from SpriteRegistry.activeSprites for the player: the first one whose touch box
 * overlaps the player's, the nearest valid target, or the next target in distance order after a
 * given one. validateTarget holds the shared eligibility rules, and both distance searches consult
 * it only for candidates already inside UiConfig.targetRange. Results are the registry's own
 * Sprite objects, fetched again by index after the scan.
 */
package galvafen.minimap;

import com.tordetix.cache2.ScriptSession;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.game.loop.GameController;
import com.tordetix.util.MathUtil;
import com.tordetix.gui.widget.Actor;

import galvafen.effect2.UiConfig;
import galvafen.sprite.FloatingText;
import galvafen.sprite.GameAssets;
import galvafen.sprite.NpcSprite;
import galvafen.sprite.Sprite;

public final class TargetFinder {

    /**
     * Increasing gap sequence starting at 1, walked downward by findNextTarget's shell sort, so
     * the last pass, with gap 1, leaves the pairs fully sorted.
     */
    public static int[] shellGaps = {
            1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983,
            17961, 40412, 90927, 204585, 460316, 1035711, 2330349
    };
    /**
     * Scratch slot for the (distance, index) pair currently being inserted by the sort.
     */
    int[] pairBuffer;

    public TargetFinder() {
        pairBuffer = new int[2];
    }

    /**
     * Returns the first visible sprite in registry order, not the closest, whose touch box
     * overlaps the player's bounds; only sprites with mode 5 or kind 8 are considered.
     */
    public static Sprite findTouchedSprite() {
        int[] targetBounds = new int[4];
        int[] playerBounds = new int[4];
        Actor self = GameController.instance.getPlayer();
        self.remap(playerBounds);
        playerBounds[1] -= 10;
        playerBounds[3] += 10;
        int count = SpriteRegistry.activeSprites.size();
        for (int i = 0; i < count; i++) {
            Sprite sprite = (Sprite) SpriteRegistry.activeSprites
                    .elementAt(i);
            if (sprite == self) {
                continue;
            }
            if (sprite.getMode() == 5 || sprite.getKind() == 8) {
                if (sprite instanceof FloatingText) {
                    // FloatingText uses half its collision box: values 40 and 20 at indices 2 and
                    // 3, with position 100,50, give bounds 90, 40, 20, 10.
                    targetBounds[0] = sprite.getX() - (sprite.getCollisionBox()[2] >> 2);
                    targetBounds[1] = sprite.getY() - (sprite.getCollisionBox()[3] >> 1);
                    targetBounds[2] = sprite.getCollisionBox()[2] >> 1;
                    targetBounds[3] = sprite.getCollisionBox()[3] >> 1;
                } else {
                    targetBounds = sprite.remap(targetBounds);
                    targetBounds[1] -= 10;
                    targetBounds[3] += 10;
                }
                // Padding grows the box by touchPadding and shifts its start back by half, keeping
                // it centred; padding 6 moves the start by 3 and adds 6.
                if (sprite.touchPadding > 0) {
                    targetBounds[0] -= sprite.touchPadding >> 1;
                    targetBounds[1] -= sprite.touchPadding >> 1;
                    targetBounds[2] += sprite.touchPadding;
                    targetBounds[3] += sprite.touchPadding;
                }
                if (sprite.visible) {
                    if (MathUtil.rectsOverlap(playerBounds[0], playerBounds[1], playerBounds[2], playerBounds[3],
                            targetBounds[0], targetBounds[1], targetBounds[2], targetBounds[3])) {
                        return sprite;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns target when it may be targeted, otherwise null. Types 1 and 2 are dropped only when
     * both peaceful and allied.
     */
    public static Sprite validateTarget(Sprite target) {
        if (target == null) {
            return null;
        }
        if (!target.selectable) {
            return null;
        }
        if (!target.visible) {
            return null;
        }
        // Kinds other than 1, 2 and 7 pass once they are selectable and visible.
        switch (target.getKind()) {
            default:
                break;

            case 1:
            case 2:
                if (target.peaceful && target.allied) {
                    return null;
                }
                break;

            case 7:
                // Type 7 must be an NpcSprite. An NPC with no taskIds array is never targetable.
                NpcSprite npc = (NpcSprite) target;
                int[] taskIds = npc.taskIds;
                if (taskIds != null) {
                    // Kept if an entry is still open or the list is empty
                    Sprite result = target;
                    boolean active = false;
                    // -1 ends the list early. Statuses 0 and 2 count as closed, as do entries
                    // ScriptSession cannot find.
                    for (int i = 0; i < taskIds.length &&
                            taskIds[i] != -1; i++) {
                        ScriptSession task =
                                ScriptSession.find(
                                        taskIds[i], false);
                        if (task != null && task.status != 2 &&
                                task.status != 0) {
                            active = true;
                            break;
                        }
                        // result becomes null after any closed entry, so with taskIds {5} and task
                        // 5 at status 2 the NPC is dropped, while {-1} never enters the loop and
                        // keeps it.
                        result = null;
                    }
                    if (!active) {
                        target = result;
                    }
                } else {
                    target = null;
                }
                break;
        }
        return target;
    }

    /**
     * Nearest targetable sprite within targetRange, or null. A mounted player is measured from a
     * point tileSize lower.
     */
    public static Sprite findNearestTarget() {
        Sprite found = null;
        // minDist starts at targetRange, so only sprites strictly closer than it can win, and each
        // win tightens the bound.
        int minDist = UiConfig.targetRange;
        GameAssets player = (GameAssets) GameController.instance.getPlayer();
        int py = player.getY();

        if (player.isRiding()) {
            py += UiConfig.tileSize;
        }

        int foundIdx = -1;
        int spriteCount = SpriteRegistry.activeSprites.size();

        for (int i = 0; i < spriteCount; i++) {
            Sprite candidate = (Sprite) SpriteRegistry.activeSprites
                    .elementAt(i);

            // Skipped: the player, its owner, kind 8, and unselectable, dead or hidden sprites.
            if (candidate == player || candidate == player.getOwner()) {
                continue;
            }
            if (candidate.getKind() == 8) {
                continue;
            }
            if (!candidate.selectable) {
                continue;
            }
            if (!candidate.alive) {
                continue;
            }
            if (!candidate.visible) {
                continue;
            }

            int dist = MathUtil.distance(
                    player.getX(), py, candidate.getX(), candidate.getY());

            // Non-NPC sprites carry the nonNpcPenalty, so an NPC wins unless the other sprite
            // is that much closer.
            if (!(candidate instanceof NpcSprite)) {
                dist += UiConfig.nonNpcPenalty;
            }
            // Validation runs only for sprites that would beat the current best; a tie keeps the
            // earlier sprite.
            if (dist < minDist) {
                Sprite validated = validateTarget(candidate);
                if (validated != null) {
                    foundIdx = i;
                    minDist = dist;
                }
            }
        }

        if (foundIdx != -1) {
            found = (Sprite) SpriteRegistry.activeSprites
                    .elementAt(foundIdx);
        }
        return found;
    }

    /**
     * Returns the valid target that follows self when the candidates inside targetRange are
     * ordered by distance, wrapping to the nearest after the farthest. If no pair matches self's
     * index, the last candidate collected in registry order is returned; with no candidates, null.
     */
    public final Sprite findNextTarget(Actor self) {
        Sprite found = null;
        int minDist = UiConfig.targetRange;
        int selfIdx = 0;
        int foundIdx = -1;
        GameAssets player = (GameAssets) GameController.instance.getPlayer();
        int py = player.getY();
        if (player.isRiding()) {
            py += UiConfig.tileSize;
        }
        int spriteCount = SpriteRegistry.activeSprites.size();
        int candCount = 0;
        // Two slots per sprite, distance then registry index, leave room for every sprite in the
        // worst case.
        int[] pairs = new int[SpriteRegistry.activeSprites.size() * 2];
        for (int i = 0; i < spriteCount; i++) {
            Sprite candidate = (Sprite) SpriteRegistry.activeSprites
                    .elementAt(i);
            if (candidate == GameController.instance.getPlayer()) {
                continue;
            }
            if (candidate == player.getOwner()) {
                continue;
            }
            // Unlike findNearestTarget, FloatingText rather than kind 8 is excluded here, and
            // minDist is never tightened, so every valid sprite inside targetRange is collected.
            if (candidate instanceof FloatingText) {
                continue;
            }
            if (!candidate.selectable) {
                continue;
            }
            if (!candidate.alive) {
                continue;
            }
            if (!candidate.visible) {
                continue;
            }
            // selfIdx is recorded only when self passes the filters above, even if it then falls
            // outside targetRange.
            if (candidate == self) {
                selfIdx = i;
            }
            int dist;
            // Distance is measured from the player's parent when one is set, otherwise from the player,
            // raised by tileSize when mounted.
            if (player.parent == null) {
                dist = MathUtil.distance(player.getX(), py,
                        candidate.getX(), candidate.getY());
            } else {
                dist = MathUtil.distance(player.parent.getX(), player.parent.getY(),
                        candidate.getX(), candidate.getY());
            }
            if (dist < minDist) {
                Sprite validated = validateTarget(candidate);
                if (validated != null) {
                    pairs[candCount++] = dist;
                    pairs[candCount++] = i;
                    // The latest collected candidate is the fallback result when self's index is
                    // not found in the sorted pairs.
                    foundIdx = i;
                }
            }
        }
        // Shell sort the (distance, index) pairs by distance
        int totalPairs = candCount >> 1;
        // Starts at index 7 and moves up while the gap is at most a ninth of the pair count,
        // capped at 17; oversized gaps just skip the inner loop. With 20 pairs, 20 / 9 is 2, so
        // the start gap is 701 and only gaps 10, 4 and 1 move anything.
        int gapIndex = 7;
        while (gapIndex < 17 && shellGaps[gapIndex] <= (totalPairs / 9)) {
            gapIndex++;
        }
        for (; gapIndex >= 0; gapIndex--) {
            int gap = shellGaps[gapIndex];
            // Insertion sort over every gap-th pair: the pair is copied out, larger distances
            // shift up by gap, then it drops into the hole; strict > leaves equal distances in
            // place.
            for (int i = gap; i < totalPairs; i++) {
                System.arraycopy(pairs, i << 1, pairBuffer, 0, 2);
                int j;
                for (j = i - gap; j >= 0 &&
                        pairs[j << 1] -
                                pairBuffer[0] > 0; j -= gap) {
                    System.arraycopy(pairs, j << 1,
                            pairs, j + gap << 1, 2);
                }
                // j + gap << 1 parses as (j + gap) << 1, the first slot of the hole's pair.
                int dest = j + gap << 1;
                System.arraycopy(pairBuffer, 0, pairs, dest, 2);
            }

        }

        // Pick the candidate after self in distance order, wrapping to the nearest
        for (int i = 0; i < candCount; i++) {
            if (pairs[i + 1] != selfIdx) {
                i++;
                continue;
            }
            // For example, with pairs (5,a), (9,self), (12,b), the match is at i 2 and offset 1,
            // so pairs[5] gives b. Had self been last, pairs[1] would give a.
            int offset = i >> 1;
            // If self is last, or the only candidate, the wrap picks pairs[1], the nearest, which
            // is self itself when it stands alone.
            if (offset >= totalPairs - 1) {
                foundIdx = pairs[1];
            } else {
                foundIdx = pairs[3 + i];
            }
            break;
        }

        if (foundIdx != -1) {
            found = (Sprite) SpriteRegistry.activeSprites
                    .elementAt(foundIdx);
        }
        return found;
    }
}
