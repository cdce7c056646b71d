package galvafen.map;

import com.tordetix.game.loop.GameController;
import com.tordetix.net.Packet;
import com.tordetix.cache2.GameConfig;
import com.tordetix.util.PacketSender;
import com.tordetix.cache2.GameTimer;

import java.io.IOException;

/**
 * 地图同步信息
 */
public final class MapSync {
    /**
     * 通知脚本加载完毕
     */
    public static void notifyLoadingFinished() {

        // The root screen's movie is preferred. Only when it has none does the last registered
        // "GoMapView" entry get loadingFinished, so at most one engine is notified.
        com.tordetix.script.MovieInstance movie = GameController.instance.getRootScreen().listener;

        if (movie != null) {
            // The export is called while holding the engine's monitor.
            synchronized (movie.engine) {
                movie.engine.callExport("loadingFinished", new int[0]);
            }
        } else {

            com.tordetix.script.MovieInstance cached = com.tordetix.script.ResourceCache
                    .findLastEntry("GoMapView");

            if (cached != null) {
                synchronized (cached.engine) {
                    cached.engine.callExport("loadingFinished", new int[0]);
                }
            }
        }
    }

    /**
     * Applies new map flags to the player and reports them to the server, as entering a map does
     * (BaseScreen.enterState).
     */
    public static void update(int flags) {

        if (GameController.instance.getPlayer() != null) {
            GameController.instance.getPlayer().setFlags(flags);
        }
        PacketSender.sendCode(flags);
    }

    /**
     * 向服务器发送地图上的坐标，高分辨率时坐标减半
     */
    public static void sendPosition(int x, int y, int direction, int action) {

        Packet pkt = new Packet(1025);

        try {
            pkt.writeInt(GameTimer.getCurrentTime());

            // Coordinates are halved only when high resolution and doubleScale are both set.
            // For example, 301,200 becomes 150,100, because the shift drops the low bit.
            if (GameConfig.isHighResolution() && GameConfig.doubleScale) {

                x >>= 1;
                y >>= 1;
            }

            // Values are cast to short and byte, so anything outside those ranges wraps.
            pkt.writeShort((short) x);
            pkt.writeShort((short) y);
            pkt.writeByte((byte) direction);
            pkt.writeShort((short) action);

            com.tordetix.net.NetTask.send(pkt);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
