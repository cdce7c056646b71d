package galvafen.midlet;

import android.util.DisplayMetrics;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.activity.galvafen.MacaqueActivity;
import com.tordetix.droid.video.GameVideo;
import com.tordetix.gui.widget.Actor;
import com.tordetix.engine.actor.ActorStates;
import com.tordetix.engine.actor.ActorView;
import com.tordetix.engine.actor.AnimationRegistry;
import com.tordetix.engine.anim.Animation;
import com.tordetix.engine.anim.AnimationCache;
import com.tordetix.cache.AnimationListener;
import com.tordetix.engine.core.BaseMIDlet;
import javax.game.ui.GameCanvas;
import com.tordetix.engine.graphics.Sprite;
import com.tordetix.engine.graphics.SpriteData;
import com.tordetix.map.MapInfo;
import com.tordetix.script.MovieInstance;
import com.tordetix.engine.script.ResourceCache;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.ui.TextBlock;
import com.tordetix.engine.ui.TextLabel;
import com.tordetix.engine.ui.UIManager;
import com.tordetix.engine.ui.UINode;
import com.tordetix.engine.util.CacheHandle;
import com.tordetix.engine.util.DisplayConfig;
import galvafen.map.MapSync;
import com.tordetix.util.MathUtil;
import com.tordetix.engine.util.ObjectPool;
import com.tordetix.engine.view.Camera;
import com.tordetix.engine.view.PlatformManager;
import com.tordetix.engine.world.ActorManager;
import com.tordetix.engine.world.GameLoader;
import com.tordetix.engine.world.TaskQueue;
import com.tordetix.engine.world.ViewPort;

import java.io.IOException;
import java.util.Vector;

import javax.game.ui.v;
import javax.game.ui.z;

import galvafen.effect.EffectLayer;
import galvafen.effect.EffectQueue;
import galvafen.effect2.EffectManager;
import galvafen.game.GameConfig;
import galvafen.effect2.MapLayer;
import galvafen.effect2.MapScene;
import galvafen.map.MapReloader;
import galvafen.minimap.MapFlags;
import galvafen.minimap.MiniMap;
import galvafen.path.DirectionUtil;
import galvafen.sprite.EffectSprite;
import galvafen.sprite.FloatingText;
import galvafen.sprite.GameAssets;
import galvafen.role.GameCharacter;
import galvafen.role.GameRole;
import galvafen.sprite.PlayerSprite;
import galvafen.role.RoleManager;
import galvafen.sprite.TargetRenderer;

public final class CommandDispatcher extends ScriptInterpreter2
{
	public CommandDispatcher(Object diet)
	{
		super(diet);
	}

