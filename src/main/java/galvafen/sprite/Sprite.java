package galvafen.sprite;

import com.tordetix.gui.widget.Actor;
import com.tordetix.engine.anim.AnimLoader;
import com.tordetix.engine.anim.AnimSprite;
import com.tordetix.map.MapView;
import com.tordetix.engine.script.ScriptInstance;
import com.tordetix.engine.script.ScriptManager;
import com.tordetix.engine.util.Geometry;
import com.tordetix.engine.world.ActorManager;

import java.util.Vector;

import galvafen.game.GameConfig;
import galvafen.game.GameState;
import galvafen.minimap.TargetFinder;
import galvafen.target.TargetInfo;

/**
 * Every sprite shares one script instance, gameMovie, as its event sink. Construction posts 10005
 * with the type and the serial twice.
 */
public abstract class Sprite extends Actor {

    public static ScriptInstance gameMovie;
    private static int[] boundsBuffer = new int[4];

    public TargetInfo mapFlags;
    public int rideId;
    public int rideSerial;
    public EffectSprite owner;
    protected byte mode;
    public int transId;
    public boolean alive = true;
    protected boolean riding = false;
    public boolean transforming = false;

    protected Sprite(int type, int serial) {

        super(type, serial);

        // Created by the first sprite constructed. Every later sprite reuses it.
        if (gameMovie == null) {
            gameMovie = ScriptManager.createInstance(ScriptManager.findScript("game_sprite", (byte) 0));
        }

        eventSink = gameMovie.engine;

        postEvent(10005, new int[]{
                    type, serial, serial
                });
    }

    public static Vector collectKind1() {
        Vector sprites = new Vector();
        for (int i = 0; i < ActorManager.activeSprites.size(); ++i) {
            Actor sprite = (Actor) ActorManager.activeSprites.elementAt(i);
            if (sprite.getKind() == 1) {
                sprites.addElement(sprite);
            }
        }
        return sprites;
    }

    /**
     * Keeps visible kind 1 sprites (and reactivates them), kind 0, and kind 33 effects whose
     * parent is the current player or a visible PlayerSprite. Everything else is removed. Removals
     * are collected first so the index loop over activeSprites is not disturbed. The selection is
     * then cleared, since the target may be gone.
     */
    public static void removeDead() {
        int i = 0;
        Vector list = new Vector();
        for (i = 0; i < ActorManager.activeSprites.size(); ++i) {
            Actor obj = (Actor) ActorManager.activeSprites
                    .elementAt(i);
            byte kind = obj.getKind();
            boolean remove = true;
            if (kind == 1 && obj.visible) {
                obj.setActive2(true);
                remove = false;
            } else if (kind == 0) {
                remove = false;

            } else if (kind == 33) {
                Sprite ownerSprite = (Sprite) ((EffectSprite) obj).parent;
                if (ownerSprite != GameAssets.current) {
                    if (ownerSprite instanceof PlayerSprite) {
                        if (ownerSprite.visible) {
                            remove = false;
                        }
                    }
                } else {
                    remove = false;
                }
            }
            if (remove) {
                list.addElement(obj);
            }
        }
        for (i = 0; i < list.size(); ++i) {
            ActorManager
                    .remove((Actor) list
                    .elementAt(i));
        }
        if (GameAssets.current != null) {
            GameAssets.current.clearSelected();
        }
    }

    /**
     * Requires GameAssets.current to be set. Screen coordinates become map coordinates. Example:
     * cameraX 200, zoom 2 and x 100 give 250 when javax.a.b.h.v is set, and 300 otherwise. Returns
     * the first hit in list order. boundsBuffer is shared, so each call overwrites it.
     */
    public static Sprite findSpriteAt(int x, int y) {
        int spriteCount = ActorManager.activeSprites.size();
        int transformedX = x;
        int transformedY = y;
        Sprite sprite = null;

        if (javax.a.b.h.v) {
            transformedX = (int) (MapView.cameraX + x / MapView.zoom);
            transformedY = (int) (MapView.cameraY + y / MapView.zoom);
        } else {
            transformedX = MapView.cameraX + x;
            transformedY = MapView.cameraY + y;
        }

        for (int i = 0; i < spriteCount; i++) {
            sprite = (Sprite) ActorManager.activeSprites.elementAt(i);
            // The do/while(false) lets each break skip to the next sprite.
            do {
                if (sprite == GameAssets.current) {
                    break;
                }

                if (sprite == GameAssets.current.owner) {
                    break;
                }
                if (!sprite.alive) {
                    break;
                }

                if (sprite.hidden) {
                    break;
                }

                if (TargetFinder.filterTarget(sprite) == null) {
                    break;
                }

                int[] bounds = sprite.getBounds(boundsBuffer);
                // Kind 7 sprites get a 10 pixel margin on every side.
                if (!(sprite.getKind() == 7
                        ? Geometry.contains(bounds[0] - 10, bounds[1] - 10, bounds[2] + 20, bounds[3] + 20, transformedX, transformedY)
                        : Geometry.contains(bounds[0], bounds[1], bounds[2], bounds[3], transformedX, transformedY))) {

                    break;
                }
                return sprite;
            } while (false);
        }
        return null;
    }

