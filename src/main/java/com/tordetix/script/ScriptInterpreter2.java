/*
 * Carries out the numbered host functions that scripts call, turning integer arguments into
 * engine, UI, network, text, audio and storage operations. Objects cross this boundary as integer
 * handles: resolveValue turns an argument into the object it stands for, and addHeapObject stores
 * a result and returns the handle the script receives. invokeImport sends ids 8192 to 12287 to the
 * UI-node cases it handles inline, ids 16384 to 20479 to the owning ScriptSession, and every other
 * id to dispatchCommand. Named script globals live in one static table shared by every instance,
 * while the chosen menu label and the entered text are kept per instance until the script reads
 * them back. setMessage resumes a waiting script with 1, and onItemChosen does the same when
 * isFinished reports true.
 */
package com.tordetix.script;

import android.util.DisplayMetrics;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.audio.MusicPlayer;
import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.gui.widget.Actor;
import galvafen.sprite.GameAssets;
import com.tordetix.gui.widget.SpriteHelper;
import com.tordetix.cache.AnimatedSprite;
import com.tordetix.cache.AnimationListener;
import com.tordetix.cache.Pose;
import com.tordetix.cache.ResourceCache;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.cache2.ScriptSession;
import com.tordetix.cache2.CommandQueue;
import com.tordetix.cache2.GameConfig;
import com.tordetix.cache2.GameTimer;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.a.resource.Sprite;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.loader.AssetLoader;
import com.tordetix.map.MapView;
import com.tordetix.net.MessageQueue;
import com.tordetix.net.NetTask;
import com.tordetix.net.Packet;
import com.tordetix.util.Compression;
import com.tordetix.util.CountdownTimers;
import com.tordetix.util.HashtableMap;
import com.tordetix.util.KeyState;
import com.tordetix.util.KeyValueStore;
import com.tordetix.util.MathUtil;
import com.tordetix.engine.util.Notifier;
import com.tordetix.util.OrderedMap;
import com.tordetix.util.PseudoRandom;
import com.tordetix.util.RecordStoreUtil;
import com.tordetix.util.TextLayout;
import com.tordetix.util.TextPainter;
import com.tordetix.ui.CircleLabel;
import com.tordetix.ui.Component;
import com.tordetix.ui.Container;
import com.tordetix.ui.IconStrip;
import com.tordetix.ui.InputBox;
import com.tordetix.ui.Label;
import com.tordetix.ui.LayerRoot;
import com.tordetix.ui.ProgressBar;
import com.tordetix.ui.RadioButton;
import com.tordetix.ui.TextBlock;
import com.tordetix.ui.ScrollText;
import com.tordetix.ui.UiManager;
import com.tordetix.layout.element.ClickAction;
import com.tordetix.layout.element.ControlEvent;
import com.tordetix.layout.element.Element;
import com.tordetix.layout.element.LabelElement;
import com.tordetix.a.c.geometry.Point;
import com.tordetix.a.c.layout.BorderLayout;
import com.tordetix.a.c.layout.FlowLayout;
import com.tordetix.a.c.layout.GridLayout;
import com.tordetix.a.c.layout.LayoutBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.game.ui.Alert;
import javax.game.ui.AlertType;
import javax.game.ui.ChoiceWidget;
import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;
import javax.game.ui.Image;
import javax.game.ui.InputCallback;
import javax.game.ui.ItemListener;
import javax.game.ui.MenuItem;
import javax.game.ui.StringItem;
import javax.game.ui.TextField;
import javax.game.ui.TextScreen;

/**
 * Adds this library's import table to the base interpreter and serves as listener for the alerts,
 * text screens and input requests it opens, so their results come back into the same instance.
 */
public class ScriptInterpreter2 extends ScriptInterpreter implements ItemListener, InputCallback {
   /**
    * Label of the last menu item chosen; written by onItemChosen and returned to scripts by 1798.
    * It stays null until a choice is made.
    */
   private String chosenLabel;
   /**
    * Text delivered through setMessage after 1811 has asked for input; 1812 hands it to the
    * script. It is null until the first delivery.
    */
   private String inputText;
   /**
    * One generator for all instances, seeded from the clock when the class loads, so sequences
    * differ between runs and calls from different interpreters draw from the same stream.
    */
   private static final PseudoRandom rng = new PseudoRandom(System.currentTimeMillis());
   /**
    * Named script globals shared by every interpreter in the process. putInt stores an Integer and
    * putObject stores whatever it is given, so the type under a name depends on which call wrote
    * it last.
    */
   private static Hashtable variables = new Hashtable();
   /**
    * Counter for the keys of images built from raw bytes by 1283 under GL; it only grows, so each
    * such image gets its own key.
    */
   private static int imageCounter;

   /**
    * The owner is kept by the base class. The UI cases cast it to MovieInstance and the 16384
    * range casts it to ScriptSession, so it must be of the type the called ids expect.
    */
   public ScriptInterpreter2(Object ownerMovie) {
      super(ownerMovie);
   }

   /**
    * Resolves a handle and casts it to a canvas; a handle to any other type throws
    * ClassCastException, and a null object stays null.
    */
   private GameCanvas getCanvasArg(int canvasRef) {
      return (GameCanvas)this.resolveValue(canvasRef);
   }

   /**
    * Same as getCanvasArg for strings; used where a case wants the resolved text directly.
    */
   private String getStringArg(int strRef) {
      return (String)this.resolveValue(strRef);
   }

   /**
    * Reads the map view's static width, shared by all callers; id 256 returns it, and 257 returns
    * the height below.
    */
   private static int screenWidth() {
      return MapView.viewWidth;
   }

   private static int screenHeight() {
      return MapView.viewHeight;
   }

   /**
    * True when the key state holds no active bits at all; id 2 turns this into 1 or 0.
    */
   private static boolean noKeyActive() {
      return KeyState.activeBits == 0L;
   }

   /**
    * Passes the flag set and a boolean for the second byte to KeyState.checkAndClear. Only the
    * nonzero test of that byte is used, so 1 and 5 behave alike.
    */
   private static boolean checkFlag(byte flags, byte flag) {
      return KeyState.checkAndClear(flags, flag != 0);
   }

   /**
    * Folds the generator's int into a value below 10000 by absolute value and remainder; for
    * example -123456 becomes 123456 and then 3456.
    */
   private static int nextRandom() {
      return Math.abs(rng.nextInt()) % 10000;
   }

   /**
    * Returns null for a name never stored. It is public so other code can read the same shared
    * table.
    */
   public static Object getObject(String name) {
      return variables.get(name);
   }

   public static void putObject(String name, Object obj) {
      variables.put(name, obj);
   }

   /**
    * A missing name gives the empty string. A name holding a non-String, such as one written by
    * putInt, throws ClassCastException at the cast.
    */
   private static String getString(String name) {
      return variables.containsKey(name) ? (String)variables.get(name) : "";
   }

   /**
    * Boxes the value so getInt can unbox it later; it overwrites any earlier value of any type
    * under the same name.
    */
   private static void putInt(String name, int val) {
      variables.put(name, new Integer(val));
   }

   /**
    * A missing name gives 0. A value stored as something other than Integer, for example a String
    * written by 56, throws ClassCastException.
    */
   public static int getInt(String name) {
      return variables.containsKey(name) ? ((Integer)variables.get(name)).intValue() : 0;
   }

   /**
    * Removing an absent name does nothing; afterwards getInt gives 0 and getString gives the empty
    * string for that name.
    */
   private static void removeVar(String name) {
      variables.remove(name);
   }

   /**
    * Input callback for the request made by 1811: the text is saved for 1812 to read and the
    * script is resumed with 1.
    */
   @Override
   public final void setMessage(String text) {
      this.inputText = text;
      this.setResumeValue(1);
   }

   /**
    * Called with the chosen menu command, for example the single item 121 adds to its alert. It
    * saves the label for 1798, puts the game thread's screen back in front, and resumes with 1
    * only when isFinished reports true.
    */
   @Override
   public final void onItemChosen(MenuItem menuItem) {
      this.chosenLabel = menuItem.getLabel();
      GameController.sessionManager.showScreen(GameThread.instance);
      if (this.isFinished()) {
         this.setResumeValue(1);
      }

   }

   /**
    * Library number reported to scripts by dispatch id 0.
    */
   public int getLibraryId() {
      return 2;
   }

   /**
    * Loads raw bytes through the shared asset loader; 13312 stores them under a new handle.
    */
   private static byte[] loadBytes(String path) {
      return GameThread.assetLoader.load(path);
   }

   /**
    * Counts elements for the array types scripts use, gives 0 for null and 1 for any other object,
    * so a String counts as 1 whatever its length. An int[5] gives 5 and a boolean[0] gives 0.
    */
   @Override
   protected final int sizeOf(Object value) {
      return value instanceof boolean[] ? ((boolean[])value).length : (value instanceof byte[] ? ((byte[])value).length : (value instanceof short[] ? ((short[])value).length : (value instanceof int[] ? ((int[])value).length : (value instanceof Object[] ? ((Object[])value).length : (value == null ? 0 : 1)))));
   }

   /**
    * Thin wrappers over canvas calls, used by 261, 275 and 288; the argument order matches the
    * canvas method.
    */
   private static void drawRect(GameCanvas g, int x, int y, int width, int height) {
      g.drawRect(x, y, width, height);
   }

   private static void drawText(GameCanvas g, String text, int x, int y, int anchor) {
      g.drawString(text, x, y, anchor);
   }

   private static void fillRect(GameCanvas g, int x, int y, int width, int height) {
      g.fillRect(x, y, width, height);
   }

