/*
 * The game controller that ties the map scene, networking and drawing together. onStart picks
 * fonts, loads the asset index and init resources, then creates the MapScene root screen. Each
 * update pings the server at most every 15 seconds, dispatches messages, advances the scene, tiles
 * and listeners, and catches any exception. draw renders the map layer, shows queued notices one
 * at a time, flushes the player's draw queue and dispatches listeners; drawOverlay adds debug
 * text. handleEvent stores resources sent in packets 101 and 610, and the factory methods supply
 * the map view, loader, mover and script wrapper.
 */
package galvafen.midlet;

import com.tordetix.droid.GameActivity;
import com.tordetix.cache2.BaseScreen;
import com.tordetix.cache2.GameConfig;
import com.tordetix.cache2.GameTimer;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.map.level.MapData;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.map.DrawQueue;
import com.tordetix.map.MapLoader;
import com.tordetix.map.MapView;
import com.tordetix.net.MessageQueue;
import com.tordetix.net.NetTask;
import com.tordetix.net.Packet;
import com.tordetix.script.ResourceCache;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.util.TextPainter;
import com.tordetix.gui.widget.Actor;
import com.tordetix.gui.widget.ListenerRegistry;
import com.tordetix.gui.widget.Mover;

import java.io.IOException;
import java.util.Vector;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

import galvafen.path.NameTable;
import galvafen.sprite.GameAssets;
import galvafen.sprite.Walker;
import galvafen.minimap.MiniMap;
import galvafen.effect2.MapLayer;
import galvafen.effect2.MapScene;
import galvafen.effect2.UiConfig;

public class XYMIDlet extends GameController {

   /**
    * This is null until createNameTable runs and null again after releaseNameTable.
    */
   public static NameTable nameTable = null;
   protected MapScene gameScreen;
   public long lastPingTime;
   Notice currentNotice;
   /**
    * A value of 0 means no notice is showing; otherwise it holds the millisecond time the current
    * notice started.
    */
   long noticeStartTime;
   /**
    * A notice is drawn only while this is true.
    */
   boolean noticeActive;
   public int[] slots = new int[11];
   public Vector notices = new Vector();


   public static void createNameTable(String path) {
      nameTable = new NameTable(path);
   }

   public static void releaseNameTable() {
      nameTable = null;
   }

   // Stand-in for the platform's app store: this port has no store, so nothing opens and nothing
   // is bought.
   public static void openStore(String id) {
   }

   // Stand-in for the platform's payment dialog: this port has no billing, so every payment stays
   // unpaid.
   public static void showPayment() {
   }

   @Override
   public final MapView createMapView(MapData data) {
      return new MapLayer(data);
   }

   @Override
   public final ScriptInterpreter2 wrap(Object iterator) {
      return new CommandDispatcher(iterator);
   }

   @Override
   public final void onStart() {
      // In low resolution, every large-font field is pointed at the small font, so all text sized
      // by the large font uses the small one, including EffectManager's row arithmetic.
      if(!GameConfig.isHighResolution()) {
         TextPainter.largeFont = TextPainter.smallFont;
         TextPainter.largeFontHeight = TextPainter.smallFontHeight;
         TextPainter.largeBaseHeight = TextPainter.smallBaseHeight;
         TextPainter.largeCjkWidth = TextPainter.smallCjkWidth;
      }

      // The tile size doubles only for non-GL rendering at doubled scale.
      if(!GameView.useGL && GameConfig.doubleScale) {
         UiConfig.tileSize *= 2;
      }

      // The asset index and the gameInit resource load before the root scene is created.
      GameThread.assetLoader.loadIndex();
      ResourceCache.loadWithExtra("gameInit", null);
      this.gameScreen = new MapScene();
   }

   /**
    * Notices are shown first in, first out; draw compares duration against elapsed milliseconds.
    */
   public final void queueNotice(int duration, String text) {
      this.notices.addElement(new Notice(this, duration, text));
   }