    @Override
    public final AnimSprite getActiveSprite() {
        return transforming ? (AnimSprite) parts.get("trans") : (AnimSprite) parts.get("body");
    }

    public void resetPose() {

        this.removePart("ride");

        riding = false;
        AnimSprite body = this.getPart("body");
        if (body != null) {
            body.setOffset(0, 0);
        }

        AnimSprite trans = this.getPart("trans");
        if (trans != null) {
            trans.setOffset(0, 0);
        }
    }

    /**
     * With playerId true, 10000 is added: id 5 loads "10005.ctn".
     */
    public final void setTransForm(int transId, boolean playerId) {

        if (playerId) {
            this.transId = transId + 10000;
        } else {
            this.transId = transId;
        }
        this.setPart("trans", String.valueOf(this.transId)
                + ".ctn");

        this.transforming = true;
    }

    @Override
    public final void setProperty(String key, String value) {

        if (GameConfig.ignoredPartName != null && GameConfig.ignoredPartName.equals(key)) {
            return;
        }
        properties.put(key, value);

        AnimLoader.register(this, value, false);
    }

    /**
     * A different previous owner is detached and removed from ActorManager. Setting the same owner
     * again keeps it.
     */
    public final void setOwner(EffectSprite owner) {

        if (this.owner != null && this.owner != owner) {
            removeChild(this.owner);
            ActorManager.remove(this.owner);
        }
        this.owner = owner;
    }

    /**
     * Applies the base call along the owner chain. Owners must not form a cycle, or this loops
     * forever.
     */
    @Override
    public final void setActive2(boolean flag) {
        Sprite sprite = this;
        do {

            sprite.superSetActive2(flag);
            if (sprite.owner == null) {
                break;
            }
            sprite = sprite.owner;
        } while (true);
    }

    @Override
    public final boolean addChild(Actor sprite) {
        boolean flag = super.addChild(sprite);
        super.relayoutChildren();
        return flag;
    }

    public final int getRideId() {
        return rideId;
    }

    public final EffectSprite getOwner() {
        return owner;
    }

    public final byte getMode() {
        return mode;
    }

    public final void clearTrans() {
        this.removePart("trans");

        this.showPart("body");
        this.transforming = false;
    }

    public final boolean isRiding() {
        return riding;
    }

    public final void setKind(byte mode) {
        this.mode = mode;
    }

    /**
     * Layers are shadow 0, ride 1, and body and trans 2. A trans part hides the body.
     */
    @Override
    public void onPartChanged(String partName) {

        if ("trans".equals(partName)) {
            this.hidePart("body");
            AnimSprite trans = this.getPart("trans");
            if (riding) {
                trans.setOffset(0, -GameConfig.rideOffsetY);
            }
            trans.setLayer(2);
        }
        if ("shadow".equals(partName)) {
            AnimSprite shadow = this.getPart("shadow");
            shadow.setLayer(0);
        }
        if ("body".equals(partName)) {
            AnimSprite body = this.getPart("body");
            body.setLayer(2);
        }

        if ("ride".equals(partName)) {
            AnimSprite ride = this.getPart("ride");
            ride.setOffset(0, -GameConfig.rideOffsetY);
            ride.setLayer(1);
        }
        this.refreshParts();

        super.onPartChanged(partName);
    }

    @Override
    public final void setLayerMode(int layerMode) {
        // Modes 0 and 3 are ignored. Mode 1 mirrors every animation, and any other mode unmirrors
        // them.
        if (layerMode != 3 && layerMode != 0) {
            speedMode = (byte) layerMode;
            boolean flag = layerMode == 1;
            int size = animations.size();
            for (int i = 0; i < size; i++) {
                AnimSprite curSprite = (AnimSprite) this.animations
                        .elementAt(i);
                curSprite.setMirrored(flag);
            }

        }
    }

    @Override
    public final void setMode(int mode) {
        if (mode == 0) {
            this.layerMode = 2;
        } else if (mode == 1) {
            this.layerMode = 5;
        }
    }

    @Override
    protected final void relayoutChildren() {
        // addChild calls the base relayout directly, bypassing this gate.
        if (!GameState.inputLocked && focused) {
            super.relayoutChildren();
        }
    }

    public final void setRide(int rideId) {

        setPart("ride", String.valueOf(rideId) + ".ctn");

        this.rideId = rideId;
        this.riding = true;

        AnimSprite body = this.getPart("body");
        if (body != null) {
            body.setOffset(0,
                    -GameConfig.rideOffsetY);
        }

        AnimSprite trans = this.getPart("trans");
        if (trans != null) {
            trans.setOffset(0,
                    -GameConfig.rideOffsetY);
        }
    }

    /**
     * Does nothing unless transforming. true shows body and shadow, false shows the trans part.
     */
    public final void switchPart(boolean flag) {

        if (!transforming) {
            return;
        }
        if (flag) {
            hidePart("trans");
            showPart("shadow");
            showPart("body");
        } else {
            hidePart("body");
            showPart("trans");
        }
    }

    // lets the owner loop call the base implementation on other sprites
    private void superSetActive2(boolean flag) {
        super.setActive2(flag);
    }
}
