/*
 * Checks the launcher's editing paths. These are adding paired boards, unlocking a page to drag a
 * button and save its position, and the button's options for name, label, type and image. They
 * also cover the page background, either built in or a picture from storage, and the page's
 * rename, pin change, management and removal. Results are checked on screen and in the database,
 * read back through a separate BluemoteList so that no cached list hides a lost write.
 */
package com.meltevel.bluemote.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteDevice;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.gatekeeper.R;
import com.meltevel.bluemote.stubs.Board;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Adding boards, and editing pages and their buttons on the launcher screen. */
public class PageEditingTest extends AppTestCase {

	static final String MAC = "00:11:22:33:44:01";
	/**
	 * Set by WithGarage, so tests can read what the board received.
	 */
	Board Garage;

	/** The launcher with the Garage board added and its page on screen. */
	ButtonListActivity WithGarage() throws Exception {
		Garage = Board.Pair(MAC, "Garage", "1234");
		ButtonListActivity Activity = LaunchWithFirstBoard();
		// The page is ready once it holds the board's two button items.
		Until("page", () -> Page(Activity).getChildCount() == 2);
		return Activity;
	}

	static ViewGroup Page(ButtonListActivity Activity) {
		ButtonImageViewFragment Frag = ReflectionHelpers.getField(Activity, "ActiveFrag");
		return (ViewGroup) Frag.getView();
	}

	/** What the database holds, read afresh. */
	static BluemoteList Stored(Activity Activity) {
		// Built with its constructor rather than GetInstance, so it is a separate instance that
		// reads the database; it is closed after populating, and its lists stay readable.
		BluemoteList List = ReflectionHelpers.callConstructor(BluemoteList.class, ClassParameter.from(Context.class, Activity));
		List.PopulateLists();
		List.close();
		return List;
	}

	static void Unlock(ButtonListActivity Activity) {
		Page(Activity).performLongClick();
		// Item 4 of the page's long-press menu unlocks editing, which the drag test relies on.
		Pick(4);
	}