	/**
	 * Counts actors in ActorManager.actors whose type is 1. An empty list gives 0.
	 */
	public static int saveState()
	{
		int count = 0;
		Vector movies = ActorManager.actors;
		int len = movies.size();
		Actor actor = null;
		
		for (int i = 0; i < len; i++)
		{
			actor = (Actor)movies.elementAt(i);
			
			if (actor.getType() == 1)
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
	 * objects as heap handles from addObject, and 0 for commands that produce nothing or ids that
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
				if (Camera.target != null)
				{
					// nothing to do
				}
				break;

			case 20480:
				ActorManager.removeActor(((Actor) getObject(ai[0])));
				break;

			case 20484:
				i = addObject(GameRole.create((byte) ai[0], ai[1], ai[2], ai[3]));
				break;

			case 20486:
				// Clears the resource cache, viewport, task queue and pool, then releases the
				// current scene.
				ResourceCache.load(null, 0);
				ViewPort.reset();
				TaskQueue.clear();
				ObjectPool.reset();
				BaseMIDlet.instance.getScene().release();
				break;

			case 20490:
				GameAssets.current.teleport(GameAssets.current.getPosition(), false, true);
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
				((Animation) getObject(ai[0])).setLoop(((ai[1] == j ? j : 0) != 0));
				break;

			case 20494:
				i = ((((Animation) getObject(ai[0])).isLoop()) ? j : 0);
				break;

			case 20497:
				{
					i = 0;
					// ai[0] indexes secondaryTiles directly; an index out of range throws
					// ArrayIndexOutOfBoundsException. The new animation gets listener ai[4] and
					// context ai[5], and is owned by the running movie.
					Animation sprites = GameLoader.secondaryTiles[ai[0]].create();
					sprites.start(ai[1],ai[2],ai[3],((AnimationListener)getObject(ai[4])),getObject(ai[5]),ai[6]);
					sprites.owner = ((MovieInstance)movie);
					i = addObject(sprites);
				}
				break;

			case 20498:
				CacheHandle obj = new CacheHandle();
				i = ScriptInterpreter.addHeapObject(obj);
				break;

			case 20499:
				i = ((CacheHandle) getObject(ai[0])).getValue();
				break;

			case 20505:
				i = addObject(((Actor)getObject(ai[0])).getInfo());
				break;

			case 20506:
				i = addObject(((Animation) getObject(ai[0])).getData());
				break;

			case 20507:
				// Argument order differs from 20497 and 20747. Here the listener is ai[0], the
				// animation handle ai[1], and the start values ai[2]..ai[4]. The owner is set only
				// after start.
				Animation tile = ((Animation) getObject(ai[1]));
				tile.start(ai[2],ai[3],ai[4],((AnimationListener)getObject(ai[0])),getObject(ai[5]),ai[6]);
				tile.owner = ((MovieInstance)movie);
				break;

			case 20509:
				MapScene.enabled = (((ai[0] == j ? j : 0) != 0));
				break;

			case 20520:
				i = ((GameCharacter) getObject(ai[0])).getState();
				break;

			case 20521:
				((GameCharacter) getObject(ai[0])).setState((byte) ai[1]);
				break;

			case 20565:
				((Actor) getObject(ai[0])).frame = ai[1];
				break;

			case 20566:
				i = (((Actor) getObject(ai[0])).frame);
				break;

			case 20577:
				i = (ActorStates.hasFlag((Actor) getObject(ai[0]), ai[1]) ? j : 0);
				break;

			case 20578:
				ActorStates.setFlag((Actor) getObject(ai[0]), ai[1]);
				break;

			case 20579:
				ActorStates.clearFlag((Actor) getObject(ai[0]), ai[1]);
				break;

			case 20580:
				ActorStates.clearFlags((Actor) getObject(ai[0]));
				break;

			case 20582:
				i = (GameAssets.current.isMounted()) ? j : 0;
				break;

			case 20583:
				GameAssets.current.setMounted((ai[0] == j ? j : 0) != 0);
				break;

			case 20584:
				GameAssets.current.setTitle((String) getObject(ai[0]));
				break;

			case 20585:
				GameAssets.current.setNames((String) getObject(ai[0]), (String) getObject(ai[1]));
				break;

			case 20586:
				((MapScene)BaseMIDlet.instance.getScene()).messages.show((String)getObject(ai[0]));
				break;

			case 20587:
				((MapScene)BaseMIDlet.instance.getScene()).messages.showWithTitle((String)getObject(ai[0]),(String)getObject(ai[1]));
				break;

			case 20588:
				((MapScene)BaseMIDlet.instance.getScene()).messages.clear();
				break;

			case 20590:
				((Actor) getObject(ai[0])).setVisible((ai[1] == j ? j : 0) != 0);
				break;

			case 20593:
				GameAssets.current.setFollowing((ai[0] == j ? j : 0) != 0);
				break;

			case 20594:
				i = GameAssets.current.getHp();
				break;

			case 20595:
				i = GameAssets.current.getMp();
				break;

			case 20596:
				i = GameAssets.current.getMaxHp();
				break;

			case 20597:
				i = addObject((Object) GameAssets.current.getTitleText());
				break;

			case 20598:
				i = addObject(GameAssets.current.getEquipment());
				break;

			case 20599:
				i = GameAssets.current.getMaxMp();
				break;

			case 20600:
				GameAssets.current.setHidden((ai[0] == j ? j : 0) != 0);
				break;

			case 20601:
				i = (GameAssets.current.isHidden()) ? j : 0;
				break;

			case 20602:
				if (GameAssets.current.partner == null)
				{
					// -1 marks the absence of a partner, apart from any state value.
					i = -1;
				}else
					i = GameAssets.current.partner.getState();
				break;

			case 20603:
				i = (GameAssets.current.busy) ? j : 0;
				break;

			case 20604:
				if (GameAssets.current.partner == null)
				{
					// -1 for no partner, otherwise 1 or 0 for the partner's busy flag.
					i = -1;
				}
				else
				{
					i = (GameAssets.current.partner.busy) ? j : 0;
				}
				break;

			case 20605:
				GameAssets.current.setLocked((ai[0] == j ? j : 0) != 0);
				break;

			case 20606:
				i = (GameAssets.current.isLocked()) ? j : 0;
				break;

			case 20607:
				GameAssets.current.setAutoAttack((ai[0] == j ? j : 0) != 0);
				break;

			case 20608:
				GameAssets.current.setAutoPick((ai[0] == j ? j : 0) != 0);
				break;

			case 20609:
				GameAssets.current.refresh();
				break;

			case 20610:
				GameAssets.current.setMode(ai[0]);
				break;

			case 20611:
				GameAssets.configure(ai[0], ai[1], ai[2], ai[3], ai[4], ai[5],
						ai[6], ai[7], ai[8], ai[9]);
				break;

			case 20612:
				GameAssets.current.setCamp(ai[0]);
				break;

			case 20613:
				GameAssets.current.setJob(ai[0]);
				break;

			case 20616:
				((GameRole) getObject(ai[0])).setAttributes((int[]) getObject(ai[1]));
				break;

			case 20617:
				i = addObject(((GameRole)getObject(ai[0])).getAttributes());
				break;

			case 20619:
				((GameRole) getObject(ai[0])).setFlying((ai[1] == j ? j : 0) != 0);
				break;

			case 20622:
				((TargetRenderer) getObject(ai[0])).setOffset(ai[1], ai[2]);
				break;

			case 20624:
				((TargetRenderer) getObject(ai[0])).setShowing((ai[1] == j ? j : 0) != 0);
				break;

			case 20627:
				i = addObject((Object) ((MapScene) BaseMIDlet.instance.getScene()).getMapName());
				break;

			case 20630:
				{
					i = -1;
					// -1 when the scene holds no map.
					MapInfo mapData = BaseMIDlet.instance.getScene().getMap();
					if (mapData != null)
						i = mapData.id;
				}
				break;

			case 20628:
				i = addObject(((TargetRenderer) getObject(ai[0])).getActor());
				break;

			case 20629:
				{
					MapScene scene = (MapScene) BaseMIDlet.instance.getScene();
					// If setMap leaves the scene with no map, nothing further happens. A map id
					// different from ai[0] loads map ai[0] >> 4, so 83 loads 5. The same id only
					// moves the player to ai[2], ai[3].
					scene.setMap(ai[0],ai[1],ai[2],ai[3]);
					if (scene.getMap() == null)
						break;
					if (scene.getMap().id != ai[0])
						GameAssets.loadMap(ai[0] >> 4);
					else
						GameAssets.current.setLocation(ai[2], ai[3]);
				}
				break;

			case 20634:
				{
					MapScene scene = (MapScene) BaseMIDlet.instance.getScene();
					// Same rule as 20629, but a reload goes through loadMapAt with ai[4] as the
					// extra argument.
					scene.setMap(ai[0], ai[1], ai[2], ai[3]);
					if (scene.getMap() == null)
						break;

					if (scene.getMap().id != ai[0])
						GameAssets.loadMapAt(ai[0] >> 4, ai[4]);
					else
						GameAssets.current.setLocation(ai[2], ai[3]);
				}
				break;

			case 20635:
				String character = (String)getObject(ai[0]);
				int skin = ai[1];
				int action = ai[2];
				int direction = ai[3];
				byte ai2 [] = (byte[])getObject(ai[4]);
				GameCanvas.avatarLoader.register(character,skin,action,direction,ai2);
				break;

			case 20640:
				GameLoader.loadMode = ai[0];
				break;

			case 20641:
				i = addObject(PlayerSprite.create(ai[0], (String) getObject(ai[1]),
						(String) getObject(ai[2]), (byte) ai[3]));
				break;

			case 20642:
				i = GameAssets.current.getId();
				break;

			case 20643:
				i = addObject((Object) GameAssets.current.getName());
				break;

			case 20644:
				i = GameAssets.current.mapIndex;
				break;

			case 20645:
				// Clears every heap slot from the top down, which makes every object handle the
				// scripts still hold unusable. It then asks for a collection.
				for (int k = heapSize - 1; k >= 0; k--)
				{
					heap[k] = null;
				}
				System.gc();
				break;

			case 20646:
				i = addObject(GameAssets.current);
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
					i = addObject(ActorManager.getActor(ai[1]));
					break;

				case 0:
					i = addObject(GameAssets.current);
					break;

				case -1:
					i = addObject(BaseMIDlet.instance.getScene());
					break;

				case -2:
					break;

				default:
					i = addObject(RoleManager.findRole(ai[1]));
					break;
				}
				break;

			case 20651:
				Actor iactor1 = (Actor) getObject(ai[0]);
				Actor iactor2 = (Actor) getObject(ai[0]);
				if (iactor1 != null && iactor2 != null)
					i = Math.abs(MathUtil.distance(iactor1.getCellX(), iactor1.getCellY(), iactor2.getCellX(), iactor2.getCellY()));
				else
					i = -1;
				break;

			case 20653:
				i = MapScene.enabled ? j : 0;
				break;

			case 20654:
				MovieInstance entry = ResourceCache.findEntry((String) getObject(ai[0]));
				if (null != entry)
				{
					entry.setEnabled((ai[1] == j ? j : 0) != 0);
				}
				break;

			case 20655:
				MovieInstance entry1 = ResourceCache.findEntry((String) getObject(ai[0]));
				if (null != entry1)
				{
					// Returns 1 or 0 for a known entry, and -1 when no entry has that name.
					i = entry1.isEnabled() ? 1 : 0;
				}
				else
				{
					i = -1;
				}
				break;

			case 20658:
				Actor owner = (Actor) getObject(ai[0]);
				// Animations are keyed by Integer(ai[1]). A missing animation reports 1, the same
				// as finished.
				Animation ownerAnimation = (Animation) owner.animations.get(new Integer(ai[1]));
				if (ownerAnimation != null) {
						i = ownerAnimation.isFinished() ? 1 : 0;
				} else
						i = 1;
				break;

			case 20659:
				((MapScene) BaseMIDlet.instance.getScene()).notices.show((String) getObject(ai[0]),ai[1],ai[2],ai[3],ai[4],ai[5] == j);
				break;

			case 20660:
				RoleManager.stopMoving((Actor) getObject(ai[0]));
				break;

			case 20661:
				EffectQueue effectQueue = (EffectQueue) getObject(ai[0]);
				Sprite a_sprite = (Sprite) getObject(ai[1]);
				effectQueue.add(a_sprite, ai[2], ai[3], ai[4]);
				break;

			case 20662:
				effectQueue = (EffectQueue) getObject(ai[0]);
				Sprite a_sprite2 = (Sprite) getObject(ai[5]);
				i = effectQueue.insert(ai[1], ai[2], ai[3], ai[4], a_sprite2, ai[6], ai[7]);
				break;

			case 20663:
				((EffectQueue) getObject(ai[0])).setOrigin(ai[1], ai[2], ai[3]);
				break;

			case 20664:
				EffectQueue queue = new EffectQueue();
				i = ScriptInterpreter.addHeapObject(queue);
				break;

			case 20665:
				z canvas = (z)getObject(ai[0]);
				EffectQueue effectQueue1 = (EffectQueue) getObject(ai[1]);
				effectQueue1.paint(canvas);
				break;

			case 20666:
				effectQueue = (EffectQueue) getObject(ai[0]);
				i = effectQueue.indexAt(ai[1], ai[2]);
				break;

			case 20672:
				Actor actor = (Actor) getObject(ai[0]);
				String label = (String) getObject(ai[1]);
				actor.setLabel((String) getObject(ai[2]), label);
				break;

			case 20673:
				i = addObject(ActorManager.getActor(ai[0]));
				break;

			case 20675:
				SpriteData spriteData = (SpriteData) getObject(ai[0]);
				Animation tileSprite = (Animation) getObject(ai[1]);
				tileSprite.setData(spriteData);
				break;

			case 20677:
				{
					String name = (String) getObject(ai[1]);
					String title = (String) getObject(ai[2]);
					// GameAssets.current is replaced before the handle is returned, so every later
					// player command acts on the new object.
					i = addObject(GameAssets.current = GameAssets.create(ai[0], name, title, (byte) ai[3]));
				}
				break;

			case 20679:
				((Actor) getObject(ai[0])).addAnimation((Animation) getObject(ai[1]));
				break;

			case 20680:
				{
					boolean teammate;
					// -1 in ai[0] checks actor ai[1] against the player. -1 in ai[1] checks actor
					// ai[0] against the player. Otherwise actor ai[0] is checked against actor
					// ai[1].
					if (ai[0] == -1)
					{
						Actor other = ActorManager.getActor(ai[1]);
						teammate = GameAssets.current.isTeammate(other);
					}
					else
					{
						teammate = ai[1] == -1 ? ActorManager.getActor(ai[0]).isTeammate(GameAssets.current)
								: ActorManager.getActor(ai[0]).isTeammate(ActorManager.getActor(ai[1]));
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
						Actor other = ActorManager.getActor(ai[1]);
						if (other != null)
							GameAssets.current.addTeammate(other);
						break;
					}
					if (ai[1] == -1)
					{
						Actor other = ActorManager.getActor(ai[0]);
						if (other != null)
							other.addTeammate(GameAssets.current);
						break;
					}
					Actor first = ActorManager.getActor(ai[0]);
					Actor second = ActorManager.getActor(ai[1]);
					if (first != null && second != null)
						first.addTeammate(second);
				}
				break;

			case 20686:
				i = addObject(new EffectLayer((ai[0] == j ? j : 0) != 0));
				break;

			case 20687:
				{
					EffectLayer layer = (EffectLayer) getObject(ai[0]);
					if (null != layer)
					{
						layer.setup((Sprite) getObject(ai[1]), ai[2], (int[]) getObject(ai[3]), ai[4] == 1,
								(Sprite) getObject(ai[5]), ai[6], ai[7]);
					}
				}
				break;

			case 20688:
				UIManager.getInstance();
				UIManager.findNode((MovieInstance)movie, ai[0]).setEffectLayer((EffectLayer) getObject(ai[1]));
				break;

			case 20689:
				EffectLayer effectLayer = (EffectLayer) getObject(ai[0]);
				if (null != effectLayer)
				{
					effectLayer.setSprite((Sprite) getObject(ai[1]), ai[2], ai[3]);
				}
				break;

			case 20690:
				UIManager.getInstance();
				i = addObject(UIManager.findNode((MovieInstance)movie, ai[0]).getContent());
				break;

			case 20693:
				{
					Vector vector = (Vector) getObject(ai[0]);
					Object element = getObject(ai[1]);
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
				EffectLayer effectLayer2 = (EffectLayer) getObject(ai[0]);
				if (null != effectLayer2)
				{
					effectLayer2.setVisible((ai[1]) == 0 ? false : true, ai[2]);
				}
				break;

			case 20701:
				ActorView ui = (ActorView) getObject(ai[0]);
				if (ui != null) {
					ui.setFace(ai[1]);
				}
				break;

			case 20706:
				i = (GameAssets.current.getMount() != null) ? 1 : 0;
				break;

			case 20710:
				i = addObject(((GameCharacter)getObject(ai[0])).getMount());
				break;

			case 20711:
				i = ((MapScene) BaseMIDlet.instance.getScene()).missions.add(ai[0],ai[1],ai[2],ai[3],ai[4],ai[5],ai[6]);
				break;

			case 20712:
				i = ((MapScene) BaseMIDlet.instance.getScene()).missions.update(ai[0],ai[1],ai[2],ai[3],ai[4],ai[5],ai[6]);
				break;

			case 20713:
				((MapScene) BaseMIDlet.instance.getScene()).missions.setText(ai[0],(String)getObject(ai[1]),ai[2],ai[3]);
				break;

			case 20720:
				((MapScene) BaseMIDlet.instance.getScene()).missions.appendText(ai[0],(String)getObject(ai[1]),ai[2],ai[3]);
				break;

			case 20721:
				((GameCharacter) getObject(ai[0])).attachEffect((EffectSprite) getObject(ai[1]));
				break;

			case 20722:
				i = addObject(EffectSprite.createAttached(((GameCharacter)getObject(ai[0])),ai[2],(String)getObject(ai[3]),ai[4],(String)getObject(ai[5])));
				break;

			case 20723:
				((MapScene) BaseMIDlet.instance.getScene()).missions.remove(ai[0]);
				break;

			case 20724:
				i = (EffectManager.isBusy()) ? 1 : 0;
				break;

			case 20731:
				((GameCharacter) getObject(ai[0])).attachEffect((EffectSprite) null);
				break;

			case 20732:
				((Actor) getObject(ai[0])).setActive((ai[1]) == j ? true : false);
				break;

			case 20734:
				i = ((EffectSprite) getObject(ai[0])).offsetX;
				break;

			case 20735:
				i = ((EffectSprite) getObject(ai[0])).offsetY;
				break;

			case 20736:
				Vector effectSprites = ((Actor) getObject(ai[0])).effects;
				// Copies into a new array, so later adds or removals on the actor's effects Vector
				// do not change what the script holds. The elements themselves are shared.
				Object[] effectSpriteArray = new Object[effectSprites.size()];
				effectSprites.copyInto(effectSpriteArray);
				i = addObject(effectSpriteArray);
				break;

			case 20737:
				i = (((GameCharacter)getObject(ai[0])).selected) ? j : 0;
				break;

			case 20738:
				UIManager.getInstance();
				UINode node = UIManager.findNode((MovieInstance)movie, ai[0]);
				if (node != null)
					i = addObject(node.getHolder().data);
				break;

			case 20740:
				ui = (ActorView) getObject(ai[0]);
				if (ui != null) {
					ui.setBody(ai[1]);
				}
				break;

			case 20741:
				if (GameAssets.panel != null) {
					GameAssets.panel.setShown((ai[0]) == j ? true : false);
				}
				break;

			case 20744:
				// the first argument is only looked up
				getObject(ai[0]);
				EffectSprite es = EffectSprite.create(ai[2],(String)getObject(ai[3]),ai[4],(String)getObject(ai[5]));
				i = addObject(es);
				break;

			case 20747:
				{
					// Same as 20497 but reads from GameLoader.tiles.
					Animation animation = GameLoader.tiles[ai[0]].create();
					animation.start(ai[1],ai[2],ai[3],((AnimationListener)getObject(ai[4])),getObject(ai[5]),ai[6]);
					animation.owner = ((MovieInstance)movie);
					i = addObject(animation);
				}
				break;

			case 20749:
				AnimationRegistry.active.remove(new Integer(ai[0]));
				break;

			case 20750:
				Animation registered = (Animation) AnimationRegistry.active.get(new Integer(ai[0]));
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
				targetRenderer = (TargetRenderer)getObject(ai[0]);
				targetRenderer.setActor((Actor)getObject(ai[1]));
				break;

			case 20753:
				targetRenderer = (TargetRenderer)getObject(ai[0]);
				targetRenderer.paint((z)getObject(ai[1]));
				break;

			case 20755:
				i = addObject((Object) ((GameRole)getObject(ai[0])).getLabel());
				break;

			case 20758:
				i = addObject(GameCharacter.getLeader());
				break;

			case 20759:
				ui = (ActorView) getObject(ai[0]);
				if (ui != null) {
					ui.setHair(ai[1]);
				}
				break;

			case 20760:
				{
					GameCharacter char3d = (GameCharacter) getObject(ai[0]);
					if (char3d != null) {
						char3d.direction = ai[1];
					}
				}
				break;

			case 20761:
				{
					Actor actor3a = (Actor) getObject(ai[0]);
					if (actor3a != null) {
						actor3a.setSpeed(ai[1]);
					}
				}
				break;

			case 20762:
				{
					Actor actor3a = (Actor) getObject(ai[0]);
					if (actor3a != null) {
						// Without an actor, i stays 0.
						i = actor3a.getSpeed();
					}
				}
				break;

			case 20763:
				{
					Actor actor3a = (Actor) getObject(ai[0]);
					if (null != actor3a) {
						actor3a.anchorX = (byte) ai[1];
						actor3a.anchorY = (byte) ai[2];
					}
				}
				break;

			case 20764:
				((GameRole) getObject(ai[0])).caption = (String) getObject(ai[1]);
				break;

			case 20765:
				FloatingText text = FloatingText.create((String)getObject(ai[0]),ai[1],ai[2],ai[3],(byte)ai[4]);
				i = addObject(text);
				break;

			case 20766:
				i = (((PlayerSprite) getObject(ai[0])).isOnline()) ? 1 : 0;
				break;

			case 20767:
				ActorManager.addActor((Actor) getObject(ai[0]));
				break;

			case 20768:
				((MapScene)BaseMIDlet.instance.getScene()).missions.select(ai[0]);
				break;

			case 20769:
				GameAssets.setTarget((GameRole)getObject(ai[0]));
				break;

			case 20770:
				i = addObject(GameAssets.getTarget());
				break;

			case 20771:
				((ViewPort)getObject(ai[0])).setParams((int[])getObject(ai[1]));
				break;

			case 20772:
				((ActorView)getObject(ai[0])).setWeapon(ai[1]);
				break;

			case 20773:
				// Returns 1 only when a platform manager exists and the mini map is shown;
				// otherwise i stays 0.
				if ((MiniMap) PlatformManager.current != null && MiniMap.isShown()) {
					i = 1;
				}
				break;

			case 20774:
				if ((MiniMap) PlatformManager.current != null) {
					MiniMap.setShown((ai[0] == 1));
				}
				break;

			case 20775:
				i = (((EffectQueue)getObject(ai[0])).isPlaying()) ? 1 : 0;
				break;

			case 20776:
				((EffectQueue)getObject(ai[0])).setPlaying((ai[1] == 1));
				break;

			case 20777:
				((Animation)getObject(ai[0])).stop();
				break;

			case 20784:
				((Animation)getObject(ai[0])).play(ai[1],ai[2],0,null,null);
				break;

			case 20785:
				GameCharacter pigsy = (GameCharacter) getObject(ai[0]);
				pigsy.setFrozen((ai[1]) == j ? true : false);
				break;

			case 20786:
				// j is reused here to hold the frame. It is cut to a short, so 70000 becomes 4464.
				// This is the only case that overwrites j, and it breaks right after, so no later
				// read sees the changed value.
				j = ai[1];
				Actor actor3 = (Actor)getObject(ai[0]);
				actor3.frame = (short)j;
				break;

			case 20787:
				BaseMIDlet.instance.getScene().stopAllSounds();
				break;

			case 20788:
				GameCanvas.extraData = ((String)getObject(ai[0]));
				break;

			case 20789:
				MapSync.update(ai[0]);
				MapReloader.reload();
				break;

			case 20790:
				i = ((GameCharacter)getObject(ai[0])).teamId;
				break;

			case 20791:
				EffectSprite.updateAttached((GameCharacter)getObject(ai[0]), ai[1], (String)getObject(ai[2]));
				break;

			case 20793:
				// converts a screen position into a map position
				int scrollX = Camera.x;
				int scrollY = Camera.y;
				if(javax.a.b.h.v)
				{
					scrollX += ai[0]/Camera.zoom;
					scrollY += ai[1]/Camera.zoom;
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
				i = addObject(GameCharacter.findAt(ai[0],ai[1]));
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
				GameCharacter ng = (GameCharacter)getObject(ai[0]);
				i = ng.getCamp();
				break;

			case 20817:
				((GameCharacter)getObject(ai[0])).setOption(ai[1],(ai[2] == 1));
				break;

			case 20818:
				((GameCharacter)getObject(ai[0])).resetPose();
				break;

			case 20819:
				((GameCharacter)getObject(ai[0])).setAction(ai[1]);
				break;

			case 20820:
				((GameCharacter)getObject(ai[0])).stopAction();
				break;

			case 20821:
				i = (((GameCharacter)getObject(ai[0])).isMoving()) ? 1 : 0;
				break;

			case 20822:
				// Only exactly 1 enables auto play.
				GameAssets.autoPlay = ((ai[0] == 1));
				break;

			case 20823:
				i = (GameAssets.autoPlay) ? 1 : 0;
				break;
			
			case 20824:
				{
					GameCharacter char3d = (GameCharacter)getObject(ai[0]);
					char3d.paint((z)getObject(ai[1]),ai[2],ai[3]);
				}
				break;
			
			case 20825:
				{
					GameCharacter char3d = (GameCharacter)getObject(ai[0]);
					char3d.update();
				}
				break;
			
			case 20826:
				MapLayer.cachedTiles = null;
				break;

			case 20827:
				// Key strings replace GameConfig.keys only when the array is non-null; a null
				// array keeps the old keys. The int array must have at least 24 entries. Indices
				// 6, 10, 11 and 17 to 21 are not read.
				String[] ss = ((String[])getObject(ai[0]));
				if (ss != null) {
					GameConfig.keys.clear();
					for (int s_i = 0; s_i < ss.length; s_i++) {
						GameConfig.keys.put(ss[s_i],ss[s_i]);
					}
				}
				int [] ii = (int[])getObject(ai[1]);
				GameConfig.startMode = ii[0];
				GameConfig.startParam = ii[1];
				GameConfig.startFlag = ii[2];
				GameConfig.startupOnMap = ii[3];
				GameConfig.startupLastMap = ii[4];
				GameConfig.actionAfterSelect = ii[5];
				GameConfig.playMode = ii[7];
				GameConfig.enterMapId = ii[8];
				GameConfig.enterMapX = ii[9];
				GameConfig.multiEnterMapId = ii[12];
				GameConfig.multiEnterAction = ii[13];
				GameConfig.skipMultiPolling = ii[14];
				GameConfig.mainMenuPosition = ii[15];
				GameConfig.useVirtualKeyboard = ii[16];
				GameConfig.serverMode = ii[22];
				GameConfig.loginMode = ii[23];
				break;

			case 20828:
				GameAssets pd = GameAssets.current;
				pd.saveData();
				break;

			case 20829:
				ActorView ui5 = (ActorView) getObject(ai[0]);
				i =  (ui5.isLoaded() ? 1 : 0);
				break;

			case 20830:
				Actor actor5 = (Actor) getObject(ai[0]);
				if (actor5 != null) {
					if (ai[3] == -1) { ai[3] = actor5.x; }
					if (ai[4] == -1) { ai[4] = actor5.y; }
					actor5.moveTo(ai[1], ai[2], ai[5]);
				}
				break;

			case 20831:
				i = Camera.x;
				break;

			case 20832:
				i = Camera.y;
				break;

			case 20833:
				MiniMap.refresh();
				break;

			case 20834:
				Animation char6a = (Animation) getObject(ai[0]);
				i = char6a.getFrameCount();
				break;

			case 20835:
				MiniMap.setEnabled((ai[0] == j));
				break;

			case 20836:
				i = addObject(((Actor)getObject(ai[0])).getPath());
				break;

			case 20837:
				GameConfig.offlineMode = (ai[0]) == j ? true : false;
				break;

			case 20838:
				i = addObject((Object) ResourceCache.listEntries());
				break;

			case 20839:
				MapScene.view.setFocused((ai[0] == j));
				break;

			case 20840:
				((MapScene) BaseMIDlet.instance.getScene()).missions.show(ai[0]);
				break;

			case 20841:
				((MapScene) BaseMIDlet.instance.getScene()).missions.hide(ai[0]);
				break;

			case 20848:
				((TargetRenderer) getObject(ai[0])).setEnabled((ai[1] == j));
				break;

			case 20849:
				GameLoader.setQuality(ai[0]);
				break;

			case 20850:
				i = addObject(GameAssets.current.getTeam());
				break;

			case 20864:
				GameCharacter ngg = (GameCharacter)getObject(ai[0]);
				int[] ai_data = (int[])getObject(ai[1]);
				// Replaces the character's flags with a new MapFlags built from the given int
				// array.
				ngg.flags = new MapFlags(ai_data);
				break;

			case 20865:
				i = addObject(((GameCharacter)getObject(ai[0])).flags);
				break;
				
			case 20866:
				i = addObject(MiniMap.markers);
				break;

			case 20867:
				MiniMap.markers = (int[])getObject(ai[0]);
				break;

			case 20868:
				System.out.println("FreeMapDataBg...");
				// Each level is checked for null. Only the map layer background is dropped before
				// the collection request.
				if(BaseMIDlet.instance!=null) {
					if(BaseMIDlet.instance.getScene()!=null) {
						if(BaseMIDlet.instance.getScene().mapView!=null) {
							if(BaseMIDlet.instance.getScene().mapView.layer!=null) {
								BaseMIDlet.instance.getScene().mapView.layer.background = null;
							}
						}
					}
				}
				System.gc();
				System.out.println("FreeMapDataBg...End");
				break;
				
			case 20869:
				Camera.limitX = ai[0];
				Camera.limitY = ai[1];
				break;
				
			case 20870:
				i = (ResourceCache.isLoaded((String)getObject(ai[0]))) ? 1 : 0;
				break;

			case 20880:
				i = addObject(ActorManager.actors);
				break;
				
			case 20881:
				((XYMIDlet)BaseMIDlet.instance).setProperty(ai[0],(String)getObject(ai[1]));
				break;

			case 20882:
				((XYMIDlet)BaseMIDlet.instance).muted = (ai[0]) == j ? true : false;
				break;

			case 20883:
				((MapScene)BaseMIDlet.instance.getScene()).missions.setVisible((ai[0]) == j);
				break;

			case 20884:
				if(GameCanvas.connection!=null) {
					GameCanvas.connection.close();
				}
				// Only an existing connection is closed.
				break;

			case 20885:
				GameConfig.channelName = (String)getObject(ai[0]);
				break;

			case 20886:
				AnimationCache.load((String)getObject(ai[0]),true);
				break;

			case 20887:
				{
					int nodeId = ai[0];
					UIManager.getInstance();
					UIManager.findNode((MovieInstance)movie, nodeId).select(ai[1]);
				}
				break;

			case 20888:
				i = GameCanvas.connection.request((byte)ai[0],(String)getObject(ai[1]),null,(String)getObject(ai[2]),ai[3]);
				break;
				
			case 20889:
				GameCharacter ngx = (GameCharacter)getObject(ai[0]);
				if (ngx != null) {
					ngx.highlighted = (ai[1] == 1);
				}
				break;

			case 24576:
				GameLoader.applyConfig((DisplayConfig)getObject(ai[0]));
				break;
				
			case 24577:
				i = addObject(v.a(ai[0],ai[1],ai[2]));
				break;
				
			case 24578:
				UIManager.getInstance();
				node = UIManager.findNode((MovieInstance)movie, ai[0]);
				if (node != null)
				{
					TextLabel scrollText = ((TextLabel)node);
					scrollText.setFont(((v)getObject(ai[1])));
					scrollText.refresh();
				}
				break;

			case 24579:
				UIManager.getInstance();
				node = UIManager.findNode((MovieInstance)movie, ai[0]);
				if (node != null)
				{
					// The break sits inside the if. When no node is found, execution falls into
					// 24580, so ai[1] must then hold a graphics handle.
					i = addObject(((TextLabel)node).getFont());
					break;
				}
				// without a label the font of the graphics is returned
			case 24580:
				i = addObject(((z)getObject(ai[1])).m());
				break;

			case 24581:
				z zz = ((z)getObject(ai[0]));
				zz.a(((v)getObject(ai[1])));
				break;

			case 24582:
				UIManager.getInstance();
				node = UIManager.findNode((MovieInstance)movie, ai[0]);
				if (node != null)
				{
					TextBlock textBlock = (TextBlock)node;
					textBlock.setFont((v)getObject(ai[1]));
				}
				break;

			case 24583:
				UIManager.getInstance();
				node = UIManager.findNode((MovieInstance)movie, ai[0]);
				if (node != null)
				{
					TextBlock block = ((TextBlock)node);
					i = addObject(block.getFont());
					break;
				}
				// without a block the height of the font argument is returned
			case 24584:
				v vv = ((v)getObject(ai[0]));
				i = vv.d();
				break;

			case 24585:
				Sprite sprite = (Sprite)getObject(ai[0]);
				// A sprite without an image draws nothing.
				if (sprite.image != null)
					sprite.image.draw(((z)getObject(ai[1])), ai[2], ai[3], ai[4], ai[5], ai[6]);
				break;

			case 24586:
				i = (GameLoader.isTouchDevice()?j:0);
				break;

			case 24587:
				i = DirectionUtil.getDirection(ai[0], ai[1]);
				break;

			case 24588:
				// Returns 1 for high resolution and -1 otherwise, not 0.
				if(GameLoader.highRes) {
					i = j;
				}else {
					i = -1;
				}
				break;
			case 24589:
				String modelVersion = GameLoader.getModelVersion();
				// Version text times ten, truncated: "1.5" gives 15. Text that is not a number
				// throws NumberFormatException.
				float version = Float.parseFloat(modelVersion);
				i = (int)(version*10f);
				break;
			case 24590:
				i = (javax.a.b.h.v?1:0);
				break;
			case 24591:
				GameLoader.exitCode = 1;
				break;
			case 24592:
				if (MapScene.view != null && MapScene.view.camera != null) {
					// The zoom arrives as text and is applied only while the map view and its
					// camera exist. Text that is not a number throws NumberFormatException.
					float zoomLevel = Float.parseFloat((String)getObject(ai[0]));
					Camera.setZoom(zoomLevel);
				}
				break;	
			case 24594:
				GameLoader.setChannel((String)getObject(ai[0]));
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
				i = addObject(objp);
				break;
			case 24597:
				// scales the background sprite so that it covers the whole screen
				boolean canScale = (ai[2] == 1);
				if(canScale) {
					Sprite sBg = (Sprite)getObject(ai[0]);
					int srcWidth = sBg.getFrameWidth(ai[1]);
					int srcHeight = sBg.getFrameHeight(ai[1]);
					if (srcWidth != GameCanvas.getScreenWidth() || srcHeight != GameCanvas.getScreenHeight()) {
						Sprite.scale = (float)GameCanvas.getScreenWidth() / (float)srcWidth;
						if (((int)(Sprite.scale * srcHeight)) < GameCanvas.getScreenHeight()) {
							Sprite.scale = (float)GameCanvas.getScreenHeight() / (float)srcHeight;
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
				GameActivity.instance.playLoopSound((String)getObject(ai[0]));
				break;
			case 24602:
				GameActivity.instance.stopLoopSound((String)getObject(ai[0]));
				break;
			case 24603:
				i = addObject(MacaqueActivity.getSoundIds());
				break;
			case 24604:
				MacaqueActivity.unloadSound((String)getObject(ai[0]));
				break;
			case 24605:
				// 1 turns debug mode on and any other value turns it off. The script variable and
				// the canvas flag are set together so they agree.
				if (ai[0] == 1)
				{
					ScriptInterpreter2.putObject("varDebugModel", new Integer(1));
					GameCanvas.debugMode = true;
				}
				else
				{
					ScriptInterpreter2.putObject("varDebugModel", new Integer(0));
					GameCanvas.debugMode = false;
				}
				break;
			case 24606:
				GameVideo gv2 = (GameVideo)getObject(ai[0]);
				i = gv2.getLoadProgress();
				break;
			case 24608:
				DisplayMetrics dm = new DisplayMetrics();
				GameActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Density times 100, truncated: 1.5 gives 150.
				i = (int)(dm.scaledDensity * 100);
				break;
			case 24609:
				XYMIDlet.openStore((String)getObject(ai[0]));
				break;
			case 24610:
				i = addObject((Object) XYMIDlet.settings.getValue(ai[0]));
				break;
			case 24611:
				XYMIDlet.showPayment();
				break;
			case 24612:
				// Order is platform type, platform version, channel id, sub-channel id. The last
				// two read PlatformManager.current as a MiniMap.
				int[] nPF = new int[4];
				nPF[0] = MiniMap.getPlatformType();
				nPF[1] = MiniMap.getPlatformVersion();
				nPF[2] = ((MiniMap)PlatformManager.current).getChannelId();
				nPF[3] = ((MiniMap)PlatformManager.current).getSubChannelId();
				i = addObject(nPF);
				break;
			case 24615:
				String url = ((String)getObject(ai[0]));
				((MacaqueActivity)GameActivity.instance).openUrl(url);
				break;
			}
		return i;
	}
}
