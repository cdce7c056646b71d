/*
 * Tests TargetFinder.findNearestTarget on sprites placed around a player at (100, 100), and one
 * MiniMap render. Sprite registration and the current player are static. setUp therefore resets
 * them with GameTestSupport.start() and then registers the player again. Each test adds its own
 * sprites through at().
 */
package galvafen.minimap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.map.MapLoader;
import com.tordetix.net.MidpRunner;

import galvafen.sprite.GameAssets;
import galvafen.sprite.GameTestSupport;
import galvafen.sprite.NpcSprite;
import galvafen.sprite.PlayerSprite;
import galvafen.sprite.Sprite;

import javax.game.ui.GameCanvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TargetFinderTest {

    @Before
    public void setUp() throws Exception {
        GameTestSupport.start();
        GameAssets player = GameAssets.createPlayer(1, "hero", "hero.ctn", (byte) 0);
        SpriteRegistry.registerSprite(player);
        // Every distance in these tests is measured from this point. For example, a sprite at
        // (130, 100) is 30 away.
        player.setOrigin(100, 100);
    }

    /**
     * Places and registers the sprite, then returns the same sprite typed as its own class. A test
     * can create, place, register and keep a sprite in one expression.
     */
    private static <T extends Sprite> T at(T sprite, int x, int y) {
        sprite.setOrigin(x, y);
        SpriteRegistry.registerSprite(sprite);
        return sprite;
    }

    @Test
    public void picksTheNearestSelectableSpriteAndSkipsADeadOne() {
        // Along x the NPCs sit 10, 30 and 50 away, and the unselectable one sits 5 away on y. With
        // the 10 and the 5 excluded, 30 is the nearest left.
        Sprite dead = at(NpcSprite.create((byte) 5, 11, 2, 0), 110, 100);
        Sprite near = at(NpcSprite.create((byte) 5, 12, 3, 0), 130, 100);
        at(NpcSprite.create((byte) 5, 13, 4, 0), 150, 100);
        Sprite unselectable = at(NpcSprite.create((byte) 5, 14, 5, 0), 100, 105);
        dead.alive = false;
        unselectable.selectable = false;

        assertSame(near, TargetFinder.findNearestTarget());
    }

    @Test
    public void anotherPlayerMustBeCloserByThePenaltyToBeatAnNpc() {
        at(PlayerSprite.create(6, "other", "p.ctn", (byte) 0), 100, 120);
        Sprite npc = at(NpcSprite.create((byte) 5, 12, 3, 0), 100, 150);

        // 20 + 40 penalty is farther than 50
        assertSame(npc, TargetFinder.findNearestTarget());
    }

    @Test
    public void questNpcWithoutQuestsIsNotTargeted() {
        // This sprite is the only candidate and is 10 away, so a null result can only mean it was
        // skipped, not that it was too far.
        at(NpcSprite.create((byte) 7, 12, 3, 0), 110, 100);

        assertNull(TargetFinder.findNearestTarget());
    }

    @Test
    public void minimapIsLaidOutWhileNoActorHasFocus() {
        MiniMap map = new MiniMap();
        MapLoader.setData(GameTestSupport.square());
        MiniMap.setShown(true);
        // Cleared by hand, because setUp created a player after start() had cleared it.
        GameAssets.current = null;
        map.render(new GameCanvas(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)));
        assertFalse(map.needsLayout);
    }
}
