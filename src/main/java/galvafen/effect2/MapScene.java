/*
 * Keeps the state of the map-roaming screen and lays effects, labels and script tips over its map
 * layer. reloadState only raises pendingLoad; the next refresh does the load: it loads the map for
 * the low bits of stateId, stops player routes, enters the state, tells the script that loading
 * finished and places the player and any follower. Every refresh then advances effects and syncs
 * labels, while update keeps the game_world script attached.
 */
package galvafen.effect2;

import com.tordetix.cache2.BaseScreen;
import com.tordetix.cache2.ScriptSession;
import com.tordetix.cache2.GameConfig;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.game.loop.GameController;
import com.tordetix.gui.widget.Actor;
import com.tordetix.map.MapView;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;
import galvafen.sprite.EffectSprite;
import galvafen.sprite.GameAssets;
import galvafen.sprite.PlayerSprite;
import galvafen.sprite.Sprite;

import java.util.Vector;

import javax.game.ui.GameCanvas;

// 维护漫游状态
public final class MapScene extends BaseScreen {

    /**
     * update sets current to this instance on each call, so it names the most recently updated
     * scene.
     */
    public static MapScene current; // 当前的漫游状态

    public static boolean mapLoaded = false;

    public static boolean enabled;

    public static boolean overlayOpen;

    public EffectManager effects = new EffectManager();

    public LabelRenderer  labels = new LabelRenderer();
    public TipPainter     tipPainter = new TipPainter();

    private boolean pendingLoad = false;
    boolean visible = true;

    /**
        设置显示区域
     */
    public final void setViewport(int nextStateId, int nextPrevState, int nextCursorX, int nextCursorY) {

        // Only stores the values; refresh later places the player at the root screen's cursorX and
        // cursorY.
        stateId     = nextStateId;
        prevState   = nextPrevState;
        cursorX     = nextCursorX;
        cursorY     = nextCursorY;
    }

    /**
        绘制layer
     */
    @Override
    public final void paintLayer(GameCanvas g, int w, int h) {

        super.paintLayer(g, w, h);

        // Overlays are drawn only while a map layer exists, after the base paint.
        if (layer != null) {
            effects.draw(g, w, h);
            labels.drawLabels(g);
            tipPainter.paint(g);
        }
    }

    /**
        设置地图显示模式并标记地图需要重绘
     */
    public final void setHighlightMode(boolean enabled) {
        MapView.highlightMode = enabled;
        if (layer != null) {
            layer.model.dirty = true;
        }
    }

    @Override
    public final boolean shouldRemoveSprite(Actor sprite) {
        // Returns false to keep a sprite: visible kind-1 sprites, which are also marked ready,
        // every kind-0 sprite, and kind-33 sprites whose parent is the current GameAssets or a
        // visible PlayerSprite; all others get true.
        boolean ret = true;

        byte spriteType = sprite.getKind();
        if (spriteType == 1 && sprite.visible) {
            sprite.setReady(true);
            ret = false;
        }
        else if (spriteType == 0) {
            return false;
        }
        else if (spriteType == 33) {
            // Any kind-33 sprite is cast to EffectSprite; a parent matching neither case below
            // leaves ret true.
            Sprite daddy = (Sprite) ((EffectSprite) sprite).parent;

            if (daddy == GameAssets.current) {
                ret = false;
            }
            else if (daddy instanceof PlayerSprite && daddy.visible == true) {
                ret = false;
            }
        }

        return ret;
    }

    /**
        刷新状态
     */
    @Override
    public final void update() {
        current = this;

        // The game_world script is loaded and attached to the ScriptSession only while no entry
        // exists.
        if (ResourceCache.findLastEntry("game_world") == null) {
            listener = ResourceCache.entryById(ResourceCache.load("game_world", (byte) 0));
            ScriptSession.attach(listener.engine);
        }
    }

    @Override
    public final void release() {
        super.release();
        Sprite.gameMovie = null;
    }

