/*
 * A base screen that draws a game scene either onto a SurfaceView canvas or, when useGL is set,
 * through OpenGL, and turns Android key and touch events into game callbacks. In GL mode, render
 * lets drawScene fill a shared ClipCanvas with queued commands. syncFrame then asks the GL view to
 * draw and waits on this object, while onDrawFrame, on the renderer thread, draws and clears the
 * queue, sets frameDone and notifies. Without GL, render locks the surface canvas, draws and posts
 * it in one call. createView must run first: syncFrame uses the view it builds, and non-GL render
 * does nothing until it sets the surface holder.
 */
package javax.game.ui;

import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.atlas.TextureCache;

import java.util.HashMap;
import java.util.Map;

import javax.game.app.Display;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GameView extends Displayable implements GLSurfaceView.Renderer, View.OnKeyListener,
        View.OnTouchListener, com.tordetix.droid.atlas.Renderer {
  SurfaceView view;

  private boolean touchDown;

  /**
   * Maps Android key codes to game key codes and is filled once by the static block.
   */
  private static Map androidKeyMap = new HashMap();

  /**
   * Links each paired primary game code to its secondary code, and secondaryKeyMap holds the
   * reverse link.
   */
  private static Map primaryKeyMap = new HashMap();

  private static Map secondaryKeyMap = new HashMap();

  private SurfaceHolder surfaceHolder;

  /**
   * Shared by every GameView. In GL mode it is a ClipCanvas command queue; otherwise it is a
   * GameCanvas whose Android canvas is replaced each frame.
   */
  static GameCanvas renderCanvas;

  /**
   * Written by onDrawFrame on the renderer thread and polled by syncFrame. rendering shows that
   * the renderer has begun the current frame.
   */
  private boolean frameDone;

  private boolean rendering;

  /**
   * Statistics from the last GL frame: onDrawFrame's wall time in milliseconds, and the queue's
   * vertex and shape counts, read before drawing.
   */
  public static long frameTimeMs;

  public static long vertexCount;

  public static long drawCallCount;

  private boolean initialized = false;

  /**
   * Selects the GL path in createView, render and syncFrame. onSurfaceCreated turns it off on a
   * software renderer.
   */
  public static boolean useGL = false;

  public static boolean pixelFlingerChecked = false;

  /**
   * With GL, this selects the platform GLSurfaceView over the atlas GLView. It also decides
   * whether a new surface releases or invalidates textures.
   */
  public static boolean useGLSurface = false;

  static {
    // Each entry maps an Android key to a game code. Pairs also link that code to a secondary one;
    // for example, DPAD_UP gives -1, which is linked with 1.
    registerKeyPair(KeyEvent.KEYCODE_DPAD_CENTER, -5, 8);
    registerKeyPair(KeyEvent.KEYCODE_DPAD_UP, -1, 1);
    registerKeyPair(KeyEvent.KEYCODE_DPAD_DOWN, -2, 6);
    registerKeyPair(KeyEvent.KEYCODE_DPAD_LEFT, -3, 2);
    registerKeyPair(KeyEvent.KEYCODE_DPAD_RIGHT, -4, 5);
    registerKeyCode(KeyEvent.KEYCODE_0, 48);
    registerKeyPair(KeyEvent.KEYCODE_1, 49, 9);
    registerKeyCode(KeyEvent.KEYCODE_2, 50);
    registerKeyPair(KeyEvent.KEYCODE_3, 51, 10);
    registerKeyCode(KeyEvent.KEYCODE_4, 52);
    registerKeyCode(KeyEvent.KEYCODE_5, 53);
    registerKeyCode(KeyEvent.KEYCODE_6, 54);
    registerKeyPair(KeyEvent.KEYCODE_7, 55, 11);
    registerKeyCode(KeyEvent.KEYCODE_8, 56);
    registerKeyPair(KeyEvent.KEYCODE_9, 57, 12);
    registerKeyCode(KeyEvent.KEYCODE_STAR, 42);
    registerKeyCode(KeyEvent.KEYCODE_POUND, 35);
    registerKeyCode(KeyEvent.KEYCODE_BUTTON_L1, -6);
    registerKeyCode(KeyEvent.KEYCODE_BUTTON_R1, -7);
    // BACK shares -7 with R1 in the map, but onKey declines BACK, so it stays with the system.
    registerKeyCode(KeyEvent.KEYCODE_BACK, -7);
  }

  protected GameView() {
  }

  private static void registerKeyPair(int androidCode, int primaryCode, int secondaryCode) {
    registerKeyCode(androidCode, primaryCode);

    primaryKeyMap.put(new Integer(primaryCode), new Integer(secondaryCode));
    secondaryKeyMap.put(new Integer(secondaryCode), new Integer(primaryCode));
  }

  private static void registerKeyCode(int androidCode, int code) {
    androidKeyMap.put(new Integer(androidCode), new Integer(code));
  }

  @Override
  public final View getView() {
    return view;
  }

  /**
   * Builds the view only once and reuses it, so later calls only request focus again. A null view,
   * as ViewRebuildTask sets, forces a new build on whichever path useGL now selects.
   */
  @Override
  public final void createView(final Display host) {
    if (useGL) {
      if (view == null) {
        if (useGLSurface) {
          view = new GLSurfaceView(host.getActivity());
          ((GLSurfaceView) view).setRenderer(this);
          ((GLSurfaceView) view).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
          view = new com.tordetix.droid.atlas.GLView(host.getActivity());
          ((com.tordetix.droid.atlas.GLView) view)
                  .setRenderer(this);
          ((com.tordetix.droid.atlas.GLView) view)
                  .start();
        }
        // make the view focusable so it receives key events
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(this);
        view.setOnTouchListener(this);
      }
      view.requestFocus();
    } else {
      if (view == null) {
        view = new SurfaceView(host.getActivity());
        surfaceHolder = view.getHolder();
        view.setId(10000);

        // make the view focusable so it receives key events
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(this);
        view.setOnTouchListener(this);
      }

      view.requestFocus();
    }
  }

  /**
   * Does nothing while GameActivity is inactive.
   */
  public final void render() {
    Canvas canvas;

    if (GameActivity.active) {
      if (useGL) {
        // The first GL frame creates the queue, and later frames reset it before drawScene records
        // into it. Nothing reaches the screen until syncFrame triggers onDrawFrame.
        if (renderCanvas == null) {
          renderCanvas = new com.tordetix.droid.atlas.ClipCanvas();
        } else {
          ((com.tordetix.droid.atlas.ClipCanvas) renderCanvas).reset();
        }

        drawScene(renderCanvas);
      } else {
        // Without GL there is nothing to draw on until createView has supplied a holder.
        if (surfaceHolder == null) {
          return;
        }
        // get canvas to draw on
        canvas = surfaceHolder.lockCanvas(null);

        if (canvas != null) {
          try {
            // The wrapper is reused and only its Android canvas is replaced, because a locked
            // canvas is valid only until it is posted.
            if (renderCanvas == null) {
              renderCanvas = new GameCanvas(canvas, null);
            } else {
              renderCanvas.canvas = canvas;
            }
            // If drawScene throws, the error is printed and the canvas is still posted in finally,
            // so the surface does not stay locked.
            drawScene(renderCanvas);
          } catch (Exception ex) {
            ex.printStackTrace();
          } finally {
            // update screen
            if (canvas != null) {
              surfaceHolder.unlockCanvasAndPost(canvas);
            }
          }
        }
      }
    }
  }

  protected abstract void drawScene(GameCanvas canvas);

  /**
   * Blocks the calling thread until the GL renderer has drawn the frame that render recorded.
   * Without GL it returns at once.
   */
  public final void syncFrame() {
    int i = 0;

    if (useGL) {
      // When another screen is current, the recorded commands are discarded instead of drawn.
      if (ScreenManager.getInstance(Display.instance).getCurrent() != this) {
        ((com.tordetix.droid.atlas.ClipCanvas) renderCanvas).dispose();
        return;
      }

      frameDone = false;
      rendering = false;
      if (useGLSurface) {
        ((GLSurfaceView) view).requestRender();
      } else {
        ((com.tordetix.droid.atlas.GLView) view).requestRender();
      }
      // Waits in 3 ms slices and leaves early if the screen is no longer shown. Once onDrawFrame
      // has set rendering, the loop keeps waiting until frameDone, however many slices that takes.
      while (!frameDone) {
        if (!isShown()) {
          return;
        }
        try {
          synchronized (this) {
            wait(3);
          }
        } catch (Exception ex) {
        }

        // give up after ten waits if the renderer has not started drawing
        if (++i == 10 && !rendering) {
          return;
        }
      }
    }
  }

  @Override
  public boolean onKey(View v, int androidKeyCode, final KeyEvent keyEvent) {
    int keyCode;

    // Only events from this screen's own view are handled. Unmapped keys and BACK return false, so
    // other handlers and the system still receive them.
    if (v != view) {
      return false;
    }
    Integer gameCode = (Integer) androidKeyMap.get(new Integer(androidKeyCode));
    if (gameCode == null || androidKeyCode == android.view.KeyEvent.KEYCODE_BACK) {
      return false;
    }

    keyCode = gameCode.intValue();
    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
      // A held key produces repeated ACTION_DOWN events, and only the first one calls onKeyDown,
      // so one press gives one down and one up.
      if (keyEvent.getRepeatCount() == 0) {
        onKeyDown(keyCode);
      }
    } else {
      if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
        onKeyUp(keyCode);
      }
    }

    return true;
  }

  /**
   * Hooks for subclasses, which do nothing by default. They receive game codes from androidKeyMap
   * and touch coordinates rounded to whole pixels.
   */
  protected void onKeyDown(int key) {
  }

  protected void onKeyUp(int key) {
  }

  protected void onTouchDown(int x, int y) {
  }

  protected void onTouchUp(int x, int y) {
  }

  protected void onTouchMove(int x, int y) {
  }

  /**
   * Passes the lifecycle call to whichever GL view type exists; a plain SurfaceView needs nothing.
   */
  public final void resume() {
    if (view != null && view instanceof GLSurfaceView) {
      ((GLSurfaceView) view).onResume();
    }
    if (view != null && view instanceof com.tordetix.droid.atlas.GLView) {
      ((com.tordetix.droid.atlas.GLView) view).resume();
    }
  }

  public final void pause() {
    if (view != null && view instanceof GLSurfaceView) {
      ((GLSurfaceView) view).onPause();
    }
    if (view != null && view instanceof com.tordetix.droid.atlas.GLView) {
      ((com.tordetix.droid.atlas.GLView) view).pause();
    }
  }

  /**
   * Runs on the renderer thread after requestRender. Errors while drawing are printed, and
   * frameDone is still set and notify still called, so syncFrame is released even when a frame
   * fails.
   */
  @Override
  public void onDrawFrame(GL10 gl) {
    long startTime, endTime;

    rendering = true;
    startTime = System.currentTimeMillis();
    try {
      // reload textures if necessary
      TextureCache.reloadAll(gl);
      // Until some render call has created the queue, a frame only reloads textures.
      if (renderCanvas != null) {
        vertexCount = ((com.tordetix.droid.atlas.ClipCanvas) renderCanvas).getVertexCount();
        drawCallCount = ((com.tordetix.droid.atlas.ClipCanvas) renderCanvas).countShapes();

        // clear screen
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // scene
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // draw the queued commands and clear them
        ((com.tordetix.droid.atlas.ClipCanvas) renderCanvas).beginGlFrame(gl);
        ((com.tordetix.droid.atlas.ClipCanvas) renderCanvas).dispose();

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }

    this.frameDone = true;

    try {
      // notify main thread
      synchronized (this) {
        notify();
      }
    } catch (Exception ex) {
    }

    endTime = System.currentTimeMillis();
    frameTimeMs = (endTime - startTime);
  }

  /**
   * Stores the surface size in the ClipCanvas statics and resets both matrices to identity, which
   * leaves all coordinate mapping to the canvas.
   */
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // record new screen size
    com.tordetix.droid.atlas.ClipCanvas.width = width;
    com.tordetix.droid.atlas.ClipCanvas.height = height;

    // tie up coordinate system
    gl.glViewport(0, 0, width, height);

    // reset projection to identity
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();

    // init model view to identity
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // On the software renderer, the GL path is abandoned. useGL turns off, and a ViewRebuildTask
    // posted to the host replaces this view with a SurfaceView.
    if (!pixelFlingerChecked &&
            gl.glGetString(GL10.GL_RENDERER).contains("Android PixelFlinger")) {
      // software renderer: fall back to the canvas view
      useGL = false;

      manager.getHost().post(new ViewRebuildTask(this));
    }

    com.tordetix.droid.atlas.ClipCanvas.width = view.getWidth();
    com.tordetix.droid.atlas.ClipCanvas.height = view.getHeight();

    // set clear color
    gl.glClearColor(0, 0, 0, 0.5f);

    // tune rendering attributtes
    gl.glShadeModel(GL10.GL_SMOOTH);
    gl.glClearDepthf(1.0f);
    gl.glEnable(GL10.GL_DEPTH_TEST);
    gl.glDepthFunc(GL10.GL_LEQUAL);
    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

    // alpha blending
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glEnable(GL10.GL_BLEND);

    // With a GLSurfaceView, cached textures are released on every new surface. The atlas view
    // instead invalidates them and resets activity state, but only on surfaces after the first.
    if (useGLSurface) {
      TextureCache.releaseAll(gl);
    } else {
      if (initialized) {
        TextureCache.invalidateAll();
        GameActivity.instance.resetState();
      }
    }
    initialized = true;
  }

  /**
   * Tracks a single touch. touchDown keeps one down and one up per gesture, and moves are reported
   * only while exactly one pointer is down. It always returns true, consuming the event.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int action;

    action = event.getAction();
    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:

        if (!touchDown) {
          onTouchDown(Math.round(event.getX(0)), Math.round(event.getY(0)));
          touchDown = true;
        }

        break;

      case MotionEvent.ACTION_MOVE:

        if (event.getPointerCount() == 1) {
          if (touchDown) {
            onTouchMove(Math.round(event.getX(0)), Math.round(event.getY(0)));
          }
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:

        if (touchDown) {
          onTouchUp(Math.round(event.getX(0)), Math.round(event.getY(0)));
          touchDown = false;
        }

        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        // another finger went down; its position is read but not used
        int downIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int downX = Math.round(event.getX(downIndex));
        int downY = Math.round(event.getY(downIndex));
        break;

      case MotionEvent.ACTION_POINTER_UP:
        // a secondary finger was lifted; its position is read but not used
        int upIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int upX = Math.round(event.getX(upIndex));
        int upY = Math.round(event.getY(upIndex));
        break;
    }

    return true;
  }
}
