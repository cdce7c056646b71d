/*
 * Shows Alerts, TextScreens, a GameView and the text input box through ScreenManager inside a
 * Robolectric host activity. It then drives the real Android views that get built and reads the
 * results back from the game-side objects. find() walks the view tree, idle() runs work posted to
 * the main thread, and chosen collects the commands that listeners receive.
 */
package javax.game.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.tordetix.droid.GameActivity;
import com.tordetix.net.MidpRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.game.app.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(MidpRunner.class)
public class ScreenManagerTest {

	/** The host Activity; its game class is the plain MIDlet. */
	public static class HostActivity extends GameActivity {
		@Override protected Class getGameClass() { return Display.class; }
		/**
		 * Every platform hook is a stub: assets read as null, playSound answers -1, the volume
		 * hooks return true and showExitDialog returns false.
		 */
		@Override public byte[] readAssetBytes(String name) { return null; }
		@Override protected void onScreenPowerChanged(boolean on) {}
		@Override protected boolean increaseVolume() { return true; }
		@Override protected boolean decreaseVolume() { return true; }
		@Override public void onBackKey() {}
		@Override protected boolean showExitDialog() { return false; }
		@Override public int playSound(String name) { return -1; }
		@Override public void loadSound(String name) {}
		@Override public int getSafeAreaX() { return 0; }
		@Override public int getSafeAreaY() { return 0; }
		@Override public void resetState() {}
		@Override public void startPushService() {}
		@Override public void stopPushService() {}
	}

	private ScreenManager manager;
	private final List<MenuItem> chosen = new ArrayList<>();

	@Before
	public void setUp() {
		// The activity is taken to a resumed, visible state before a manager is made for a new
		// Display.
		Robolectric.buildActivity(HostActivity.class).setup();
		manager = ScreenManager.getInstance(new Display());
	}

