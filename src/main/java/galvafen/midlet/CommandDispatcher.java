package galvafen.midlet;

import android.util.DisplayMetrics;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.activity.galvafen.MacaqueActivity;
import com.tordetix.droid.audio.MusicPlayer;
import com.tordetix.droid.video.GameVideo;
import com.tordetix.gui.widget.Actor;
import com.tordetix.engine.actor.ActorStates;
import com.tordetix.engine.actor.ActorView;
import com.tordetix.gui.widget.ListenerRegistry;
import com.tordetix.cache.AnimatedSprite;
import com.tordetix.cache.AnimationListener;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.map.level.MapData;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.ui.TextBlock;
import com.tordetix.ui.ScrollText;
import com.tordetix.ui.UiManager;
import com.tordetix.ui.Component;
import com.tordetix.util.IdCounter;
import com.tordetix.util.KeyValueStore;
import galvafen.map.MapSync;
import com.tordetix.util.MathUtil;
import com.tordetix.util.KeyState;
import com.tordetix.map.MapView;
import com.tordetix.map.MapLoader;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.cache2.GameConfig;
import com.tordetix.cache2.CommandQueue;
import com.tordetix.cache2.DebugSession;
import com.tordetix.cache2.GameTimer;

import java.io.IOException;
import java.util.Vector;

import javax.game.ui.Font;
import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

import galvafen.effect.EffectLayer;
import galvafen.effect.EffectQueue;
import galvafen.effect2.EffectManager;
import galvafen.effect2.UiConfig;
import galvafen.effect2.MapLayer;
import galvafen.effect2.MapScene;
import galvafen.minimap.MapFlags;
import galvafen.minimap.MiniMap;
import galvafen.path.DirectionUtil;
import galvafen.sprite.EffectSprite;
import galvafen.sprite.FloatingText;
import galvafen.sprite.GameAssets;
import galvafen.sprite.Sprite;
import galvafen.sprite.NpcSprite;
import galvafen.sprite.PlayerSprite;
import galvafen.sprite.SpriteLookup;
import galvafen.sprite.TargetRenderer;

public final class CommandDispatcher extends ScriptInterpreter2
{
	public CommandDispatcher(Object diet)
	{
		super(diet);
	}

