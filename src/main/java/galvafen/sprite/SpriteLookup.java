package galvafen.sprite;

import com.tordetix.gui.widget.Actor;
import com.tordetix.cache2.SpriteRegistry;

public final class SpriteLookup extends SpriteRegistry {
    /**
     * Returns the first NpcSprite whose NPC id matches. Other sprites are skipped.
     */
    public static Sprite findByNpcId(int npcId) {
        int size = activeSprites.size();

        for (int i = 0; i < size; i++) {
            Sprite sprite = (Sprite) activeSprites.elementAt(i);
            if (sprite instanceof NpcSprite && ((NpcSprite) sprite).getNpcId() == npcId) {
                return sprite;
            }
        }

        return null;
    }

    /**
     * Null is ignored. The actor is detached and emptied before it leaves the list and id map, and
     * clearTransient runs last.
     */
    public static void removeSprite(Actor actor) {
        if (actor != null) {
            if (actor.parent != null) {
                actor.parent.removeChild(actor);
            }

            actor.removeAllChildren();
            activeSprites.removeElement(actor);
            spritesById.remove(new Integer(actor.getSerial()));
            actor.clearTransient();
        }
    }
}
