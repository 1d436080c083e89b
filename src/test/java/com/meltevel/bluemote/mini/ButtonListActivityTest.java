/*
 * Checks that the launcher with no stored board uses tab navigation with a single tab named "No
 * device added!". It also checks that the launcher builds its options menu with the indicator
 * item.
 */
package com.meltevel.bluemote.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.meltevel.bluemote.gatekeeper.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ButtonListActivityTest extends AppTestCase {

	@Test
	public void LauncherShowsNoDevicePageWithMenuAndIndicator() throws Exception {
		ButtonListActivity activity = Robolectric.buildActivity(ButtonListActivity.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(1, bar.getTabCount());
		assertEquals("No device added!", bar.getTabAt(0).getText());
		// Indicator stays null until the options menu is built, so the test waits for it before
		// reading it.
		Until("options menu", () -> ReflectionHelpers.getField(activity, "Indicator") != null);
		MenuItem Indicator = ReflectionHelpers.getField(activity, "Indicator");
		assertEquals(R.id.action_indicator, Indicator.getItemId());
		assertNotNull(Indicator.getIcon());
	}
}
