package javax.game.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.tordetix.droid.GameActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.game.app.Display;

/**
 * Keeps track of the {@link Displayable}s shown on one {@link Display} and switches the current
 * screen, adding and removing screen views in its container as needed.
 *
 * <p>
 * ScreenManagers are not instantiated directly - to obtain an instance, use {@link #getInstance}.
 */
public final class ScreenManager {

  /**
   * Holds one manager per Display, created on first request.
   */
  private static final Hashtable instances = new Hashtable(1);

  Display host;

  Displayable current;

  List screens = new ArrayList();

  DismissableEditText editText;

  InputCallback callback;

  public FrameLayout container;

  private ScreenManager(Display host) {
    this.host = host;

    // The container is built later on the host, so it stays null until that task runs.
    this.host.execute(new ContainerSetupTask(this));
  }

  public static ScreenManager getInstance(Display host) {
    ScreenManager screenManager;

    screenManager = (ScreenManager) instances.get(host);
    if (screenManager == null) {
      screenManager = new ScreenManager(host);
      instances.put(host, screenManager);
    }
    return screenManager;
  }

  public final Display getHost() {
    return this.host;
  }

  /**
   * Obtain the current {@link Displayable}.
   * @return  the screen currently set on this {@code ScreenManager}, or {@code null} if there
   * is no current screen.
   * @see #showScreen
   */
  public final Displayable getCurrent() {
    return this.current;
  }

  /**
   * Make a screen current.
   * An {@link Alert} is shown as a dialog over the current screen. Any other screen becomes
   * current; a new screen is put on top of the screen stack, a screen already on the stack
   * has every screen above it removed.
   *
   * @param screen the screen to be shown.
   */
  public final void showScreen(Displayable screen) {
    Displayable oldScreen;

    if (screen == null) {
      return;
    }

    if (screen instanceof Alert) {
      Alert alert = (Alert) screen;

      showScreen(this.current);
      ((GameActivity) Display.activity).enqueue(new DialogShowTask(this, alert));

      return;
    }

    // Showing the screen that is already current does nothing.
    if (screen != this.current) {
      oldScreen = this.current;

      // the old screen becomes the new screen's previous screen; one already on the stack keeps its own
      if (!this.screens.contains(screen)) {
        screen.previous = oldScreen;
      }

      if (screen instanceof GameView && oldScreen instanceof TextScreen) {
        ((InputMethodManager) Display.activity
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(
                        Display.activity.getWindow().getDecorView()
                                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }

      if (oldScreen != null) {
        // Detaches the old screen now; the new one is attached inside ScreenSwitchTask.
        oldScreen.attach(null);
      }

      // current changes right away, while the views change later on the host. getCurrent therefore
      // reflects the request before the switch is visible.
      this.current = screen;
      this.host.execute(new ScreenSwitchTask(this, screen));
    }
  }

  public final void requestInput(int type, String description, InputCallback callback) {
    // Only one callback is kept, so a second request replaces the first request's callback.
    this.callback = callback;
    this.host.post(new InputRequestTask(this, type, description));
  }
}
