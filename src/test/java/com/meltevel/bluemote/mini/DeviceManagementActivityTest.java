/*
 * Checks the board management screen against boards paired through Board. The screen opens only
 * for a stored MAC, and then it logs in. It switches button types in the store and sends reset,
 * discoverable, rename and pin changes, checking the input before anything is sent. Each outcome
 * closes its progress dialog with a toast.
 */
package com.meltevel.bluemote.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteDevice;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.gatekeeper.R;
import com.meltevel.bluemote.stubs.Board;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The board management screen against the board stand-in. */
public class DeviceManagementActivityTest extends AppTestCase {

	static final String MAC = "00:11:22:33:44:01";

	/** Stores the board as the launcher adds it, with its two push buttons. */
	static Board Stored(String Pin) {
		// The board's own pin may differ from the stored 1234, which lets a test make the login
		// fail.
		Board Garage = Board.Pair(MAC, "Garage", Pin);
		BluemoteList List = BluemoteList.GetInstance(RuntimeEnvironment.getApplication());
		List.AddDevice(new BluemoteDevice(MAC, "Garage", "1234", 2, 0, false));
		// Two buttons at indices 0 and 1, which the screen's toggles for Button 1 and Button 2
		// change; both start as push buttons, type 0.
		List.AddButton(new BluemoteButton(MAC, "Button 1", 0, 0, 0, "bg_blue", 0, 0, true, true, 500));
		List.AddButton(new BluemoteButton(MAC, "Button 2", 1, 0, 0, "bg_blue", 0, 0, true, true, 500));
		return Garage;
	}

	static ActivityController<DeviceManagementActivity> Build(String Mac) {
		Intent Intent = new Intent(RuntimeEnvironment.getApplication(), DeviceManagementActivity.class);
		// With no MAC the extra is left out, as for a screen started without one.
		if (Mac != null) {
			Intent.putExtra("DeviceMac", Mac);
		}
		// Not yet created, so a test can stop at create to see an early finish.
		return Robolectric.buildActivity(DeviceManagementActivity.class, Intent);
	}

	static ActivityController<DeviceManagementActivity> Open(String Mac) {
		return Build(Mac).setup();
	}

	static void Click(DeviceManagementActivity Activity, int Id) {
		Activity.findViewById(Id).performClick();
	}

	static void Type(DeviceManagementActivity Activity, int Id, String Text) {
		((EditText) Activity.findViewById(Id)).setText(Text);
	}

	/** Until the progress dialog has closed and the toast shown. */
	static void Closes(Dialog Progress, String Toast) throws Exception {
		Until(Toast, () -> ShadowToast.showedToast(Toast) && !Progress.isShowing());
	}

	@Test
	public void OpensOnAStoredBoardAndConnectsElseCloses() throws Exception {
		Board Garage = Stored("1234");
		DeviceManagementActivity Activity = Open(MAC).get();
		assertEquals("Garage", ((TextView) Activity.findViewById(R.id.device_management_device_name_textview)).getText().toString());
		// The first line the board receives on connecting is the stored pin.
		Until("login", () -> Garage.Received.contains("1234"));
		// Android goes on from a finish() in onCreate straight to onDestroy.
		assertTrue(Build(null).create().get().isFinishing());
		// A MAC that is not stored also makes the screen finish in onCreate.
		assertTrue(Build("00:11:22:33:44:99").create().get().isFinishing());
	}

	@Test
	public void ToggleButtonsSwitchTypesAndStoreThem() throws Exception {
		Stored("1234");
		DeviceManagementActivity Activity = Open(MAC).get();
		Click(Activity, R.id.device_management_toggle_button1);
		assertEquals("Button 1 is now a switch", ShadowToast.getTextOfLatestToast());
		Click(Activity, R.id.device_management_toggle_button2);
		// A second click turns button 2 back, so the type flips between 0 and 1 on each click.
		Click(Activity, R.id.device_management_toggle_button2);
		assertEquals("Button 2 is now a push button", ShadowToast.getTextOfLatestToast());
		BluemoteList List = BluemoteList.GetInstance(Activity);
		List.PopulateLists();
		// Read back from the store: button 1 is now 1, a switch, and button 2 is 0, a push button.
		assertEquals(1, List.GetButtonList().get(0).GetType());
		assertEquals(0, List.GetButtonList().get(1).GetType());
	}

