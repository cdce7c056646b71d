/*
 * Serves scripted game logic as library 6 of the script interpreter: each numeric import id maps
 * to a game, map, sprite, effect, UI or device operation. Ids below 20480 go to the inherited
 * interpreter; every other id is handled by one switch in invokeImport. Each case reads plain ints
 * from operands, turns object handles into objects with resolveValue, and returns results to the
 * script either as ints or as handles from addHeapObject. The cases share static state rather than
 * fields of this class: GameAssets.current as the player, the root screen of
 * GameController.instance (often cast to MapScene), MapView scroll and limit values, UiConfig,
 * GameConfig, SpriteRegistry and MiniMap. Many ids only work on a handle that an earlier call
 * created, such as an EffectQueue from 20664 or a TargetRenderer from 20751.
 */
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
import com.tordetix.cache2.ScriptSession;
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

/**
 * Several cases cast the owner passed to the constructor to MovieInstance, so those cases throw
 * ClassCastException when the owner is any other type.
 */
public final class CommandDispatcher extends ScriptInterpreter2
{
	public CommandDispatcher(Object ownerMovie)
	{
		super(ownerMovie);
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
			// The cast assumes activeSprites holds only Actor objects; any other element type
			// throws ClassCastException.
			actor = (Actor)sprites.elementAt(i);
			
			// Only kind 1 is counted. Kinds are compared exactly, so the loop visits every element
			// once and never stops early.
			if (actor.getKind() == 1)
			{
				count++;
			}
		}
		
