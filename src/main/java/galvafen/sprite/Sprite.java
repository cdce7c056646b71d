/*
 * Serves as the common base for map sprites built from named AnimatedSprite parts such as "body",
 * "trans", "shadow" and "ride". setValue records each requested part in pendingValues and asks
 * ResourceCache for it. onItemAdded positions each part as it arrives, using the riding and
 * transforming flags. Static helpers scan SpriteRegistry.activeSprites to collect players, prune
 * sprites and hit-test screen points. Each new sprite posts its creation event to the shared
 * game_sprite script engine.
 */
package galvafen.sprite;

import com.tordetix.gui.widget.Actor;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache.AnimatedSprite;
import com.tordetix.map.MapView;
import com.tordetix.script.MovieInstance;
import com.tordetix.util.MathUtil;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.cache2.BaseScreen;
import com.tordetix.cache.Pose;
import com.tordetix.engine.actor.ActorView;
import com.tordetix.util.HashtableMap;
import com.tordetix.util.KeyValueStore;

import java.util.Vector;

import javax.game.ui.GameView;

import galvafen.effect2.UiConfig;
import galvafen.minimap.TargetFinder;
import galvafen.minimap.MapFlags;

public abstract class Sprite extends Actor implements Pose, ActorView {

    /**
     * Loaded by the first constructor call and shared by every sprite as the event sink.
     */
    public static MovieInstance gameMovie;
    /**
     * Scratch array for remap in findSpriteAt. It is not reentrant.
     */
    private static int[] boundsBuffer = new int[4];

    public MapFlags mapFlags;
    public int rideId;
    public int rideSerial;
    /**
     * Head of an owner chain that setReady follows.
     */
    public EffectSprite owner;
    /**
     * Set through setKind. GameAssets raises mode 3 bodies and treats a mode 5 selection as
     * interactive.
     */
    protected byte mode;
    public int transId;
    public boolean alive = true;
    protected boolean riding = false;
    public boolean transforming = false;
    public boolean peaceful;
    public boolean allied;
    public int touchPadding;
    /**
     * Script variables of the sprite (the minimap reads "MiniMap_Key_Hint" from an NPC's).
     */
    private KeyValueStore variables = new HashtableMap();
    private int[] coords;
    public int lastMap;

    protected Sprite(int type, int serial) {

        super(type, serial);

        // Every sprite's eventSink must be this engine, so the script is loaded before the first
        // sprite is created.
        if (gameMovie == null) {
            gameMovie = com.tordetix.script.ResourceCache.entryById(com.tordetix.script.ResourceCache.load("game_sprite", (byte) 0));
        }

        eventSink = gameMovie.engine;

        // Posts event 10005 with type, serial and serial again.
        postEvent(10005, new int[]{
                    type, serial, serial
                });
    }

    /**
     * Returns a new Vector of the kind 1 sprites, in registry order.
     */
    public static Vector collectPlayers() {
        Vector sprites = new Vector();
        for (int i = 0; i < SpriteRegistry.activeSprites.size(); ++i) {
            Actor sprite = (Actor) SpriteRegistry.activeSprites.elementAt(i);
            if (sprite.getKind() == 1) {
                sprites.addElement(sprite);
            }
        }
        return sprites;
    }

    /**
     * Keeps visible kind 1 sprites, which are also marked ready, all kind 0 sprites, and kind 33
     * effects owned by the player or by a visible PlayerSprite. Everything else is removed.
     * Removals happen after the scan, so indices stay valid while scanning. Afterward the player's
     * selection is cleared and needsSelect is set.
     */
    public static void removeDead() {
        int i = 0;
        Vector list = new Vector();
        for (i = 0; i < SpriteRegistry.activeSprites.size(); ++i) {
            Actor actor = (Actor) SpriteRegistry.activeSprites
                    .elementAt(i);
            byte kind = actor.getKind();
            boolean remove = true;
            if (kind == 1 && actor.visible) {
                actor.setReady(true);
                remove = false;
            } else if (kind == 0) {
                remove = false;

            } else if (kind == 33) {
                Sprite parentSprite = (Sprite) ((EffectSprite) actor).parent;
                if (parentSprite != GameAssets.current) {
                    if (parentSprite instanceof PlayerSprite) {
                        if (parentSprite.visible) {
                            remove = false;
                        }
                    }
                } else {
                    remove = false;
                }
            }
            if (remove) {
                list.addElement(actor);
            }
        }
        for (i = 0; i < list.size(); ++i) {
            SpriteRegistry
                    .removeSprite((Actor) list
                    .elementAt(i));
        }
        if (GameAssets.current != null) {
            GameAssets.current.clearSelected();
        }
    }