	@Test
	public void AddingAPairedBoardStoresItWithTwoButtonsOnce() throws Exception {
		Board.Pair(MAC, "Garage", "1234");
		Board.Pair("00:11:22:33:44:02", "Garden", "1234");
		ButtonListActivity Activity = Launch();
		shadowOf(Activity).clickMenuItem(R.id.button_list_menu_add_device);
		// The add-device dialog lists the paired boards by name.
		assertArrayEquals(new CharSequence[] {"Garage", "Garden"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		Pick(1);
		// The first board added replaces the "No device added!" tab.
		assertEquals("Garden", Activity.getSupportActionBar().getTabAt(0).getText());
		Until("two buttons on the page", () -> Page(Activity).getChildCount() == 2);

		shadowOf(Activity).clickMenuItem(R.id.button_list_menu_add_device);
		Pick(1);
		// Adding the same board again is refused, and no tab is added.
		assertEquals("This device is already chosen", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Activity.getSupportActionBar().getTabCount());

		// Closes the store as a new start would; the board and its two buttons are then read back
		// from the database.
		Restart();
		ButtonListActivity Restarted = Launch();
		assertEquals("Garden", Restarted.getSupportActionBar().getTabAt(0).getText());
		Until("two buttons after a restart", () -> Page(Restarted).getChildCount() == 2);
	}

	/** A swipe from right to left across most of the pager. */
	static void Swipe(View Pager) {
		// Runs from x 300 to x 50 at y 200: five moves of 50 px, 10 ms apart, then ACTION_UP at 60
		// ms.
		long Start = SystemClock.uptimeMillis();
		Pager.dispatchTouchEvent(MotionEvent.obtain(Start, Start, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int i = 1; i <= 5; i++) {
			Pager.dispatchTouchEvent(MotionEvent.obtain(Start, Start + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 50, 200, 0));
		}
		Pager.dispatchTouchEvent(MotionEvent.obtain(Start, Start + 60, MotionEvent.ACTION_UP, 50, 200, 0));
	}

	@Test
	public void UnlockedButtonIsDraggedAndItsPositionStored() throws Exception {
		ButtonListActivity Activity = WithGarage();
		Board.Pair("00:11:22:33:44:02", "Garden", "1234");
		// A second board gives the pager a second page to swipe to.
		Activity.DeviceSelected(1);
		Until("page", () -> Page(Activity).getChildCount() == 2);
		CustomViewPager Pager = (CustomViewPager) Activity.findViewById(R.id.button_list_viewpager);
		Unlock(Activity);
		Swipe(Pager);
		// While unlocked, the pager ignores the swipe and stays on page 0.
		assertEquals(0, Pager.getCurrentItem());

		ImageView Image = ButtonImage(Activity, 0);
		View Item = (View) Image.getParent();
		Touch(Image, MotionEvent.ACTION_DOWN);
		Page(Activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 300, 0));
		// The item follows the touch with its centre, so its x is 200 - width / 2.
		assertEquals(200 - Item.getWidth() / 2, Item.getX(), 0.01);
		Touch(Image, MotionEvent.ACTION_DOWN);
		Page(Activity).performLongClick();
		// While unlocked, the page's long press offers only saving the position; picking it
		// re-enables paging, so the next swipe reaches page 1.
		assertArrayEquals(new CharSequence[] {"Save button position"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		Pick(0);
		Swipe(Pager);
		assertEquals(1, Pager.getCurrentItem());

		BluemoteButton Moved = Stored(Activity).GetButtonList().get(0);
		assertEquals(200 - Item.getWidth() / 2, Moved.GetX(), 0.01);
		// The stored position is the item's top left, which is the touch point less half its size:
		// 200 - width / 2 and 300 - height / 2.
		assertEquals(300 - Item.getHeight() / 2, Moved.GetY(), 0.01);
	}

	/** Picks an item of the first button's options, which a long press opens while unlocked. */
	static void ButtonOption(ButtonListActivity Activity, int Item) throws Exception {
		Until("page", () -> Page(Activity).getChildCount() == 2);
		Unlock(Activity);
		// A long press on the first button's image opens its options.
		ButtonImage(Activity, 0).performLongClick();
		Pick(Item);
	}

	@Test
	public void ButtonOptionsRenameShowNameAndType() throws Exception {
		ButtonListActivity Activity = WithGarage();
		ButtonOption(Activity, 0);
		Enter(R.id.dialog_change_name_edittext, "");
		assertEquals("The name \"\" is too short, it needs at least 1 characters", ShadowToast.getTextOfLatestToast());
		// The empty name changed nothing in the store.
		assertEquals("Button 1", Stored(Activity).GetButtonList().get(0).GetName());

		ButtonImage(Activity, 0).performLongClick();
		Pick(0);
		Enter(R.id.dialog_change_name_edittext, "Gate");
		ButtonOption(Activity, 1);
		// Option 1 hides the name: the item is rebuilt with the layout that has the notext image.
		Until("name hidden", () -> Page(Activity).getChildAt(0).findViewById(R.id.image_view_notext_image) != null);
		// Option 2 switches the type to 1.
		ButtonOption(Activity, 2);
		BluemoteButton Changed = Stored(Activity).GetButtonList().get(0);
		assertEquals("Gate", Changed.GetName());
		assertFalse(Changed.IsVisibleImageView());
		assertEquals(1, Changed.GetType());
	}

	@Test
	public void ButtonImageIsPickedFromEveryButtonImage() throws Exception {
		ButtonListActivity Activity = WithGarage();
		ButtonOption(Activity, 3);
		ShadowActivity.IntentForResult Started = shadowOf(Activity).getNextStartedActivityForResult();
		// Option 3 opens the image picker for a result under REQUEST_CODE_BUTTON_IMAGE.
		assertEquals(ButtonImageViewFragment.REQUEST_CODE_BUTTON_IMAGE, Started.requestCode);
		ButtonImagePickerActivity Picker = Robolectric.buildActivity(ButtonImagePickerActivity.class, Started.intent).setup().get();

		String[] Keys = ImageList.GetKeyList(Picker);
		LinearLayout Rows = Picker.findViewById(R.id.button_image_picker_linear_layout);
		assertEquals(15, Keys.length);
		assertEquals(8, Rows.getChildCount());
		// 15 keys in rows of two fill 8 rows, and the last row has an empty right slot.
		assertEquals(null, ((ImageView) Rows.getChildAt(7).findViewById(R.id.image_list_right)).getDrawable());
		assertEquals("sw_green", Keys[9]);
		// The right image of row 4 is key 4 * 2 + 1 = 9, which is sw_green.
		Rows.getChildAt(4).findViewById(R.id.image_list_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(Picker).getResultCode());

		shadowOf(Activity).receiveResult(Started.intent, Activity.RESULT_OK, shadowOf(Picker).getResultIntent());
		// The button is off, so the page shows the off image of the new key.
		Until("new image shown", () -> Shown(ButtonImage(Activity, 0)) == R.drawable.off_green);
		assertEquals("sw_green", Stored(Activity).GetButtonList().get(0).GetImage());
	}

	@Test
	public void BackgroundIsBuiltInOrAPictureFromStorage() throws Exception {
		ButtonListActivity Activity = WithGarage();
		Page(Activity).performLongClick();
		Pick(1);
		ShadowActivity.IntentForResult Started = shadowOf(Activity).getNextStartedActivityForResult();
		BackgroundPickerActivity Picker = Robolectric.buildActivity(BackgroundPickerActivity.class, Started.intent).setup().get();
		LinearLayout List = Picker.findViewById(R.id.background_picker_bglist);
		assertEquals(10, List.getChildCount());
		// Child 2 is the green built-in background.
		List.getChildAt(2).performClick();
		shadowOf(Activity).receiveResult(Started.intent, Activity.RESULT_OK, shadowOf(Picker).getResultIntent());
		Until("green background", () -> shadowOf(Page(Activity).getBackground()).getCreatedFromResId() == R.drawable.bg_green);

		Page(Activity).performLongClick();
		Pick(1);
		Started = shadowOf(Activity).getNextStartedActivityForResult();
		Picker = Robolectric.buildActivity(BackgroundPickerActivity.class, Started.intent).setup().get();
		Picker.findViewById(R.id.background_picker_button_save).performClick();
		// Saving with nothing chosen leaves the picker open.
		assertFalse(Picker.isFinishing());
		Picker.findViewById(R.id.background_picker_button_fromsd).performClick();
		ShadowActivity.IntentForResult Chooser = shadowOf(Picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, Chooser.intent.getAction());
		Uri Picture = Uri.parse("content://media/external/images/1");
		// The chooser's result points at this content URI, and the resolver answers it with a PNG
		// from the app's drawables.
		shadowOf(Picker.getContentResolver()).registerInputStreamSupplier(Picture, () -> {
			try {
				return new FileInputStream("src/main/res/drawable/btn_red_on.png");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		shadowOf(Picker).receiveResult(Chooser.intent, Activity.RESULT_OK, new Intent().setData(Picture));
		Picker.findViewById(R.id.background_picker_button_save).performClick();
		shadowOf(Activity).receiveResult(Started.intent, Activity.RESULT_OK, shadowOf(Picker).getResultIntent());
		// The background is now a bitmap of that picture, 80 px wide.
		Until("picture background", () -> ((BitmapDrawable) Page(Activity).getBackground()).getBitmap().getWidth() == 80);
	}

	@Test
	public void PageOptionsRenameRepinManageAndRemove() throws Exception {
		ButtonListActivity Activity = WithGarage();
		Page(Activity).performLongClick();
		Pick(0);
		Enter(R.id.dialog_change_page_name_edittext, "");
		// An empty page name is refused; the menu's rename item then opens the same dialog.
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("too short"));
		shadowOf(Activity).clickMenuItem(R.id.button_list_menu_change_name);
		Enter(R.id.dialog_change_page_name_edittext, "Gate");
		assertEquals("Gate", Activity.getSupportActionBar().getTabAt(0).getText());

		// The indicator is set only once the options menu exists, so this waits for the menu
		// before using its items.
		Until("menu", () -> Indicator(Activity) != 0);
		shadowOf(Activity).clickMenuItem(R.id.button_list_menu_change_pin);
		// The pin dialog's field is the dialog's own view, hence id 0.
		Enter(0, "12");
		assertEquals("The pin is too short, it needs at least 4 digits", ShadowToast.getTextOfLatestToast());
		shadowOf(Activity).clickMenuItem(R.id.button_list_menu_change_pin);
		Enter(0, "432187659");
		BluemoteDevice Device = Stored(Activity).GetDeviceList().get(0);
		assertEquals("Gate", Device.GetDeviceName());
		// The nine-digit pin is stored as its first 8 digits.
		assertEquals("43218765", Device.GetDevicePin());
		// The page logs in again with the new pin.
		Until("login with the new pin", () -> Garage.Received.contains("43218765"));

		shadowOf(Activity).clickMenuItem(R.id.button_list_menu_device_management);
		Intent Management = shadowOf(Activity).getNextStartedActivity();
		assertEquals(DeviceManagementActivity.class.getName(), Management.getComponent().getClassName());
		// The management screen gets the page's MAC in the DeviceMac extra.
		assertEquals(MAC, Management.getStringExtra("DeviceMac"));

		shadowOf(Activity).clickMenuItem(R.id.button_list_menu_remove_device);
		Ok();
		assertEquals("No device added!", Activity.getSupportActionBar().getTabAt(0).getText());
		assertTrue(Stored(Activity).GetDeviceList().isEmpty());
		// Removing the board, confirmed with OK, also deletes its buttons from the store and
		// brings back the empty tab.
		assertTrue(Stored(Activity).GetButtonList().isEmpty());
	}
}
