/*
 * Checks the page on screen against its board. With Bluetooth off, the launcher asks to enable it.
 * The page logs in with the stored pin, polls, and shows the result on the indicator in green, red
 * or orange. Push buttons and switches send their output lines, and only the board of the selected
 * tab is polled.
 */
package com.meltevel.bluemote.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.gatekeeper.R;
import com.meltevel.bluemote.stubs.Board;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The page on screen and its board: connecting, the indicator, push buttons and switches. */
public class PageConnectionTest extends AppTestCase {

	static final String MAC = "00:11:22:33:44:01";

	@Test
	public void BluetoothOffAsksToEnableItAndShowsOrange() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ButtonListActivity Activity = Launch();
		// With Bluetooth off, the launcher starts the system request to enable it.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(Activity).getNextStartedActivity().getAction());
		Until("enable Bluetooth toast", () -> "Please enable Bluetooth".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.ind_orange, Indicator(Activity));
	}

	@Test
	public void PageLogsInWithTheStoredPinAndTurnsGreen() throws Exception {
		Board Garage = Board.Pair(MAC, "Garage", "1234");
		ButtonListActivity Activity = LaunchWithFirstBoard();
		Until("green indicator", () -> Indicator(Activity) == R.drawable.ind_green);
		Until("pin and temperature poll", () -> Garage.Lines().length >= 2);
		// The pin comes first, then the first poll, TEMP?.
		assertEquals(Arrays.asList("1234", "TEMP?"), Arrays.asList(Garage.Lines()).subList(0, 2));
	}

	@Test
	public void RefusedPinTurnsRedWithToast() throws Exception {
		// The board expects 9999, but the page logs in with the stored 1234.
		Board.Pair(MAC, "Garage", "9999");
		ButtonListActivity Activity = LaunchWithFirstBoard();
		Until("pin refused", () -> "The device refused the pin".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.ind_red, Indicator(Activity));
	}

	@Test
	public void UnreachableBoardTurnsRedAlsoWhenTheLinkBreaks() throws Exception {
		Board Garage = Board.Pair(MAC, "Garage", "1234");
		Garage.Reachable = false;
		ButtonListActivity Activity = LaunchWithFirstBoard();
		Until("red indicator", () -> Indicator(Activity) == R.drawable.ind_red);
		Garage.Reachable = true;
		// The page recovers by itself once the board answers, with no relaunch, so polling goes on
		// after a failure.
		Until("green indicator", () -> Indicator(Activity) == R.drawable.ind_green);
		Garage.Drop();
		// A link that breaks after login also turns the indicator red.
		Until("red indicator after the link broke", () -> Indicator(Activity) == R.drawable.ind_red);
	}

	@Test
	public void PushButtonPressesForAtLeast500msAndEndsOff() throws Exception {
		Board Garage = Board.Pair(MAC, "Garage", "1234");
		ButtonListActivity Activity = LaunchWithFirstBoard();
		Until("green indicator", () -> Indicator(Activity) == R.drawable.ind_green);
		// The second button, index 1, drives output 2, so its lines are DIG21 and DIG20.
		ImageView Image = ButtonImage(Activity, 1);
		Touch(Image, MotionEvent.ACTION_DOWN);
		Until("DIG21", () -> Garage.Received.contains("DIG21"));
		assertTrue(Garage.GetOutput(2));
		Touch(Image, MotionEvent.ACTION_UP);
		Until("DIG20", () -> Garage.Received.contains("DIG20"));
		// ACTION_UP came right after the on line was seen, yet the off line is sent at least 500
		// ms after it.
		assertTrue(Garage.When("DIG20") - Garage.When("DIG21") >= 500);
		assertTrue(!Garage.GetOutput(2));
		Until("off image", () -> Shown(Image) == R.drawable.btn_blue_off);
	}

	@Test
	public void SwitchAsksTheBoardAndWritesTheOppositeState() throws Exception {
		Board Garage = Board.Pair(MAC, "Garage", "1234");
		ButtonListActivity Activity = LaunchWithFirstBoard();
		BluemoteList List = BluemoteList.GetInstance(Activity);
		for (BluemoteButton Button : List.GetButtonList()) {
			Button.SetType(1);
			// Each button is made a switch, type 1, and written to the store; UpdateFragments then
			// rebuilds the pages from the store.
			List.UpdateButton(Button);
		}
		Activity.UpdateFragments();
		Until("green indicator", () -> Indicator(Activity) == R.drawable.ind_green);
		// Output 1 starts off and output 2 starts on, so each switch must write the opposite.
		Garage.SetOutput(2, true);
		Touch(ButtonImage(Activity, 0), MotionEvent.ACTION_DOWN);
		Touch(ButtonImage(Activity, 1), MotionEvent.ACTION_DOWN);
		Until("switched", () -> Garage.GetOutput(1) && !Garage.GetOutput(2));
		// Each switch first asks for its output with DIG1? or DIG2? and then writes the opposite:
		// off gives DIG11 and on gives DIG20.
		assertEquals("DIG11", Garage.Received.get(Garage.Received.indexOf("DIG1?") + 1));
		assertEquals("DIG20", Garage.Received.get(Garage.Received.indexOf("DIG2?") + 1));
		Until("on image", () -> Shown(ButtonImage(Activity, 0)) == R.drawable.btn_blue_on);
	}

	@Test
	public void SelectingAnotherTabPollsThatBoard() throws Exception {
		Board.Pair(MAC, "Garage", "1234");
		Board Second = Board.Pair("00:11:22:33:44:02", "Garden", "4321");
		ButtonListActivity Activity = LaunchWithFirstBoard();
		Activity.DeviceSelected(1);
		BluemoteList List = BluemoteList.GetInstance(Activity);
		List.GetDeviceList().get(1).SetDevicePin("4321");
		List.UpdateDevice(List.GetDeviceList().get(1));
		Until("green indicator", () -> Indicator(Activity) == R.drawable.ind_green);
		// Nothing reaches the second board while its tab is not selected.
		assertEquals(0, Second.Received.size());
		Activity.getSupportActionBar().selectTab(Activity.getSupportActionBar().getTabAt(1));
		Until("second board polled", () -> Second.Received.contains("TEMP?"));
		// Its first line is the pin 4321 stored just above.
		assertEquals("4321", Second.Received.get(0));
		Until("green indicator", () -> Indicator(Activity) == R.drawable.ind_green);
	}
}