	/**
	 * Counts actors in SpriteRegistry.activeSprites whose kind is 1. An empty list gives 0.
	 */
	public static int countPlayers()
	{
		int count = 0;
		Vector sprites = SpriteRegistry.activeSprites;
		int len = sprites.size();
		Actor actor = null;
		
		for (int i = 0; i < len; i++)
		{
			actor = (Actor)sprites.elementAt(i);
			
			if (actor.getKind() == 1)
			{
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * The id under which this import table is registered with the interpreter.
	 */
	@Override
	public final int getLibraryId()
	{
		return 6;
	}

	/**
	 * Runs library import s with arguments ai and returns one int. Booleans come back as 1 or 0,
	 * objects as heap handles from addHeapObject, and 0 for commands that produce nothing or ids that
	 * match no case.
	 */
	@Override
	protected final int invokeImport(short s, int ai[])
	throws IOException
	{
		int i = 0;
		// j stands for 1, the value returned for true and compared against for boolean arguments.
		int j = 1;
		// Ids below 20480 belong to the parent library. The value it returns is passed straight
		// back.
		if (s < 20480)
			i = super.invokeImport(s, ai);
		else
			switch (s)
			{
			default:
				break;

			case 20482:
				if (MapView.target != null)
				{
					// nothing to do
				}
				break;

			case 20480:
				SpriteRegistry.removeSprite(((Actor) resolveValue(ai[0])));
				break;

			case 20484:
				i = addHeapObject(NpcSprite.create((byte) ai[0], ai[1], ai[2], ai[3]));
				break;

			case 20486:
				// Clears the resource cache, viewport, task queue and pool, then releases the
				// current scene.
				com.tordetix.cache.ResourceCache.reset();
				DebugSession.reset();
				CommandQueue.clear();
				KeyState.reset();
				GameController.instance.getRootScreen().release();
				break;

			case 20490:
				GameAssets.current.updateState(GameAssets.current.getAlign(), false, true);
				break;

			case 20491:
				// Boolean arguments here and below count as true only when they equal 1 exactly.
				// Values such as 2 or -1 read as false.
				MapScene.paused = ((ai[0] == j ? j : 0) != 0);
				break;

			case 20492:
				i = (MapScene.paused ? j : 0);
				break;

			case 20493:
				((AnimatedSprite) resolveValue(ai[0])).setPingPong(((ai[1] == j ? j : 0) != 0));
				break;

			case 20494:
				i = ((((AnimatedSprite) resolveValue(ai[0])).isLoop()) ? j : 0);
				break;

			case 20497:
				{
					i = 0;
					// ai[0] indexes secondaryTiles directly; an index out of range throws
					// ArrayIndexOutOfBoundsException. The new animation gets listener ai[4] and
					// context ai[5], and is owned by the running movie.
					AnimatedSprite sprites = GameConfig.secondaryTiles[ai[0]].createChild();
					sprites.play(ai[1],ai[2],ai[3],((AnimationListener)resolveValue(ai[4])),resolveValue(ai[5]),ai[6]);
					sprites.scene = ((MovieInstance)this.owner);
					i = addHeapObject(sprites);
				}
				break;

			case 20498:
				IdCounter obj = new IdCounter();
				i = ScriptInterpreter.addHeapObject(obj);
				break;

			case 20499:
				i = ((IdCounter) resolveValue(ai[0])).next();
				break;

			case 20505:
				i = addHeapObject(((Actor)resolveValue(ai[0])).getInfo());
				break;

			case 20506:
				i = addHeapObject(((AnimatedSprite) resolveValue(ai[0])).getData());
				break;

			case 20507:
				// Argument order differs from 20497 and 20747. Here the listener is ai[0], the
				// animation handle ai[1], and the start values ai[2]..ai[4]. The owner is set only
				// after start.
				AnimatedSprite tile = ((AnimatedSprite) resolveValue(ai[1]));
				tile.play(ai[2],ai[3],ai[4],((AnimationListener)resolveValue(ai[0])),resolveValue(ai[5]),ai[6]);
				tile.scene = ((MovieInstance)this.owner);
				break;

			case 20509:
				MapScene.enabled = (((ai[0] == j ? j : 0) != 0));
				break;

			case 20520:
				i = ((Sprite) resolveValue(ai[0])).getMode();
				break;

			case 20521:
				((Sprite) resolveValue(ai[0])).setKind((byte) ai[1]);
				break;

			case 20565:
				((Actor) resolveValue(ai[0])).frame = ai[1];
				break;

			case 20566:
				i = (((Actor) resolveValue(ai[0])).frame);
				break;

			case 20577:
				i = (ActorStates.hasFlag((Actor) resolveValue(ai[0]), ai[1]) ? j : 0);
				break;

			case 20578:
				ActorStates.setFlag((Actor) resolveValue(ai[0]), ai[1]);
				break;

			case 20579:
				ActorStates.clearFlag((Actor) resolveValue(ai[0]), ai[1]);
				break;

			case 20580:
				ActorStates.clearFlags((Actor) resolveValue(ai[0]));
				break;

			case 20582:
				i = (GameAssets.current.isRiding()) ? j : 0;
				break;

			case 20583:
				GameAssets.current.setMounted((ai[0] == j ? j : 0) != 0);
				break;

			case 20584:
				GameAssets.current.setTitle((String) resolveValue(ai[0]));
				break;

			case 20585:
				GameAssets.current.setLabel((String) resolveValue(ai[0]), (String) resolveValue(ai[1]));
				break;

			case 20586:
				((MapScene)GameController.instance.getRootScreen()).tipPainter.setTip((String)resolveValue(ai[0]));
				break;

			case 20587:
				((MapScene)GameController.instance.getRootScreen()).tipPainter.setTipWithMethod((String)resolveValue(ai[0]),(String)resolveValue(ai[1]));
				break;

			case 20588:
				((MapScene)GameController.instance.getRootScreen()).tipPainter.clear();
				break;

			case 20590:
				((Actor) resolveValue(ai[0])).setVisible((ai[1] == j ? j : 0) != 0);
				break;

			case 20593:
				GameAssets.current.setPathMode((ai[0] == j ? j : 0) != 0);
				break;

			case 20594:
				i = GameAssets.current.getSelectedKind();
				break;

			case 20595:
				i = GameAssets.current.getSelectedIndex();
				break;

			case 20596:
				i = GameAssets.current.getSelectedType();
				break;

			case 20597:
				i = addHeapObject((Object) GameAssets.current.getSelectedName());
				break;

			case 20598:
				i = addHeapObject(GameAssets.current.getSelectedActor());
				break;

			case 20599:
				i = GameAssets.current.getSelectedSerial();
				break;

			case 20600:
				GameAssets.current.hidden = ((ai[0] == j ? j : 0) != 0);
				break;

			case 20601:
				i = (GameAssets.current.hidden) ? j : 0;
				break;

			case 20602:
				if (GameAssets.current.owner == null)
				{
					// -1 marks the absence of a partner, apart from any state value.
					i = -1;
				}else
					i = GameAssets.current.owner.getMode();
				break;

			case 20603:
				i = (GameAssets.current.isBusy()) ? j : 0;
				break;

			case 20604:
				if (GameAssets.current.owner == null)
				{
					// -1 for no partner, otherwise 1 or 0 for the partner's busy flag.
					i = -1;
				}
				else
				{
					i = (GameAssets.current.owner.isBusy()) ? j : 0;
				}
				break;

			case 20605:
				GameAssets.current.locked = ((ai[0] == j ? j : 0) != 0);
				break;

			case 20606:
				i = (GameAssets.current.locked) ? j : 0;
				break;

			case 20607:
				GameAssets.current.setAutoAttack((ai[0] == j ? j : 0) != 0);
				break;

			case 20608:
				GameAssets.current.setNeedsSelect((ai[0] == j ? j : 0) != 0);
				break;

			case 20609:
				GameAssets.current.selectTargetAt();
				break;

			case 20610:
				GameAssets.current.setMode(ai[0]);
				break;

			case 20611:
				GameAssets.setConfig(ai[0], ai[1], ai[2], ai[3], ai[4], ai[5],
						ai[6], ai[7], ai[8], ai[9]);
				break;

			case 20612:
				GameAssets.current.selectById(ai[0]);
				break;

			case 20613:
				GameAssets.current.selectFromId(ai[0]);
				break;

			case 20616:
				((NpcSprite) resolveValue(ai[0])).setTaskIds((int[]) resolveValue(ai[1]));
				break;

			case 20617:
				i = addHeapObject(((NpcSprite)resolveValue(ai[0])).getTaskIds());
				break;

			case 20619:
				((NpcSprite) resolveValue(ai[0])).setFixed((ai[1] == j ? j : 0) != 0);
				break;

			case 20622:
				((TargetRenderer) resolveValue(ai[0])).setOffset(ai[1], ai[2]);
				break;

			case 20624:
				((TargetRenderer) resolveValue(ai[0])).setUpdateOnDraw((ai[1] == j ? j : 0) != 0);
				break;

			case 20627:
				i = addHeapObject((Object) ((MapScene) GameController.instance.getRootScreen()).describeMap());
				break;

			case 20630:
				{
					i = -1;
					// -1 when the scene holds no map.
					MapData mapData = GameController.instance.getRootScreen().getState();
					if (mapData != null)
						i = GameController.instance.getRootScreen().stateId;
				}
				break;

			case 20628:
				i = addHeapObject(((TargetRenderer) resolveValue(ai[0])).getTarget());
				break;

			case 20629:
				{
					MapScene scene = (MapScene) GameController.instance.getRootScreen();
					// A map id different from ai[0] loads map ai[0] >> 4, so 83 loads 5. The same id
					// only moves the player to ai[2], ai[3]. The map id is the scene's state id from
					// before setViewport.
					int mapId = scene.stateId;
					scene.setViewport(ai[0],ai[1],ai[2],ai[3]);
					if (mapId != ai[0])
						GameAssets.loadPackage(ai[0] >> 4, 0);
					else
						GameAssets.current.setOrigin(ai[2], ai[3]);
				}
				break;

			case 20634:
				{
					MapScene scene = (MapScene) GameController.instance.getRootScreen();
					// Same rule as 20629, but a reload goes through loadPackage with ai[4] as the
					// extra argument.
					int mapId = scene.stateId;
					scene.setViewport(ai[0], ai[1], ai[2], ai[3]);

					if (mapId != ai[0])
						GameAssets.loadPackage(ai[0] >> 4, ai[4]);
					else
						GameAssets.current.setOrigin(ai[2], ai[3]);
				}
				break;

			case 20635:
				String character = (String)resolveValue(ai[0]);
				int skin = ai[1];
				int action = ai[2];
				int direction = ai[3];
				byte ai2 [] = (byte[])resolveValue(ai[4]);
				GameThread.frameTimer.register(character,skin,action,direction,ai2);
				break;

			case 20640:
				GameConfig.gameMode = ai[0];
				break;

			case 20641:
				i = addHeapObject(PlayerSprite.create(ai[0], (String) resolveValue(ai[1]),
						(String) resolveValue(ai[2]), (byte) ai[3]));
				break;

			case 20642:
				i = GameAssets.current.getId();
				break;

			case 20643:
				i = addHeapObject((Object) GameAssets.current.getLabel());
				break;

			case 20644:
				i = GameAssets.current.lastMap;
				break;

			case 20645:
				// Clears every heap slot from the top down, which makes every object handle the
				// scripts still hold unusable. It then asks for a collection.
				for (int k = slotCount - 1; k >= 0; k--)
				{
					heapValues[k] = null;
				}
				System.gc();
				break;

			case 20646:
				i = addHeapObject(GameAssets.current);
				break;

			case 20648:
				// Selector in ai[0]: 100, -100 and 1 look up actor ai[1]; 0 is the player; -1 is
				// the current scene; -2 returns 0 with no object. Any other value looks up a role
				// by ai[1].
				switch (ai[0])
				{
				case 100:
				case -100:
				case 1:
					i = addHeapObject(SpriteRegistry.findById(ai[1]));
					break;

				case 0:
					i = addHeapObject(GameAssets.current);
					break;

				case -1:
					i = addHeapObject(GameController.instance.getRootScreen());
					break;

				case -2:
					break;

				default:
					i = addHeapObject(SpriteLookup.findByNpcId(ai[1]));
					break;
				}
				break;

			case 20651:
				Actor iactor1 = (Actor) resolveValue(ai[0]);
				Actor iactor2 = (Actor) resolveValue(ai[1]);
				if (iactor1 != null && iactor2 != null)
					i = Math.abs(MathUtil.distance(iactor1.getCellX(), iactor1.getCellY(), iactor2.getCellX(), iactor2.getCellY()));
				else
					i = -1;
				break;

			case 20653:
				i = MapScene.enabled ? j : 0;
				break;

			case 20654:
				MovieInstance entry = ResourceCache.findEntry((String) resolveValue(ai[0]));
				if (null != entry)
				{
					entry.setEnabled((ai[1] == j ? j : 0) != 0);
				}
				break;

			case 20655:
				MovieInstance entry1 = ResourceCache.findEntry((String) resolveValue(ai[0]));
				if (null != entry1)
				{
					// Returns 1 or 0 for a known entry, and -1 when no entry has that name.
					i = entry1.getEnabled() ? 1 : 0;
				}
				else
				{
					i = -1;
				}
				break;

			case 20658:
				Actor owner = (Actor) resolveValue(ai[0]);
				// Animations are keyed by Integer(ai[1]). A missing animation reports 1, the same
				// as finished.
				AnimatedSprite ownerAnimation = (AnimatedSprite) owner.animations.get(new Integer(ai[1]));
				if (ownerAnimation != null) {
						i = ownerAnimation.isFinished() ? 1 : 0;
				} else
						i = 1;
				break;

			case 20659:
				((MapScene) GameController.instance.getRootScreen()).labels.addLabel((String) resolveValue(ai[0]),ai[1],ai[2],ai[3],ai[4],ai[5] == j);
				break;

			case 20660:
				SpriteLookup.removeSprite((Actor) resolveValue(ai[0]));
				break;

			case 20661:
				EffectQueue effectQueue = (EffectQueue) resolveValue(ai[0]);
				com.tordetix.a.resource.Sprite a_sprite = (com.tordetix.a.resource.Sprite) resolveValue(ai[1]);
				effectQueue.addSprite(a_sprite, ai[2], ai[3], ai[4]);
				break;

			case 20662:
				effectQueue = (EffectQueue) resolveValue(ai[0]);
				com.tordetix.a.resource.Sprite a_sprite2 = (com.tordetix.a.resource.Sprite) resolveValue(ai[5]);
				i = effectQueue.addEntry(ai[1], ai[2], ai[3], ai[4], a_sprite2, ai[6], ai[7]);
				break;

			case 20663:
				((EffectQueue) resolveValue(ai[0])).updateEntry(ai[1], ai[2], ai[3]);
				break;

			case 20664:
				EffectQueue queue = new EffectQueue();
				i = ScriptInterpreter.addHeapObject(queue);
				break;

			case 20665:
				GameCanvas canvas = (GameCanvas)resolveValue(ai[0]);
				EffectQueue effectQueue1 = (EffectQueue) resolveValue(ai[1]);
				effectQueue1.draw(canvas);
				break;

			case 20666:
				effectQueue = (EffectQueue) resolveValue(ai[0]);
				i = effectQueue.findTriggered(ai[1], ai[2]);
				break;

			case 20672:
				Actor actor = (Actor) resolveValue(ai[0]);
				String label = (String) resolveValue(ai[1]);
				actor.setLabel((String) resolveValue(ai[2]), label);
				break;

			case 20673:
				i = addHeapObject(SpriteRegistry.findById(ai[0]));
				break;

			case 20675:
				SpriteSheet spriteData = (SpriteSheet) resolveValue(ai[0]);
				AnimatedSprite tileSprite = (AnimatedSprite) resolveValue(ai[1]);
				tileSprite.setAnimation(spriteData);
				break;

			case 20677:
				{
					String name = (String) resolveValue(ai[1]);
					String title = (String) resolveValue(ai[2]);
					// GameAssets.current is replaced before the handle is returned, so every later
					// player command acts on the new object.
					i = addHeapObject(GameAssets.current = GameAssets.createPlayer(ai[0], name, title, (byte) ai[3]));
				}
				break;

			case 20679:
				((Actor) resolveValue(ai[0])).addChild((AnimatedSprite) resolveValue(ai[1]));
				break;

			case 20680:
				{
					boolean teammate;
					// -1 in ai[0] checks actor ai[1] against the player. -1 in ai[1] checks actor
					// ai[0] against the player. Otherwise actor ai[0] is checked against actor
					// ai[1].
					if (ai[0] == -1)
					{
						Actor other = SpriteRegistry.findById(ai[1]);
						teammate = GameAssets.current.isTeammate(other);
					}
					else
					{
						teammate = ai[1] == -1 ? SpriteRegistry.findById(ai[0]).isTeammate(GameAssets.current)
								: SpriteRegistry.findById(ai[0]).isTeammate(SpriteRegistry.findById(ai[1]));
					}
					i = teammate ? j : 0;
				}
				break;

			case 20681:
				{
					// Same -1 convention as 20680. An actor id with no actor leaves the team
					// unchanged.
					if (ai[0] == -1)
					{
						Actor other = SpriteRegistry.findById(ai[1]);
						if (other != null)
							GameAssets.current.addTeammate(other);
						break;
					}
					if (ai[1] == -1)
					{
						Actor other = SpriteRegistry.findById(ai[0]);
						if (other != null)
							other.addTeammate(GameAssets.current);
						break;
					}
					Actor first = SpriteRegistry.findById(ai[0]);
					Actor second = SpriteRegistry.findById(ai[1]);
					if (first != null && second != null)
						first.addTeammate(second);
				}
				break;

			case 20686:
				i = addHeapObject(new EffectLayer((ai[0] == j ? j : 0) != 0));
				break;

			case 20687:
				{
					EffectLayer layer = (EffectLayer) resolveValue(ai[0]);
					if (null != layer)
					{
						layer.setFrames((com.tordetix.a.resource.Sprite) resolveValue(ai[1]), ai[2], (int[]) resolveValue(ai[3]), ai[4] == 1,
								(com.tordetix.a.resource.Sprite) resolveValue(ai[5]), ai[6], ai[7]);
					}
				}
				break;

			case 20688:
				UiManager.getInstance();
				UiManager.findNode((MovieInstance)this.owner, ai[0]).setListener((EffectLayer) resolveValue(ai[1]));
				break;

			case 20689:
				EffectLayer effectLayer = (EffectLayer) resolveValue(ai[0]);
				if (null != effectLayer)
				{
					effectLayer.setIcon((com.tordetix.a.resource.Sprite) resolveValue(ai[1]), ai[2], ai[3]);
				}
				break;

			case 20690:
				UiManager.getInstance();
				i = addHeapObject(UiManager.findNode((MovieInstance)this.owner, ai[0]).getContent());
				break;

			case 20693:
				{
					Vector vector = (Vector) resolveValue(ai[0]);
					Object element = resolveValue(ai[1]);
					i = -1;
					// Matches by identity (==), not equals, so an equal but distinct object is not
					// found. Returns -1 when absent.
					for (int k = 0; k < vector.size(); k++)
					{
						if (vector.elementAt(k) == element)
						{
							i = k;
							break;
						}
					}
				}
				break;

			case 20694:
				EffectLayer effectLayer2 = (EffectLayer) resolveValue(ai[0]);
				if (null != effectLayer2)
				{
					effectLayer2.setBorder((ai[1]) == 0 ? false : true, ai[2]);
				}
				break;

			case 20701:
				ActorView ui = (ActorView) resolveValue(ai[0]);
				if (ui != null) {
					ui.setFace(ai[1]);
				}
				break;

			case 20706:
				i = (GameAssets.current.getOwner() != null) ? 1 : 0;
				break;

			case 20710:
				i = addHeapObject(((Sprite)resolveValue(ai[0])).getOwner());
				break;

			case 20711:
				i = ((MapScene) GameController.instance.getRootScreen()).effects.createText(ai[0],ai[1],ai[2],ai[3],ai[4],ai[5],ai[6]);
				break;

			case 20712:
				i = ((MapScene) GameController.instance.getRootScreen()).effects.createScroll(ai[0],ai[1],ai[2],ai[3],ai[4],ai[5],ai[6]);
				break;

			case 20713:
				((MapScene) GameController.instance.getRootScreen()).effects.addText(ai[0],(String)resolveValue(ai[1]),ai[2],ai[3]);
				break;

			case 20720:
				((MapScene) GameController.instance.getRootScreen()).effects.addScrollText(ai[0],(String)resolveValue(ai[1]),ai[2],ai[3]);
				break;

			case 20721:
				((Sprite) resolveValue(ai[0])).setOwner((EffectSprite) resolveValue(ai[1]));
				break;

			case 20722:
				i = addHeapObject(EffectSprite.createAttached(((Sprite)resolveValue(ai[0])),ai[2],(String)resolveValue(ai[3]),ai[4],(String)resolveValue(ai[5])));
				break;

			case 20723:
				((MapScene) GameController.instance.getRootScreen()).effects.removeItem(ai[0]);
				break;

			case 20724:
				i = (EffectManager.isScrolling()) ? 1 : 0;
				break;

			case 20731:
				((Sprite) resolveValue(ai[0])).setOwner((EffectSprite) null);
				break;

			case 20732:
				((Actor) resolveValue(ai[0])).setActive((ai[1]) == j ? true : false);
				break;

			case 20734:
				i = ((EffectSprite) resolveValue(ai[0])).offsetX;
				break;

			case 20735:
				i = ((EffectSprite) resolveValue(ai[0])).offsetY;
				break;

			case 20736:
				Vector effectSprites = ((Actor) resolveValue(ai[0])).effects;
				// Copies into a new array, so later adds or removals on the actor's effects Vector
				// do not change what the script holds. The elements themselves are shared.
				Object[] effectSpriteArray = new Object[effectSprites.size()];
				effectSprites.copyInto(effectSpriteArray);
				i = addHeapObject(effectSpriteArray);
				break;

			case 20737:
				i = (((Sprite)resolveValue(ai[0])).transforming) ? j : 0;
				break;

			case 20738:
				UiManager.getInstance();
				Component node = UiManager.findNode((MovieInstance)this.owner, ai[0]);
				if (node != null)
					i = addHeapObject(node.getHolder().data);
				break;

			case 20740:
				ui = (ActorView) resolveValue(ai[0]);
				if (ui != null) {
					ui.setBody(ai[1]);
				}
				break;

			case 20741:
				if (GameAssets.selectTargetAnim != null) {
					GameAssets.selectTargetAnim.setVisible((ai[0]) == j ? true : false);
				}
				break;

			case 20744:
				// the first argument is only looked up
				resolveValue(ai[0]);
				EffectSprite es = EffectSprite.create(ai[2],(String)resolveValue(ai[3]),ai[4],(String)resolveValue(ai[5]));
				i = addHeapObject(es);
				break;

			case 20747:
				{
					// Same as 20497 but reads from GameConfig.tiles.
					AnimatedSprite animation = GameConfig.tiles[ai[0]].createChild();
					animation.play(ai[1],ai[2],ai[3],((AnimationListener)resolveValue(ai[4])),resolveValue(ai[5]),ai[6]);
					animation.scene = ((MovieInstance)this.owner);
					i = addHeapObject(animation);
				}
				break;

			case 20749:
				ListenerRegistry.listeners.remove(new Integer(ai[0]));
				break;

			case 20750:
				AnimatedSprite registered = (AnimatedSprite) ListenerRegistry.listeners.get(new Integer(ai[0]));
				// An id not registered reports 1, the same as a finished animation.
				if (registered != null)
					i = registered.isFinished() ? 1 : 0;
				else
					i = 1;
				break;

			case 20751:
				TargetRenderer targetRenderer = new TargetRenderer();
				i = ScriptInterpreter.addHeapObject(targetRenderer);
				break;

			case 20752:
				targetRenderer = (TargetRenderer)resolveValue(ai[0]);
				targetRenderer.setTarget((Actor)resolveValue(ai[1]));
				break;

			case 20753:
				targetRenderer = (TargetRenderer)resolveValue(ai[0]);
				targetRenderer.draw((GameCanvas)resolveValue(ai[1]));
				break;

			case 20755:
				i = addHeapObject((Object) ((NpcSprite)resolveValue(ai[0])).getLabel2());
				break;

			case 20758:
				i = addHeapObject(Sprite.collectPlayers());
				break;

			case 20759:
				ui = (ActorView) resolveValue(ai[0]);
				if (ui != null) {
					ui.setHair(ai[1]);
				}
				break;

			case 20760:
				{
					Sprite char3d = (Sprite) resolveValue(ai[0]);
					if (char3d != null) {
						char3d.setAlign(ai[1]);
					}
				}
				break;

			case 20761:
				{
					Actor actor3a = (Actor) resolveValue(ai[0]);
					if (actor3a != null) {
						actor3a.setRate(ai[1]);
					}
				}
				break;

			case 20762:
				{
					Actor actor3a = (Actor) resolveValue(ai[0]);
					if (actor3a != null) {
						// Without an actor, i stays 0.
						i = actor3a.getRate();
					}
				}
				break;

			case 20763:
				{
					Actor actor3a = (Actor) resolveValue(ai[0]);
					if (null != actor3a) {
						actor3a.anchorX = (byte) ai[1];
						actor3a.anchorY = (byte) ai[2];
					}
				}
				break;

			case 20764:
				((NpcSprite) resolveValue(ai[0])).label3 = (String) resolveValue(ai[1]);
				break;

			case 20765:
				FloatingText text = FloatingText.create((String)resolveValue(ai[0]),ai[1],ai[2],ai[3],(byte)ai[4]);
				i = addHeapObject(text);
				break;

			case 20766:
				i = (((PlayerSprite) resolveValue(ai[0])).isOnline()) ? 1 : 0;
				break;

			case 20767:
				SpriteRegistry.registerSprite((Actor) resolveValue(ai[0]));
				break;

			case 20768:
				((MapScene)GameController.instance.getRootScreen()).effects.setScrollHeight(ai[0]);
				break;

			case 20769:
				GameAssets.trackNpc((NpcSprite)resolveValue(ai[0]));
				break;

			case 20770:
				i = addHeapObject(GameAssets.getLastCollision());
				break;

			case 20771:
				((DebugSession)resolveValue(ai[0])).setParams((int[])resolveValue(ai[1]));
				break;

			case 20772:
				((ActorView)resolveValue(ai[0])).setWeapon(ai[1]);
				break;

			case 20773:
				// Returns 1 only when a platform manager exists and the mini map is shown;
				// otherwise i stays 0.
				if ((MiniMap) MapLoader.current != null && MiniMap.isShown()) {
					i = 1;
				}
				break;

			case 20774:
				if ((MiniMap) MapLoader.current != null) {
					MiniMap.setShown((ai[0] == 1));
				}
				break;

			case 20775:
				i = (((EffectQueue)resolveValue(ai[0])).isEnabled()) ? 1 : 0;
				break;

			case 20776:
				((EffectQueue)resolveValue(ai[0])).setEnabled((ai[1] == 1));
				break;

			case 20777:
				((AnimatedSprite)resolveValue(ai[0])).stop();
				break;

			case 20784:
				((AnimatedSprite)resolveValue(ai[0])).play(ai[1],ai[2],0,null,null);
				break;

			case 20785:
				Sprite pigsy = (Sprite) resolveValue(ai[0]);
				pigsy.setFrozen((ai[1]) == j ? true : false);
				break;

			case 20786:
				// j is reused here to hold the frame. It is cut to a short, so 70000 becomes 4464.
				// This is the only case that overwrites j, and it breaks right after, so no later
				// read sees the changed value.
				j = ai[1];
				Actor actor3 = (Actor)resolveValue(ai[0]);
				actor3.frame = (short)j;
				break;

			case 20787:
				MusicPlayer.stopAll();
				break;

			case 20788:
				GameThread.lastError = ((String)resolveValue(ai[0]));
				break;

			case 20789:
				MapSync.update(ai[0]);
				MapSync.notifyLoadingFinished();
				break;

			case 20790:
				i = ((Sprite)resolveValue(ai[0])).getId();
				break;

			case 20791:
				EffectSprite.updateAttached((Sprite)resolveValue(ai[0]), ai[1], (String)resolveValue(ai[2]));
				break;

			case 20793:
				// converts a screen position into a map position
				int scrollX = MapView.scrollX;
				int scrollY = MapView.scrollY;
				if(GameView.useGL)
				{
					scrollX += ai[0]/MapView.scale;
					scrollY += ai[1]/MapView.scale;
				}else
				{
					scrollX += ai[0];
					scrollY += ai[1];
				}
				// Packs the map x into the high 16 bits and the map y into the low 16 bits, so
				// x=3, y=5 gives 0x00030005 (196613). y must stay within 0..65535, because a
				// negative y sets the high bits through the OR. An x above 32767 makes the packed
				// result negative.
				i = (scrollX<<16)|scrollY;
				break;
							
			case 20794:
				i = addHeapObject(Sprite.findSpriteAt(ai[0],ai[1]));
				break;
				
			case 20795:
				i = (ResourceCache.canUnload((ai[0] == 1))) ? 1 : 0;
				break;

			case 20796:
				i = (MapScene.enabled) ? 1 : 0;
				break;

			case 20797:
				i = (MathUtil.containsPoint(ai[0], ai[1], ai[2], ai[3], ai[4], ai[5])) ? 1 : 0;
				break;

			case 20803:
				Sprite ng = (Sprite)resolveValue(ai[0]);
				i = ng.getRideId();
				break;

			case 20817:
				((Sprite)resolveValue(ai[0])).setTransForm(ai[1],(ai[2] == 1));
				break;

			case 20818:
				((Sprite)resolveValue(ai[0])).resetPose();
				break;

			case 20819:
				((Sprite)resolveValue(ai[0])).setRide(ai[1]);
				break;

			case 20820:
				((Sprite)resolveValue(ai[0])).clearTrans();
				break;

			case 20821:
				i = (((Sprite)resolveValue(ai[0])).isMoving()) ? 1 : 0;
				break;

			case 20822:
				// Only exactly 1 enables auto play.
				GameAssets.pathDrawerEnabled = ((ai[0] == 1));
				break;

			case 20823:
				i = (GameAssets.pathDrawerEnabled) ? 1 : 0;
				break;
			
			case 20824:
				{
					Sprite char3d = (Sprite)resolveValue(ai[0]);
					char3d.paint((GameCanvas)resolveValue(ai[1]),ai[2],ai[3]);
				}
				break;
			
			case 20825:
				{
					Sprite char3d = (Sprite)resolveValue(ai[0]);
					char3d.update();
				}
				break;
			
			case 20826:
				MapLayer.cachedImage = null;
				break;

			case 20827:
				// Key strings replace UiConfig.keys only when the array is non-null; a null
				// array keeps the old keys. The int array must have at least 24 entries. Indices
				// 6, 10, 11 and 17 to 21 are not read.
				String[] ss = ((String[])resolveValue(ai[0]));
				if (ss != null) {
					UiConfig.keys.clear();
					for (int s_i = 0; s_i < ss.length; s_i++) {
						UiConfig.keys.put(ss[s_i],ss[s_i]);
					}
				}
				int [] ii = (int[])resolveValue(ai[1]);
				UiConfig.startMode = ii[0];
				UiConfig.startParam = ii[1];
				UiConfig.startFlag = ii[2];
				UiConfig.startupOnMap = ii[3];
				UiConfig.startupLastMap = ii[4];
				UiConfig.actionAfterSelect = ii[5];
				UiConfig.playMode = ii[7];
				UiConfig.enterMapId = ii[8];
				UiConfig.enterMapX = ii[9];
				UiConfig.multiEnterMapId = ii[12];
				UiConfig.multiEnterAction = ii[13];
				UiConfig.skipMultiPolling = ii[14];
				UiConfig.mainMenuPosition = ii[15];
				UiConfig.useVirtualKeyboard = ii[16];
				UiConfig.serverMode = ii[22];
				UiConfig.loginMode = ii[23];
				break;

			case 20828:
				GameAssets pd = GameAssets.current;
				pd.clearSelectionNow();
				break;

			case 20829:
				ActorView ui5 = (ActorView) resolveValue(ai[0]);
				i =  (ui5.isLoaded() ? 1 : 0);
				break;

			case 20830:
				Actor actor5 = (Actor) resolveValue(ai[0]);
				if (actor5 != null) {
					if (ai[3] == -1) { ai[3] = actor5.originX; }
					if (ai[4] == -1) { ai[4] = actor5.originY; }
					actor5.moveTo(ai[1], ai[2], ai[5]);
				}
				break;

			case 20831:
				i = MapView.scrollX;
				break;

			case 20832:
				i = MapView.scrollY;
				break;

			case 20833:
				MiniMap.updateViewData();
				break;

			case 20834:
				AnimatedSprite char6a = (AnimatedSprite) resolveValue(ai[0]);
				i = char6a.getFrameCount();
				break;

			case 20835:
				MiniMap.setHints((ai[0] == j));
				break;

			case 20836:
				i = addHeapObject(((Actor)resolveValue(ai[0])).getPath());
				break;

			case 20837:
				UiConfig.offlineMode = (ai[0]) == j ? true : false;
				break;

			case 20838:
				i = addHeapObject((Object) ResourceCache.getEntries());
				break;

			case 20839:
				MapScene.current.setHighlightMode((ai[0] == j));
				break;

			case 20840:
				((MapScene) GameController.instance.getRootScreen()).effects.setTextColor(ai[0]);
				break;

			case 20841:
				((MapScene) GameController.instance.getRootScreen()).effects.setScrollColor(ai[0]);
				break;

			case 20848:
				((TargetRenderer) resolveValue(ai[0])).setActive((ai[1] == j));
				break;

			case 20849:
				GameConfig.setQuality(ai[0]);
				break;

			case 20850:
				i = addHeapObject(GameAssets.current.getTeam());
				break;

			case 20864:
				Sprite ngg = (Sprite)resolveValue(ai[0]);
				int[] ai_data = (int[])resolveValue(ai[1]);
				// Replaces the character's flags with a new MapFlags built from the given int
				// array.
				ngg.mapFlags = new MapFlags(ai_data);
				break;

			case 20865:
				i = addHeapObject(((Sprite)resolveValue(ai[0])).mapFlags);
				break;
				
			case 20866:
				i = addHeapObject(MiniMap.viewData);
				break;

			case 20867:
				MiniMap.viewData = (int[])resolveValue(ai[0]);
				break;

			case 20868:
				System.out.println("FreeMapDataBg...");
				// Each level is checked for null. Only the map layer background is dropped before
				// the collection request.
				if(GameController.instance!=null) {
					if(GameController.instance.getRootScreen()!=null) {
						if(GameController.instance.getRootScreen().layer!=null) {
							if(GameController.instance.getRootScreen().layer.model!=null) {
								GameController.instance.getRootScreen().layer.model.buffer = null;
							}
						}
					}
				}
				System.gc();
				System.out.println("FreeMapDataBg...End");
				break;
				
			case 20869:
				MapView.limitX = ai[0];
				MapView.limitY = ai[1];
				break;
				
			case 20870:
				i = (ResourceCache.isLoaded((String)resolveValue(ai[0]))) ? 1 : 0;
				break;

			case 20880:
				i = addHeapObject(SpriteRegistry.activeSprites);
				break;
				
			case 20881:
				((XYMIDlet)GameController.instance).queueNotice(ai[0],(String)resolveValue(ai[1]));
				break;

			case 20882:
				((XYMIDlet)GameController.instance).noticeActive = (ai[0]) == j ? true : false;
				break;

			case 20883:
				((MapScene)GameController.instance.getRootScreen()).effects.setVisible((ai[0]) == j);
				break;

			case 20884:
				if(GameThread.inputHandler!=null) {
					GameThread.inputHandler.requestStop();
				}
				// Only an existing connection is closed.
				break;

			case 20885:
				UiConfig.channelName = (String)resolveValue(ai[0]);
				break;

			case 20886:
				com.tordetix.cache.ResourceCache.load((String)resolveValue(ai[0]),true);
				break;

			case 20887:
				{
					int nodeId = ai[0];
					UiManager.getInstance();
					UiManager.findNode((MovieInstance)this.owner, nodeId).select(ai[1]);
				}
				break;

			case 20888:
				i = GameThread.inputHandler.enqueue((byte)ai[0],(String)resolveValue(ai[1]),null,(String)resolveValue(ai[2]),ai[3]);
				break;
				
			case 20889:
				Sprite ngx = (Sprite)resolveValue(ai[0]);
				if (ngx != null) {
					ngx.alive = (ai[1] == 1);
				}
				break;

			case 24576:
				GameConfig.setCallback((KeyValueStore)resolveValue(ai[0]));
				break;
				
			case 24577:
				i = addHeapObject(Font.getFont(ai[0],ai[1],ai[2]));
				break;
				
			case 24578:
				UiManager.getInstance();
				node = UiManager.findNode((MovieInstance)this.owner, ai[0]);
				if (node != null)
				{
					ScrollText scrollText = ((ScrollText)node);
					scrollText.setFont(((Font)resolveValue(ai[1])));
					scrollText.updateSize();
				}
				break;

			case 24579:
				UiManager.getInstance();
				node = UiManager.findNode((MovieInstance)this.owner, ai[0]);
				if (node != null)
				{
					// The break sits inside the if. When no node is found, execution falls into
					// 24580, so ai[1] must then hold a graphics handle.
					i = addHeapObject(((ScrollText)node).getFont());
					break;
				}
				// without a label the font of the graphics is returned
			case 24580:
				i = addHeapObject(((GameCanvas)resolveValue(ai[1])).getFont());
				break;

			case 24581:
				GameCanvas zz = ((GameCanvas)resolveValue(ai[0]));
				zz.setFont(((Font)resolveValue(ai[1])));
				break;

			case 24582:
				UiManager.getInstance();
				node = UiManager.findNode((MovieInstance)this.owner, ai[0]);
				if (node != null)
				{
					TextBlock textBlock = (TextBlock)node;
					textBlock.setStyle((Font)resolveValue(ai[1]));
				}
				break;

			case 24583:
				UiManager.getInstance();
				node = UiManager.findNode((MovieInstance)this.owner, ai[0]);
				if (node != null)
				{
					TextBlock block = ((TextBlock)node);
					i = addHeapObject(block.getStyle());
					break;
				}
				// without a block the height of the font argument is returned
			case 24584:
				Font vv = ((Font)resolveValue(ai[0]));
				i = vv.getHeight();
				break;

			case 24585:
				com.tordetix.a.resource.Sprite sprite = (com.tordetix.a.resource.Sprite)resolveValue(ai[0]);
				// A sprite without an image draws nothing.
				if (sprite.decoder != null)
					sprite.decoder.drawFrame(((GameCanvas)resolveValue(ai[1])), ai[2], ai[3], ai[4], ai[5], ai[6]);
				break;

			case 24586:
				i = (GameConfig.isTouchDevice()?j:0);
				break;

			case 24587:
				i = DirectionUtil.getDirection(ai[0], ai[1]);
				break;

			case 24588:
				// Returns 1 for high resolution and -1 otherwise, not 0.
				if(GameConfig.isHighResolution()) {
					i = j;
				}else {
					i = -1;
				}
				break;
			case 24589:
				String modelVersion = GameConfig.getModelVersion();
				// Version text times ten, truncated: "1.5" gives 15. Text that is not a number
				// throws NumberFormatException.
				float version = Float.parseFloat(modelVersion);
				i = (int)(version*10f);
				break;
			case 24590:
				i = (GameView.useGL?1:0);
				break;
			case 24591:
				GameTimer.initialized = true;
				break;
			case 24592:
				if (MapScene.current != null && MapScene.current.layer != null) {
					// The zoom arrives as text and is applied only while the map view and its
					// camera exist. Text that is not a number throws NumberFormatException.
					float zoomLevel = Float.parseFloat((String)resolveValue(ai[0]));
					MapView.setScale(zoomLevel);
				}
				break;	
			case 24594:
				GameConfig.setChannel((String)resolveValue(ai[0]));
				break;
			case 24595:
				if(GameActivity.instance!=null) {
					GameActivity.instance.quit();
				}
				break;
			case 24596:
				// The fixed fallback text is returned when the phone number is null or empty.
				Object objp = "未知";
				if(MacaqueActivity.phoneNumber!=null && !MacaqueActivity.phoneNumber.equals(""))
					objp = MacaqueActivity.phoneNumber;
				i = addHeapObject(objp);
				break;
			case 24597:
				// scales the background sprite so that it covers the whole screen
				boolean canScale = (ai[2] == 1);
				if(canScale) {
					com.tordetix.a.resource.Sprite sBg = (com.tordetix.a.resource.Sprite)resolveValue(ai[0]);
					int srcWidth = sBg.getFrameWidth(ai[1]);
					int srcHeight = sBg.getFrameHeight(ai[1]);
					if (srcWidth != MapView.viewWidth || srcHeight != MapView.viewHeight) {
						com.tordetix.a.resource.Sprite.scale = (float)MapView.viewWidth / (float)srcWidth;
						if (((int)(com.tordetix.a.resource.Sprite.scale * srcHeight)) < MapView.viewHeight) {
							com.tordetix.a.resource.Sprite.scale = (float)MapView.viewHeight / (float)srcHeight;
						}
					}
				}
				break;
			case 24598:
				GameActivity.instance.showMenu();
				break;
			case 24599:
				GameActivity.instance.hideMenu();
				break;
			case 24601:
				GameActivity.instance.loadSound((String)resolveValue(ai[0]));
				break;
			case 24602:
				// The SoundPool stream id, or -1 for a name never loaded, goes back to the script.
				i = GameActivity.instance.playSound((String)resolveValue(ai[0]));
				break;
			case 24603:
				i = addHeapObject(MacaqueActivity.getSoundIds());
				break;
			case 24604:
				MacaqueActivity.unloadSound((String)resolveValue(ai[0]));
				break;
			case 24605:
				// 1 turns debug mode on and any other value turns it off. The script variable and
				// the canvas flag are set together so they agree.
				if (ai[0] == 1)
				{
					ScriptInterpreter2.putObject("varDebugModel", new Integer(1));
					GameThread.debugMode = true;
				}
				else
				{
					ScriptInterpreter2.putObject("varDebugModel", new Integer(0));
					GameThread.debugMode = false;
				}
				break;
			case 24606:
				GameVideo gv2 = (GameVideo)resolveValue(ai[0]);
				i = gv2.getLoadProgress();
				break;
			case 24608:
				DisplayMetrics dm = new DisplayMetrics();
				GameActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Density times 100, truncated: 1.5 gives 150.
				i = (int)(dm.scaledDensity * 100);
				break;
			case 24609:
				XYMIDlet.openStore((String)resolveValue(ai[0]));
				break;
			case 24610:
				i = addHeapObject((Object) XYMIDlet.nameTable.randomName(ai[0]));
				break;
			case 24611:
				XYMIDlet.showPayment();
				break;
			case 24612:
				// The mini map's box: x, y, width, height. The last two read MapLoader.current as
				// a MiniMap.
				int[] nPF = new int[4];
				nPF[0] = MiniMap.getOriginX();
				nPF[1] = MiniMap.getOriginY();
				nPF[2] = ((MiniMap)MapLoader.current).getWidth();
				nPF[3] = ((MiniMap)MapLoader.current).getHeight();
				i = addHeapObject(nPF);
				break;
			case 24615:
				String url = ((String)resolveValue(ai[0]));
				((MacaqueActivity)GameActivity.instance).openUrl(url);
				break;
			}
		return i;
	}
}
