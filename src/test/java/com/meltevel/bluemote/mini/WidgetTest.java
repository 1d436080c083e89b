package com.meltevel.bluemote.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.gatekeeper.R;
import com.meltevel.bluemote.stubs.Board;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget: placing it, keeping it current, and its two buttons. */
public class WidgetTest extends AppTestCase {

	static final String MAC = "00:11:22:33:44:01";
	Context App = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager Widgets = shadowOf(AppWidgetManager.getInstance(App));

	/** Places a widget as the home screen does, configured for the stored Garage board. */
	int Placed() {
		// The new id is known to the widget provider but not yet stored by the app; only the
		// configuration run below stores it in BluemoteList.
		int Id = Widgets.createWidget(WidgetProvider.class, R.layout.widget_bluemote_mini);
		Intent Configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Id);
		// setup() runs the activity through create, start and resume, so the board dialog is
		// already showing when the next line reads it.
		WidgetConfigurationActivity Activity = Robolectric.buildActivity(WidgetConfigurationActivity.class, Configure).setup().get();
		assertEquals("Garage", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		Pick(0);
		// The home screen keeps a newly placed widget only when its configuration returns
		// RESULT_OK with the same id in the result intent, so both are checked.
		assertEquals(Activity.RESULT_OK, shadowOf(Activity).getResultCode());
		assertEquals(Id, shadowOf(Activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return Id;
	}

	/** The Garage board stored with its two buttons, the second a switch named Light. */
	static Board Stored() throws Exception {
		Board Garage = Board.Pair(MAC, "Garage", "1234");
		ButtonListActivity Activity = LaunchWithFirstBoard();
		BluemoteList List = BluemoteList.GetInstance(Activity);
		BluemoteButton Second = List.GetButtonList().get(1);
		Second.SetName("Light");
		// Type 1 is the type that StartApp prints as a switch.
		Second.SetType(1);
		List.UpdateButton(Second);
		return Garage;
	}

	/**
	 * Button is a view id such as R.id.bluemote_widget_button1, not an index; the label is read
	 * from the widget's current view.
	 */
	String Text(int Id, int Button) {
		return ((Button) Widgets.getViewFor(Id).findViewById(Button)).getText().toString();
	}

	@Test
	public void PlacingTheWidgetStoresAndDrawsTheChosenBoard() throws Exception {
		Stored();
		int Id = Placed();
		assertTrue(BluemoteList.GetInstance(App).ContainsWidget(Id));
		// The first button keeps its stored name, while the second shows the Light name that
		// Stored set.
		assertEquals("Button 1", Text(Id, R.id.bluemote_widget_button1));
		assertEquals("Light", Text(Id, R.id.bluemote_widget_button2));

		// 77 was never created; cancelling its dialog must leave it unstored and give
		// RESULT_CANCELED.
		Intent Configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 77);
		WidgetConfigurationActivity BackedOut = Robolectric.buildActivity(WidgetConfigurationActivity.class, Configure).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Idling runs the callbacks queued by cancel() before the result code is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(BackedOut).getResultCode());
		assertFalse(BluemoteList.GetInstance(App).ContainsWidget(77));

		// Without an intent there is no widget id, so the activity must finish at once with
		// RESULT_CANCELED.
		WidgetConfigurationActivity NoId = Robolectric.buildActivity(WidgetConfigurationActivity.class).create().get();
		assertTrue(NoId.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(NoId).getResultCode());
	}

	@Test
	public void UpdatesRedrawStoredWidgetsAndDeletingRemovesThem() throws Exception {
		Stored();
		int Id = Placed();
		// This widget exists for the provider but was never configured, so a redraw must not make
		// it stored.
		int Unknown = Widgets.createWidget(WidgetProvider.class, R.layout.widget_bluemote_mini);
		ButtonListActivity Activity = Launch();
		BluemoteList List = BluemoteList.GetInstance(Activity);
		List.GetButtonList().get(0).SetName("Gate");
		List.UpdateButton(List.GetButtonList().get(0));
		Activity.UpdateWidgets();
		// Lets the posted redraw run before the view is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Gate", Text(Id, R.id.bluemote_widget_button1));
		assertFalse(List.ContainsWidget(Unknown));

		// Called directly, as the host does after the user removes the widget.
		new WidgetProvider().onDeleted(App, new int[] {Id});
		assertFalse(List.ContainsWidget(Id));
	}

	@Test
	public void WidgetButtonsPressAndSwitchTheBoard() throws Exception {
		Board Garage = Stored();
		int Id = Placed();
		Widgets.getViewFor(Id).findViewById(R.id.bluemote_widget_button1).performClick();
		// The board answers on its own thread, so the test waits instead of reading at once.
		Until("press", () -> Garage.Received.contains("DIG10"));
		assertEquals("1234", Garage.Received.get(0));
		// A push press drives output 1 on and then off at least 500 ms later: DIG11 at t and DIG10
		// at t+500 passes.
		assertTrue(Garage.When("DIG10") - Garage.When("DIG11") >= 500);

		Widgets.getViewFor(Id).findViewById(R.id.bluemote_widget_button2).performClick();
		Until("switch", () -> Garage.GetOutput(2));
		// Outputs start off, so the switch first asks DIG2?, gets DIG20 back, and its next line,
		// DIG21, turns output 2 on.
		assertEquals("DIG21", Garage.Received.get(Garage.Received.indexOf("DIG2?") + 1));
	}

	@Test
	public void WidgetPressWithBluetoothOffAsksToEnableIt() throws Exception {
		Board Garage = Stored();
		int Id = Placed();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Widgets.getViewFor(Id).findViewById(R.id.bluemote_widget_button1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// With the adapter off, the press must ask to enable Bluetooth instead of connecting.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		// Gives any stray connection a second to reach the board, so that an empty list shows that
		// not even the pin was sent.
		Thread.sleep(1000);
		assertTrue(Garage.Received.isEmpty());
	}
}