		return count;
	}
	
	@Override
	public final int getLibraryId()
	{
		return 6;
	}

	/**
	 * Runs library import id with arguments operands and returns one int. Booleans come back as 1
	 * or 0, objects as heap handles from addHeapObject, and 0 for commands that produce nothing or
	 * ids that match no case.
	 */
	@Override
	protected final int invokeImport(short id, int operands[])
	throws IOException
	{
		// The result stays 0 for setter commands and for ids that match no case. j holds 1 and is
		// the truth value used throughout. The form (operands[n] == j ? j : 0) != 0 is true only
		// for exactly 1, so 2 or -1 count as false.
		int result = 0;
		int j = 1;
		// Id 20480 itself is at the boundary and is handled in the switch below, not by the
		// parent.
		if (id < 20480)
			result = super.invokeImport(id, operands);
		else
			switch (id)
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
				// The removed actor comes from the handle in operands[0]; a handle to a non-Actor
				// object throws ClassCastException.
				SpriteRegistry.removeSprite(((Actor) resolveValue(operands[0])));
				break;

			case 20484:
				// operands[0] is narrowed to byte, so values above 127 wrap: 200 becomes -56.
				result = addHeapObject(NpcSprite.create((byte) operands[0], operands[1], operands[2], operands[3]));
				break;

			case 20486:
				// The resource cache, script session, command queue and key state are reset before
				// the root screen is released.
				com.tordetix.cache.ResourceCache.reset();
				ScriptSession.reset();
				CommandQueue.clear();
				KeyState.reset();
				GameController.instance.getRootScreen().release();
				break;

			case 20490:
				GameAssets.current.updateState(GameAssets.current.getAlign(), false, true);
				break;

			case 20491:
				// Only 1 pauses; any other value, including 2, unpauses. 20492 reads the same flag
				// back as 1 or 0.
				MapScene.paused = ((operands[0] == j ? j : 0) != 0);
				break;

			case 20492:
				result = (MapScene.paused ? j : 0);
				break;

			case 20493:
				((AnimatedSprite) resolveValue(operands[0])).setPingPong(((operands[1] == j ? j : 0) != 0));
				break;

			case 20494:
				result = ((((AnimatedSprite) resolveValue(operands[0])).isLoop()) ? j : 0);
				break;

			case 20497:
				{
					result = 0;
					// operands[0] indexes secondaryTiles directly; an index out of range throws
					// ArrayIndexOutOfBoundsException. The new animation gets listener operands[4] and
					// context operands[5], and is owned by the running movie.
					AnimatedSprite animation = GameConfig.secondaryTiles[operands[0]].createChild();
					// The listener and context come from handles in operands[4] and operands[5],
					// while operands[1] to operands[3] and operands[6] are passed as plain ints.
					animation.play(operands[1],operands[2],operands[3],((AnimationListener)resolveValue(operands[4])),resolveValue(operands[5]),operands[6]);
					animation.scene = ((MovieInstance)this.owner);
					result = addHeapObject(animation);
				}
				break;

			case 20498:
				// Each call makes a fresh counter, so two scripts that each call 20498 advance
				// separate sequences through 20499.
				IdCounter counter = new IdCounter();
				result = ScriptInterpreter.addHeapObject(counter);
				break;

			case 20499:
				// The counter's next value goes back as a plain int, not as a heap handle.
				result = ((IdCounter) resolveValue(operands[0])).next();
				break;

			case 20505:
				result = addHeapObject(((Actor)resolveValue(operands[0])).getInfo());
				break;

			case 20506:
				result = addHeapObject(((AnimatedSprite) resolveValue(operands[0])).getData());
				break;

			case 20507:
				// Argument order differs from 20497 and 20747. Here the listener is operands[0],
				// the animation handle operands[1], and the start values operands[2]..operands[4].
				// The owner is set only after start.
				AnimatedSprite tile = ((AnimatedSprite) resolveValue(operands[1]));
				tile.play(operands[2],operands[3],operands[4],((AnimationListener)resolveValue(operands[0])),resolveValue(operands[5]),operands[6]);
				tile.scene = ((MovieInstance)this.owner);
				break;

			case 20509:
				MapScene.enabled = (((operands[0] == j ? j : 0) != 0));
				break;

			case 20520:
				// The mode comes back as a plain int; 20521 sets the kind with operands[1]
				// narrowed to byte.
				result = ((Sprite) resolveValue(operands[0])).getMode();
				break;

			case 20521:
				((Sprite) resolveValue(operands[0])).setKind((byte) operands[1]);
				break;

			case 20565:
				((Actor) resolveValue(operands[0])).frame = operands[1];
				break;

			case 20566:
				result = (((Actor) resolveValue(operands[0])).frame);
				break;

			case 20577:
				// The flag test returns 1 or 0; 20578, 20579 and 20580 set one flag, clear one
				// flag and clear all flags on the same actor.
				result = (ActorStates.hasFlag((Actor) resolveValue(operands[0]), operands[1]) ? j : 0);
				break;

			case 20578:
				ActorStates.setFlag((Actor) resolveValue(operands[0]), operands[1]);
				break;

			case 20579:
				ActorStates.clearFlag((Actor) resolveValue(operands[0]), operands[1]);
				break;

			case 20580:
				ActorStates.clearFlags((Actor) resolveValue(operands[0]));
				break;

			case 20582:
				result = (GameAssets.current.isRiding()) ? j : 0;
				break;

			case 20583:
				GameAssets.current.setMounted((operands[0] == j ? j : 0) != 0);
				break;

			case 20584:
				GameAssets.current.setTitle((String) resolveValue(operands[0]));
				break;

			case 20585:
				GameAssets.current.setLabel((String) resolveValue(operands[0]), (String) resolveValue(operands[1]));
				break;

			case 20586:
				((MapScene)GameController.instance.getRootScreen()).tipPainter.setTip((String)resolveValue(operands[0]));
				break;

			case 20587:
				((MapScene)GameController.instance.getRootScreen()).tipPainter.setTipWithMethod((String)resolveValue(operands[0]),(String)resolveValue(operands[1]));
				break;

			case 20588:
				((MapScene)GameController.instance.getRootScreen()).tipPainter.clear();
				break;

			case 20590:
				((Actor) resolveValue(operands[0])).setVisible((operands[1] == j ? j : 0) != 0);
				break;

			case 20593:
				GameAssets.current.setPathMode((operands[0] == j ? j : 0) != 0);
				break;

			case 20594:
				result = GameAssets.current.getSelectedKind();
				break;

			case 20595:
				result = GameAssets.current.getSelectedIndex();
				break;

			case 20596:
				result = GameAssets.current.getSelectedType();
				break;

			case 20597:
				// Selected-object queries on the player return ints directly, except the name here
				// and the actor in 20598, which become handles.
				result = addHeapObject(GameAssets.current.getSelectedName());
				break;

			case 20598:
				result = addHeapObject(GameAssets.current.getSelectedActor());
				break;

			case 20599:
				result = GameAssets.current.getSelectedSerial();
				break;

			case 20600:
				// Only exactly 1 hides the player; 20601 reads the flag back as 1 or 0.
				GameAssets.current.hidden = ((operands[0] == j ? j : 0) != 0);
				break;

			case 20601:
				result = (GameAssets.current.hidden) ? j : 0;
				break;

			case 20602:
				// With no owner the result is -1, which the script can tell apart from any mode
				// value the owner returns.
				if (GameAssets.current.owner == null)
				{
					result = -1;
				}else
					result = GameAssets.current.owner.getMode();
				break;

			case 20603:
				result = (GameAssets.current.isBusy()) ? j : 0;
				break;

			case 20604:
				// Here -1 means no owner, 1 a busy owner and 0 an idle one.
				if (GameAssets.current.owner == null)
				{
					result = -1;
				}
				else
				{
					result = (GameAssets.current.owner.isBusy()) ? j : 0;
				}
				break;

			case 20605:
				GameAssets.current.locked = ((operands[0] == j ? j : 0) != 0);
				break;

			case 20606:
				result = (GameAssets.current.locked) ? j : 0;
				break;

			case 20607:
				GameAssets.current.setAutoAttack((operands[0] == j ? j : 0) != 0);
				break;

			case 20608:
				GameAssets.current.setNeedsSelect((operands[0] == j ? j : 0) != 0);
				break;

			case 20609:
				GameAssets.current.selectNextTarget();
				break;

			case 20610:
				GameAssets.current.setMode(operands[0]);
				break;

			case 20611:
				// Ten operands are passed to setConfig in order, so operands must hold at least
				// ten entries or the call throws ArrayIndexOutOfBoundsException.
				GameAssets.setConfig(operands[0], operands[1], operands[2], operands[3], operands[4], operands[5],
						operands[6], operands[7], operands[8], operands[9]);
				break;

			case 20612:
				GameAssets.current.selectById(operands[0]);
				break;

			case 20613:
				GameAssets.current.selectFromId(operands[0]);
				break;

			case 20616:
				((NpcSprite) resolveValue(operands[0])).setTaskIds((int[]) resolveValue(operands[1]));
				break;

			case 20617:
				result = addHeapObject(((NpcSprite)resolveValue(operands[0])).getTaskIds());
				break;

			case 20619:
				((NpcSprite) resolveValue(operands[0])).setFixed((operands[1] == j ? j : 0) != 0);
				break;

			case 20622:
				((TargetRenderer) resolveValue(operands[0])).setOffset(operands[1], operands[2]);
				break;

			case 20624:
				((TargetRenderer) resolveValue(operands[0])).setUpdateOnDraw((operands[1] == j ? j : 0) != 0);
				break;

			case 20627:
				result = addHeapObject(((MapScene) GameController.instance.getRootScreen()).describeMap());
				break;

			case 20630:
				{
					// The result is -1 when the root screen has no state; otherwise it is the
					// screen's stateId.
					result = -1;
					MapData mapData = GameController.instance.getRootScreen().getState();
					if (mapData != null)
						result = GameController.instance.getRootScreen().stateId;
				}
				break;

			case 20628:
				result = addHeapObject(((TargetRenderer) resolveValue(operands[0])).getTarget());
				break;

			case 20629:
				{
					MapScene scene = (MapScene) GameController.instance.getRootScreen();
					// A map id different from operands[0] loads map operands[0] >> 4, so 83 loads 5. The same id
					// only moves the player to operands[2], operands[3]. The map id is the scene's state id from
					// before setViewport.
					int mapId = scene.stateId;
					scene.setViewport(operands[0],operands[1],operands[2],operands[3]);
					if (mapId != operands[0])
						GameAssets.loadPackage(operands[0] >> 4, 0);
					else
						GameAssets.current.setOrigin(operands[2], operands[3]);
				}
				break;

			case 20634:
				{
					MapScene scene = (MapScene) GameController.instance.getRootScreen();
					// Same rule as 20629, but a reload goes through loadPackage with operands[4] as the
					// extra argument.
					int mapId = scene.stateId;
					scene.setViewport(operands[0], operands[1], operands[2], operands[3]);

					if (mapId != operands[0])
						GameAssets.loadPackage(operands[0] >> 4, operands[4]);
					else
						GameAssets.current.setOrigin(operands[2], operands[3]);
				}
				break;

			case 20635:
				String character = (String)resolveValue(operands[0]);
				int skin = operands[1];
				int action = operands[2];
				int direction = operands[3];
				byte data [] = (byte[])resolveValue(operands[4]);
				// The raw bytes from the handle in operands[4] are registered under the character
				// name, skin, action and direction.
				GameThread.assetLoader.register(character,skin,action,direction,data);
				break;

			case 20640:
				GameConfig.gameMode = operands[0];
				break;

			case 20641:
				// operands[3] is narrowed to byte before the player sprite is built.
				result = addHeapObject(PlayerSprite.create(operands[0], (String) resolveValue(operands[1]),
						(String) resolveValue(operands[2]), (byte) operands[3]));
				break;

			case 20642:
				result = GameAssets.current.getId();
				break;

			case 20643:
				result = addHeapObject(GameAssets.current.getLabel());
				break;

			case 20644:
				result = GameAssets.current.lastMap;
				break;

			case 20645:
				// Every heap slot from slotCount - 1 down to 0 is set to null before the collector
				// is asked to run, so every handle given out earlier no longer refers to its
				// object in heapValues.
				for (int k = slotCount - 1; k >= 0; k--)
				{
					heapValues[k] = null;
				}
				System.gc();
				break;

			case 20646:
				result = addHeapObject(GameAssets.current);
				break;

			case 20648:
				// Selector in operands[0]: 100, -100 and 1 look up actor operands[1]; 0 is the player; -1 is
				// the current scene; -2 returns 0 with no object. Any other value looks up a role
				// by operands[1].
				switch (operands[0])
				{
				case 100:
				case -100:
				case 1:
					result = addHeapObject(SpriteRegistry.findById(operands[1]));
					break;

				case 0:
					result = addHeapObject(GameAssets.current);
					break;

				case -1:
					result = addHeapObject(GameController.instance.getRootScreen());
					break;

				case -2:
					break;

				default:
					result = addHeapObject(SpriteLookup.findByNpcId(operands[1]));
					break;
				}
				break;

			case 20651:
				Actor fromActor = (Actor) resolveValue(operands[0]);
				Actor toActor = (Actor) resolveValue(operands[1]);
				if (fromActor != null && toActor != null)
					result = Math.abs(MathUtil.distance(fromActor.getCellX(), fromActor.getCellY(), toActor.getCellX(), toActor.getCellY()));
				else
					result = -1;
				break;

			case 20653:
				result = MapScene.enabled ? j : 0;
				break;

			case 20654:
				// The entry is looked up by name; when no entry exists the call does nothing and
				// the result stays 0.
				MovieInstance entry = ResourceCache.findEntry((String) resolveValue(operands[0]));
				if (null != entry)
				{
					entry.setEnabled((operands[1] == j ? j : 0) != 0);
				}
				break;

			case 20655:
				MovieInstance statusEntry = ResourceCache.findEntry((String) resolveValue(operands[0]));
				if (null != statusEntry)
				{
					// The result is 1 or 0 for an existing entry and -1 when no entry matches the
					// name.
					result = statusEntry.getEnabled() ? 1 : 0;
				}
				else
				{
					result = -1;
				}
				break;

			case 20658:
				Actor owner = (Actor) resolveValue(operands[0]);
				// Animations are keyed by Integer(operands[1]). A missing animation reports 1, the same
				// as finished.
				AnimatedSprite ownerAnimation = (AnimatedSprite) owner.animations.get(new Integer(operands[1]));
				if (ownerAnimation != null) {
						result = ownerAnimation.isFinished() ? 1 : 0;
				} else
						result = 1;
				break;

			case 20659:
				((MapScene) GameController.instance.getRootScreen()).labels.addLabel((String) resolveValue(operands[0]),operands[1],operands[2],operands[3],operands[4],operands[5] == j);
				break;

			case 20660:
				SpriteLookup.removeSprite((Actor) resolveValue(operands[0]));
				break;

			case 20661:
				EffectQueue effectQueue = (EffectQueue) resolveValue(operands[0]);
				// The fully qualified name is needed because galvafen.sprite.Sprite is imported
				// under the short name.
				com.tordetix.a.resource.Sprite frameSprite = (com.tordetix.a.resource.Sprite) resolveValue(operands[1]);
				effectQueue.addSprite(frameSprite, operands[2], operands[3], operands[4]);
				break;

			case 20662:
				effectQueue = (EffectQueue) resolveValue(operands[0]);
				com.tordetix.a.resource.Sprite entrySprite = (com.tordetix.a.resource.Sprite) resolveValue(operands[5]);
				// The entry's int values sit in operands[1] to operands[4] and operands[6] to
				// operands[7], with the sprite handle in between at operands[5]; the int from
				// addEntry is returned directly.
				result = effectQueue.addEntry(operands[1], operands[2], operands[3], operands[4], entrySprite, operands[6], operands[7]);
				break;

			case 20663:
				((EffectQueue) resolveValue(operands[0])).updateEntry(operands[1], operands[2], operands[3]);
				break;

			case 20664:
				EffectQueue queue = new EffectQueue();
				result = ScriptInterpreter.addHeapObject(queue);
				break;

			case 20665:
				GameCanvas canvas = (GameCanvas)resolveValue(operands[0]);
				EffectQueue drawnQueue = (EffectQueue) resolveValue(operands[1]);
				drawnQueue.draw(canvas);
				break;

			case 20666:
				effectQueue = (EffectQueue) resolveValue(operands[0]);
				// findTriggered returns its int directly for the position in operands[1] and
				// operands[2].
				result = effectQueue.findTriggered(operands[1], operands[2]);
				break;

			case 20672:
				Actor actor = (Actor) resolveValue(operands[0]);
				String label = (String) resolveValue(operands[1]);
				// setLabel receives operands[2] as its first string and operands[1] as its second,
				// the reverse of the operand order.
				actor.setLabel((String) resolveValue(operands[2]), label);
				break;

			case 20673:
				result = addHeapObject(SpriteRegistry.findById(operands[0]));
				break;

			case 20675:
				SpriteSheet spriteData = (SpriteSheet) resolveValue(operands[0]);
				AnimatedSprite tileSprite = (AnimatedSprite) resolveValue(operands[1]);
				tileSprite.setAnimation(spriteData);
				break;

			case 20677:
				{
					String name = (String) resolveValue(operands[1]);
					String bodyFile = (String) resolveValue(operands[2]);
					// The new player becomes GameAssets.current before its handle is returned, so
					// later player commands in this class act on it.
					result = addHeapObject(GameAssets.current = GameAssets.createPlayer(operands[0], name, bodyFile, (byte) operands[3]));
				}
				break;

			case 20679:
				((Actor) resolveValue(operands[0])).addChild((AnimatedSprite) resolveValue(operands[1]));
				break;

			case 20680:
				{
					boolean teammate;
					// -1 in operands[0] checks actor operands[1] against the player. -1 in
					// operands[1] checks actor operands[0] against the player. Otherwise actor
					// operands[0] is checked against actor operands[1].
					if (operands[0] == -1)
					{
						// Teammate checks use ids from SpriteRegistry, not heap handles, with -1
						// standing for the player.
						Actor other = SpriteRegistry.findById(operands[1]);
						teammate = GameAssets.current.isTeammate(other);
					}
					else
					{
						// With neither id -1, actor operands[0] is asked about actor operands[1].
						teammate = operands[1] == -1 ? SpriteRegistry.findById(operands[0]).isTeammate(GameAssets.current)
								: SpriteRegistry.findById(operands[0]).isTeammate(SpriteRegistry.findById(operands[1]));
					}
					result = teammate ? j : 0;
				}
				break;

			case 20681:
				{
					// Uses the same -1 convention as 20680. The first actor named adds the second
					// as a teammate, and a lookup that finds nothing skips the add without error.
					if (operands[0] == -1)
					{
						Actor other = SpriteRegistry.findById(operands[1]);
						if (other != null)
							GameAssets.current.addTeammate(other);
						break;
					}
					if (operands[1] == -1)
					{
						Actor other = SpriteRegistry.findById(operands[0]);
						if (other != null)
							other.addTeammate(GameAssets.current);
						break;
					}
					Actor first = SpriteRegistry.findById(operands[0]);
					Actor second = SpriteRegistry.findById(operands[1]);
					if (first != null && second != null)
						first.addTeammate(second);
				}
				break;

			case 20686:
				// Only exactly 1 in operands[0] gives true to the new layer.
				result = addHeapObject(new EffectLayer((operands[0] == j ? j : 0) != 0));
				break;

			case 20687:
				{
					EffectLayer layer = (EffectLayer) resolveValue(operands[0]);
					if (null != layer)
					{
						// The two sprite handles sit at operands[1] and operands[5]; the int array
						// handle is operands[3], and operands[4] becomes true only for 1.
						layer.setFrames((com.tordetix.a.resource.Sprite) resolveValue(operands[1]), operands[2], (int[]) resolveValue(operands[3]), operands[4] == 1,
								(com.tordetix.a.resource.Sprite) resolveValue(operands[5]), operands[6], operands[7]);
					}
				}
				break;

			case 20688:
				UiManager.getInstance();
				// The node is found by id in operands[0] within the running movie, and the layer
				// from operands[1] becomes its listener.
				UiManager.findNode((MovieInstance)this.owner, operands[0]).setListener((EffectLayer) resolveValue(operands[1]));
				break;

			case 20689:
				EffectLayer effectLayer = (EffectLayer) resolveValue(operands[0]);
				if (null != effectLayer)
				{
					effectLayer.setIcon((com.tordetix.a.resource.Sprite) resolveValue(operands[1]), operands[2], operands[3]);
				}
				break;

			case 20690:
				UiManager.getInstance();
				result = addHeapObject(UiManager.findNode((MovieInstance)this.owner, operands[0]).getListener());
				break;

			case 20693:
				{
					Vector vector = (Vector) resolveValue(operands[0]);
					Object element = resolveValue(operands[1]);
					result = -1;
					// Matching is by identity (==), not equals, so two equal strings held as
					// different objects give -1. The first match wins when an element appears
					// twice.
					for (int k = 0; k < vector.size(); k++)
					{
						if (vector.elementAt(k) == element)
						{
							result = k;
							break;
						}
					}
				}
				break;

			case 20694:
				EffectLayer backgroundLayer = (EffectLayer) resolveValue(operands[0]);
				if (null != backgroundLayer)
				{
					// Unlike most switches here, any nonzero operands[1] turns the background on,
					// not only 1.
					backgroundLayer.setBackground((operands[1]) == 0 ? false : true, operands[2]);
				}
				break;

			case 20701:
				ActorView view = (ActorView) resolveValue(operands[0]);
				if (view != null) {
					view.setFace(operands[1]);
				}
				break;

			case 20706:
				// 1 when the player has an owner, otherwise 0.
				result = (GameAssets.current.getOwner() != null) ? 1 : 0;
				break;

			case 20710:
				result = addHeapObject(((Sprite)resolveValue(operands[0])).getOwner());
				break;

			case 20711:
				// The int from createText goes back directly, not as a heap handle; 20712 does the
				// same through createScroll.
				result = ((MapScene) GameController.instance.getRootScreen()).effects.createText(operands[0],operands[1],operands[2],operands[3],operands[4],operands[5],operands[6]);
				break;

			case 20712:
				result = ((MapScene) GameController.instance.getRootScreen()).effects.createScroll(operands[0],operands[1],operands[2],operands[3],operands[4],operands[5],operands[6]);
				break;

			case 20713:
				((MapScene) GameController.instance.getRootScreen()).effects.addText(operands[0],(String)resolveValue(operands[1]),operands[2],operands[3]);
				break;

			case 20720:
				((MapScene) GameController.instance.getRootScreen()).effects.addScrollText(operands[0],(String)resolveValue(operands[1]),operands[2],operands[3]);
				break;

			case 20721:
				((Sprite) resolveValue(operands[0])).setOwner((EffectSprite) resolveValue(operands[1]));
				break;

			case 20722:
				// operands[1] is not passed on; the sprite, int and string handles come from
				// operands[0] and operands[2] to operands[5].
				result = addHeapObject(EffectSprite.createAttached(((Sprite)resolveValue(operands[0])),operands[2],(String)resolveValue(operands[3]),operands[4],(String)resolveValue(operands[5])));
				break;

			case 20723:
				((MapScene) GameController.instance.getRootScreen()).effects.removeItem(operands[0]);
				break;

			case 20724:
				result = (EffectManager.isScrolling()) ? 1 : 0;
				break;

			case 20731:
				((Sprite) resolveValue(operands[0])).setOwner(null);
				break;

			case 20732:
				((Actor) resolveValue(operands[0])).setActive((operands[1]) == j ? true : false);
				break;

			case 20734:
				result = ((EffectSprite) resolveValue(operands[0])).offsetX;
				break;

			case 20735:
				result = ((EffectSprite) resolveValue(operands[0])).offsetY;
				break;

			case 20736:
				Vector effectSprites = ((Actor) resolveValue(operands[0])).effects;
				// The actor's effects vector is copied into a new array, so later changes to the
				// vector do not change the returned array, though the elements themselves are
				// shared.
				Object[] effectSpriteArray = new Object[effectSprites.size()];
				effectSprites.copyInto(effectSpriteArray);
				result = addHeapObject(effectSpriteArray);
				break;

			case 20737:
				result = (((Sprite)resolveValue(operands[0])).transforming) ? j : 0;
				break;

			case 20738:
				UiManager.getInstance();
				Component node = UiManager.findNode((MovieInstance)this.owner, operands[0]);
				// When the node is missing the result stays 0.
				if (node != null)
					result = addHeapObject(node.getHolder().data);
				break;

			case 20740:
				view = (ActorView) resolveValue(operands[0]);
				if (view != null) {
					view.setBody(operands[1]);
				}
				break;

			case 20741:
				if (GameAssets.selectTargetAnim != null) {
					// Only exactly 1 shows the target marker; the call does nothing when no marker
					// exists.
					GameAssets.selectTargetAnim.setVisible((operands[0]) == j ? true : false);
				}
				break;

			case 20744:
				// the first argument is only looked up
				resolveValue(operands[0]);
				EffectSprite effectSprite = EffectSprite.create(operands[2],(String)resolveValue(operands[3]),operands[4],(String)resolveValue(operands[5]));
				result = addHeapObject(effectSprite);
				break;

			case 20747:
				{
					// Same as 20497 but reads from GameConfig.tiles.
					AnimatedSprite animation = GameConfig.tiles[operands[0]].createChild();
					animation.play(operands[1],operands[2],operands[3],((AnimationListener)resolveValue(operands[4])),resolveValue(operands[5]),operands[6]);
					animation.scene = ((MovieInstance)this.owner);
					result = addHeapObject(animation);
				}
				break;

			case 20749:
				// ListenerRegistry keys are boxed ints, so the id must be wrapped as Integer to
				// match.
				ListenerRegistry.listeners.remove(new Integer(operands[0]));
				break;

			case 20750:
				AnimatedSprite registered = (AnimatedSprite) ListenerRegistry.listeners.get(new Integer(operands[0]));
				// A missing registered animation reports 1, the same as finished, as in 20658.
				if (registered != null)
					result = registered.isFinished() ? 1 : 0;
				else
					result = 1;
				break;

			case 20751:
				TargetRenderer targetRenderer = new TargetRenderer();
				result = ScriptInterpreter.addHeapObject(targetRenderer);
				break;

			case 20752:
				targetRenderer = (TargetRenderer)resolveValue(operands[0]);
				targetRenderer.setTarget((Actor)resolveValue(operands[1]));
				break;

			case 20753:
				targetRenderer = (TargetRenderer)resolveValue(operands[0]);
				targetRenderer.draw((GameCanvas)resolveValue(operands[1]));
				break;

			case 20755:
				result = addHeapObject(((NpcSprite)resolveValue(operands[0])).getLabel2());
				break;

			case 20758:
				result = addHeapObject(Sprite.collectPlayers());
				break;

			case 20759:
				view = (ActorView) resolveValue(operands[0]);
				if (view != null) {
					view.setHair(operands[1]);
				}
				break;

			case 20760:
				{
					Sprite sprite = (Sprite) resolveValue(operands[0]);
					if (sprite != null) {
						sprite.setAlign(operands[1]);
					}
				}
				break;

			case 20761:
				{
					Actor target = (Actor) resolveValue(operands[0]);
					if (target != null) {
						// The rate is set only on a resolved actor; a null handle is ignored.
						target.setRate(operands[1]);
					}
				}
				break;

			case 20762:
				{
					Actor target = (Actor) resolveValue(operands[0]);
					if (target != null) {
						// Without an actor, result stays 0.
						result = target.getRate();
					}
				}
				break;

			case 20763:
				{
					Actor target = (Actor) resolveValue(operands[0]);
					if (null != target) {
						// Both anchors are narrowed to byte, so 130 would become -126.
						target.anchorX = (byte) operands[1];
						target.anchorY = (byte) operands[2];
					}
				}
				break;

			case 20764:
				((NpcSprite) resolveValue(operands[0])).label3 = (String) resolveValue(operands[1]);
				break;

			case 20765:
				FloatingText text = FloatingText.create((String)resolveValue(operands[0]),operands[1],operands[2],operands[3],(byte)operands[4]);
				result = addHeapObject(text);
				break;

			case 20766:
				// A non-PlayerSprite handle throws ClassCastException.
				result = (((PlayerSprite) resolveValue(operands[0])).isOnline()) ? 1 : 0;
				break;

			case 20767:
				SpriteRegistry.registerSprite((Actor) resolveValue(operands[0]));
				break;

			case 20768:
				((MapScene)GameController.instance.getRootScreen()).effects.setScrollHeight(operands[0]);
				break;

			case 20769:
				GameAssets.trackNpc((NpcSprite)resolveValue(operands[0]));
				break;

			case 20770:
				result = addHeapObject(GameAssets.getLastCollision());
				break;

			case 20771:
				((ScriptSession)resolveValue(operands[0])).setParams((int[])resolveValue(operands[1]));
				break;

			case 20772:
				((ActorView)resolveValue(operands[0])).setWeapon(operands[1]);
				break;

			case 20773:
				// Returns 1 only when a platform manager exists and the mini map is shown;
				// otherwise result stays 0.
				if ((MiniMap) MapLoader.current != null && MiniMap.isShown()) {
					result = 1;
				}
				break;

			case 20774:
				if ((MiniMap) MapLoader.current != null) {
					// Only exactly 1 shows the mini map; any other value hides it.
					MiniMap.setShown((operands[0] == 1));
				}
				break;

			case 20775:
				result = (((EffectQueue)resolveValue(operands[0])).isEnabled()) ? 1 : 0;
				break;

			case 20776:
				((EffectQueue)resolveValue(operands[0])).setEnabled((operands[1] == 1));
				break;

			case 20777:
				((AnimatedSprite)resolveValue(operands[0])).stop();
				break;

			case 20784:
				((AnimatedSprite)resolveValue(operands[0])).play(operands[1],operands[2],0,null,null);
				break;

			case 20785:
				Sprite frozenSprite = (Sprite) resolveValue(operands[0]);
				// Only exactly 1 freezes the sprite.
				frozenSprite.setFrozen((operands[1]) == j ? true : false);
				break;

			case 20786:
				// j is reused here to carry the frame; it is local to this call, so other calls
				// are not affected. The frame is narrowed to short, so 70000 is stored as 4464.
				j = operands[1];
				Actor framedActor = (Actor)resolveValue(operands[0]);
				framedActor.frame = (short)j;
				break;

			case 20787:
				MusicPlayer.stopAll();
				break;

			case 20788:
				GameThread.lastError = ((String)resolveValue(operands[0]));
				break;

			case 20789:
				// The map is updated before loading is reported finished.
				MapSync.update(operands[0]);
				MapSync.notifyLoadingFinished();
				break;

			case 20790:
				result = ((Sprite)resolveValue(operands[0])).getId();
				break;

			case 20791:
				EffectSprite.updateAttached((Sprite)resolveValue(operands[0]), operands[1], (String)resolveValue(operands[2]));
				break;

			case 20793:
				// converts a screen position into a map position
				int scrollX = MapView.scrollX;
				int scrollY = MapView.scrollY;
				// In GL mode the screen offsets are divided by MapView.scale before being added;
				// otherwise they are added as given.
				if(GameView.useGL)
				{
					scrollX += operands[0]/MapView.scale;
					scrollY += operands[1]/MapView.scale;
				}else
				{
					scrollX += operands[0];
					scrollY += operands[1];
				}
				// X goes into the high 16 bits and Y into the low 16. With scroll 100, 50 and
				// offsets 20, 30 outside GL mode, the result is (120 << 16) | 80 = 7864400. Y must
				// stay within 0 to 65535 for X to decode back, since a negative Y sign-extends
				// over the high half.
				result = (scrollX<<16)|scrollY;
				break;
							
			case 20794:
				result = addHeapObject(Sprite.findSpriteAt(operands[0],operands[1]));
				break;
				
			case 20795:
				result = (ResourceCache.canUnload((operands[0] == 1))) ? 1 : 0;
				break;

			case 20796:
				result = (MapScene.enabled) ? 1 : 0;
				break;

			case 20797:
				// The six ints are passed straight to containsPoint, and its answer becomes 1 or
				// 0.
				result = (MathUtil.containsPoint(operands[0], operands[1], operands[2], operands[3], operands[4], operands[5])) ? 1 : 0;
				break;

			case 20803:
				Sprite rider = (Sprite)resolveValue(operands[0]);
				result = rider.getRideId();
				break;

			case 20817:
				((Sprite)resolveValue(operands[0])).setTransForm(operands[1],(operands[2] == 1));
				break;

			case 20818:
				((Sprite)resolveValue(operands[0])).resetPose();
				break;

			case 20819:
				((Sprite)resolveValue(operands[0])).setRide(operands[1]);
				break;

			case 20820:
				((Sprite)resolveValue(operands[0])).clearTrans();
				break;

			case 20821:
				result = (((Sprite)resolveValue(operands[0])).isMoving()) ? 1 : 0;
				break;

			case 20822:
				GameAssets.pathDrawerEnabled = ((operands[0] == 1));
				break;

			case 20823:
				result = (GameAssets.pathDrawerEnabled) ? 1 : 0;
				break;
			
			case 20824:
				{
					Sprite sprite = (Sprite)resolveValue(operands[0]);
					sprite.paint((GameCanvas)resolveValue(operands[1]),operands[2],operands[3]);
				}
				break;
			
			case 20825:
				{
					Sprite sprite = (Sprite)resolveValue(operands[0]);
					sprite.update();
				}
				break;
			
			case 20826:
				// Dropping the cached image leaves the map layer without its stored image.
				MapLayer.cachedImage = null;
				break;

			case 20827:
				// Key strings replace UiConfig.keys only when the array is non-null; a null
				// array keeps the old keys. The int array must have at least 24 entries. Indices
				// 6, 10, 11 and 17 to 21 are not read.
				String[] keyNames = ((String[])resolveValue(operands[0]));
				if (keyNames != null) {
					// Each key name is stored as both key and value, so duplicate names collapse
					// to one entry.
					UiConfig.keys.clear();
					for (int keyIndex = 0; keyIndex < keyNames.length; keyIndex++) {
						UiConfig.keys.put(keyNames[keyIndex],keyNames[keyIndex]);
					}
				}
				int [] settings = (int[])resolveValue(operands[1]);
				UiConfig.startMode = settings[0];
				UiConfig.startParam = settings[1];
				UiConfig.startFlag = settings[2];
				UiConfig.startupOnMap = settings[3];
				UiConfig.startupLastMap = settings[4];
				UiConfig.actionAfterSelect = settings[5];
				UiConfig.playMode = settings[7];
				UiConfig.enterMapId = settings[8];
				UiConfig.enterMapX = settings[9];
				UiConfig.multiEnterMapId = settings[12];
				UiConfig.multiEnterAction = settings[13];
				UiConfig.skipMultiPolling = settings[14];
				UiConfig.mainMenuPosition = settings[15];
				UiConfig.useVirtualKeyboard = settings[16];
				UiConfig.serverMode = settings[22];
				UiConfig.loginMode = settings[23];
				break;

			case 20828:
				GameAssets player = GameAssets.current;
				player.clearSelectionNow();
				break;

			case 20829:
				ActorView loadingView = (ActorView) resolveValue(operands[0]);
				result =  (loadingView.isLoaded() ? 1 : 0);
				break;

			case 20830:
				Actor mover = (Actor) resolveValue(operands[0]);
				if (mover != null) {
					// A -1 in operands[3] or operands[4] is replaced in the operands array by the
					// mover's origin coordinate; moveTo takes operands[1], operands[2] and
					// operands[5].
					if (operands[3] == -1) { operands[3] = mover.originX; }
					if (operands[4] == -1) { operands[4] = mover.originY; }
					mover.moveTo(operands[1], operands[2], operands[5]);
				}
				break;

			case 20831:
				result = MapView.scrollX;
				break;

			case 20832:
				result = MapView.scrollY;
				break;

			case 20833:
				MiniMap.updateViewData();
				break;

			case 20834:
				AnimatedSprite animation = (AnimatedSprite) resolveValue(operands[0]);
				// The frame count is returned as a plain int.
				result = animation.getFrameCount();
				break;

			case 20835:
				MiniMap.setHints((operands[0] == j));
				break;

			case 20836:
				result = addHeapObject(((Actor)resolveValue(operands[0])).getPath());
				break;

			case 20837:
				UiConfig.offlineMode = (operands[0]) == j ? true : false;
				break;

			case 20838:
				result = addHeapObject(ResourceCache.getEntries());
				break;

			case 20839:
				MapScene.current.setHighlightMode((operands[0] == j));
				break;

			case 20840:
				((MapScene) GameController.instance.getRootScreen()).effects.setTextColor(operands[0]);
				break;

			case 20841:
				((MapScene) GameController.instance.getRootScreen()).effects.setScrollColor(operands[0]);
				break;

			case 20848:
				((TargetRenderer) resolveValue(operands[0])).setActive((operands[1] == j));
				break;

			case 20849:
				GameConfig.setQuality(operands[0]);
				break;

			case 20850:
				result = addHeapObject(GameAssets.current.getTeamSize());
				break;

			case 20864:
				Sprite flaggedSprite = (Sprite)resolveValue(operands[0]);
				int[] flagValues = (int[])resolveValue(operands[1]);
				// The flags object is built from the int array handle in operands[1] and replaces
				// any earlier flags on the sprite.
				flaggedSprite.mapFlags = new MapFlags(flagValues);
				break;

			case 20865:
				result = addHeapObject(((Sprite)resolveValue(operands[0])).mapFlags);
				break;
				
			case 20866:
				result = addHeapObject(MiniMap.viewData);
				break;

			case 20867:
				// The script's int array becomes the mini map's view data; 20866 hands back
				// whatever array is there now.
				MiniMap.viewData = (int[])resolveValue(operands[0]);
				break;

			case 20868:
				System.out.println("FreeMapDataBg...");
				// Each link from the controller to the layer model is checked for null, so the
				// buffer is dropped only when the whole chain exists; the collector is asked to
				// run either way.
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
				// The limits are stored as given.
				MapView.limitX = operands[0];
				MapView.limitY = operands[1];
				break;
				
			case 20870:
				result = (ResourceCache.isLoaded((String)resolveValue(operands[0]))) ? 1 : 0;
				break;

			case 20880:
				result = addHeapObject(SpriteRegistry.activeSprites);
				break;
				
			case 20881:
				((XYMIDlet)GameController.instance).queueNotice(operands[0],(String)resolveValue(operands[1]));
				break;

			case 20882:
				((XYMIDlet)GameController.instance).noticeActive = (operands[0]) == j ? true : false;
				break;

			case 20883:
				((MapScene)GameController.instance.getRootScreen()).effects.setVisible((operands[0]) == j);
				break;

			case 20884:
				// Stopping is requested only when an async loader exists.
				if(GameThread.asyncLoader!=null) {
					GameThread.asyncLoader.requestStop();
				}
				break;

			case 20885:
				UiConfig.channelName = (String)resolveValue(operands[0]);
				break;

			case 20886:
				// The resource is loaded by name with true as the second argument.
				com.tordetix.cache.ResourceCache.load((String)resolveValue(operands[0]),true);
				break;

			case 20887:
				{
					int nodeId = operands[0];
					UiManager.getInstance();
					// The node found by id in the running movie selects index operands[1].
					UiManager.findNode((MovieInstance)this.owner, nodeId).select(operands[1]);
				}
				break;

			case 20888:
				// The third argument is always null, and the int from enqueue is returned
				// directly.
				result = GameThread.asyncLoader.enqueue((byte)operands[0],(String)resolveValue(operands[1]),null,(String)resolveValue(operands[2]),operands[3]);
				break;
				
			case 20889:
				Sprite target = (Sprite)resolveValue(operands[0]);
				if (target != null) {
					// Only exactly 1 marks the sprite alive; a null handle is ignored.
					target.alive = (operands[1] == 1);
				}
				break;

			case 24576:
				GameConfig.setCallback((KeyValueStore)resolveValue(operands[0]));
				break;
				
			case 24577:
				// The three ints are passed straight to Font.getFont, and the font goes back as a
				// handle.
				result = addHeapObject(Font.getFont(operands[0],operands[1],operands[2]));
				break;
				
			case 24578:
				UiManager.getInstance();
				node = UiManager.findNode((MovieInstance)this.owner, operands[0]);
				if (node != null)
				{
					ScrollText scrollText = ((ScrollText)node);
					// updateSize runs after the font change so the text's measured size follows
					// the new font.
					scrollText.setFont(((Font)resolveValue(operands[1])));
					scrollText.updateSize();
				}
				break;

			case 24579:
				UiManager.getInstance();
				node = UiManager.findNode((MovieInstance)this.owner, operands[0]);
				if (node != null)
				{
					// The break sits inside the if. When no node is found, execution falls into
					// 24580, so operands[1] must then hold a graphics handle.
					result = addHeapObject(((ScrollText)node).getFont());
					break;
				}
				// without a label the font of the graphics is returned
			case 24580:
				result = addHeapObject(((GameCanvas)resolveValue(operands[1])).getFont());
				break;

			case 24581:
				// The font from operands[1] is set on the canvas from operands[0].
				GameCanvas graphics = ((GameCanvas)resolveValue(operands[0]));
				graphics.setFont(((Font)resolveValue(operands[1])));
				break;

			case 24582:
				UiManager.getInstance();
				node = UiManager.findNode((MovieInstance)this.owner, operands[0]);
				if (node != null)
				{
					// A node that is not a TextBlock throws ClassCastException.
					TextBlock textBlock = (TextBlock)node;
					textBlock.setStyle((Font)resolveValue(operands[1]));
				}
				break;

			case 24583:
				UiManager.getInstance();
				node = UiManager.findNode((MovieInstance)this.owner, operands[0]);
				if (node != null)
				{
					TextBlock block = ((TextBlock)node);
					result = addHeapObject(block.getStyle());
					break;
				}
				// without a block the height of the font argument is returned
			case 24584:
				Font font = ((Font)resolveValue(operands[0]));
				result = font.getHeight();
				break;

			case 24585:
				com.tordetix.a.resource.Sprite sprite = (com.tordetix.a.resource.Sprite)resolveValue(operands[0]);
				// Without a decoder nothing is drawn and no error is raised.
				if (sprite.decoder != null)
					sprite.decoder.drawFrame(((GameCanvas)resolveValue(operands[1])), operands[2], operands[3], operands[4], operands[5], operands[6]);
				break;

			case 24586:
				result = (GameConfig.isTouchDevice()?j:0);
				break;

			case 24587:
				// The direction from the two ints is returned directly.
				result = DirectionUtil.getDirection(operands[0], operands[1]);
				break;

			case 24588:
				// 1 means high resolution and -1 means not, so 0 is never returned here.
				if(GameConfig.isHighResolution()) {
					result = j;
				}else {
					result = -1;
				}
				break;
			case 24589:
				String modelVersion = GameConfig.getModelVersion();
				// The model version string must parse as a float or NumberFormatException is
				// thrown. It is scaled by 10 and truncated, so "2.5" gives 25 and "2.56" gives 25.
				float version = Float.parseFloat(modelVersion);
				result = (int)(version*10f);
				break;
			case 24590:
				result = (GameView.useGL?1:0);
				break;
			case 24591:
				GameTimer.initialized = true;
				break;
			case 24592:
				if (MapScene.current != null && MapScene.current.layer != null) {
					// The zoom level arrives as a string handle and is parsed to float; nothing
					// changes unless a current scene with a layer exists.
					float zoomLevel = Float.parseFloat((String)resolveValue(operands[0]));
					MapView.setScale(zoomLevel);
				}
				break;	
			case 24594:
				GameConfig.setChannel((String)resolveValue(operands[0]));
				break;
			case 24595:
				if(GameActivity.instance!=null) {
					GameActivity.instance.quit();
				}
				break;
			case 24596:
				// The phone number is used only when it is non-null and non-empty; otherwise a
				// fixed string is returned.
				Object phone = "未知";
				if(MacaqueActivity.phoneNumber!=null && !MacaqueActivity.phoneNumber.equals(""))
					phone = MacaqueActivity.phoneNumber;
				result = addHeapObject(phone);
				break;
			case 24597:
				// scales the background sprite so that it covers the whole screen
				boolean canScale = (operands[2] == 1);
				if(canScale) {
					com.tordetix.a.resource.Sprite background = (com.tordetix.a.resource.Sprite)resolveValue(operands[0]);
					int srcWidth = background.getFrameWidth(operands[1]);
					int srcHeight = background.getFrameHeight(operands[1]);
					// When the frame already matches the view, the shared scale is left as it was.
					// With a view of 800 by 480 and a frame of 400 by 100, width gives 2.0, but
					// 2.0 * 100 = 200 is below 480, so height gives 4.8.
					if (srcWidth != MapView.viewWidth || srcHeight != MapView.viewHeight) {
						// Sprite.scale is static, so the new value applies to every later draw
						// that reads it, not only to this background.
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
				GameActivity.instance.loadSound((String)resolveValue(operands[0]));
				break;
			case 24602:
				// The SoundPool stream id, or -1 for a name never loaded, goes back to the script.
				result = GameActivity.instance.playSound((String)resolveValue(operands[0]));
				break;
			case 24603:
				result = addHeapObject(MacaqueActivity.getSoundIds());
				break;
			case 24604:
				MacaqueActivity.unloadSound((String)resolveValue(operands[0]));
				break;
			case 24605:
				if (operands[0] == 1)
				{
					// The debug flag is stored both as the script object varDebugModel and in
					// GameThread.debugMode; only exactly 1 turns it on.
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
				GameVideo video = (GameVideo)resolveValue(operands[0]);
				// The video's load progress is returned as a plain int.
				result = video.getLoadProgress();
				break;
			case 24608:
				DisplayMetrics dm = new DisplayMetrics();
				GameActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Scaled density is multiplied by 100 and truncated, so 1.5 gives 150 and 2.625
				// gives 262.
				result = (int)(dm.scaledDensity * 100);
				break;
			case 24609:
				XYMIDlet.openStore((String)resolveValue(operands[0]));
				break;
			case 24610:
				// The random name for operands[0] goes back as a heap handle.
				result = addHeapObject(XYMIDlet.nameTable.randomName(operands[0]));
				break;
			case 24611:
				XYMIDlet.showPayment();
				break;
			case 24612:
				// The mini map's box: x, y, width, height. The last two read MapLoader.current as
				// a MiniMap.
				int[] box = new int[4];
				box[0] = MiniMap.getOriginX();
				box[1] = MiniMap.getOriginY();
				box[2] = ((MiniMap)MapLoader.current).getWidth();
				box[3] = ((MiniMap)MapLoader.current).getHeight();
				result = addHeapObject(box);
				break;
			case 24615:
				String url = ((String)resolveValue(operands[0]));
				((MacaqueActivity)GameActivity.instance).openUrl(url);
				break;
			}
		// Every case falls through to this single return, so ints, flags and handles all leave
		// through one value.
		return result;
	}
}