	@Test
	public void ResetAndDiscoverableReachTheBoard() throws Exception {
		Board Garage = Stored("1234");
		DeviceManagementActivity Activity = Open(MAC).get();
		// Output 3 is on before the reset, so the test can see the reset clear it.
		Garage.SetOutput(3, true);
		Click(Activity, R.id.device_management_button_reset);
		Dialog Progress = ShadowDialog.getLatestDialog();
		// The progress dialog is up as soon as the click returns, before the board replies.
		assertTrue(Progress.isShowing());
		Closes(Progress, "The device was reset");
		assertTrue(Garage.Received.contains("REST"));
		assertFalse(Garage.GetOutput(3));
		Click(Activity, R.id.device_management_button_discoverable);
		Closes(ShadowDialog.getLatestDialog(), "The device is discoverable");
		assertTrue(Garage.Discoverable);
	}

	@Test
	public void RenameSendsTheNameUnlessTooShort() throws Exception {
		Board Garage = Stored("1234");
		DeviceManagementActivity Activity = Open(MAC).get();
		Click(Activity, R.id.device_management_change_name_button);
		// An empty field is refused with a toast, and nothing is sent.
		assertEquals("The name is too short, it needs at least 1 characters", ShadowToast.getTextOfLatestToast());
		Type(Activity, R.id.device_management_new_name_edittext, "Shed");
		Click(Activity, R.id.device_management_change_name_button);
		Closes(ShadowDialog.getLatestDialog(), "The name was changed");
		assertEquals("Shed", Garage.Name);
	}

	static void ChangePin(DeviceManagementActivity Activity, String Old, String New1, String New2) {
		Type(Activity, R.id.device_management_old_pin_edittext, Old);
		Type(Activity, R.id.device_management_new_pin1_edittext, New1);
		Type(Activity, R.id.device_management_new_pin2_edittext, New2);
		Click(Activity, R.id.device_management_change_pin_button);
	}

	@Test
	public void ChangePinChecksOldAndNewPinsAndStoresTheNewOne() throws Exception {
		Board Garage = Stored("1234");
		DeviceManagementActivity Activity = Open(MAC).get();
		// The checks run in this order: the old pin against the stored one, then that both new
		// pins match, then a length of at least 4; each failure only shows a toast.
		ChangePin(Activity, "9999", "4321", "4321");
		assertEquals("The old pin is wrong", ShadowToast.getTextOfLatestToast());
		ChangePin(Activity, "1234", "4321", "4322");
		assertEquals("The new pins differ", ShadowToast.getTextOfLatestToast());
		ChangePin(Activity, "1234", "12", "12");
		assertEquals("The pin is too short, it needs at least 4 digits", ShadowToast.getTextOfLatestToast());
		// Waits for the login so the check below comes after the board is connected: none of the
		// three failed attempts sent PINS.
		Until("login", () -> Garage.Received.contains("1234"));
		assertFalse(String.join(",", Garage.Lines()).contains("PINS"));

		ChangePin(Activity, "1234", "4321", "4321");
		Closes(ShadowDialog.getLatestDialog(), "The pin was changed");
		assertEquals("4321", Garage.Pin);
		BluemoteList List = BluemoteList.GetInstance(Activity);
		List.PopulateDeviceList();
		// The new pin is also written to the stored board.
		assertEquals("4321", List.GetDeviceList().get(0).GetDevicePin());

		// The stored pin is now 4321, so the old pin 1234 is refused.
		ChangePin(Activity, "1234", "5678", "5678");
		assertEquals("The old pin is wrong", ShadowToast.getTextOfLatestToast());
		ChangePin(Activity, "4321", "5678", "5678");
		Closes(ShadowDialog.getLatestDialog(), "The pin was changed");
		assertEquals("5678", Garage.Pin);
	}

	@Test
	public void ConnectionRepliesCloseTheDialogWithTheirToast() throws Exception {
		// The board expects 9999 while the stored pin is 1234, so the login is refused.
		Board Garage = Stored("9999");
		ActivityController<DeviceManagementActivity> Screen = Open(MAC);
		Click(Screen.get(), R.id.device_management_button_reset);
		Closes(ShadowDialog.getLatestDialog(), "The device refused the pin");
		Screen.pause();

		// Second case: no connection can be made, which gives the connect-failure toast.
		Garage.Reachable = false;
		Screen = Open(MAC);
		Click(Screen.get(), R.id.device_management_button_reset);
		Closes(ShadowDialog.getLatestDialog(), "Could not connect to the device");
		Screen.pause();

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Screen = Open(MAC);
		Click(Screen.get(), R.id.device_management_button_reset);
		Closes(ShadowDialog.getLatestDialog(), "Please enable Bluetooth");
	}
}
