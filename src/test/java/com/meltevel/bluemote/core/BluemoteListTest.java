/*
 * Checks the store's rules on a fresh database for each test. A button is accepted only for a
 * stored board and only once per index, and a board or a widget id is accepted only once. Removing
 * a board takes its buttons with it, and image keys that a lookup does not know fall back to
 * built-in drawables.
 */
package com.meltevel.bluemote.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.meltevel.bluemote.gatekeeper.R;
import com.meltevel.bluemote.mini.AppTestCase;
import com.meltevel.bluemote.mini.ImageList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of the store of boards, buttons and widgets, and of the image keys. */
public class BluemoteListTest extends AppTestCase {

	static final String MAC = "00:11:22:33:44:01";
	BluemoteList List;
	BluemoteDevice Device = new BluemoteDevice(MAC, "Garage", "1234", 2, 0, false);

	@Before
	public void OpenList() {
		// The same singleton the app uses; AppTestCase clears it before each test, so every test
		// starts on an empty store.
		List = BluemoteList.GetInstance(RuntimeEnvironment.getApplication());
	}

	static BluemoteButton Button(String Mac, int Index) {
		return new BluemoteButton(Mac, "Button", Index, 0, 0, "btn_red", 1, 2, true, true, 500);
	}

	@Test
	public void BoardsAndButtonsAreStoredOnceAndRemovedTogether() {
		// No board with that MAC is stored yet, so AddButton refuses with -3 and stores nothing.
		assertEquals(-3, List.AddButton(Button(MAC, 0)));
		assertTrue(List.AddDevice(Device));
		assertFalse(List.AddDevice(new BluemoteDevice(MAC, "Other", "0000", 2, 0, false)));
		assertEquals(0, List.AddButton(Button(MAC, 0)));
		// Same MAC and index as the button just added, so the result is -2.
		assertEquals(-2, List.AddButton(Button(MAC, 0)));
		assertEquals(0, List.AddButton(Button(MAC, 1)));

		List.PopulateLists();
		assertEquals("Garage", List.GetDeviceList().get(0).GetDeviceName());
		// Only the button at index 1 is updated; after the store is read back, its state is on
		// while index 0 stays off.
		List.GetButtonList().get(1).UpdateInstances("BTN_ON2");
		List.PopulateLists();
		assertFalse(List.GetButtonList().get(0).GetState());
		assertTrue(List.GetButtonList().get(1).GetState());

		assertTrue(List.RemoveDevice(Device));
		// Removing the board also deleted its two buttons.
		assertEquals(0, List.ContainsButton(Device));
		assertFalse(List.ContainsDevice(MAC));
	}

	@Test
	public void WidgetsAreKeptOncePerId() {
		assertTrue(List.AddWidget(new BluemoteWidget(7, MAC, 0, 1)));
		// The same id 7 with another board and position is refused, and the first widget stays.
		assertFalse(List.AddWidget(new BluemoteWidget(7, "00:11:22:33:44:02", 2, 3)));
		List.PopulateWidgetList();
		assertEquals(1, List.GetWidgetList().size());
		assertEquals(MAC, List.GetWidgetList().get(0).GetDeviceMac());
		assertTrue(List.RemoveWidget(7));
		assertFalse(List.RemoveWidget(7));
	}

	@Test
	public void UnknownImageKeysFallBack() {
		android.content.Context App = RuntimeEnvironment.getApplication();
		assertEquals(R.drawable.btn_blue_on, shadowOf(ImageList.GetOnImage("bg_blue", App)).getCreatedFromResId());
		assertEquals(R.drawable.off_cian, shadowOf(ImageList.GetOffImage("sw_cyan", App)).getCreatedFromResId());
		assertEquals(R.drawable.bg_blue, shadowOf(ImageList.GetBG(null, App)).getCreatedFromResId());
		assertEquals(R.drawable.bg_wood, shadowOf(ImageList.GetBG("bg_wood", true, App)).getCreatedFromResId());
	}
}