   @Override
   public final void handleEvent(Packet p) {
      switch(p.type) {
      // The packet carries one named resource with an int value and its bytes; done marks the
      // packet as handled.
      case 101:
         String name = p.readString();
         int value = p.readInt();
         byte[] data = p.readByteArray();
         GameThread.assetLoader.saveResource(name, value, data);
         p.done = true;
         break;
      case 610:
         short count = p.readShort();

         // In each entry, an empty tileId replaces a map resource and any other tileId replaces a
         // sprite. An IOException is printed and the loop goes on, so the remaining entries are
         // still saved.
         for(int index = 0; index < count; ++index) {
            int mapId = p.readInt();
            String tileId = p.readString();
            int version = p.readInt();
            byte[] mapData = p.readByteArray();
            if(tileId.equals("")) {
               GameController.instance.getRootScreen().tileMap.replaceResource(new Integer(mapId), mapData);
            } else {
               try {
                  GameController.instance.getRootScreen().tileMap.replaceSprite(new Integer(mapId), tileId, mapData);
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }

            // The underscore prefix applies only to the saved file name, after the replacement
            // above has used the plain tileId.
            if(tileId.endsWith("pip")) {
               tileId = "_" + tileId;
            }

            // The file name is the map id in hex followed by the tileId; for example, map 255 with
            // an empty tileId is saved as "ff".
            GameThread.assetLoader.saveFile(Integer.toHexString(mapId) + tileId, mapData, version);
         }

         p.done = true;
      default:
      }
   }

   @Override
   public final void draw(GameCanvas canvas) {
      BaseScreen screen = GameController.instance.getRootScreen();
      if(screen != null && screen.layer != null) {
         screen.layer.draw(canvas, MapView.scrollX, MapView.scrollY);
      }

      // While a notice is showing and ResourceCache.canUnload(true) holds, it expires once more
      // than duration milliseconds have passed since it started. If that check fails, neither
      // branch runs, but the start time still stands.
      if(this.noticeStartTime != 0L && ResourceCache.canUnload(true)) {
         if(System.currentTimeMillis() - this.noticeStartTime > this.currentNotice.duration) {
            this.noticeStartTime = 0L;
         } else if(!MapScene.enabled && this.noticeActive) {
            String text = this.currentNotice.text;
            // The text is centred horizontally at y 50; for example, a 100-pixel text on a
            // 240-pixel screen starts at x 70.
            TextPainter.drawOutlinedText(canvas, text, (GameActivity.screenWidth - TextPainter.largeFont.stringWidth(this.currentNotice.text)) / 2, 50, 16711680, 0, 0);
         }
      } else if(this.noticeStartTime == 0L && this.notices.size() > 0) {
         // The next notice is taken only when none is showing, and it can first be drawn on the
         // following frame.
         this.currentNotice = (Notice)this.notices.elementAt(0);
         this.notices.removeElementAt(0);
         this.noticeStartTime = System.currentTimeMillis();
      }

      // The clip is reset to the whole map view so that clipping left from earlier drawing does
      // not cut off the draw queue or the listeners.
      canvas.setClip(0, 0, MapView.viewWidth, MapView.viewHeight);
      ResourceCache.reprioritize();
      if(MapScene.enabled) {
         DrawQueue.flush(canvas, GameController.instance.getPlayer().getDrawList());
      }

      ListenerRegistry.dispatch(canvas);
   }

   @Override
   public final void update() {
      try {
         long now = System.currentTimeMillis();
         // lastPingTime starts at 0, so the first ping goes out on the first update that has a
         // player and a connection; after that, one is sent every 15000 ms.
         if(GameAssets.current != null && NetTask.connection != null && now > this.lastPingTime + 15000L) {
            Packet ping = new Packet(102);
            ping.writeInt(GameTimer.getCurrentTime());
            NetTask.send(ping);
            this.lastPingTime = now;
         }

         // Queued messages are dispatched before the scene is advanced.
         MessageQueue.dispatchAll();
         MapScene scene = (MapScene)GameController.instance.getRootScreen();
         // The scene is updated and the view re-centred only while MapScene is not enabled; while
         // it is enabled, the scene is refreshed instead.
         if(scene != null && !MapScene.enabled) {
            scene.update();
            MapView.centerView();
         }

         if(scene != null && MapScene.enabled) {
            scene.refresh();
         }

         if(scene != null && scene.layer != null) {
            scene.layer.refresh();
         }

         int i;
         if(GameConfig.tiles != null) {
            for(i = 0; i < GameConfig.tiles.length; ++i) {
               GameConfig.tiles[i].advance();
            }
         }

         // Null slots in the secondary tile array are skipped.
         if(GameConfig.secondaryTiles != null) {
            for(i = 0; i < GameConfig.secondaryTiles.length; ++i) {
               if(GameConfig.secondaryTiles[i] != null) {
                  GameConfig.secondaryTiles[i].advance();
               }
            }
         }

         ListenerRegistry.tick();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public final void drawOverlay(GameCanvas canvas) {
      try {
         int start = 0;
         if(GameThread.debugMode) {
            canvas.setClip(0, 0, MapView.viewWidth, MapView.viewHeight);
            if(GameThread.lastError != null) {
               // The row count rounds up; for example, a 35-character error gives 3 rows covering
               // 0-16, 16-32 and 32-35.
               int rows = GameThread.lastError.length() / 16;
               if(GameThread.lastError.length() % 16 != 0) {
                  ++rows;
               }

               // the error text is shown in chunks of 16 characters, one per line
               for(int row = 0; row < rows; ++row) {
                  int end = start + 16;
                  if(end >= GameThread.lastError.length()) {
                     end = GameThread.lastError.length();
                  }

                  String s = GameThread.lastError.substring(start, end);
                  // Each error row is drawn with a fixed 240 by 320 clip, one font height below
                  // the previous row.
                  canvas.setClip(0, 0, 240, 320);
                  TextPainter.drawOutlinedText(canvas, s, 10, TextPainter.currentFontHeight() * row, 16776960, 0, 20);
                  start = end;
               }
            }

            canvas.setClip(0, 0, MapView.viewWidth, MapView.viewHeight);
            // The stats lines are stacked upward from the bottom of the view, 6 down to 2
            // large-font heights above it.
            TextPainter.drawOutlinedText(canvas, " Np: " + CommandDispatcher.countPlayers(), 10, MapView.viewHeight - TextPainter.largeFontHeight * 6, 16777215, 0, 20);
            TextPainter.drawOutlinedText(canvas, " N: " + SpriteRegistry.activeSprites.size(), 10, MapView.viewHeight - TextPainter.largeFontHeight * 5, 16777215, 0, 20);
            TextPainter.drawOutlinedText(canvas, " P: " + GameThread.lastRenderTime, 10, MapView.viewHeight - TextPainter.largeFontHeight * 4, 16777215, 0, 20);
            TextPainter.drawOutlinedText(canvas, " C: " + GameThread.lastUpdateTime, 10, MapView.viewHeight - TextPainter.largeFontHeight * 3, 16777215, 0, 20);
            TextPainter.drawOutlinedText(canvas, " M: " + Runtime.getRuntime().freeMemory() / 1024L + "K", 10, MapView.viewHeight - TextPainter.largeFontHeight * 2, 16777215, 0, 20);
         } else {
            // Outside debug mode the last error is cleared, so an old error does not appear when
            // debug mode is turned on later.
            GameThread.lastError = null;
         }
      } catch (Throwable e) {
      }
   }

   @Override
   public final BaseScreen getRootScreen() {
      return this.gameScreen;
   }

   @Override
   public final void onInit() {
      // Each configuration option is published as a script variable under the name given here.
      GameConfig.enableGlForHighResolution();
      ScriptInterpreter2.putObject("varMusicOpen", GameConfig.getMusicOption());
      ScriptInterpreter2.putObject("varUpdateOpen", GameConfig.getUpdateOption());
      ScriptInterpreter2.putObject("varAutoLogin", GameConfig.getAutoLoginOption());
      ScriptInterpreter2.putObject("varBleachOpen", GameConfig.getBleachOption());
      ScriptInterpreter2.putObject("varModel", GameConfig.getDeviceClass());
      ScriptInterpreter2.putObject("varVersion", GameConfig.getGameVersion());
      ScriptInterpreter2.putObject("varUIModel", GameConfig.getPlatform());
      ScriptInterpreter2.putObject("varJVMCode", GameConfig.getDeviceModel());
      ScriptInterpreter2.putObject("varChannelCode", GameConfig.getChannelCode());
   }

   @Override
   public final Actor getPlayer() {
      return GameAssets.current;
   }

   @Override
   public final MapLoader createMapLoader() {
      return new MiniMap();
   }

   @Override
   public final Mover createMover() {
      return new Walker();
   }
}
