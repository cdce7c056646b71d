package galvafen.sprite;

import static org.junit.Assert.assertEquals;

import com.tordetix.cache2.GameTimer;
import com.tordetix.net.MidpRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameAssetsTest {

    @Test
    public void positionReportWaitsForTheMoveDelay() throws Exception {
        GameTestSupport.start();
        GameAssets player = GameAssets.createPlayer(7, "hero", "hero.ctn", (byte) 0);
        player.setOrigin(100, 130);
        player.lastTileX = 100;
        player.lastTileY = 100;
        int now = GameTimer.getCurrentTime();
        player.createTime = now;
        player.tick();
        // moved 30, but the 2000 ms delay since the last report has not passed: no new baseline
        assertEquals(100, player.lastTileY);
        assertEquals(now, player.createTime);
    }
}
