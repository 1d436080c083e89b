/*
 * Base for the Robolectric tests. Before each test it closes the stored database and clears the
 * singletons of the store, the poller, the connection manager and the button animator, so
 * GetInstance builds new ones; after each test it stops polling. Its static helpers launch the
 * launcher screen, read what it shows and drive its dialogs. They also wait on a condition by
 * idling the main looper until it holds.
 */
package com.meltevel.bluemote.mini;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.core.ConnectionManager;
import com.meltevel.bluemote.core.PollConnection;
import com.meltevel.bluemote.stubs.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Runs each test on a fresh app: no singleton left by an earlier test, no board paired yet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Board.DeviceShadow.class)
public abstract class AppTestCase {

	@Before
	public void FreshApp() {
		// Runs first, so the old store is closed before its reference is dropped.
		Restart();
		ReflectionHelpers.setStaticField(PollConnection.class, "Instance", null);
		ReflectionHelpers.setStaticField(ConnectionManager.class, "ConnMan", null);
		ReflectionHelpers.setStaticField(ButtonAnimator.class, "Instance", null);
		Board.Reset();
	}

	@After
	public void StopPolling() {
		// Stops the poller and drops its observers so that neither outlives the test.
		PollConnection.GetInstance().Stop();
		PollConnection.GetInstance().deleteObservers();
	}

	/** Closes the store as a new process would find it: opened afresh on the next use. */
	public static void Restart() {
		BluemoteList Old = ReflectionHelpers.getStaticField(BluemoteList.class, "SingletonInstance");
		if (Old != null) {
			Old.close();
		}
		ReflectionHelpers.setStaticField(BluemoteList.class, "SingletonInstance", null);
	}

	/** Starts the launcher screen, created and resumed. */
	public static ButtonListActivity Launch() {
		return Robolectric.buildActivity(ButtonListActivity.class).setup().get();
	}

	/** The launcher with the first paired board added from its add-device list. */
	public static ButtonListActivity LaunchWithFirstBoard() {
		ButtonListActivity Activity = Launch();
		// Index 0 of the add-device list, which offers the paired boards.
		Activity.DeviceSelected(0);
		return Activity;
	}

	/** The drawable resource that the action bar's indicator shows, 0 before the menu exists. */
	public static int Indicator(ButtonListActivity Activity) {
		MenuItem Item = ReflectionHelpers.getField(Activity, "Indicator");
		// The menu item is set only once the options menu is built.
		return Item == null ? 0 : shadowOf(Item.getIcon()).getCreatedFromResId();
	}

	/** The image of the Nth button on the page on screen. */
	public static ImageView ButtonImage(ButtonListActivity Activity, int N) {
		ButtonImageViewFragment Page = ReflectionHelpers.getField(Activity, "ActiveFrag");
		// Each child of the page is a button item whose first child is its image.
		ViewGroup Item = (ViewGroup) ((ViewGroup) Page.getView()).getChildAt(N);
		return (ImageView) Item.getChildAt(0);
	}

	public static int Shown(ImageView Image) {
		return shadowOf(Image.getDrawable()).getCreatedFromResId();
	}

	public static void Touch(View View, int Action) {
		// Down time and event time are 0, and the touch lands at (10, 10) inside the view.
		View.dispatchTouchEvent(MotionEvent.obtain(0, 0, Action, 10, 10, 0));
	}

	/** Picks an item of the dialog on screen. */
	public static void Pick(int Item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Item);
		// Idling the main looper runs what the click posted before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the dialog on screen, in the view with that id or its own view, and presses OK. */
	public static void Enter(int Id, String Text) {
		AlertDialog Dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Id 0 means the dialog's own view, which the pin dialog uses; any other id is looked up
		// inside the dialog.
		View Field = Id == 0 ? shadowOf(Dialog).getView() : Dialog.findViewById(Id);
		((EditText) Field).setText(Text);
		Ok();
	}

	/** Presses OK in the dialog on screen. */
	public static void Ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, failing after 10 s. */
	public static void Until(String What, Callable<Boolean> Condition) throws Exception {
		long End = System.currentTimeMillis() + 10000;
		// Each pass idles the main looper so that work posted from other threads runs, then checks
		// the condition; 10000 ms at 20 ms a pass gives at most about 500 checks.
		while (System.currentTimeMillis() < End) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Condition.call()) {
					return;
				}
			} catch (NullPointerException e) {
				// Not there yet, such as a page whose view is still being made.
			}
			Thread.sleep(20);
		}
		fail("Timed out waiting for: " + What);
	}
}
