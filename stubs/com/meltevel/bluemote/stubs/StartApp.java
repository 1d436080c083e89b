/*
 * Stand-in for the phone's launcher: starts the app as Android would, under Robolectric (the
 * app's host here), with Bluetooth on and two board stand-ins (Board) paired. Each start is a new
 * install with no board stored, so the two are added as the user adds them, from the add-device
 * list. It saves a screenshot of the screen as target/screen.png and prints the tabs and the
 * buttons on screen, and the lines that each board received.
 * Run it with: mvn test -Pstart
 */
package com.meltevel.bluemote.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.mini.ButtonListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Board.DeviceShadow.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void Start() throws Exception {
		Board.Reset();
		Board Garage = Board.Pair("00:11:22:33:44:01", "Garage", "1234");
		Board Garden = Board.Pair("00:11:22:33:44:02", "Garden", "1234");
		ButtonListActivity activity = Robolectric.buildActivity(ButtonListActivity.class).setup().get();
		Idle(500);
		BluemoteList List = BluemoteList.GetInstance(activity);
		// Boards are added by calling DeviceSelected directly with positions 0 and 1, not by taps
		// on the add-device list as a user would make.
		if (List.GetDeviceList().isEmpty()) {
			activity.DeviceSelected(0);
			activity.DeviceSelected(1);
		}
		Idle(2000);

		View Screen = activity.getWindow().getDecorView();
		Bitmap Shot = Bitmap.createBitmap(Screen.getWidth(), Screen.getHeight(), Bitmap.Config.ARGB_8888);
		Screen.draw(new Canvas(Shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			Shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ActionBar Bar = activity.getSupportActionBar();
		for (int i = 0; i < Bar.getTabCount(); i++) {
			System.out.println("Tab " + i + ": " + Bar.getTabAt(i).getText() + (Bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
		}
		for (BluemoteButton Button : List.GetButtonList()) {
			System.out.println("Button " + (Button.GetIndex() + 1) + " of " + Button.GetDeviceMac() + ": " + Button.GetName()
					+ (Button.GetType() == 1 ? " (switch)" : " (push button)") + " at " + Button.GetX() + "," + Button.GetY());
		}
		System.out.println("Garage received: " + String.join(" ", Garage.Lines()));
		System.out.println("Garden received: " + String.join(" ", Garden.Lines()));
		System.out.println("Screenshot: target/screen.png");
	}

	private static void Idle(long Millis) throws InterruptedException {
		long End = System.currentTimeMillis() + Millis;
		while (System.currentTimeMillis() < End) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