    /**
     * Requires GameAssets.current to be set. Screen coordinates become map coordinates. Example:
     * MapView.scrollX 200, MapView.scale 2 and x 100 give 250 when GameView.useGL is set, and 300
     * otherwise. Returns the first hit in list order. boundsBuffer is shared, so each call
     * overwrites it.
     */
    public static Sprite findSpriteAt(int x, int y) {
        int spriteCount = SpriteRegistry.activeSprites.size();
        int transformedX = x;
        int transformedY = y;
        Sprite sprite = null;

        if (GameView.useGL) {
            transformedX = (int) (MapView.scrollX + x / MapView.scale);
            transformedY = (int) (MapView.scrollY + y / MapView.scale);
        } else {
            transformedX = MapView.scrollX + x;
            transformedY = MapView.scrollY + y;
        }

        for (int i = 0; i < spriteCount; i++) {
            sprite = (Sprite) SpriteRegistry.activeSprites.elementAt(i);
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

                if (TargetFinder.validateTarget(sprite) == null) {
                    break;
                }

                int[] bounds = sprite.remap(boundsBuffer);
                // Kind 7 hit boxes grow by 10 on each side. A 20 by 20 box at 50,50 accepts points
                // from 40 to 80 on each axis.
                if (!(sprite.getKind() == 7
                        ? MathUtil.containsPoint(bounds[0] - 10, bounds[1] - 10, bounds[2] + 20, bounds[3] + 20, transformedX, transformedY)
                        : MathUtil.containsPoint(bounds[0], bounds[1], bounds[2], bounds[3], transformedX, transformedY))) {

                    break;
                }
                return sprite;
            } while (false);
        }
        return null;
    }

    @Override
    public final AnimatedSprite getBody() {
        return transforming ? (AnimatedSprite) childrenByName.get("trans") : (AnimatedSprite) childrenByName.get("body");
    }

    /**
     * Drops the ride part and zeroes the body and transform offsets that setRide raised.
     */
    public void resetPose() {

        this.removeChild("ride");

        riding = false;
        AnimatedSprite body = this.getChild("body");
        if (body != null) {
            body.setOffset(0, 0);
        }

        AnimatedSprite trans = this.getChild("trans");
        if (trans != null) {
            trans.setOffset(0, 0);
        }
    }

    public final void setTransForm(int transId, boolean playerId) {

        // Example: transId 5 with playerId true becomes 10005 and loads "10005.ctn". transforming
        // turns on before the part has loaded.
        if (playerId) {
            this.transId = transId + 10000;
        } else {
            this.transId = transId;
        }
        this.setValueDefault("trans", String.valueOf(this.transId)
                + ".ctn");

        this.transforming = true;
    }

    @Override
    public final void setValue(String key, String value) {

        if (UiConfig.ignoredPartName != null && UiConfig.ignoredPartName.equals(key)) {
            return;
        }
        // The entry stays in pendingValues until the part has loaded, which is what isLoaded
        // checks.
        pendingValues.put(key, value);

        ResourceCache.request(this, value, false);
    }

    /**
     * A different previous owner is detached and removed from SpriteRegistry. Setting the same
     * owner again keeps it.
     */
    public final void setOwner(EffectSprite owner) {

        if (this.owner != null && this.owner != owner) {
            removeChild(this.owner);
            SpriteRegistry.removeSprite(this.owner);
        }
        this.owner = owner;
    }

    @Override
    public final void setReady(boolean flag) {
        Sprite sprite = this;
        // Applies the base setReady to this sprite and then to each owner in turn. The chain must
        // end in a null owner.
        do {

            sprite.superSetReady(flag);
            if (sprite.owner == null) {
                break;
            }
            sprite = sprite.owner;
        } while (true);
    }

    @Override
    public final boolean addChild(Actor sprite) {
        boolean added = super.addChild(sprite);
        // Calls the base relayout directly, which skips this class's input lock and active check.
        super.relayoutChildren();
        return added;
    }

    public final KeyValueStore getMatrix() {
        return variables;
    }

    public final void setCoords(int[] coords) {
        this.coords = coords;
    }

    public final int[] getCoords() {
        return coords;
    }

    /**
     * The map the sprite came from, set when it enters a new one.
     */
    public final void setLastMap(int map) {
        lastMap = map;
    }

    /**
     * A follower takes the position of the sprite it follows, e.g. a pet after its owner entered a
     * map.
     */
    public final int[] getFollowData() {
        return new int[]{originX, originY};
    }

    public final void setFollowData(int[] data) {
        // data needs at least two entries, x then y.
        setOrigin(data[0], data[1]);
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
        this.removeChild("trans");

        // Shows the body again, since onItemAdded disabled it when the transform arrived.
        this.enableChild("body");
        this.transforming = false;
    }

    public final boolean isRiding() {
        return riding;
    }

    public final void setMounted(boolean mounted) {
        this.riding = mounted;
    }

    public final void setKind(byte mode) {
        this.mode = mode;
    }

    @Override
    public void onItemAdded(String partName) {

        // The transform hides the body and is raised by tileSize while riding. The ride part is
        // always raised by tileSize. Child order is re-sorted after any part arrives.
        if ("trans".equals(partName)) {
            this.disableChild("body");
            AnimatedSprite trans = this.getChild("trans");
            if (riding) {
                trans.setOffset(0, -UiConfig.tileSize);
            }
            trans.setAnchor(2);
        }
        if ("shadow".equals(partName)) {
            AnimatedSprite shadow = this.getChild("shadow");
            shadow.setAnchor(0);
        }
        if ("body".equals(partName)) {
            AnimatedSprite body = this.getChild("body");
            body.setAnchor(2);
        }

        if ("ride".equals(partName)) {
            AnimatedSprite ride = this.getChild("ride");
            ride.setOffset(0, -UiConfig.tileSize);
            ride.setAnchor(1);
        }
        this.sortByOrder();

        super.onItemAdded(partName);
    }

    @Override
    public final void setLayerMode(int layerMode) {
        // Values 0 and 3 are ignored. Any other value becomes speedMode, and 1 mirrors every child
        // while other values unmirror them.
        if (layerMode != 3 && layerMode != 0) {
            speedMode = (byte) layerMode;
            boolean mirrored = layerMode == 1;
            int size = children.size();
            for (int i = 0; i < size; i++) {
                AnimatedSprite curSprite = (AnimatedSprite) this.children
                        .elementAt(i);
                curSprite.setMirrored(mirrored);
            }

        }
    }

    @Override
    public final void setMode(int mode) {
        // Only modes 0 and 1 change the layer. Other values leave it as it is.
        if (mode == 0) {
            this.layer = 2;
        } else if (mode == 1) {
            this.layer = 5;
        }
    }

    @Override
    protected final void relayoutChildren() {
        // Layout runs only while the sprite is active and input is not locked.
        if (!BaseScreen.inputLocked && active) {
            super.relayoutChildren();
        }
    }

    public final void setRide(int rideId) {

        setValueDefault("ride", String.valueOf(rideId) + ".ctn");

        this.rideId = rideId;
        this.riding = true;

        // Existing body and transform parts are raised now. The ride part gets its offset when it
        // loads.
        AnimatedSprite body = this.getChild("body");
        if (body != null) {
            body.setOffset(0,
                    -UiConfig.tileSize);
        }

        AnimatedSprite trans = this.getChild("trans");
        if (trans != null) {
            trans.setOffset(0,
                    -UiConfig.tileSize);
        }
    }

    public final void switchPart(boolean showBody) {

        // Has an effect only while transforming. true shows the body and shadow, and false shows
        // the transform.
        if (!transforming) {
            return;
        }
        if (showBody) {
            disableChild("trans");
            enableChild("shadow");
            enableChild("body");
        } else {
            disableChild("body");
            enableChild("trans");
        }
    }

    /** Avatar parts picked by id (imports 20740, 20701, 20759, 20772) load from "<id>.ctn". */
    @Override
    public final void setBody(int id) {
        setValueDefault("body", id + ".ctn");
    }

    @Override
    public final void setFace(int id) {
        setValueDefault("face", id + ".ctn");
    }

    @Override
    public final void setHair(int id) {
        setValueDefault("hair", id + ".ctn");
    }

    @Override
    public final void setWeapon(int id) {
        setValueDefault("weapon", id + ".ctn");
    }

    /** True once no part asked for is still pending. */
    @Override
    public final boolean isLoaded() {
        return pendingValues.isEmpty();
    }

    // lets the owner loop call the base implementation on other sprites
    private void superSetReady(boolean flag) {
        super.setReady(flag);
    }
}
