package com.meltevel.bluemote.mini;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.core.ConnectionManager;
import com.meltevel.bluemote.core.PollConnection;
import com.meltevel.bluemote.stubs.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Runs each test on a fresh app: no singleton left by an earlier test, no board paired yet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Board.DeviceShadow.class)
public abstract class AppTestCase {

	@Before
	public void FreshApp() {
		ReflectionHelpers.setStaticField(BluemoteList.class, "SingletonInstance", null);
		ReflectionHelpers.setStaticField(PollConnection.class, "Instance", null);
		ReflectionHelpers.setStaticField(ConnectionManager.class, "ConnMan", null);
		ReflectionHelpers.setStaticField(ButtonAnimator.class, "Instance", null);
		Board.Reset();
	}

	@After
	public void StopPolling() {
		PollConnection.GetInstace().Stop();
		PollConnection.GetInstace().deleteObservers();
	}

	/** Runs the main looper until the condition holds, failing after 10 s. */
	public static void Until(String What, Callable<Boolean> Condition) throws Exception {
		long End = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < End) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Timed out waiting for: " + What);
	}
}