	/**
	 * Runs what is queued on the main looper. Tests call it after actions whose effects they read
	 * next.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the tree depth first, parent before children. Each view of the given type, including
	 * the start view, is added to into, and that same list is returned.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> into) {
		if (type.isInstance(view)) {
			into.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, into);
			}
		}
		return into;
	}

	@Test
	public void alertButtonsReachTheListenerWithTheChosenCommand() {
		Alert alert = new Alert("title", "text", AlertType.CONFIRMATION);
		MenuItem confirm = new MenuItem("yes", 6, 0);
		MenuItem cancel = new MenuItem("no", 2, 0);
		alert.addCommand(confirm);
		alert.addCommand(cancel);
		alert.setListener(chosen::add);
		manager.showScreen(alert);
		idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertSame(alert.getDialog(), dialog);
		assertTrue(dialog.isShowing());
		assertEquals("yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative button is clicked first, so the list's order shows that each button
		// delivered its own command.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of(cancel), chosen);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of(cancel, confirm), chosen);
		// an alert is shown over the current screen and does not replace it
		assertNull(manager.getCurrent());
	}

	@Test
	public void textScreenBuildsItsViewsAndReadsBackTextAndChoice() {
		TextScreen screen = new TextScreen("form");
		TextField field = new TextField("name", "old", 10, 0);
		ChoiceWidget choice = new ChoiceWidget("pick", 1, new String[] {"a", "b", "c"});
		MenuItem ok = new MenuItem("ok", 4, 0);
		// addItem answers the item's index, the same index that getItem takes below.
		assertEquals(0, screen.addItem(field));
		assertEquals(1, screen.addItem(choice));
		screen.addItem(ok);
		screen.setCallback(chosen::add);
		manager.showScreen(screen);

		assertSame(screen, manager.getCurrent());
		assertTrue(screen.isShown());
		assertSame(screen.getView(), manager.container.getChildAt(0));
		List<EditText> edits = find(screen.getView(), EditText.class, new ArrayList<>());
		assertEquals(1, edits.size());
		assertEquals("old", edits.get(0).getText().toString());
		// getString() sees the typed text at once, with no commit step in between.
		edits.get(0).setText("typed");
		assertEquals("typed", ((TextField) screen.getItem(0)).getString());

		List<RadioButton> radios = find(screen.getView(), RadioButton.class, new ArrayList<>());
		assertEquals(3, radios.size());
		assertEquals(0, choice.getSelectedIndex());
		radios.get(2).performClick();
		assertEquals(3, choice.size());
		assertEquals(2, choice.getSelectedIndex());
		boolean[] flags = new boolean[choice.size()];
		choice.getSelectedFlags(flags);
		assertTrue(flags[2]);
		assertFalse(flags[0]);

		List<Button> buttons = find(screen.getView(), Button.class, new ArrayList<>());
		// RadioButton is a Button subclass, so find also returned the three radios. Removing them
		// leaves the one command button.
		buttons.removeAll(radios);
		assertEquals(1, buttons.size());
		buttons.get(0).performClick();
		assertEquals(List.of(ok), chosen);
	}

	@Test
	public void aPasswordFieldWithAnotherConstraintIsMaskedAndNotLogged() {
		TextScreen screen = new TextScreen("form");
		// The password flag 65536 combined with another constraint, 2.
		TextField field = new TextField("pin", "", 8, 65536 | 2);
		screen.addItem(field);
		manager.showScreen(screen);
		EditText edit = find(screen.getView(), EditText.class, new ArrayList<>()).get(0);
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		field.setString("4711");
		// No log line may contain the value just set.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg.contains("4711"));
		}

		manager.requestInput(65536 | 2, "pin", text -> {});
		idle();
		// 129 is Android's text class (1) plus the password variation (128). A plain password
		// request gets the same type below, so the extra constraint does not change it.
		assertEquals(129, manager.editText.getInputType());
	}

	@Test
	public void aPopupChoiceOffersItsEntries() {
		ChoiceWidget choice = new ChoiceWidget("pick", 4, new String[] {"a", "b"});
		assertEquals(2, choice.size());
		assertEquals(0, choice.getSelectedIndex());
	}

	@Test
	public void aCheckBoxTickedByTheUserIsReadBack() {
		TextScreen screen = new TextScreen("form");
		ChoiceWidget choice = new ChoiceWidget("options", 2, new String[] {"Sound", "Music"});
		screen.addItem(choice);
		manager.showScreen(screen);
		// Item 1 of the list adapter is the Music entry's CheckBox, and clicking it ticks that
		// entry.
		ListView list = find(screen.getView(), ListView.class, new ArrayList<>()).get(0);
		((CheckBox) list.getAdapter().getItem(1)).performClick();
		boolean[] flags = new boolean[choice.size()];
		// getSelectedFlags returns how many entries are ticked, here 1 of 2, and writes one flag
		// per entry into the array.
		assertEquals(1, choice.getSelectedFlags(flags));
		assertArrayEquals(new boolean[] {false, true}, flags);
	}

	@Test
	public void aScreenShownAgainKeepsItsViewsAndDropsTheScreensAboveIt() {
		TextScreen first = new TextScreen("first");
		first.addItem(new ChoiceWidget("pick", 2, new String[] {"a"}));
		TextScreen second = new TextScreen("second");
		manager.showScreen(first);
		View view = first.getView();
		manager.showScreen(second);
		assertFalse(first.isShown());
		// Each shown screen adds its view to the container, so two screens give two children. The
		// first screen is hidden, but its view stays.
		assertEquals(2, manager.container.getChildCount());

		manager.showScreen(first);
		assertSame(view, first.getView());
		// Showing the lower screen again removes the view of the screen above it.
		assertEquals(1, manager.container.getChildCount());
		assertTrue(first.isShown());
		// the screen below it is still its previous screen, not the dropped one
		assertNull(first.previous);
	}

	/** A game view that records the touches it gets. */
	private static class Game extends GameView {
		/**
		 * Filled by the touch hooks, in the order the hooks run.
		 */
		final List<String> touches = new ArrayList<>();
		@Override protected void drawScene(GameCanvas canvas) {}
		@Override protected void onTouchDown(int x, int y) { touches.add("down"); }
		@Override protected void onTouchUp(int x, int y) { touches.add("up"); }
	}

	private static void touch(Game game, int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same moment, at (5, 5). The event goes straight to
		// onTouch rather than through view dispatch.
		game.onTouch(game.getView(), MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	@Test
	public void gameViewShownFromATextScreenWithNoFocusTakesItsTouches() {
		manager.showScreen(new TextScreen("form"));
		// The text screen leaves no view focused when the game view is shown.
		assertNull(Display.activity.getCurrentFocus());
		Game game = new Game();
		manager.showScreen(game);
		assertSame(game, manager.getCurrent());
		// The game's view is added above the text screen's, as the container's second child.
		assertSame(game.getView(), manager.container.getChildAt(1));

		// a gesture the system cancels ends like a lifted finger, so the next press counts
		touch(game, MotionEvent.ACTION_DOWN);
		touch(game, MotionEvent.ACTION_CANCEL);
		touch(game, MotionEvent.ACTION_DOWN);
		assertEquals(List.of("down", "up", "down"), game.touches);
	}

	@Test
	public void requestInputDeliversTheTypedText() {
		List<String> messages = new ArrayList<>();
		// Requests with 65536 alone and "password" as the hint; the typed text should reach
		// messages::add.
		manager.requestInput(65536, "password", messages::add);
		idle();

		EditText edit = manager.editText;
		assertSame(manager.container, edit.getParent());
		assertEquals("password", edit.getHint().toString());
		assertEquals(129, edit.getInputType());
		edit.setText("secret");
		// Time moves 300 ms on and the list is still empty, so typing alone sends nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(messages.isEmpty());

		// Only the editor's done action delivers the text.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(List.of("secret"), messages);
		// After delivery the box leaves the container and the manager drops its reference.
		assertNull(edit.getParent());
		assertNull(manager.editText);
	}
}