   /**
    * Entry point for host functions. Each branch leaves its value in result, which starts at 0, so
    * ids that produce nothing and ids with no matching case both return 0. IOException from the
    * stream and encoding cases propagates to the caller.
    */
   @Override
   protected int invokeImport(short funcId, int[] args) throws IOException {
      int result = 0;
      // Node ids: most cases look up a node by the script's handle among the owner's nodes and
      // skip quietly when the lookup gives null, while a few call straight through the result.
      if (funcId >= 8192 && funcId < 12288) {
         switch (funcId) {
            // 8192 and 8193 forward add and remove notifications to the node; both do nothing when
            // the handle matches no node. The getInstance call comes first in each case although
            // findNode itself is static.
            case 8192: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  node.notifyAdded();
               }
               break;
            }
            case 8193: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  node.notifyRemoved();
               }
               break;
            }
            // 8194 sets x, y, width and height on the node from args[1] to args[4].
            case 8194: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  node.setBounds(args[1], args[2], args[3], args[4]);
               }
               break;
            }
            case 8195: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  node.attach();
               }
               break;
            }
            case 8196: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  node.invalidate();
               }
               break;
            }
            case 8197: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  node.layout();
               }
               break;
            }
            // 8198 returns a handle to the parent's props, or 0 when either the node or its parent
            // is missing.
            case 8198: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  Component parent = node.getParentNode();
                  if (parent != null) {
                     result = ScriptInterpreter.addHeapObject(parent.props);
                  }
               }
               break;
            }
            // 8199 paints the node with paintAll on the graphics the UI manager provides, outside
            // the usual redraw path.
            case 8199: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  node.paintAll(UiManager.getInstance().getGraphics());
               }
               break;
            }
            // 8200 returns a handle to the root's props when the node and its root exist; every
            // other path sets result to 0.
            case 8200: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  LayerRoot root = node.getRoot();
                  if (root != null) {
                     result = ScriptInterpreter.addHeapObject(root.props);
                     break;
                  }
               }
               result = 0;
               break;
            }
            // 8201 fills the shared static scratchPoint and copies its two values into a new array
            // at once, so later calls that reuse scratchPoint do not change what the script holds.
            // A missing node leaves result at 0.
            case 8201: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  node.getAbsolutePos(Component.scratchPoint);
                  result = this.addHeapObject(new int[]{Component.scratchPoint.originX, Component.scratchPoint.originY});
               }
               break;
            }
            // 8202 works the same way with the shared scratchRect, returning left, top, width and
            // height as a four-int array.
            case 8202: {
               UiManager.getInstance();
               UiManager.findNode((MovieInstance)this.owner, args[0]).getAbsBounds(Component.scratchRect);
               result = this.addHeapObject(new int[]{Component.scratchRect.left, Component.scratchRect.top, Component.scratchRect.width, Component.scratchRect.height});
               break;
            }
            // 8203 returns 1 while the node reports it is being edited, otherwise 0.
            case 8203: {
               UiManager.getInstance();
               if (UiManager.findNode((MovieInstance)this.owner, args[0]).isEditing()) {
                  result = 1;
               }
               break;
            }
            // Creation cases such as 8204 build a node from the bounds array behind args[0],
            // register it for the owner, and return args[0] itself rather than a new handle.
            case 8204: {
               result = args[0];
               int[] bounds = (int[])this.resolveValue(args[0]);
               this.resolveValue(args[1]);
               MovieInstance movie = (MovieInstance)this.owner;
               Component component = new Component(movie, bounds);
               UiManager.getInstance().register((MovieInstance)this.owner, component);
               break;
            }
            // 8205 unregisters the node from the owner; an unknown handle is ignored.
            case 8205: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  UiManager.getInstance().unregister((MovieInstance)this.owner, node);
               }
               break;
            }
            case 8206: {
               UiManager.getInstance();
               Component node = UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (node != null) {
                  node.setEnabled(args[1] != 0);
               }
               break;
            }
            // 8207 switches the static debug flag on Component, which applies to every component
            // rather than one node.
            case 8207:
               Component.debugMode = args[0] != 0;
               break;
            // 8208 copies a node for the owner, registers the copy, and returns a handle to the
            // copy's props.
            case 8208: {
               UiManager.getInstance();
               Component copy = UiManager.findNode((MovieInstance)this.owner, args[0]).copy((MovieInstance)this.owner);
               UiManager.getInstance().register((MovieInstance)this.owner, copy);
               result = this.addHeapObject(copy.props);
               break;
            }
            case 8209: {
               result = args[0];
               MovieInstance movie = (MovieInstance)this.owner;
               int[] bounds = (int[])this.resolveValue(result);
               this.resolveValue(args[1]);
               Container container = new Container(movie, bounds);
               UiManager.getInstance().register((MovieInstance)this.owner, container);
               break;
            }
            // 8210 adds the child to the container at args[2]. A parent that is not a Container
            // throws ClassCastException at the cast; a null lookup skips the case.
            case 8210: {
               int parentRef = args[0];
               int childRef = args[1];
               int index = args[2];
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, parentRef);
               if (container != null) {
                  UiManager.getInstance();
                  container.addChild(UiManager.findNode((MovieInstance)this.owner, childRef), index);
               }
               break;
            }
            case 8211: {
               int parentRef = args[0];
               int childRef = args[1];
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, parentRef);
               if (container != null) {
                  UiManager.getInstance();
                  container.removeChild(UiManager.findNode((MovieInstance)this.owner, childRef));
               }
               break;
            }
            // 8212: when the container already has a layout it must be a FlowLayout, because of
            // the cast, and that object's fields are updated in place. With no layout a new
            // FlowLayout is installed, built with defaults when args[1] is -1.
            case 8212: {
               UiManager.getInstance();
               Container flowContainer = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (flowContainer != null) {
                  int hGap = args[1];
                  int vGap = args[2];
                  int align = args[3];
                  FlowLayout strategy = (FlowLayout)flowContainer.getLayout();
                  if (strategy != null) {
                     strategy.mode = hGap;
                     strategy.alignment = vGap;
                     strategy.setSpacing(align);
                     break;
                  }
                  flowContainer.setLayout(hGap == -1 ? new FlowLayout() : new FlowLayout(hGap, vGap, align));
               }
               break;
            }
            // 8213 installs a new BorderLayout on a found container. Arguments come as left, top,
            // right, bottom but the constructor takes top, bottom, left, right, so args of 4, 8,
            // 6, 10 give new BorderLayout(8, 10, 4, 6). Any -1 among them selects the default
            // constructor.
            case 8213: {
               UiManager.getInstance();
               Container borderContainer = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (borderContainer != null) {
                  int leftGap = args[1];
                  int topGap = args[2];
                  int rightGap = args[3];
                  int bottomGap = args[4];
                  borderContainer.setLayout(leftGap != -1 && topGap != -1 && rightGap != -1 && bottomGap != -1 ? new BorderLayout(topGap, bottomGap, leftGap, rightGap) : new BorderLayout());
               }
               break;
            }
            // 8214 updates an existing GridLayout's columns and rows in place; with no layout it
            // creates one, using defaults when either count is -1. A layout of another kind fails
            // the cast.
            case 8214: {
               UiManager.getInstance();
               Container gridContainer = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (gridContainer != null) {
                  int columns = args[1];
                  int rows = args[2];
                  GridLayout grid = (GridLayout)gridContainer.getLayout();
                  if (grid != null) {
                     grid.setColumns(columns);
                     grid.setRows(rows);
                     break;
                  }
                  gridContainer.setLayout(rows != -1 && columns != -1 ? new GridLayout(columns, rows) : new GridLayout());
               }
               break;
            }
            case 8215: {
               int containerRef = args[0];
               int componentRef = args[1];
               UiManager.getInstance();
               Container cellContainer = (Container)UiManager.findNode((MovieInstance)this.owner, containerRef);
               UiManager.getInstance();
               Component component = UiManager.findNode((MovieInstance)this.owner, componentRef);
               // setConstraint casts the container's layout to GridLayout, so the layout must
               // already be a grid, for example one set through 8214. args[2] to args[9] are
               // column, row, column and row span, and the left, top, right and bottom insets.
               if (cellContainer != null && component != null) {
                  int col = args[2];
                  int row = args[3];
                  int spanX = args[4];
                  int spanY = args[5];
                  int insetLeft = args[6];
                  int insetTop = args[7];
                  int insetRight = args[8];
                  int insetBottom = args[9];
                  ((GridLayout)cellContainer.getLayout()).setConstraint(component, col, row, spanX, spanY, insetLeft, insetTop, insetRight, insetBottom);
               }
               break;
            }
            // 8216 runs the container's layout pass; 8217 passes two further arguments to
            // layoutChildren instead.
            case 8216: {
               UiManager.getInstance();
               Container layoutContainer = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (layoutContainer != null) {
                  layoutContainer.doLayout();
               }
               break;
            }
            case 8217: {
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (container != null) {
                  container.layoutChildren(args[1], args[2]);
               }
               break;
            }
            case 8218: {
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (container != null) {
                  container.setVisible(args[1] != 0);
               }
               break;
            }
            // 8219 stores the value isArmed returns as a heap object and returns its handle, not a
            // plain 1 or 0 as the other boolean cases do.
            case 8219: {
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (container != null) {
                  result = this.addHeapObject(container.isArmed());
               }
               break;
            }
            // 8220 gathers each child's props into a new array in child order and returns its
            // handle; an empty container gives a zero-length array.
            case 8220: {
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (container != null) {
                  int childCount = container.getChildCount();
                  Object[] childProps = new Object[childCount];

                  for(int i = 0; i < childCount; ++i) {
                     childProps[i] = container.getChild(i).props;
                  }

                  result = this.addHeapObject(childProps);
               }
               break;
            }
            // 8221 removes every child, passing false to removeAllChildren.
            case 8221: {
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (container != null) {
                  container.removeAllChildren(false);
               }
               break;
            }
            case 8222: {
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (container != null) {
                  int gap = args[1];
                  int padding = args[2];
                  LayoutBase layout = container.getLayout();
                  if (layout != null) {
                     // setGap receives gap, and then the field is written with padding, so that
                     // value is what remains in the field even if setGap also sets it. It is cut
                     // to 16 bits, so 70000 becomes 4464.
                     layout.setGap(gap);
                     layout.padding = (short)padding;
                  }
               }
               break;
            }
            // 8223 inserts the component at args[2] only when both the container and the component
            // are found.
            case 8223: {
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               UiManager.getInstance();
               Component component = UiManager.findNode((MovieInstance)this.owner, args[1]);
               if (container != null && component != null) {
                  container.insertChild(component, args[2]);
               }
               break;
            }
            // 8226 returns 1 only when the container exists and reports the child as a descendant;
            // a missing child reaches isAncestorOf as null.
            case 8226: {
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               UiManager.getInstance();
               Component child = UiManager.findNode((MovieInstance)this.owner, args[1]);
               if (container != null && container.isAncestorOf(child)) {
                  result = 1;
               } else {
                  result = 0;
               }
               break;
            }
            // 8227 returns a handle to the props of the child at index args[1], or 0 when no such
            // child is returned.
            case 8227: {
               UiManager.getInstance();
               Container container = (Container)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (container != null) {
                  Component child = container.getChild(args[1]);
                  if (child != null) {
                     result = this.addHeapObject(child.props);
                  }
               }
               break;
            }
            // 8228 and 8229 call through the lookup without a null test; args[1] equal to 1 means
            // true and any other value false.
            case 8228: {
               UiManager.getInstance();
               UiManager.findNode((MovieInstance)this.owner, args[0]).setVisibleProp(true, args[1] == 1);
               break;
            }
            case 8229: {
               UiManager.getInstance();
               UiManager.findNode((MovieInstance)this.owner, args[0]).setFocused(args[1] == 1);
               break;
            }
            // 8241 creates a ScrollText holding the text behind args[2]; 8242 and 8243 later set
            // and read that text.
            case 8241: {
               result = args[0];
               int[] bounds = (int[])this.resolveValue(result);
               this.resolveValue(args[1]);
               String text = (String)this.resolveValue(args[2]);
               MovieInstance movie = (MovieInstance)this.owner;
               ScrollText scrollText = new ScrollText(movie, bounds, text);
               UiManager.getInstance().register((MovieInstance)this.owner, scrollText);
               break;
            }
            case 8242: {
               UiManager.getInstance();
               ScrollText scrollText = (ScrollText)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (scrollText != null) {
                  scrollText.setText((String)this.resolveValue(args[1]));
               }
               break;
            }
            case 8243: {
               UiManager.getInstance();
               result = this.addHeapObject(((ScrollText)UiManager.findNode((MovieInstance)this.owner, args[0])).getText());
               break;
            }
            // 8257 builds the same ScrollText as 8241 but wraps its registration in beginUpdate
            // and endUpdate on the new node.
            case 8257: {
               result = args[0];
               int[] bounds = (int[])this.resolveValue(result);
               this.resolveValue(args[1]);
               String text = (String)this.resolveValue(args[2]);
               MovieInstance movie = (MovieInstance)this.owner;
               ScrollText scrollText = new ScrollText(movie, bounds, text);
               scrollText.beginUpdate();
               UiManager.getInstance().register((MovieInstance)this.owner, scrollText);
               scrollText.endUpdate();
               break;
            }
            // 8273 builds a radio button labelled with the string behind args[2].
            case 8273: {
               result = args[0];
               int[] bounds = (int[])this.resolveValue(result);
               this.resolveValue(args[1]);
               String radioLabel = (String)this.resolveValue(args[2]);
               MovieInstance movie = (MovieInstance)this.owner;
               RadioButton radio = new RadioButton(movie, bounds, radioLabel);
               UiManager.getInstance().register((MovieInstance)this.owner, radio);
               break;
            }
            // 8289 takes the icons as an Object array; 8290 replaces them on an existing strip.
            case 8289: {
               result = args[0];
               int[] iconRect = (int[])this.resolveValue(result);
               this.resolveValue(args[1]);
               Object[] icons = (Object[])this.resolveValue(args[2]);
               MovieInstance movie = (MovieInstance)this.owner;
               IconStrip strip = new IconStrip(movie, iconRect, icons);
               UiManager.getInstance().register((MovieInstance)this.owner, strip);
               break;
            }
            case 8290: {
               int stripRef = args[0];
               Object[] newIcons = (Object[])this.resolveValue(args[1]);
               UiManager.getInstance();
               ((IconStrip)UiManager.findNode((MovieInstance)this.owner, stripRef)).setItems(newIcons);
               break;
            }
            // 8321 uses the UI AnimatedSprite, a different class from the cache AnimatedSprite
            // imported for the sprite cases.
            case 8321: {
               MovieInstance movie = (MovieInstance)this.owner;
               result = args[0];
               int[] animRect = (int[])this.resolveValue(args[0]);
               this.resolveValue(args[1]);
               com.tordetix.ui.AnimatedSprite sprite = new com.tordetix.ui.AnimatedSprite(movie, animRect);
               UiManager.getInstance().register((MovieInstance)this.owner, sprite);
               break;
            }
            // 8337 creates a Label decorated with the sprite behind args[2]; 8338 sets its text on
            // a found label.
            case 8337: {
               result = args[0];
               int[] labelPos = (int[])this.resolveValue(result);
               this.resolveValue(args[1]);
               Sprite decoration = (Sprite)this.resolveValue(args[2]);
               MovieInstance movie = (MovieInstance)this.owner;
               Label textLabel = new Label(movie, labelPos, decoration);
               UiManager.getInstance().register((MovieInstance)this.owner, textLabel);
               break;
            }
            case 8338: {
               UiManager.getInstance();
               Label label = (Label)UiManager.findNode((MovieInstance)this.owner, args[0]);
               if (label != null) {
                  label.setText((String)this.resolveValue(args[1]));
               }
               break;
            }
            // 8353 to 8356 create a TextBlock, set its text, refresh it, and return its text under
            // a new handle.
            case 8353: {
               MovieInstance movie = (MovieInstance)this.owner;
               result = args[0];
               int[] textBounds = (int[])this.resolveValue(result);
               this.resolveValue(args[1]);
               TextBlock block = new TextBlock(movie, textBounds);
               UiManager.getInstance().register(movie, block);
               break;
            }
            case 8354: {
               UiManager.getInstance();
               ((TextBlock)UiManager.findNode((MovieInstance)this.owner, args[0])).setText((String)this.resolveValue(args[1]));
               break;
            }
            case 8355: {
               UiManager.getInstance();
               ((TextBlock)UiManager.findNode((MovieInstance)this.owner, args[0])).refresh();
               break;
            }
            case 8356: {
               UiManager.getInstance();
               result = this.addHeapObject(((TextBlock)UiManager.findNode((MovieInstance)this.owner, args[0])).getText());
               break;
            }
            // 8369 to 8377 create an InputBox, then read or set its text, attach it, set its
            // bounds, and cap its size with args[1].
            case 8369: {
               result = args[0];
               MovieInstance movie = (MovieInstance)this.owner;
               int[] inputBounds = (int[])this.resolveValue(result);
               this.resolveValue(args[1]);
               InputBox box = new InputBox(movie, inputBounds);
               UiManager.getInstance().register(movie, box);
               break;
            }
            case 8370: {
               UiManager.getInstance();
               result = this.addHeapObject(((InputBox)UiManager.findNode((MovieInstance)this.owner, args[0])).getText());
               break;
            }
            case 8371: {
               UiManager.getInstance();
               ((InputBox)UiManager.findNode((MovieInstance)this.owner, args[0])).setText((String)this.resolveValue(args[1]));
               break;
            }
            case 8372: {
               UiManager.getInstance();
               ((InputBox)UiManager.findNode((MovieInstance)this.owner, args[0])).attach();
               break;
            }
            case 8374: {
               UiManager.getInstance();
               ((InputBox)UiManager.findNode((MovieInstance)this.owner, args[0])).setBounds(args[1], args[2], args[3], args[4]);
               break;
            }
            case 8377: {
               UiManager.getInstance();
               ((InputBox)UiManager.findNode((MovieInstance)this.owner, args[0])).setMaxSize(args[1]);
               break;
            }
            // 8465 passes the background and fill sprites and the eight integers args[4] to
            // args[9] straight to ProgressBar in that order.
            case 8465: {
               MovieInstance movie = (MovieInstance)this.owner;
               result = args[0];
               int[] progressRect = (int[])this.resolveValue(args[0]);
               this.resolveValue(args[1]);
               Sprite barBg = (Sprite)this.resolveValue(args[2]);
               Sprite barFill = (Sprite)this.resolveValue(args[3]);
               int fillMarginLeft = args[4];
               int fillMarginRight = args[5];
               int fillHeight = args[6];
               int fillWidth = args[7];
               int maxValue = args[8];
               int minValue = args[9];
               ProgressBar bar = new ProgressBar(movie, progressRect, barBg, barFill, fillMarginLeft, fillMarginRight, fillHeight, fillWidth, maxValue, minValue);
               UiManager.getInstance().register(movie, bar);
               break;
            }
            // 8481 builds a circle label showing the string behind args[2].
            case 8481: {
               MovieInstance movie = (MovieInstance)this.owner;
               result = args[0];
               int[] circleRect = (int[])this.resolveValue(result);
               this.resolveValue(args[1]);
               String circleText = (String)this.resolveValue(args[2]);
               CircleLabel circleLabel = new CircleLabel(movie, circleRect, circleText);
               UiManager.getInstance().register(movie, circleLabel);
               break;
            }
            // 8497 registers a new LayerRoot for the owner and also appends it to the owner's
            // display list, from which 8499 removes it again.
            case 8497: {
               result = args[0];
               this.resolveValue(result);
               this.resolveValue(args[1]);
               MovieInstance movie = (MovieInstance)this.owner;
               int[] layerBounds = (int[])this.resolveValue(args[0]);
               this.resolveValue(args[1]);
               LayerRoot root = new LayerRoot(movie, layerBounds);
               UiManager.getInstance().register(movie, root);
               movie.displayList.addElement(root);
               break;
            }
            // 8498 returns a handle to the focused node's props, or 0 when nothing is focused.
            case 8498: {
               UiManager.getInstance();
               Component focusedRoot = ((LayerRoot)UiManager.findNode((MovieInstance)this.owner, args[0])).getFocused();
               if (focusedRoot != null) {
                  result = ScriptInterpreter.addHeapObject(focusedRoot.props);
               }
               break;
            }
            // 8499 only takes the root out of the display list; unregistering a node is what 8205
            // does.
            case 8499: {
               UiManager.getInstance();
               LayerRoot rootNode = (LayerRoot)UiManager.findNode((MovieInstance)this.owner, args[0]);
               ((MovieInstance)this.owner).displayList.removeElement(rootNode);
               break;
            }
            // 8578 stores null and returns that handle, giving the script a handle that refers to
            // nothing.
            case 8578:
               result = this.addHeapObject(null);
               break;
            // 8582 takes the next queued element from the owner and packs it into an int array.
            // The slot bits are tested in the order 8, 128, 524288, 2048 and the first set bit
            // decides the shape, so a slot with both 8 and 128 set is read as a click.
            case 8582: {
               Element nextEl = ((MovieInstance)this.owner).pollAction();
               int[] elementData;
               if (nextEl != null) {
                  int slotValue = nextEl.getSlot();
                  Component elementNode = nextEl.getNode();
                  // Click: slot, handle to the node's props, then the click's x and y.
                  if ((nextEl.getSlot() & 8) != 0) {
                     ClickAction click = (ClickAction)nextEl;
                     int clickX = click.getClickX();
                     int clickY = click.getClickY();
                     elementData = new int[]{slotValue, ScriptInterpreter.addHeapObject(elementNode.props), clickX, clickY};
                  } else if ((nextEl.getSlot() & 128) != 0) {
                     Point point = ((ControlEvent)nextEl).getPoint();
                     elementData = new int[]{slotValue, ScriptInterpreter.addHeapObject(elementNode.props), point.originX, point.originY};
                  } else if ((nextEl.getSlot() & 524288) != 0) {
                     String labelText = ((LabelElement)nextEl).getText();
                     elementData = new int[4];
                     elementData[0] = slotValue;
                     elementData[1] = ScriptInterpreter.addHeapObject(elementNode.props);
                     elementData[3] = ScriptInterpreter.addHeapObject(labelText);
                  } else if ((nextEl.getSlot() & 2048) != 0) {
                     elementData = new int[]{slotValue, ScriptInterpreter.addHeapObject(elementNode.props)};
                  } else {
                     elementData = null;
                  }
               } else {
                  elementData = null;
               }

               result = this.addHeapObject(elementData);
               break;
            }
            // 8583 copies the UI manager's current point into a new two-int array.
            case 8583: {
               Point point = UiManager.getInstance().getCurrentPoint();
               result = ScriptInterpreter.addHeapObject(new int[]{point.originX, point.originY});
               break;
            }
            // 8585 returns the first int of the array behind the handle, or -1 for null; an empty
            // array throws ArrayIndexOutOfBoundsException.
            case 8585: {
               int[] arr = (int[])this.resolveValue(args[0]);
               if (arr != null) {
                  result = arr[0];
               } else {
                  result = -1;
               }
               break;
            }
            // 8617 hit-tests the root at args[1], args[2]. A missing root or no node at that point
            // gives -1, unlike the 0 used by 8198 and 8200.
            case 8617: {
               UiManager.getInstance();
               LayerRoot root = (LayerRoot)UiManager.findNode((MovieInstance)this.owner, args[0]);
               int x = args[1];
               int y = args[2];
               if (root != null) {
                  Component node = root.findNodeAt(x, y);
                  if (node != null) {
                     result = ScriptInterpreter.addHeapObject(node.props);
                     break;
                  }
               }
               result = -1;
               break;
            }
            // Ids in this range with no case return 0.
            default:
               break;
         }
      } else if (funcId >= 16384 && funcId < 20480) {
         // The owner is cast to ScriptSession for this range, so a movie whose owner is not a
         // ScriptSession throws ClassCastException here.
         result = ((ScriptSession)this.owner).handleImport(funcId, args);
      } else {
         // Ids below 8192, from 12288 to 16383, and from 20480 up reach dispatchCommand, including
         // the actor, session, movie and audio ids.
         result = this.dispatchCommand(funcId, args);
      }

      return result;
   }

   /**
    * Switch over the non-UI host functions. Operands are raw ints, and object operands are handles
    * that each case resolves and casts to the type it needs, so a handle to the wrong type throws
    * ClassCastException. Cases that produce nothing, and unknown ids, leave result at 0.
    */
   private int dispatchCommand(short id, int[] operands) throws IOException {
      int result = 0;
      switch(id) {
         case 0:
            result = this.getLibraryId();
            break;
         case 1:
            // Both operands are cut to bytes first, so 257 is passed as 1.
            result = checkFlag((byte)operands[0], (byte)operands[1]) ? 1 : 0;
            break;
         case 2:
            result = noKeyActive() ? 1 : 0;
            break;
         case 3:
            // 3 to 6 feed tap, press and release events into the static KeyState and reset it.
            KeyState.keyTapped(operands[0]);
            break;
         case 4:
            KeyState.keyPressed(operands[0]);
            break;
         case 5:
            KeyState.keyReleased(operands[0]);
            break;
         case 6:
            KeyState.reset();
            break;
         case 7:
            // 7 passes an int array of key codes and a flag that is true only when operands[1] is
            // 1.
            result = KeyState.firstPressed((int[])this.resolveValue(operands[0]), operands[1] == 1);
            break;
         case 8:
            // 8, 9 and 26 give new handles for existing values in three ways: duplicateHandle,
            // re-adding the resolved object, and copyHandle with true.
            result = this.duplicateHandle(operands[0]);
            break;
         case 9:
            result = this.addHeapObject(this.resolveValue(operands[0]));
            break;
         case 10:
            // 10 loads a movie entry by name through the script-package ResourceCache, a different
            // class from the cache ResourceCache used for images, with mode byte 1; 13076 uses
            // mode 0.
            result = com.tordetix.script.ResourceCache.load((String)this.resolveValue(operands[0]), (byte)1);
            break;
         case 11:
            // slotStart and the three touch positions are set to Integer.MIN_VALUE together.
            KeyState.slotStart = Integer.MIN_VALUE;
            KeyState.touchUpPos = Integer.MIN_VALUE;
            KeyState.touchMovePos = Integer.MIN_VALUE;
            KeyState.touchDownPos = Integer.MIN_VALUE;
            break;
         case 16:
            // 16 to 20 return a random number, the game timer's time, whole seconds from the wall
            // clock (5999 ms gives 5), the frame counter, and the elapsed milliseconds.
            result = nextRandom();
            break;
         case 17:
            result = GameTimer.getCurrentTime();
            break;
         case 18:
            result = (int)(System.currentTimeMillis() / 1000L);
            break;
         case 19:
            result = GameThread.frameCounter;
            break;
         case 20:
            result = GameTimer.getElapsedMillis();
            break;
         case 21:
            // 21 and 22 test whether a handle resolves to null and answer 1 or 0 in opposite
            // senses.
            result = this.resolveValue(operands[0]) == null ? 1 : 0;
            break;
         case 22:
            result = this.resolveValue(operands[0]) == null ? 0 : 1;
            break;
         case 23:
            // 23 is bitwise NOT, so 5 gives -6 and -1 gives 0.
            result = ~operands[0];
            break;
         // 24 parses decimal text, or hexadecimal after a leading u: 42 gives 42 and u1F gives 31.
         // Other text throws NumberFormatException, which is not caught here.
         case 24: {
            String text = this.getStringArg(operands[0]);
            if (text.startsWith("u")) {
               result = Integer.parseInt(text.substring(1), 16);
            } else {
               result = Integer.parseInt(text);
            }
            break;
         }
         case 25:
            // 25 turns an int into its decimal string, for example -7 into the text -7.
            result = this.addHeapObject(String.valueOf(operands[0]));
            break;
         case 26:
            result = this.copyHandle(operands[0], true);
            break;
         // With operands -1 and 2 the low word masks to 4294967295 and the high word adds 2
         // shifted by 32, giving 12884901887; without the mask -1 would sign-extend into the high
         // word.
         case 32:
            // low word unsigned, high word shifted into the upper 32 bits (inverse of 33)
            result = this.addHeapObject(new Long((operands[0] & 0xFFFFFFFFL) | (long)operands[1] << 32));
            break;
         // 33 splits a Long back into low and high ints, so 12884901887 gives -1 and 2.
         case 33: {
            long longValue = ((Long)this.resolveValue(operands[0])).longValue();
            result = this.addHeapObject(new int[]{(int)(-1L & longValue), (int)(longValue >> 32)});
            break;
         }
         case 34:
            // 34 boxes an int so it can sit in untyped containers such as a Vector or the
            // variables table.
            result = this.addHeapObject(new Integer(operands[0]));
            break;
         case 35:
            // 35 parses the decimal text of any object's toString, so an Integer handle and a
            // String handle holding 42 both give 42.
            result = Integer.parseInt(this.resolveValue(operands[0]).toString());
            break;
         case 36:
            // 36 reports element counts through sizeOf, so a String gives 1 rather than its
            // length.
            result = this.sizeOf(this.resolveValue(operands[0]));
            break;
         case 37:
            // 37 gives lowercase hex with no prefix, treating the int as unsigned: 255 gives ff
            // and -1 gives ffffffff.
            result = this.addHeapObject(Integer.toHexString(operands[0]));
            break;
         case 38:
            // 38 passes the resolved int array to the static addHeapObject and returns the handle
            // it gives.
            result = ScriptInterpreter.addHeapObject((int[])this.resolveValue(operands[0]));
            break;
         case 39:
            // 39 prints the raw int to standard output.
            System.out.println(operands[0]);
            break;
         case 40:
            this.resolveValue(operands[0]).toString();
            break;
         case 41:
            // 41, 48 and 49 allocate String, int and Sprite arrays of the given length; a negative
            // length throws NegativeArraySizeException.
            result = this.addHeapObject(new String[operands[0]]);
            break;
         case 48:
            result = this.addHeapObject(new int[operands[0]]);
            break;
         case 49:
            result = this.addHeapObject(new Sprite[operands[0]]);
            break;
         case 50:
            // 50 copies operands[4] ints from the source array to the destination only when the
            // count is positive, so 0 or a negative count does nothing. Bounds and type errors
            // come from System.arraycopy.
            if (operands[4] > 0) {
               System.arraycopy((int[])this.resolveValue(operands[0]), operands[1], this.resolveValue(operands[2]), operands[3], operands[4]);
            }
            break;
         case 51:
            // 51 reads a Java system property; an absent key stores null under the returned
            // handle.
            result = this.addHeapObject(System.getProperty((String)this.resolveValue(operands[0])));
            break;
         case 52:
            result = this.addHeapObject(GameController.instance.getProperty((String)this.resolveValue(operands[0])));
            break;
         case 53:
            // 53 to 57 and 64, 65 work on the static variables table; 56 requires the value to be
            // a String because of the cast, while 64 accepts any object.
            removeVar((String)this.resolveValue(operands[0]));
            break;
         case 54:
            putInt((String)this.resolveValue(operands[0]), operands[1]);
            break;
         case 55:
            result = getInt((String)this.resolveValue(operands[0]));
            break;
         case 56:
            putObject((String)this.resolveValue(operands[0]), (String)this.resolveValue(operands[1]));
            break;
         case 57:
            result = this.addHeapObject(getString((String)this.resolveValue(operands[0])));
            break;
         case 64:
            putObject((String)this.resolveValue(operands[0]), this.resolveValue(operands[1]));
            break;
         case 65:
            result = this.addHeapObject(getObject((String)this.resolveValue(operands[0])));
            break;
         case 66:
            // 66 only sets the timer's initialized flag.
            GameTimer.initialized = true;
            break;
         case 67:
            GameController.instance.request((String)this.resolveValue(operands[0]));
            break;
         case 68:
            // 68 joins its two strings with a newline into one payload for a NetTask of kind 2; 69
            // sends one string as kind 1. Both start new threads and return 0 at once, with no
            // task handle.
            new Thread(new NetTask((String)this.resolveValue(operands[0]) + "\n" + (String)this.resolveValue(operands[1]), 2, this, false)).start();
            break;
         case 69:
            new Thread(new NetTask((String)this.resolveValue(operands[0]), 1, this, false)).start();
            break;
         case 70:
            NetTask.closeConnection();
            break;
         // 71 starts a kind-0 task on its own thread and returns a handle to it, so the script can
         // poll status with 81, read the response with 73 and clear the listener with 72. When
         // operands[1] is 1 the name gains a p prefix, so login becomes plogin. 80 differs only in
         // passing true as the last constructor argument.
         case 71: {
            String name = (String)this.resolveValue(operands[0]);
            String path = operands[1] == 1 ? "p" + name : name;
            NetTask task = new NetTask(path, 0, this, false);
            // Headers and body are set before the thread starts, and Thread.start makes those
            // writes visible to the new thread.
            task.headers = (KeyValueStore)this.resolveValue(operands[2]);
            task.requestBody = (byte[])this.resolveValue(operands[3]);
            new Thread(task).start();
            result = this.addHeapObject(task);
            break;
         }
         case 72:
            ((NetTask)this.resolveValue(operands[0])).listener = null;
            break;
         case 73:
            result = this.addHeapObject(((NetTask)this.resolveValue(operands[0])).response);
            break;
         case 80: {
            String name = (String)this.resolveValue(operands[0]);
            String path = operands[1] == 1 ? "p" + name : name;
            NetTask task = new NetTask(path, 0, this, true);
            task.headers = (KeyValueStore)this.resolveValue(operands[2]);
            task.requestBody = (byte[])this.resolveValue(operands[3]);
            new Thread(task).start();
            result = this.addHeapObject(task);
            break;
         }
         case 81:
            result = ((NetTask)this.resolveValue(operands[0])).status;
            break;
         case 82:
            // 82 to 87 wrap the static countdown timers: 82 creates one from operands[0] and
            // returns its id, the others act on one id or on all timers.
            result = CountdownTimers.create(operands[0]);
            break;
         case 83:
            CountdownTimers.remove(operands[0]);
            break;
         case 84:
            result = CountdownTimers.remainingSeconds(operands[0]);
            break;
         case 85:
            result = CountdownTimers.remainingMillis(operands[0]);
            break;
         case 86:
            CountdownTimers.restart(operands[0]);
            break;
         case 87:
            CountdownTimers.clearAll();
            break;
         case 88:
            // 88 decompresses a byte array and returns the result under a new handle.
            result = this.addHeapObject(Compression.decompress((byte[])this.resolveValue(operands[0])));
            break;
         case 89:
            // 89 truncates the square root to int, so 10 gives 3.
            result = (int)MathUtil.sqrt(operands[0]);
            break;
         case 96:
            // 96 is Math.abs, which leaves Integer.MIN_VALUE unchanged.
            result = Math.abs(operands[0]);
            break;
         case 97:
            result = this.addHeapObject(GameController.instance.getRootScreen());
            break;
         case 98:
         // 98 and 12445 read from a Pose's matrix by string key. A Packet value is finished and
         // its read position reset before the handle is made, so reads start at the beginning of
         // the packet.
         case 12445: {
            Object cachedValue = ((Pose)this.resolveValue(operands[0])).getMatrix().get((String)this.resolveValue(operands[1]));
            if (cachedValue instanceof Packet) {
               Packet packet = (Packet)cachedValue;
               packet.finish();
               packet.resetReadPos();
            }

            result = this.addHeapObject(cachedValue);
            break;
         }
         case 99:
         // 99 and 12446 apply the same Packet preparation to the value before storing it under the
         // key.
         case 12446: {
            Object cachedValue = this.resolveValue(operands[2]);
            if (cachedValue instanceof Packet) {
               Packet packet = (Packet)cachedValue;
               packet.finish();
               packet.resetReadPos();
            }

            ((Pose)this.resolveValue(operands[0])).getMatrix().put((String)this.resolveValue(operands[1]), cachedValue);
            break;
         }
         case 100:
         case 12447:
            ((Pose)this.resolveValue(operands[0])).getMatrix().remove((String)this.resolveValue(operands[1]));
            break;
         // 101 reads from the root screen's matrix with the same Packet handling as 98.
         case 101: {
            Object cachedValue = GameController.instance.getRootScreen().getMatrix().get((String)this.resolveValue(operands[0]));
            if (cachedValue instanceof Packet) {
               Packet packet = (Packet)cachedValue;
               packet.finish();
               packet.resetReadPos();
            }

            result = this.addHeapObject(cachedValue);
            break;
         }
         // 104 and 105 set and read a Pose's coordinate array.
         case 104:
            ((Pose)this.resolveValue(operands[0])).setCoords((int[])this.resolveValue(operands[1]));
            break;
         case 105:
            result = ScriptInterpreter.addHeapObject(((Pose)this.resolveValue(operands[0])).getCoords());
            break;
         case 112:
            // 112 walks heapValues from slot slotCount - 1 down to 0, setting each to null, then
            // asks for garbage collection, so objects held only through those slots can be
            // reclaimed.
            for(int idx = slotCount - 1; idx >= 0; --idx) {
               heapValues[idx] = null;
            }

            System.gc();
            break;
         case 113:
            // 113 to 116 read the root screen's state and cursor position and the current screen's
            // title.
            result = GameController.instance.getRootScreen().stateId;
            break;
         case 114:
            result = GameController.instance.getRootScreen().cursorX;
            break;
         case 115:
            result = GameController.instance.getRootScreen().cursorY;
            break;
         case 116:
            result = this.addHeapObject(GameController.instance.getCurrentScreen().getTitle());
            break;
         case 120:
            // 120 resets the cache ResourceCache, and 122 evicts one key from it.
            ResourceCache.reset();
            break;
         case 121: {
            // 121 shows an info alert with title and text from the first two handles and a timeout
            // from operands[2]. It gets one command item and this interpreter as listener, so that
            // command's choice reaches onItemChosen.
            Alert alert = new Alert((String)this.resolveValue(operands[0]), (String)this.resolveValue(operands[1]), AlertType.INFO);
            alert.setTimeout(operands[2]);
            alert.setListener(this);
            alert.addCommand(new MenuItem("\u786e\u8ba4", 6, 0));
            GameController.sessionManager.showScreen(alert);
            break;
         }
         case 122:
            ResourceCache.evict((String)this.resolveValue(operands[0]));
            break;
         case 124:
            // 124 returns a handle to the value GameActivity.getTelephonyId gives.
            result = this.addHeapObject(GameActivity.getTelephonyId());
            break;
         case 256:
            result = screenWidth();
            break;
         case 257:
            result = screenHeight();
            break;
         case 258:
            // 258 hands out the shared static text canvas, so drawing through the returned handle
            // affects every user of TextPainter.canvas.
            result = this.addHeapObject(TextPainter.canvas);
            break;
         case 259:
            this.getCanvasArg(operands[0]).setColor(operands[1]);
            break;
         case 260: {
            // 260 maps any nonzero flag to stroke style 1 and zero to 0.
            int style = operands[1] != 0 ? 1 : 0;
            ((GameCanvas)this.resolveValue(operands[0])).setStrokeStyle(style);
            break;
         }
         case 261:
            drawRect(this.getCanvasArg(operands[0]), operands[1], operands[2], operands[3], operands[4]);
            break;
         case 262: {
            GameCanvas canvas = (GameCanvas)this.resolveValue(operands[0]);
            // 262 returns the clip as x, y, width and height, or 0 when the handle resolves to
            // null.
            result = canvas != null ? this.addHeapObject(new int[]{canvas.getClipX(), canvas.getClipY(), canvas.getClipWidth(), canvas.getClipHeight()}) : 0;
            break;
         }
         case 263:
            // 263 creates a blank image of the given width and height, and 264 returns a canvas
            // that draws into such an image.
            result = this.addHeapObject(Image.createBlank(operands[0], operands[1]));
            break;
         case 264:
            result = this.addHeapObject(((Image)this.resolveValue(operands[0])).getGraphics());
            break;
         case 265:
            // Large or small metrics are chosen by GameConfig.isHighResolution on every call.
            result = GameConfig.isHighResolution() ? TextPainter.largeFontHeight : TextPainter.smallFontHeight;
            break;
         // 272 and 273 make the same resolution choice as 265, giving the CJK character width and
         // a measured string width; a null string measures 0.
         case 272:
            result = GameConfig.isHighResolution() ? TextPainter.largeCjkWidth : TextPainter.smallCjkWidth;
            break;
         case 273:
            if ((String)this.resolveValue(operands[0]) != null) {
               result = GameConfig.isHighResolution() ? TextPainter.largeFont.measureText((String)this.resolveValue(operands[0])) : TextPainter.smallFont.measureText((String)this.resolveValue(operands[0]));
            } else {
               result = 0;
            }
            break;
         case 274: {
            // 274 draws the image behind the second handle at operands[2], operands[3] with the
            // anchor in operands[4].
            Object image = this.resolveValue(operands[1]);
            ((GameCanvas)this.resolveValue(operands[0])).drawImage((Image)image, operands[2], operands[3], operands[4]);
            break;
         }
         case 275:
            drawText(this.getCanvasArg(operands[0]), this.getStringArg(operands[1]), operands[2], operands[3], operands[4]);
            break;
         case 276:
            // 276 and 277 pass the remaining operands to TextPainter in the order received.
            TextPainter.drawOutlinedText((GameCanvas)this.resolveValue(operands[0]), (String)this.resolveValue(operands[1]), operands[2], operands[3], operands[4], operands[5], operands[6]);
            break;
         case 277:
            TextPainter.drawTiledRect((GameCanvas)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], operands[4], operands[5]);
            break;
         case 278:
            ((GameCanvas)this.resolveValue(operands[0])).drawLine(operands[1], operands[2], operands[3], operands[4]);
            break;
         case 279:
            ((GameCanvas)this.resolveValue(operands[0])).drawRoundRect(operands[1], operands[2], operands[3], operands[4], operands[5], operands[6]);
            break;
         case 280:
            this.getCanvasArg(operands[0]).fillRoundRect(operands[1], operands[2], operands[3], operands[4], operands[5], operands[6]);
            break;
         case 281:
            ((GameCanvas)this.resolveValue(operands[0])).fillTriangle(operands[1], operands[2], operands[3], operands[4], operands[5], operands[6]);
            break;
         case 288:
            fillRect(this.getCanvasArg(operands[0]), operands[1], operands[2], operands[3], operands[4]);
            break;
         case 289:
            ((GameCanvas)this.resolveValue(operands[0])).setClip(operands[1], operands[2], operands[3], operands[4]);
            break;
         case 290: {
            GameCanvas canvas = (GameCanvas)this.resolveValue(operands[0]);
            int radius = operands[3];
            canvas.drawArc(operands[1] - radius, operands[2] - radius, (radius - 1) * 2, (radius - 1) * 2, 0, 360);
            break;
         }
         // 291 turns centre and radius into a bounding box: centre 50, 40 with radius 10 fills a
         // 20 by 20 box at 40, 30, sweeping the full 360 degrees.
         case 291: {
            GameCanvas canvas = (GameCanvas)this.resolveValue(operands[0]);
            int radius = operands[3];
            canvas.fillArc(operands[1] - radius, operands[2] - radius, radius * 2, radius * 2, 0, 360);
            break;
         }
         case 294: {
            GameCanvas canvas = (GameCanvas)this.resolveValue(operands[0]);
            // 294 takes alpha as a percentage, so 50 becomes 0.5; a canvas that is not a
            // ClipCanvas ignores it.
            if (canvas instanceof ClipCanvas) {
               ((ClipCanvas)canvas).setAlpha(operands[1] / 100.0F);
            }
            break;
         }
         // 512 returns the string as modified UTF-8. For abc, writeUTF writes 5 bytes, two of
         // length and three of text, and the copy keeps the last three. A null string throws
         // NullPointerException, and text over 65535 encoded bytes throws UTFDataFormatException.
         case 512: {
            String text = (String)this.resolveValue(operands[0]);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeUTF(text);
            out.flush();
            byte[] buffer = baos.toByteArray();
            // drop the two-byte length prefix written by writeUTF
            byte[] utf = new byte[buffer.length - 2];
            System.arraycopy(buffer, 2, utf, 0, buffer.length - 2);
            result = this.addHeapObject(utf);
            break;
         }
         case 513:
            // 513 concatenates; a null string joins as the text null.
            result = this.addHeapObject(((String)this.resolveValue(operands[0]) + (String)this.resolveValue(operands[1])));
            break;
         case 514: {
            String text = (String)this.resolveValue(operands[0]);
            // 514 returns 0 for a null string instead of failing.
            result = text == null ? 0 : text.length();
            break;
         }
         case 515:
            // 515 takes a start and a length, not an end: hello with 1 and 3 gives ell.
            result = this.addHeapObject(((String)this.resolveValue(operands[0])).substring(operands[1], operands[1] + operands[2]));
            break;
         case 516:
            // 516 searches from index operands[2] and returns -1 when the text is not found.
            result = ((String)this.resolveValue(operands[0])).indexOf((String)this.resolveValue(operands[1]), operands[2]);
            break;
         case 517:
            // 517 appends the decimal int and 529 the char with that code, so abc with 65 gives
            // abc65 and abcA.
            result = this.addHeapObject(((String)this.resolveValue(operands[0]) + operands[1]));
            break;
         case 518:
            result = ((String)this.resolveValue(operands[0])).equals(this.resolveValue(operands[1])) ? 1 : 0;
            break;
         case 519:
            // 519 returns the UTF-16 code of the char, for example 65 for A.
            result = ((String)this.resolveValue(operands[0])).charAt(operands[1]);
            break;
         case 520:
            result = this.addHeapObject(((String)this.resolveValue(operands[0])).trim());
            break;
         case 521:
            // 521 decodes bytes with the named charset; an unknown name throws
            // UnsupportedEncodingException, an IOException that leaves this method.
            result = this.addHeapObject(new String((byte[])this.resolveValue(operands[0]), (String)this.resolveValue(operands[1])));
            break;
         case 528:
            // 528 replaces every occurrence of the first char of the second string with the first
            // char of the third: a-b-c with - and _ gives a_b_c.
            result = this.addHeapObject(((String)this.resolveValue(operands[0])).replace(((String)this.resolveValue(operands[1])).charAt(0), ((String)this.resolveValue(operands[2])).charAt(0)));
            break;
         case 529:
            result = this.addHeapObject(((String)this.resolveValue(operands[0]) + (char)operands[1]));
            break;
         case 530: {
            String text = (String)this.resolveValue(operands[0]);
            // 530 inserts the third string at index operands[1]: abcd, 2 and XY give abXYcd.
            result = this.addHeapObject((text.substring(0, operands[1]) + (String)this.resolveValue(operands[2]) + text.substring(operands[1], text.length())));
            break;
         }
         case 531:
            result = ((String)this.resolveValue(operands[0])).startsWith((String)this.resolveValue(operands[1])) ? 1 : 0;
            break;
         case 532:
            result = this.addHeapObject(TextLayout.join((Vector)this.resolveValue(operands[0])));
            break;
         case 533:
            result = ((String)this.resolveValue(operands[0])).endsWith((String)this.resolveValue(operands[1])) ? 1 : 0;
            break;
         case 534:
            // 534 to 537 build text in a StringBuffer held as a handle: create it, append,
            // truncate with setLength, and read it out.
            result = this.addHeapObject(new StringBuffer());
            break;
         case 535:
            ((StringBuffer)this.resolveValue(operands[0])).append((String)this.resolveValue(operands[1]));
            break;
         case 536:
            ((StringBuffer)this.resolveValue(operands[0])).setLength(operands[1]);
            break;
         case 537:
            result = this.addHeapObject(((StringBuffer)this.resolveValue(operands[0])).toString());
            break;
         case 538:
            // 538 measures through the static TextPainter.measureText, without the resolution
            // choice made in 273.
            result = TextPainter.measureText((String)this.resolveValue(operands[0]));
            break;
         // 768 to 772 set and read a sprite's mirrored and visible flags, 1 meaning true; 770
         // returns a copy under a new handle.
         case 768:
            ((AnimatedSprite)this.resolveValue(operands[0])).setMirrored(operands[1] == 1);
            break;
         case 769:
            result = ((AnimatedSprite)this.resolveValue(operands[0])).isMirrored() ? 1 : 0;
            break;
         case 770:
            result = this.addHeapObject(((AnimatedSprite)this.resolveValue(operands[0])).copy());
            break;
         case 771:
            ((AnimatedSprite)this.resolveValue(operands[0])).setVisible(operands[1] == 1);
            break;
         case 772:
            result = ((AnimatedSprite)this.resolveValue(operands[0])).isVisible() ? 1 : 0;
            break;
         case 773:
            result = ((AnimatedSprite)this.resolveValue(operands[0])).getSequence();
            break;
         // 774 builds a sprite from a name and sets the sheet behind the second handle as its
         // animation before returning it.
         case 774: {
            AnimatedSprite sprite = new AnimatedSprite((String)this.resolveValue(operands[0]));
            sprite.setAnimation((SpriteSheet)this.resolveValue(operands[1]));
            result = this.addHeapObject(sprite);
            break;
         }
         // 776 resolves the handle twice, setting opacity and then speed.
         case 776:
            ((AnimatedSprite)this.resolveValue(operands[0])).setOpacity(operands[1]);
            ((AnimatedSprite)this.resolveValue(operands[0])).setSpeed(operands[2]);
            break;
         // 777 gives transformPoint a new four-int array and index operands[1], and returns a
         // handle to what it gives back.
         case 777:
            result = this.addHeapObject(((AnimatedSprite)this.resolveValue(operands[0])).transformPoint(new int[4], operands[1]));
            break;
         case 778:
            ((AnimatedSprite)this.resolveValue(operands[0])).draw((GameCanvas)this.resolveValue(operands[1]), operands[2], operands[3]);
            break;
         // 779 and 780 register a sprite through SpriteHelper; in 779 the last argument is true
         // only when operands[5] is 1.
         case 779:
            result = SpriteHelper.registerItemFlag((AnimatedSprite)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], operands[4], operands[5] == 1);
            break;
         case 780: {
            AnimatedSprite sprite = (AnimatedSprite)this.resolveValue(operands[0]);
            // The scene is set to the owner before registration.
            sprite.scene = (MovieInstance)this.owner;
            result = SpriteHelper.registerItem(sprite, operands[1], operands[2], operands[3], operands[4], operands[5], (AnimationListener)this.resolveValue(operands[6]), this.resolveValue(operands[7]));
            break;
         }
         // 1024 loads a sheet or sprite by key; operands[1] equal to 1 asks for the cached form.
         case 1024: {
            String key = (String)this.resolveValue(operands[0]);
            boolean cached = operands[1] == 1;
            Object loaded = ResourceCache.load(key, cached);
            // In GL mode, a sheet that was not requested as cached and is not yet loaded is
            // registered in ownedResources. Each frame not already loaded gets a renderer under its own
            // frame name.
            if (GameView.useGL && !cached && !ResourceCache.isLoaded(key) && loaded instanceof SpriteSheet) {
               SpriteSheet sheet = (SpriteSheet)loaded;
               ownedResources.put(key, sheet);
               String[] parts = sheet.getFrameNames();

               for(int i = 0; i < parts.length; ++i) {
                  if (!ResourceCache.isLoaded(parts[i])) {
                     sheet.getFrame(i).initRenderer("ui", parts[i]);
                  }
               }
            }

            result = this.addHeapObject(loaded);
            break;
         }
         // 1025 and 1026 copy an Object array into a Sprite array, which throws
         // ArrayStoreException if any element is not a Sprite, then build a sheet with a palette
         // given as bytes or loaded from a path.
         case 1025: {
            Object[] buffer = (Object[])this.resolveValue(operands[0]);
            Sprite[] sprites = new Sprite[buffer.length];
            System.arraycopy(buffer, 0, sprites, 0, buffer.length);
            byte[] palette = (byte[])this.resolveValue(operands[1]);
            result = this.addHeapObject(new SpriteSheet(sprites, palette));
            break;
         }
         case 1026: {
            Object[] buffer = (Object[])this.resolveValue(operands[0]);
            Sprite[] sprites = new Sprite[buffer.length];
            System.arraycopy(buffer, 0, sprites, 0, buffer.length);
            String palettePath = (String)this.resolveValue(operands[1]);
            result = this.addHeapObject(new SpriteSheet(sprites, GameThread.assetLoader.load(palettePath)));
            break;
         }
         // 1027 to 1031 paint a cell or part of a sheet and read a part's duration, its offsets
         // and the palette size.
         case 1027:
            ((SpriteSheet)this.resolveValue(operands[0])).paintCell((GameCanvas)this.resolveValue(operands[1]), operands[2], operands[3], operands[4]);
            break;
         case 1028:
            ((SpriteSheet)this.resolveValue(operands[0])).paintPart((GameCanvas)this.resolveValue(operands[1]), operands[2], operands[3], operands[4], operands[5]);
            break;
         case 1029:
            result = ((SpriteSheet)this.resolveValue(operands[0])).getPartDuration(operands[1]);
            break;
         case 1030:
            result = this.addHeapObject(((SpriteSheet)this.resolveValue(operands[0])).fillOffsets(new int[4], operands[1]));
            break;
         case 1031:
            result = ((SpriteSheet)this.resolveValue(operands[0])).paletteSize;
            break;
         case 1032:
            // 1032 sets a static scale on SpriteSheet, so it applies to every sheet.
            SpriteSheet.scale = operands[0];
            break;
         // 1280 does for a single sprite what 1024 does for a sheet: under GL, a sprite not
         // requested as cached and not yet loaded is kept in ownedResources and gets a renderer
         // under its key.
         case 1280: {
            String key = (String)this.resolveValue(operands[0]);
            boolean cached = operands[1] == 1;
            Sprite image = (Sprite)ResourceCache.load(key, cached);
            if (GameView.useGL && !cached && !ResourceCache.isLoaded(key)) {
               ownedResources.put(key, image);
               image.initRenderer("ui", key);
            }

            result = this.addHeapObject(image);
            break;
         }
         // 1283 decodes an image from bytes, and any exception gives 0 instead of a handle. Under
         // GL each image takes a key from the counter, ui_temp_img_0, then ui_temp_img_1, so keys
         // do not collide.
         case 1283:
            try {
               Sprite image = new Sprite((byte[])this.resolveValue(operands[0]));
               if (GameView.useGL) {
                  String key = "ui_temp_img_" + imageCounter++;
                  ownedResources.put(key, image);
                  image.initRenderer("ui", key);
               }

               result = this.addHeapObject(image);
            } catch (Exception e) {
               result = 0;
            }
            break;
         // 1284 draws with 0 fixed as the fifth draw argument and operands[5] last; 1297 and 1298
         // pass their operands through unchanged.
         case 1284:
            ((Sprite)this.resolveValue(operands[0])).draw((GameCanvas)this.resolveValue(operands[1]), operands[2], operands[3], operands[4], 0, operands[5]);
            break;
         // 1285 and 1286 read the width and height of the frame at operands[1].
         case 1285:
            result = ((Sprite)this.resolveValue(operands[0])).getFrameWidth(operands[1]);
            break;
         case 1286:
            result = ((Sprite)this.resolveValue(operands[0])).getFrameHeight(operands[1]);
            break;
         // 1287 to 1296 change the renderer only when the sprite has one, so on a sprite without a
         // renderer they do nothing.
         case 1287: {
            Sprite sprite = (Sprite)this.resolveValue(operands[0]);
            if (sprite.renderer != null) {
               sprite.renderer.resetDrawState();
            }
            break;
         }
         case 1288: {
            Sprite sprite = (Sprite)this.resolveValue(operands[0]);
            if (sprite.renderer != null) {
               sprite.renderer.setAlpha(operands[1]);
            }
            break;
         }
         case 1289: {
            Sprite sprite = (Sprite)this.resolveValue(operands[0]);
            if (sprite.renderer != null) {
               sprite.renderer.setRotation(operands[1]);
            }
            break;
         }
         case 1296: {
            Sprite sprite = (Sprite)this.resolveValue(operands[0]);
            if (sprite.renderer != null) {
               sprite.renderer.setScale(operands[1]);
            }
            break;
         }
         case 1297:
            ((Sprite)this.resolveValue(operands[0])).draw((GameCanvas)this.resolveValue(operands[1]), operands[2], operands[3], operands[4], operands[5], operands[6]);
            break;
         case 1298:
            ((Sprite)this.resolveValue(operands[0])).draw((GameCanvas)this.resolveValue(operands[1]), operands[2], operands[3], operands[4], operands[5], operands[6], operands[7], operands[8]);
            break;
         // 1536 to 1544 read from a DataInputStream handle; reading past the end throws
         // EOFException, which leaves this method as an IOException. A byte 0xFF gives 255 from
         // 1536 but -1 from 1542, which sign-extends.
         case 1536:
            result = ((DataInputStream)this.resolveValue(operands[0])).readUnsignedByte();
            break;
         case 1537:
            result = ((DataInputStream)this.resolveValue(operands[0])).readUnsignedShort();
            break;
         // 1538 wraps a byte array for the read cases, and 1539 creates an empty buffer for the
         // write cases.
         case 1538:
            result = this.addHeapObject(new DataInputStream(new ByteArrayInputStream((byte[])this.resolveValue(operands[0]))));
            break;
         case 1539:
            result = this.addHeapObject(new ByteArrayOutputStream());
            break;
         case 1540:
            result = ((DataInputStream)this.resolveValue(operands[0])).readInt();
            break;
         case 1541:
            result = ((DataInputStream)this.resolveValue(operands[0])).readShort();
            break;
         case 1542:
            result = ((DataInputStream)this.resolveValue(operands[0])).readByte();
            break;
         case 1543:
            result = ((DataInputStream)this.resolveValue(operands[0])).readBoolean() ? 1 : 0;
            break;
         case 1544:
            result = this.addHeapObject(((DataInputStream)this.resolveValue(operands[0])).readUTF());
            break;
         // 1545 to 1559 wrap the buffer in a new DataOutputStream on each call; DataOutputStream
         // passes bytes straight to the buffer, so nothing stays in the wrapper. Ints are written
         // big-endian, and 1552 and 1554 keep only the low 16 and 8 bits.
         case 1545:
            new DataOutputStream((ByteArrayOutputStream)this.resolveValue(operands[0])).writeInt(operands[1]);
            break;
         case 1552:
            new DataOutputStream((ByteArrayOutputStream)this.resolveValue(operands[0])).writeShort((short)operands[1]);
            break;
         case 1553:
            new DataOutputStream((ByteArrayOutputStream)this.resolveValue(operands[0])).writeUTF((String)this.resolveValue(operands[1]));
            break;
         case 1554:
            new DataOutputStream((ByteArrayOutputStream)this.resolveValue(operands[0])).writeByte((byte)operands[1]);
            break;
         case 1555:
            new DataOutputStream((ByteArrayOutputStream)this.resolveValue(operands[0])).writeBoolean(operands[1] != 0);
            break;
         // 1556 returns the number of bytes written so far; 1557 copies them into a new array.
         case 1556:
            result = ((ByteArrayOutputStream)this.resolveValue(operands[0])).size();
            break;
         case 1557:
            result = this.addHeapObject(((ByteArrayOutputStream)this.resolveValue(operands[0])).toByteArray());
            break;
         // 1558 fills the whole target array or throws EOFException.
         case 1558:
            ((DataInputStream)this.resolveValue(operands[0])).readFully((byte[])this.resolveValue(operands[1]));
            break;
         case 1559:
            new DataOutputStream((ByteArrayOutputStream)this.resolveValue(operands[0])).write((byte[])this.resolveValue(operands[1]));
            break;
         // 1792 creates a text screen with this interpreter as its callback; 1793, 1794, 1799 and
         // 1808 add items, and 1795 shows it.
         case 1792: {
            TextScreen screen = new TextScreen((String)this.resolveValue(operands[0]));
            screen.setCallback(this);
            result = this.addHeapObject(screen);
            break;
         }
         case 1793: {
            TextScreen textScreen = (TextScreen)this.resolveValue(operands[0]);
            String label = (String)this.resolveValue(operands[1]);
            String text = (String)this.resolveValue(operands[2]);
            textScreen.addItem(new TextField(label, text, operands[3], operands[4]));
            break;
         }
         case 1794: {
            TextScreen textScreen = (TextScreen)this.resolveValue(operands[0]);
            String label = (String)this.resolveValue(operands[1]);
            textScreen.addItem(new MenuItem(label, operands[2], operands[3]));
            break;
         }
         case 1795:
            GameController.sessionManager.showScreen((TextScreen)this.resolveValue(operands[0]));
            break;
         // 1796 returns the text of the field at the index, using the empty string when the field
         // holds null.
         case 1796: {
            String text = ((TextField)((TextScreen)this.resolveValue(operands[0])).getItem(operands[1])).getString();
            result = this.addHeapObject(text == null ? "" : text);
            break;
         }
         // 1797 leaves the field unchanged when the new text is null.
         case 1797: {
            TextField field = (TextField)((TextScreen)this.resolveValue(operands[0])).getItem(operands[1]);
            String text = (String)this.resolveValue(operands[2]);
            if (text != null) {
               field.setString(text);
            }
            break;
         }
         // 1798 returns the label stored by onItemChosen, which is null before any choice.
         case 1798:
            result = this.addHeapObject(this.chosenLabel);
            break;
         // 1799 adds a choice widget with options from the String array behind operands[3];
         // operands[2] is passed between the label and the options.
         case 1799: {
            TextScreen textScreen = (TextScreen)this.resolveValue(operands[0]);
            String label = (String)this.resolveValue(operands[1]);
            String[] options = (String[])this.resolveValue(operands[3]);
            textScreen.addItem(new ChoiceWidget(label, operands[2], options));
            break;
         }
         case 1800:
            ((ChoiceWidget)((TextScreen)this.resolveValue(operands[0])).getItem(operands[1])).setSelectedFlags((boolean[])this.resolveValue(operands[2]));
            break;
         // 1801 sizes a boolean array to the number of options and lets the widget fill it.
         case 1801: {
            ChoiceWidget choice = (ChoiceWidget)((TextScreen)this.resolveValue(operands[0])).getItem(operands[1]);
            boolean[] flags = new boolean[choice.size()];
            choice.getSelectedFlags(flags);
            result = this.addHeapObject(flags);
            break;
         }
         case 1808: {
            TextScreen textScreen = (TextScreen)this.resolveValue(operands[0]);
            String label = (String)this.resolveValue(operands[2]);
            String text = (String)this.resolveValue(operands[3]);
            textScreen.setItem(operands[1], new StringItem(label, text));
            break;
         }
         case 1809:
            result = ((TextField)((TextScreen)this.resolveValue(operands[0])).getItem(operands[1])).getCaretPosition();
            break;
         // 1811 opens input and returns 1 at once; the text arrives later through setMessage,
         // which also resumes the script, and 1812 reads it.
         case 1811:
            GameController.sessionManager.requestInput(operands[0], (String)this.resolveValue(operands[1]), this);
            result = 1;
            break;
         case 1812:
            result = this.addHeapObject(this.inputText);
            break;
         // 2048 creates a Packet with a 16-bit type, so 70000 is stored as 4464; the flag is true
         // only when operands[1] is 1.
         case 2048:
            result = this.addHeapObject(new Packet((short)operands[0], operands[1] == 1));
            break;
         case 2049:
            result = ((Packet)this.resolveValue(operands[0])).type;
            break;
         // 2050 resets the read position used by the reads from 2051 to 2071 and by 2096.
         case 2050:
            ((Packet)this.resolveValue(operands[0])).resetReadPos();
            break;
         case 2051:
            result = ((Packet)this.resolveValue(operands[0])).readShort();
            break;
         case 2052:
            result = ((Packet)this.resolveValue(operands[0])).readUnsignedShort();
            break;
         case 2053:
            result = ((Packet)this.resolveValue(operands[0])).readByte();
            break;
         case 2054:
            result = ((Packet)this.resolveValue(operands[0])).readBoolean() ? 1 : 0;
            break;
         case 2055:
            result = this.addHeapObject(((Packet)this.resolveValue(operands[0])).readString());
            break;
         // 2056 to 2082 append values to the packet; 2057 and 2065 cut the int to 16 and 8 bits
         // first.
         case 2056:
            ((Packet)this.resolveValue(operands[0])).writeInt(operands[1]);
            break;
         case 2057:
            ((Packet)this.resolveValue(operands[0])).writeShort((short)operands[1]);
            break;
         case 2064:
            ((Packet)this.resolveValue(operands[0])).writeString((String)this.resolveValue(operands[1]));
            break;
         case 2065:
            ((Packet)this.resolveValue(operands[0])).writeByte((byte)operands[1]);
            break;
         case 2066:
            ((Packet)this.resolveValue(operands[0])).writeBoolean(operands[1] != 0);
            break;
         case 2067:
            result = this.addHeapObject(((Packet)this.resolveValue(operands[0])).readInts());
            break;
         case 2068:
            result = this.addHeapObject(((Packet)this.resolveValue(operands[0])).readShorts());
            break;
         case 2069:
            result = this.addHeapObject(((Packet)this.resolveValue(operands[0])).readByteArray());
            break;
         case 2070:
            result = this.addHeapObject(((Packet)this.resolveValue(operands[0])).readBooleans());
            break;
         case 2071:
            result = this.addHeapObject(((Packet)this.resolveValue(operands[0])).readStrings());
            break;
         case 2072:
            ((Packet)this.resolveValue(operands[0])).writeInts((int[])this.resolveValue(operands[1]));
            break;
         case 2073:
            ((Packet)this.resolveValue(operands[0])).writeShorts((short[])this.resolveValue(operands[1]));
            break;
         // 2080 copies an Object array into a String array, which throws ArrayStoreException for
         // any element that is not a String.
         case 2080: {
            Object[] items = (Object[])this.resolveValue(operands[1]);
            String[] strArray = new String[items.length];
            System.arraycopy(items, 0, strArray, 0, items.length);
            ((Packet)this.resolveValue(operands[0])).writeStrings(strArray);
            break;
         }
         case 2081:
            ((Packet)this.resolveValue(operands[0])).writeBooleans((boolean[])this.resolveValue(operands[1]));
            break;
         case 2082:
            ((Packet)this.resolveValue(operands[0])).writeBytes((byte[])this.resolveValue(operands[1]));
            break;
         // 2083 finishes the packet and returns what NetTask.send gives; 2086 finishes it and
         // queues it on MessageQueue.pending instead.
         case 2083: {
            Packet packet = (Packet)this.resolveValue(operands[0]);
            packet.finish();
            result = NetTask.send(packet);
            break;
         }
         // 2084 returns a handle to MessageQueue.current, a static field.
         case 2084:
            result = this.addHeapObject(MessageQueue.current);
            break;
         // 2085 and 2088 set the done and failed flags, true only for 1; 2087 and 2089 read the
         // request id and read position.
         case 2085:
            ((Packet)this.resolveValue(operands[0])).done = operands[1] == 1;
            break;
         case 2086: {
            Packet packet = (Packet)this.resolveValue(operands[0]);
            packet.finish();
            MessageQueue.pending.addElement(packet);
            break;
         }
         case 2087:
            result = ((Packet)this.resolveValue(operands[0])).requestId;
            break;
         case 2088:
            ((Packet)this.resolveValue(operands[0])).failed = operands[1] == 1;
            break;
         case 2089:
            result = ((Packet)this.resolveValue(operands[0])).readPos();
            break;
         case 2096:
            result = ((Packet)this.resolveValue(operands[0])).readInt();
            break;
         // 2304 to 2310 wrap Vector operations on a handle, with index arguments passed straight
         // to Vector.
         case 2304:
            result = this.addHeapObject(new Vector());
            break;
         case 2305:
            result = ((Vector)this.resolveValue(operands[0])).size();
            break;
         case 2306:
            ((Vector)this.resolveValue(operands[0])).addElement(this.resolveValue(operands[1]));
            break;
         case 2307:
            ((Vector)this.resolveValue(operands[0])).removeElementAt(operands[1]);
            break;
         case 2308:
            result = this.addHeapObject(((Vector)this.resolveValue(operands[0])).elementAt(operands[1]));
            break;
         // 2309 ignores a null vector.
         case 2309: {
            Vector vector = (Vector)this.resolveValue(operands[0]);
            if (vector != null) {
               vector.removeAllElements();
            }
            break;
         }
         case 2310:
            ((Vector)this.resolveValue(operands[0])).insertElementAt(this.resolveValue(operands[1]), operands[2]);
            break;
         // 2311 copies the elements into a new array in order, so later changes to the vector do
         // not reach it; a null vector gives a handle to null.
         case 2311: {
            Vector vector = (Vector)this.resolveValue(operands[0]);
            if (vector != null) {
               Object[] buffer = new Object[vector.size()];

               for(int i = 0; i < buffer.length; ++i) {
                  buffer[i] = vector.elementAt(i);
               }

               result = this.addHeapObject(buffer);
            } else {
               result = this.addHeapObject(null);
            }
            break;
         }
         // 2560 and 2561 create the two KeyValueStore kinds; the cases up to 2578 call through
         // that interface, so they work on either kind.
         case 2560:
            result = this.addHeapObject(new HashtableMap());
            break;
         case 2561:
            result = this.addHeapObject(new OrderedMap());
            break;
         case 2562:
            result = this.addHeapObject(((KeyValueStore)this.resolveValue(operands[0])).keyAt(operands[1]));
            break;
         case 2563:
            result = this.addHeapObject(((KeyValueStore)this.resolveValue(operands[0])).valueAt(operands[1]));
            break;
         case 2564:
            ((KeyValueStore)this.resolveValue(operands[0])).clear();
            break;
         case 2565:
            ((KeyValueStore)this.resolveValue(operands[0])).put(this.resolveValue(operands[1]), this.resolveValue(operands[2]));
            break;
         case 2566:
            result = this.addHeapObject(((KeyValueStore)this.resolveValue(operands[0])).get(this.resolveValue(operands[1])));
            break;
         case 2567:
            ((KeyValueStore)this.resolveValue(operands[0])).remove(this.resolveValue(operands[1]));
            break;
         case 2568:
            result = this.addHeapObject(((KeyValueStore)this.resolveValue(operands[0])).keys());
            break;
         case 2569:
            result = this.addHeapObject(((KeyValueStore)this.resolveValue(operands[0])).values());
            break;
         case 2576:
            result = ((KeyValueStore)this.resolveValue(operands[0])).size();
            break;
         case 2577:
            result = ((KeyValueStore)this.resolveValue(operands[0])).containsValue(this.resolveValue(operands[1])) ? 1 : 0;
            break;
         case 2578:
            result = ((KeyValueStore)this.resolveValue(operands[0])).containsKey(this.resolveValue(operands[1])) ? 1 : 0;
            break;
         // 2816 asks the game thread for a reset with operands[0].
         case 2816:
            GameThread.requestReset(operands[0]);
            break;
         // 2817 sets the root screen's dirty flag, true only for 1.
         case 2817:
            GameController.instance.getRootScreen().dirty = operands[0] == 1;
            break;
         // 2818 calls an export in another loaded movie: operands[1] names the entry, operands[2]
         // the export and operands[0] the int arguments. 13093 takes the same three in the order
         // name, export, arguments.
         case 2818:
            result = com.tordetix.script.ResourceCache.findEntry((String)this.resolveValue(operands[1])).engine.callExport((String)this.resolveValue(operands[2]), (int[])this.resolveValue(operands[0]));
            break;
         case 2819:
            result = com.tordetix.script.ResourceCache.isLoaded((String)this.resolveValue(operands[0])) ? 1 : 0;
            break;
         // 2820 runs function operands[1] of the named movie only when that id is nonzero and the
         // movie is found; otherwise result stays 0.
         case 2820:
            if (operands[1] != 0) {
               MovieInstance movieInstance = com.tordetix.script.ResourceCache.findEntry((String)this.resolveValue(operands[0]));
               if (movieInstance != null) {
                  result = movieInstance.engine.run(operands[1], (int[])this.resolveValue(operands[2]));
               }
            }
            break;
         // 2821 takes the map scale as a percentage, so 150 sets 1.5.
         case 2821:
            MapView.setScale(operands[0] / 100.0F);
            break;
         // 2822 reads the display density from Android's DisplayMetrics for the default display of
         // the activity's window manager.
         case 2822: {
            DisplayMetrics dm = new DisplayMetrics();
            GameActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
            result = dm.densityDpi;
            break;
         }
         // 12288 and 12289 register or queue an actor with SpriteRegistry; 12290 ticks it once.
         case 12288:
            SpriteRegistry.registerSprite((Actor)this.resolveValue(operands[0]));
            break;
         case 12289:
            SpriteRegistry.queueSprite((Actor)this.resolveValue(operands[0]));
            break;
         case 12290:
            ((Actor)this.resolveValue(operands[0])).tick();
            break;
         // 12292 passes the actor both as target and as the last argument to showText; 12293 also
         // passes the callback object from operands[5] and the owner movie.
         case 12292: {
            Actor actor = (Actor)this.resolveValue(operands[0]);
            actor.showText((String)this.resolveValue(operands[1]), operands[2], operands[3], operands[4], actor);
            break;
         }
         case 12293: {
            Actor actor = (Actor)this.resolveValue(operands[0]);
            actor.showTextWithCallback((String)this.resolveValue(operands[1]), operands[2], operands[3], operands[4], actor, this.resolveValue(operands[5]), (MovieInstance)this.owner);
            break;
         }
         // 12294 to 12298 add effects to the actor. 12295 passes operands 1 to 11 through with
         // this interpreter as handler and no byte data; 12298 fixes the sixth and seventh
         // arguments at 0 and 1 and adds a byte array and two ints from operands 10 to 12.
         case 12294:
            ((Actor)this.resolveValue(operands[0])).addEffect((byte)operands[1], (String)this.resolveValue(operands[2]), operands[3], operands[4], operands[5], operands[6], operands[7], operands[8]);
            break;
         case 12295:
            ((Actor)this.resolveValue(operands[0])).addScriptedEffect((byte)operands[1], (String)this.resolveValue(operands[2]), operands[3], operands[4], operands[5], operands[6], operands[7], operands[8], operands[9], operands[10], this.resolveValue(operands[11]), this, null, 0, 0);
            break;
         case 12296:
            ((Actor)this.resolveValue(operands[0])).addMovingEffect((byte)operands[1], (String)this.resolveValue(operands[2]), operands[3], operands[4], operands[5], operands[6], operands[7], operands[8], operands[9], operands[10], operands[11], operands[12], operands[13]);
            break;
         case 12298:
            ((Actor)this.resolveValue(operands[0])).addScriptedEffect((byte)operands[1], (String)this.resolveValue(operands[2]), operands[3], operands[4], operands[5], 0, 1, operands[6], operands[7], operands[8], this.resolveValue(operands[9]), this, (byte[])this.resolveValue(operands[10]), operands[11], operands[12]);
            break;
         // 12304 returns the actor's animation, and 12309 replaces it.
         case 12304:
            result = this.addHeapObject(((Actor)this.resolveValue(operands[0])).getAnimation());
            break;
         // 12305 sets a string value on a GameAssets object under the key from operands[1].
         case 12305:
            ((GameAssets)this.resolveValue(operands[0])).setValue((String)this.resolveValue(operands[1]), (String)this.resolveValue(operands[2]));
            break;
         case 12306:
            ((Actor)this.resolveValue(operands[0])).setFrozen(operands[1] == 1);
            break;
         // 12307 returns 0 for a null actor instead of throwing.
         case 12307: {
            Actor actor = (Actor)this.resolveValue(operands[0]);
            result = actor != null && actor.isMoving() ? 1 : 0;
            break;
         }
         case 12309:
            ((Actor)this.resolveValue(operands[0])).setAnimation((AnimatedSprite)this.resolveValue(operands[1]));
            break;
         case 12311:
            SpriteHelper.setAction((Actor)this.resolveValue(operands[0]), (String)this.resolveValue(operands[1]), operands[2] == 1);
            break;
         // 12312 looks up the animation stored under the Integer key; a missing one counts as
         // finished, so the script gets 1 both when it has ended and when it is absent, for
         // example after 12353.
         case 12312: {
            AnimatedSprite attached = (AnimatedSprite)((Actor)this.resolveValue(operands[0])).animations.get(new Integer(operands[1]));
            result = attached != null ? (attached.isFinished() ? 1 : 0) : 1;
            break;
         }
         case 12313:
            result = SpriteHelper.hasAnyAction((Actor)this.resolveValue(operands[0]), (String[])this.resolveValue(operands[1])) ? 1 : 0;
            break;
         case 12314:
            result = ((Actor)this.resolveValue(operands[0])).hasAction((String)this.resolveValue(operands[1])) ? 1 : 0;
            break;
         // 12320 multiplies each of the four bounds by the screen scale and truncates, so 101 at
         // scale 1.5 gives 151. The array from getBounds is written in place before it is stored.
         case 12320: {
            int[] bounds = ((Actor)this.resolveValue(operands[0])).getBounds();
            bounds[0] = (int)(bounds[0] * GameConfig.getScreenScale());
            bounds[1] = (int)(bounds[1] * GameConfig.getScreenScale());
            bounds[2] = (int)(bounds[2] * GameConfig.getScreenScale());
            bounds[3] = (int)(bounds[3] * GameConfig.getScreenScale());
            result = this.addHeapObject(bounds);
            break;
         }
         case 12321:
            result = this.addHeapObject(((Actor)this.resolveValue(operands[0])).getLabel());
            break;
         case 12322:
            ((Actor)this.resolveValue(operands[0])).setLabel((String)this.resolveValue(operands[1]));
            break;
         case 12323:
            result = ((Actor)this.resolveValue(operands[0])).getId();
            break;
         // 12324 keeps only the low 8 bits of the layer value.
         case 12324:
            ((Actor)this.resolveValue(operands[0])).layer = (byte)operands[1];
            break;
         // 12325 to 12328 read the origin and offset fields; 12336 writes both origin values
         // through setOrigin, and 12337 to 12340 assign single fields directly.
         case 12325:
            result = ((Actor)this.resolveValue(operands[0])).originX;
            break;
         case 12326:
            result = ((Actor)this.resolveValue(operands[0])).originY;
            break;
         case 12327:
            result = ((Actor)this.resolveValue(operands[0])).offsetX;
            break;
         case 12328:
            result = ((Actor)this.resolveValue(operands[0])).offsetY;
            break;
         case 12329:
            result = this.addHeapObject(SpriteHelper.getPosition((Actor)this.resolveValue(operands[0])));
            break;
         case 12336:
            ((Actor)this.resolveValue(operands[0])).setOrigin(operands[1], operands[2]);
            break;
         case 12337:
            ((Actor)this.resolveValue(operands[0])).originX = operands[1];
            break;
         case 12338:
            ((Actor)this.resolveValue(operands[0])).offsetX = operands[1];
            break;
         case 12339:
            ((Actor)this.resolveValue(operands[0])).originY = operands[1];
            break;
         case 12340:
            ((Actor)this.resolveValue(operands[0])).offsetY = operands[1];
            break;
         // 12341 to 12344 read tile and screen positions through the actor's methods.
         case 12341:
            result = ((Actor)this.resolveValue(operands[0])).getTileX();
            break;
         case 12342:
            result = ((Actor)this.resolveValue(operands[0])).getTileY();
            break;
         case 12343:
            result = ((Actor)this.resolveValue(operands[0])).getScreenX();
            break;
         case 12344:
            result = ((Actor)this.resolveValue(operands[0])).getScreenY();
            break;
         // 12345 attaches an animation through SpriteHelper; 12352 and 12353 read and remove
         // entries of the actor's animations table by Integer key.
         case 12345:
            result = SpriteHelper.attachAnimation((Actor)this.resolveValue(operands[0]), (AnimatedSprite)this.resolveValue(operands[1]), operands[2], operands[3]);
            break;
         case 12352:
            result = this.addHeapObject(((Actor)this.resolveValue(operands[0])).animations.get(new Integer(operands[1])));
            break;
         case 12353:
            ((Actor)this.resolveValue(operands[0])).animations.remove(new Integer(operands[1]));
            break;
         case 12354:
            ((Actor)this.resolveValue(operands[0])).setTitle((String)this.resolveValue(operands[1]));
            break;
         // 12355 to 12358 set and read the shown and selectable flags, 1 meaning true.
         case 12355:
            ((Actor)this.resolveValue(operands[0])).setShown(operands[1] == 1);
            break;
         case 12356:
            result = ((Actor)this.resolveValue(operands[0])).shown ? 1 : 0;
            break;
         case 12357:
            ((Actor)this.resolveValue(operands[0])).selectable = operands[1] == 1;
            break;
         case 12358:
            result = ((Actor)this.resolveValue(operands[0])).selectable ? 1 : 0;
            break;
         // 12359 to 12362 set a path, set a move area, play a named action with a callback object
         // and int array, and reset the path.
         case 12359:
            SpriteHelper.setPath((Actor)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], operands[4], operands[5], operands[6]);
            break;
         case 12360:
            ((Actor)this.resolveValue(operands[0])).setMoveArea(operands[1], operands[2], operands[3], operands[4], operands[5], operands[6]);
            break;
         case 12361:
            SpriteHelper.playAction((Actor)this.resolveValue(operands[0]), (String)this.resolveValue(operands[1]), operands[2], this.resolveValue(operands[3]), (int[])this.resolveValue(operands[4]));
            break;
         case 12362:
            ((Actor)this.resolveValue(operands[0])).resetPath();
            break;
         case 12368:
            ((Actor)this.resolveValue(operands[0])).stopMoving();
            break;
         case 12369:
            ((Actor)this.resolveValue(operands[0])).setFlipped(operands[1] == 1);
            break;
         case 12370:
            ((Actor)this.resolveValue(operands[0])).setShadow(operands[1] == 1);
            break;
         case 12371:
            result = ((Actor)this.resolveValue(operands[0])).getAlign();
            break;
         case 12372:
            result = ((Actor)this.resolveValue(operands[0])).getState();
            break;
         case 12373:
            result = ((Actor)this.resolveValue(operands[0])).getState();
            break;
         case 12374:
            result = ((Actor)this.resolveValue(operands[0])).getRate();
            break;
         case 12375:
            SpriteHelper.turn((Actor)this.resolveValue(operands[0]), operands[1]);
            break;
         case 12376:
            result = this.addHeapObject(((Actor)this.resolveValue(operands[0])).getChild((String)this.resolveValue(operands[1])));
            break;
         case 12377:
            ((Actor)this.resolveValue(operands[0])).setData(operands[1], this.resolveValue(operands[2]));
            break;
         // 12384 and 12385 return 1 when SpriteHelper finds a path to a point or to another actor;
         // the final flag is true only for 1.
         case 12384:
            result = SpriteHelper.findPath((Actor)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], operands[4], (int[])this.resolveValue(operands[5]), operands[6] == 1) ? 1 : 0;
            break;
         case 12385:
            result = SpriteHelper.findPathTo((Actor)this.resolveValue(operands[0]), operands[1], operands[2], (Actor)this.resolveValue(operands[3]), (int[])this.resolveValue(operands[4]), operands[5] == 1) ? 1 : 0;
            break;
         // 12386 clears the route directly, while 12417 goes through SpriteHelper.clearPath.
         case 12386:
            ((Actor)this.resolveValue(operands[0])).route.clear();
            break;
         case 12387:
            SpriteHelper.setState((Actor)this.resolveValue(operands[0]), operands[1], operands[2] == 1);
            break;
         case 12388:
            result = this.addHeapObject(((Actor)this.resolveValue(operands[0])).extra);
            break;
         case 12389:
            result = ((Actor)this.resolveValue(operands[0])).getAction();
            break;
         case 12390:
            ((Actor)this.resolveValue(operands[0])).setAlign(operands[1]);
            break;
         case 12393:
            ((Actor)this.resolveValue(operands[0])).locked = operands[1] == 1;
            break;
         case 12400:
            result = ((Actor)this.resolveValue(operands[0])).getTeamSize();
            break;
         case 12401:
            SpriteHelper.faceTo((Actor)this.resolveValue(operands[0]), operands[1]);
            break;
         case 12402:
            result = ((Actor)this.resolveValue(operands[0])).isDead() ? 1 : 0;
            break;
         case 12403:
            ((Actor)this.resolveValue(operands[0])).setActive(operands[1] == 1);
            break;
         case 12404:
            ((Actor)this.resolveValue(operands[0])).blocking = operands[1] == 1;
            break;
         case 12405:
            result = ((Actor)this.resolveValue(operands[0])).blocking ? 1 : 0;
            break;
         case 12406:
            result = this.addHeapObject(((Actor)this.resolveValue(operands[0])).target);
            break;
         case 12409:
            SpriteHelper.stop((Actor)this.resolveValue(operands[0]));
            break;
         case 12416:
            SpriteHelper.walk((Actor)this.resolveValue(operands[0]), operands[1] == 1, operands[2], operands[3], operands[4], (int[])this.resolveValue(operands[5]));
            break;
         case 12417:
            SpriteHelper.clearPath((Actor)this.resolveValue(operands[0]));
            break;
         case 12419:
            ((Actor)this.resolveValue(operands[0])).getChild((String)this.resolveValue(operands[1])).frame = operands[2];
            break;
         case 12420:
            ((Actor)this.resolveValue(operands[0])).remove();
            break;
         case 12421:
            result = ((Actor)this.resolveValue(operands[0])).isOnScreen() ? 1 : 0;
            break;
         // 12425 copies the effects Vector into a new array of the same size, so the script's
         // array does not change as effects are added or removed.
         case 12425: {
            Vector effects = ((Actor)this.resolveValue(operands[0])).effects;
            Object[] items = new Object[effects.size()];
            effects.copyInto(items);
            result = this.addHeapObject(items);
            break;
         }
         // 12432 and 12433 set hp and mp and skip a null target.
         case 12432: {
            GameAssets player = (GameAssets)this.resolveValue(operands[0]);
            if (player != null) {
               player.setHp(operands[1]);
            }
            break;
         }
         case 12433: {
            GameAssets player = (GameAssets)this.resolveValue(operands[0]);
            if (player != null) {
               player.setMp(operands[1]);
            }
            break;
         }
         // 12434 takes the value from operands[1] and the key from operands[2]; setValue receives
         // operands[2] first.
         case 12434: {
            Actor actor = (Actor)this.resolveValue(operands[0]);
            String value = (String)this.resolveValue(operands[1]);
            actor.setValue((String)this.resolveValue(operands[2]), value);
            break;
         }
         case 12435:
            ((GameAssets)this.resolveValue(operands[0])).setNickname((String)this.resolveValue(operands[1]));
            break;
         // 12436 returns 0 when the player has no animation, else 1 or 0 for whether it has the
         // named action.
         case 12436: {
            GameAssets player = (GameAssets)this.resolveValue(operands[0]);
            String action = (String)this.resolveValue(operands[1]);
            AnimatedSprite animation = player.getAnimation();
            result = animation == null ? 0 : (animation.hasAction(action) ? 1 : 0);
            break;
         }
         // 12439 takes the listener from operands[0] and the sprite from operands[1], and plays
         // with three ints and no extra object.
         case 12439:
            ((AnimatedSprite)this.resolveValue(operands[1])).play(operands[2], operands[3], operands[4], (AnimationListener)this.resolveValue(operands[0]), null);
            break;
         case 12440: {
            AnimatedSprite animation = (AnimatedSprite)this.resolveValue(operands[1]);
            animation.play(operands[2], operands[3], operands[4], (AnimationListener)this.resolveValue(operands[0]), this.resolveValue(operands[5]), operands[6]);
            // The scene is set after play has been called.
            animation.scene = (MovieInstance)this.owner;
            break;
         }
         // 12441 draws the overlay only for a non-null actor; the final flag is true only for 1.
         case 12441: {
            GameCanvas canvas = (GameCanvas)this.resolveValue(operands[0]);
            Actor actor = (Actor)this.resolveValue(operands[1]);
            if (actor != null) {
               actor.drawOverlay(canvas, operands[2], operands[3], operands[4] == 1);
            }
            break;
         }
         case 12442:
            result = this.addHeapObject(((GameAssets)this.resolveValue(operands[0])).getNickname());
            break;
         case 12443:
            ((Actor)this.resolveValue(operands[0])).setLayerMode((byte)operands[1]);
            break;
         // 12444 stores both anchors as bytes, keeping the low 8 bits, and skips a null actor.
         case 12444: {
            Actor actor = (Actor)this.resolveValue(operands[0]);
            if (actor != null) {
               actor.anchorX = (byte)operands[1];
               actor.anchorY = (byte)operands[2];
            }
            break;
         }
         // 12800 creates a session with a byte array and reports 1, or -1 after any exception;
         // 12801 creates one without it and lets exceptions propagate.
         case 12800:
            try {
               ScriptSession.create(operands[0], operands[1], (int[])this.resolveValue(operands[2]), (int[])this.resolveValue(operands[3]), (byte[])this.resolveValue(operands[4]));
               result = 1;
            } catch (Exception e) {
               result = -1;
            }
            break;
         case 12801:
            ScriptSession.create(operands[0], operands[1], (int[])this.resolveValue(operands[2]), (int[])this.resolveValue(operands[3]));
            break;
         case 12802:
            ScriptSession.destroy(operands[0]);
            break;
         // 12803 loads bytes into a session, returning 1 on success and -1 on any exception.
         case 12803:
            try {
               ScriptSession.load(operands[0], (byte[])this.resolveValue(operands[1]));
               result = 1;
            } catch (Exception e) {
               result = -1;
            }
            break;
         case 12804:
            ScriptSession.setGlobal(operands[0], operands[1], operands[2]);
            break;
         case 12805:
            result = this.addHeapObject(ScriptSession.getProperty(operands[0], (String)this.resolveValue(operands[1])));
            break;
         // 12806, 12807 and 12809 look up a session with true as the second argument, 12816 with
         // false; 12807 gives -1 and 12816 gives 0 when none is found.
         case 12806: {
            ScriptSession session = ScriptSession.get(operands[0], true);
            if (session != null) {
               session.setStatus((byte)operands[1]);
            }
            break;
         }
         case 12807: {
            ScriptSession session = ScriptSession.get(operands[0], true);
            result = session != null ? (int)session.getTime() : -1;
            break;
         }
         case 12808:
            ScriptSession.clearAll();
            break;
         case 12809:
            result = this.addHeapObject(ScriptSession.get(operands[0], true));
            break;
         case 12816: {
            ScriptSession session = ScriptSession.get(operands[0], false);
            result = session != null ? (session.isReady(operands[1]) ? 1 : 0) : 0;
            break;
         }
         // 13057 loads a movie entry together with an extra object and returns what loadWithExtra
         // gives; 13078 takes an extra back by name.
         case 13057:
            result = com.tordetix.script.ResourceCache.loadWithExtra((String)this.resolveValue(operands[0]), this.resolveValue(operands[1]));
            break;
         // 13058 to 13063 change the owner movie's deferred, enabled, released and looping state,
         // with 1 meaning true; 13064 reads the released flag of any movie handle.
         case 13058:
            ((MovieInstance)this.owner).setDeferred(operands[0] == 1);
            break;
         case 13059:
            ((MovieInstance)this.owner).setEnabled(operands[0] == 1);
            break;
         case 13060:
            ((MovieInstance)this.owner).markReleased();
            break;
         // 13061 passes the owner and operands[0] to suspendOthers.
         case 13061:
            com.tordetix.script.ResourceCache.suspendOthers((MovieInstance)this.owner, operands[0]);
            break;
         case 13062:
            result = this.addHeapObject(((MovieInstance)this.resolveValue(operands[0])).getSourceName());
            break;
         case 13063:
            ((MovieInstance)this.owner).setLooping(operands[0] == 1);
            break;
         case 13064:
            result = ((MovieInstance)this.resolveValue(operands[0])).released ? 1 : 0;
            break;
         case 13065:
            result = this.addHeapObject(com.tordetix.script.ResourceCache.entryById(operands[0]));
            break;
         case 13066:
            com.tordetix.script.ResourceCache.markStale((String)this.resolveValue(operands[0]));
            break;
         case 13067:
            com.tordetix.script.ResourceCache.unloadEntry((String)this.resolveValue(operands[0]));
            break;
         case 13072:
            result = this.addHeapObject(com.tordetix.script.ResourceCache.findEntry((String)this.resolveValue(operands[0])));
            break;
         case 13073:
            result = com.tordetix.script.ResourceCache.allOthersReady((MovieInstance)this.owner) ? 1 : 0;
            break;
         case 13074:
            result = this.addHeapObject(com.tordetix.script.ResourceCache.topActiveEntry());
            break;
         case 13075:
            result = com.tordetix.script.ResourceCache.nextId();
            break;
         case 13076:
            com.tordetix.script.ResourceCache.load((String)this.resolveValue(operands[0]), (byte)0);
            break;
         case 13077:
            com.tordetix.script.ResourceCache.setOwner((String)this.resolveValue(operands[0]));
            break;
         case 13078:
            result = this.addHeapObject(com.tordetix.script.ResourceCache.takeExtra((String)this.resolveValue(operands[0])));
            break;
         // 13079 gives the script a handle to its own owner, the kind of handle 13062, 13064,
         // 13080 and 13107 accept as a MovieInstance.
         case 13079:
            result = this.addHeapObject(this.owner);
            break;
         case 13080:
            result = ((MovieInstance)this.resolveValue(operands[0])).engine.running ? 1 : 0;
            break;
         // 13081 finishes this interpreter; 13082 sets the resume value directly, as the two
         // callbacks do with 1.
         case 13081:
            this.finish();
            break;
         case 13082:
            this.setResumeValue(operands[0]);
            break;
         // 13088 calls a named script on the owner with a boxed int and an object as its two
         // arguments.
         case 13088:
            result = ((MovieInstance)this.owner).callScript((String)this.resolveValue(operands[0]), new Object[]{new Integer(operands[1]), this.resolveValue(operands[2])});
            break;
         case 13089:
            com.tordetix.script.ResourceCache.reloadEntry((String)this.resolveValue(operands[0]));
            break;
         case 13090:
            com.tordetix.script.ResourceCache.markEntryStale(operands[0]);
            break;
         case 13091:
            result = this.addHeapObject(com.tordetix.script.ResourceCache.topActiveName());
            break;
         case 13092:
            MovieInstance.notifyGame((String)this.resolveValue(operands[0]), operands[1], this.resolveValue(operands[2]));
            break;
         case 13093: {
            MovieInstance movie = com.tordetix.script.ResourceCache.findEntry((String)this.resolveValue(operands[0]));
            String export = (String)this.resolveValue(operands[1]);
            int[] exportArgs = (int[])this.resolveValue(operands[2]);
            result = movie.engine.callExport(export, exportArgs);
            break;
         }
         // 13094 to 13108 use the static CommandQueue; 13104 to 13106 add or remove the owner as a
         // listener for one id or for all.
         case 13094:
            CommandQueue.post(operands[0], operands[1]);
            break;
         case 13095:
            result = CommandQueue.getCurrentId();
            break;
         case 13096:
            CommandQueue.cancel(operands[0]);
            break;
         case 13097:
            result = CommandQueue.getParam();
            break;
         case 13104:
            CommandQueue.addListener(operands[0], (MovieInstance)this.owner);
            break;
         case 13105:
            CommandQueue.removeListener(operands[0], (MovieInstance)this.owner);
            break;
         case 13106:
            CommandQueue.removeListenerFromAll((MovieInstance)this.owner);
            break;
         case 13107:
            result = ((MovieInstance)this.resolveValue(operands[0])).getType();
            break;
         case 13108:
            CommandQueue.setParam(operands[0]);
            break;
         case 13312:
            result = this.addHeapObject(loadBytes((String)this.resolveValue(operands[0])));
            break;
         // 13313 to 13315 load, save and delete record stores by name; 13314 returns 1 when
         // saveRecord reports success.
         case 13313:
            result = this.addHeapObject(RecordStoreUtil.loadRecord((String)this.resolveValue(operands[0])));
            break;
         case 13314:
            result = RecordStoreUtil.saveRecord((String)this.resolveValue(operands[0]), (byte[])this.resolveValue(operands[1])) ? 1 : 0;
            break;
         case 13315:
            RecordStoreUtil.deleteStore((String)this.resolveValue(operands[0]));
            break;
         // 13316 starts an async load of kind operands[0] and returns its request id; 13317 polls
         // it and 13318 takes the result.
         case 13316:
            result = GameThread.asyncLoader.request((byte)operands[0], (String)this.resolveValue(operands[1]), null);
            break;
         case 13317:
            result = GameThread.asyncLoader.isReady(operands[0]) ? 1 : 0;
            break;
         // The name is read before take. Under GL the result is then registered as in 1024 and
         // 1280 when that name is not already loaded; this path has no cached flag to check.
         case 13318: {
            String key = GameThread.asyncLoader.getName(operands[0]);
            Object loaded = GameThread.asyncLoader.take(operands[0]);
            if (GameView.useGL && !ResourceCache.isLoaded(key)) {
               if (loaded instanceof SpriteSheet) {
                  SpriteSheet sheet = (SpriteSheet)loaded;
                  ownedResources.put(key, sheet);
                  String[] parts = sheet.getFrameNames();

                  for(int i = 0; i < parts.length; ++i) {
                     if (!ResourceCache.isLoaded(parts[i])) {
                        sheet.getFrame(i).initRenderer("ui", parts[i]);
                     }
                  }
               } else if (loaded instanceof Sprite) {
                  Sprite image = (Sprite)loaded;
                  ownedResources.put(key, image);
                  image.initRenderer("ui", key);
               }
            }

            result = this.addHeapObject(loaded);
            break;
         }
         // 13321 shows a notification with the given text.
         case 13321:
            Notifier.show((String)this.resolveValue(operands[0]));
            break;
         // 13329 to 13333 and 13338, 13339 act on the shared asset loader: enable it, clear the
         // class-level cache, flush, load, remove, handle a packet, and set a version for a name.
         case 13329:
            GameThread.assetLoader.setEnabled(operands[0] == 1);
            break;
         case 13330:
            AssetLoader.clearCache();
            break;
         case 13331:
            GameThread.assetLoader.flush();
            break;
         case 13332:
            result = this.addHeapObject(GameThread.assetLoader.load((String)this.resolveValue(operands[0])));
            break;
         case 13333:
            GameThread.assetLoader.remove((String)this.resolveValue(operands[0]));
            break;
         // 13334 plays from operands[1] with 0 and -1 and no listener, then makes the sprite
         // visible.
         case 13334: {
            AnimatedSprite animation = (AnimatedSprite)this.resolveValue(operands[0]);
            animation.play(operands[1], 0, -1, null, null);
            animation.setVisible(true);
            break;
         }
         case 13335: {
            Object[] items = (Object[])this.resolveValue(operands[0]);
            // Replaces the presets with a new array; ArrayStoreException is thrown if any element
            // is not an AnimatedSprite.
            GameConfig.presets = new AnimatedSprite[items.length];
            System.arraycopy(items, 0, GameConfig.presets, 0, items.length);
            break;
         }
         // 13336 reads a preset's name by index; an index past the array set by 13335 throws
         // ArrayIndexOutOfBoundsException.
         case 13336:
            result = this.addHeapObject(GameConfig.presets[operands[0]].getName());
            break;
         // 13337 replaces the slot array with a new one of the given size whose entries are all
         // null; 13344 fills an entry, and 13345 needs a filled one.
         case 13337:
            GameConfig.slots = new AnimatedSprite[operands[0]];
            break;
         case 13338:
            result = GameThread.assetLoader.handle((Packet)this.resolveValue(operands[0]));
            break;
         case 13339:
            GameThread.assetLoader.setVersion((String)this.resolveValue(operands[0]), operands[1]);
            break;
         case 13344:
            GameConfig.slots[operands[0]] = (AnimatedSprite)this.resolveValue(operands[1]);
            break;
         // 13345 plays a copy of the slot's sprite, so the stored entry itself is not played, and
         // returns a handle to the copy.
         case 13345: {
            AnimatedSprite animation = GameConfig.slots[operands[0]].copy();
            animation.play(operands[1], operands[2], operands[3], (AnimationListener)this.resolveValue(operands[4]), null);
            result = this.addHeapObject(animation);
            break;
         }
         case 13346:
            GameConfig.autoPlay = operands[0] == 1;
            break;
         // 13568 wraps text to the width in operands[1] using the large font.
         case 13568:
            result = this.addHeapObject(TextLayout.wrapLines((String)this.resolveValue(operands[0]), operands[1], TextPainter.largeFont));
            break;
         // 13569 passes two points, x1, y1, x2, y2, to MathUtil.distance.
         case 13569:
            result = MathUtil.distance(operands[0], operands[1], operands[2], operands[3]);
            break;
         // 13570 fixes the sixth argument at 0 and passes operands[5] == 1 as the flag; 13571
         // passes operands[5] through and fixes the flag at true. 13572 passes a null canvas and
         // zero position and returns the routine's result for the text alone.
         case 13570:
            result = TextPainter.drawTextLines((GameCanvas)this.resolveValue(operands[0]), (String)this.resolveValue(operands[1]), operands[2], operands[3], operands[4], 0, operands[5] == 1, operands[6]);
            break;
         case 13571:
            result = TextPainter.drawTextLines((GameCanvas)this.resolveValue(operands[0]), (String)this.resolveValue(operands[1]), operands[2], operands[3], operands[4], operands[5], true, operands[6]);
            break;
         case 13572:
            result = TextPainter.drawTextLines(null, (String)this.resolveValue(operands[0]), 0, 0, 0, 0, true, 0);
            break;
         case 13573:
            TextPainter.drawFrame((GameCanvas)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], operands[4], (int[])this.resolveValue(operands[5]), operands[6] == 1);
            break;
         case 13574:
            TextPainter.tileImage((GameCanvas)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], operands[4], (Sprite)this.resolveValue(operands[5]), operands[6], operands[7]);
            break;
         case 13575:
            TextPainter.drawTiledImage((GameCanvas)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], (Sprite)this.resolveValue(operands[4]), operands[5], operands[6]);
            break;
         case 13576:
            TextPainter.drawRepeatedImage((GameCanvas)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], (Sprite)this.resolveValue(operands[4]), operands[5], operands[6]);
            break;
         case 13577:
            TextPainter.drawCornerImages((GameCanvas)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], operands[4], (Sprite)this.resolveValue(operands[5]), operands[6], operands[7]);
            break;
         case 13584:
            result = this.addHeapObject(TextLayout.splitLines((String)this.resolveValue(operands[0])));
            break;
         case 13585:
            result = this.addHeapObject(TextLayout.split((String)this.resolveValue(operands[0]), ((String)this.resolveValue(operands[1])).charAt(0)));
            break;
         case 13586:
            TextPainter.drawBorder((GameCanvas)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], operands[4]);
            break;
         case 13587:
            result = this.addHeapObject(TextLayout.layoutText((String)this.resolveValue(operands[0]), operands[1], TextPainter.largeFont, false));
            break;
         // 13588 uses toString, so an Integer handle and a String handle both give the glyph text.
         case 13588: {
            String number = this.resolveValue(operands[3]).toString();
            TextPainter.drawGlyphString((GameCanvas)this.resolveValue(operands[0]), (Sprite)this.resolveValue(operands[1]), operands[2], number, operands[4], operands[5], operands[6], operands[7]);
            break;
         }
         // 13589 and 13590 differ only in the flag passed to maxWidth.
         case 13589:
            result = TextLayout.maxWidth((String[])this.resolveValue(operands[0]), false);
            break;
         case 13590:
            result = TextLayout.maxWidth((String[])this.resolveValue(operands[0]), true);
            break;
         // 13591 and 13592 return MathUtil's integer sin and cos of the angle operand.
         case 13591:
            result = MathUtil.sin(operands[0]);
            break;
         case 13592:
            result = MathUtil.cos(operands[0]);
            break;
         // 13593 sets the shared GameConfig.resources sprite.
         case 13593:
            GameConfig.resources = (Sprite)this.resolveValue(operands[0]);
            break;
         case 13594:
            TextPainter.drawDigits((GameCanvas)this.resolveValue(operands[0]), operands[1], operands[2], operands[3], operands[4], operands[5] == 1);
            break;
         // 13824 sets one of two sound flags: selector 0 writes GameConfig.soundEnabled, 1 writes
         // GameActivity.soundEnabled, and any other selector changes nothing.
         case 13824:
            if (operands[0] == 0) {
               GameConfig.soundEnabled = operands[1] == 1;
               break;
            }
            if (operands[0] == 1) {
               GameActivity.soundEnabled = operands[1] == 1;
            }
            break;
         // 13825 reads GameConfig's flag for selector 0 and GameActivity's for any other selector.
         case 13825:
            result = operands[0] == 0 ? (GameConfig.soundEnabled ? 1 : 0) : (GameActivity.soundEnabled ? 1 : 0);
            break;
         case 13826:
            result = MusicPlayer.pausedAll ? 1 : 0;
            break;
         case 13827:
            result = MusicPlayer.stoppedAll ? 1 : 0;
            break;
         // 13828 creates a MusicPlayer for a path; the cases after it act on that handle.
         case 13828:
            result = this.addHeapObject(new MusicPlayer((String)this.resolveValue(operands[0])));
            break;
         // 13829 sets the volume from operands 1, 3 and 4, then plays with looping true only for
         // 1; any exception is printed and gives 0.
         case 13829:
            try {
               MusicPlayer player = (MusicPlayer)this.resolveValue(operands[0]);
               player.adjustVolume(operands[1], operands[3], operands[4]);
               player.play(operands[2] == 1);
               result = 1;
            } catch (Exception e) {
               System.out.println(e);
               result = 0;
            }
            break;
         case 13830:
            ((MusicPlayer)this.resolveValue(operands[0])).adjustVolume(operands[1], 0, 0);
            break;
         // 13831 to 13833 report 1 on success and 0 after printing the exception.
         case 13831:
            try {
               ((MusicPlayer)this.resolveValue(operands[0])).start();
               result = 1;
            } catch (Exception e) {
               System.out.println(e);
               result = 0;
            }
            break;
         case 13832:
            try {
               ((MusicPlayer)this.resolveValue(operands[0])).pause();
               result = 1;
            } catch (Exception e) {
               System.out.println(e);
               result = 0;
            }
            break;
         case 13833:
            try {
               ((MusicPlayer)this.resolveValue(operands[0])).stop();
               result = 1;
            } catch (Exception e) {
               System.out.println(e);
               result = 0;
            }
            break;
         case 13834:
            this.resolveValue(operands[0]);
            result = MusicPlayer.getVolumePercent();
            break;
         case 13840:
            ((MusicPlayer)this.resolveValue(operands[0])).release();
            break;
         case 13841:
            result = ((MusicPlayer)this.resolveValue(operands[0])).isPlaying() ? 1 : 0;
            break;
         case 13842:
            result = ((MusicPlayer)this.resolveValue(operands[0])).isLooping() ? 1 : 0;
            break;
         case 13843:
            ((MusicPlayer)this.resolveValue(operands[0])).reset();
            break;
         case 13844:
            ((MusicPlayer)this.resolveValue(operands[0])).seekTo(operands[1]);
            break;
         case 13845:
            result = ((MusicPlayer)this.resolveValue(operands[0])).getPosition();
            break;
         case 13846:
            result = ((MusicPlayer)this.resolveValue(operands[0])).getDuration();
            break;
         // 13847 stops every player through the static stopAll.
         case 13847:
            MusicPlayer.stopAll();
            break;
         default:
            break;
      }

      return result;
   }
}