    // 地图已经装载好后的处理
    @Override
    public final void refresh() {
        // pendingLoad is cleared before the try, so a load that throws is only printed and not
        // retried, and super.refresh still runs.
        if (pendingLoad) {
            pendingLoad = false;
            try {

                Sprite.removeDead();
                if (GameConfig.gameMode == 1) {
                    com.tordetix.cache.ResourceCache.flushDeferred();
                }

                // Only the low four bits of stateId pick the map: stateId 0x23 loads map 3.
                state = tileMap.loadMap(stateId & 0xF);

                GameAssets player = (GameAssets) GameController.instance.getPlayer();
                if (player != null) {
                    player.pathFollower.stopRoute();
                    // Routes are stopped for the player and its owner before the new state is
                    // entered.
                    if (player.getOwner() != null) {
                        player.getOwner().pathFollower.stopRoute();
                    }
                }
                enterState(state);

                // 通知脚本地图装载完成
                MovieInstance entry = GameController.instance.getRootScreen().listener;
                // The root screen's listener script is notified first; the last GoMapView entry is
                // used only when there is no listener.
                if (entry != null) {
                    entry.engine.callExport("loadingFinished", new int[0]);
                }
                else {
                    entry = ResourceCache.findLastEntry("GoMapView");
                    if (entry != null) {
                        entry.engine.callExport("loadingFinished", new int[0]);
                    }
                }

                // state.owner, tileMap and grid are dropped once the state has been entered.
                state.owner = null;
                tileMap = null;

                if (player != null) {
                    player.setFlags(state.flags);
                    player.setLastMap(prevState);
                    player.onMapEntered();

                    GameController.instance.getPlayer().setOrigin(
                    GameController.instance.getRootScreen().cursorX,
                    GameController.instance.getRootScreen().cursorY);

                    effects.kind = 1;

                    // The follower is registered again and handed the player's follow data.
                    if (player.getOwner() != null) {
                        // 注册跟随的精灵
                        SpriteRegistry.registerSprite(player.getOwner());
                        player.getOwner().setFollowData(player.getFollowData());
                    }
                }

                grid = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.refresh();

        // These run on every refresh, whether or not a load was pending.
        effects.nextFrame();
        labels.syncLabels();
    }

    /**
        重新装载地图
     */
    @Override
    public final void reloadState() {
        pendingLoad = true;
    }

    /**
     * 获取第一列表项目数目
     *
     * @return int 项目数量
     */
    public final int countFirstList() {
        // Returns 0 when no text vector is set; texts is cast to Vector.
        Vector texts = (Vector) effects.textItem.texts;
        return texts == null ? 0 : texts.size();
    }

    /**
     * 获取第二列表项目数目
     *
     * @return int 项目数量
     */
    public final int countSecondList() {
        Vector texts = (Vector) effects.scrollItem.texts;
        return texts == null ? 0 : texts.size();
    }

    /**
        获取地图描述
     */
    public final String describeMap() {
        if (state == null) {
            return "没有地图信息";
        }

        String buf = state.label;

        // Only the text from the first | on is kept, separator included: "A|B" becomes "|B", and a
        // label starting with | is kept whole.
        int n = buf.indexOf("|");
        if (n > 0) {
            buf = buf.substring(n);
        }

        int tileX = 0;
        int tileY = 0;
        // Coordinates are divided by 16 only in high resolution with doubleScale, otherwise
        // by 8; x 160 gives 10 or 20.
        if (GameConfig.isHighResolution()) {
            if (GameConfig.doubleScale) {
                tileX = GameController.instance.getPlayer().getX() / 16;
                tileY = GameController.instance.getPlayer().getY() / 16;
            }
            else {
                tileX = GameController.instance.getPlayer().getX() / 8;
                tileY = GameController.instance.getPlayer().getY() / 8;
            }
        }
        else {
            tileX = GameController.instance.getPlayer().getX() / 8;
            tileY = GameController.instance.getPlayer().getY() / 8;
        }

        // The result is the label text followed by the tile position, for example "|B(10,20)".
        return new StringBuffer(buf).append("(").append(tileX).append(",").append(tileY).append(")").toString();
    }
}
