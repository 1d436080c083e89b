/*
 * Shows one pager page and one action-bar tab per stored Bluetooth device, each page a
 * ButtonImageViewFragment for that device, and turns status messages from the shared
 * PollConnection into an indicator icon, toasts and button states. onCreate builds the pager and
 * the inner adapter. onResume rebuilds the pages and starts polling for the selected device, and
 * onPause stops polling and detaches the observer. The adapter keeps SelectedDevice and ActiveFrag
 * matched to the visible page, so menu actions and incoming button messages target that page's
 * device. Poll notifications arrive through update and are handled on the UI thread by
 * handleMessage.
 */
package com.meltevel.bluemote.mini;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteDevice;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.core.BluetoothConnection;
import com.meltevel.bluemote.core.PollConnection;
import com.meltevel.bluemote.gatekeeper.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ButtonListActivity extends ActionBarActivity implements ButtonViewFragment.UpdateListener, Observer {
	/**
	 * Page name limits are read from resources in onCreate; they are static so other classes can
	 * read them, and they stay zero until the first onCreate runs.
	 */
	public static int PAGE_NAME_MAX_LENGTH;
	public static int PAGE_NAME_MIN_LENGTH;
	/**
	 * Shared singleton list of devices and buttons; UpdateFragments synchronizes on it while it
	 * repopulates.
	 */
	protected BluemoteList BlueList;
	private CustomViewPager ViewPage;
	private MyPagerAdapter PageAdapter;
	private PollConnection Poll;
	/**
	 * Device of the visible page, set by the adapter; null when no device is stored.
	 */
	private BluemoteDevice SelectedDevice;
	/**
	 * Fragment of the visible page and the target of the management menu items; while it is null
	 * those items do nothing.
	 */
	private ButtonImageViewFragment ActiveFrag = null;
	/**
	 * Assigned in onCreateOptionsMenu; until then SetInd only logs.
	 */
	private MenuItem Indicator;
	/**
	 * Time of the last status toast in milliseconds, used to show at most one such toast per 5000
	 * ms.
	 */
	private long LastToast;
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mSharedPreferencesEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothConnection.EnableIfAvailable(this);
		// This preferences store also holds the "<mac>_image" and "<mac>_imagetype" keys that
		// UpdateFragments reads for page backgrounds.
		mSharedPreferences = getSharedPreferences("bluemotegate", MODE_PRIVATE);
		mSharedPreferencesEditor = mSharedPreferences.edit();

		Poll = PollConnection.GetInstance();
		LastToast = 0;
		ViewPage = new CustomViewPager(this);

		setContentView(ViewPage);
		// The pager is created in code rather than inflated, so it gets its view id here from
		// resources.
		ViewPage.setId(R.id.button_list_viewpager);
		PAGE_NAME_MAX_LENGTH = getResources().getInteger(R.integer.page_name_max_length);
		PAGE_NAME_MIN_LENGTH = getResources().getInteger(R.integer.page_name_min_length);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// The vibrator is handed to the fragment class statically, before any fragment is created.
		ButtonViewFragment.SetVibrate((Vibrator) getSystemService(VIBRATOR_SERVICE));

		BlueList = BluemoteList.GetInstance(this);

		// The constructor attaches the adapter to the pager and listens for page changes; no pages
		// exist until onResume calls UpdateFragments.
		PageAdapter = new MyPagerAdapter(this, ViewPage);
	}

	/**
	 * Swaps the action-bar indicator icon for the given drawable resource; orange is shown while a
	 * page or tab changes, red on failure and green on a good connection.
	 */
	public void SetInd( int Drawable ) {
		if( Indicator != null ) {
			Indicator.setIcon( getResources().getDrawable(Drawable) );
		} else {
			Log.v("NULL IND", "null");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pages are rebuilt first so SelectedDevice reflects the current list; with no device,
		// polling starts with the placeholder address "nodevice" and pin "1234".
		PageAdapter.UpdateFragments();
		Poll.addObserver(this);
		if( SelectedDevice != null ) {
			Poll.Start(SelectedDevice.GetDeviceMac(), SelectedDevice.GetDevicePin());
		} else {
			Poll.Start("nodevice", "1234");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Polling stops and the observer is removed, so no messages reach a paused activity;
		// button animations stop too.
		Poll.Stop();
		Poll.deleteObserver(this);
		ButtonAnimator.GetInstance(this).Stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.button_menu_list, menu);
		super.onCreateOptionsMenu(menu);
		Indicator = menu.findItem(R.id.action_indicator);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each management item is forwarded to the active page's fragment; true is returned for
		// every id, unknown ones included.
		switch (item.getItemId()) {
		case R.id.button_list_menu_add_device:
			DisplayDeviceList();
			break;
		case R.id.button_list_menu_device_management:
			if( ActiveFrag != null ) {
				ActiveFrag.DisplayManagement();
			}
			break;
		case R.id.button_list_menu_change_pin:
			if( ActiveFrag != null ) {
				ActiveFrag.DisplayChangePin();
			}
			break;
		case R.id.button_list_menu_change_name:
			if( ActiveFrag != null ) {
				ActiveFrag.DisplayPageChangeNameDialog();
			}
			break;
		case R.id.button_list_menu_remove_device:
			if( ActiveFrag != null ) {
				ActiveFrag.ShowRemovePageDialog();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Lists the names of paired devices in the order GetPairedDevices returns them; DeviceSelected
	 * maps the clicked position back through a second call to that method.
	 */
	public void DisplayDeviceList() {
		String[] DialogList = new String[BluetoothConnection.GetPairedDevices().length];
		int i = 0;
		for( BluetoothDevice Device : BluetoothConnection.GetPairedDevices() ) {
			DialogList[i] = Device.getName();
			i++;
		}

		AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(this);
		DialogBuilder.setTitle(getString(R.string.device_settings_choose));

		DialogBuilder.setItems(DialogList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeviceSelected(which);
			}
		});
		DialogBuilder.show();
	}

	public void DeviceSelected(int which) {
		// Called from dialog, adds the chosen paired device with two default buttons
		BluetoothDevice[] Temp = BluetoothConnection.GetPairedDevices();
		// The bounds check skips the click if the paired list has shrunk since the dialog was
		// built.
		if( Temp.length > which ) {
			BluetoothDevice BD = Temp[which];
			BluemoteDevice Device = new BluemoteDevice(BD.getAddress(), BD.getName(), "1234", 2, 0, false);
			// Default button positions come from the pager size; for an 800x1200 pager, X is 100,
			// Y is 600, Y1 is 600 - 480 = 120 and Y2 is 600 + 150 = 750.
			final float DefaultX = ViewPage.getWidth() / 8.0F;

			float DefaultY = ViewPage.getHeight() / 2.0F;
			final float DefaultY1 = DefaultY - (ViewPage.getHeight() / 2.5F);
			final float DefaultY2 = DefaultY + (ViewPage.getHeight() / 8.0F);

			// Buttons are only added when AddDevice accepts the device; otherwise a toast reports
			// it was already chosen. Pages are rebuilt either way.
			if( BlueList.AddDevice( Device ) ) {
				BlueList.AddButton(new BluemoteButton(BD.getAddress(), "Button 1", 0, 0, 0, "bg_blue", DefaultX, DefaultY1, true, true, 500));
				BlueList.AddButton(new BluemoteButton(BD.getAddress(), "Button 2", 1, 0, 0, "bg_blue", DefaultX, DefaultY2, true, true, 500));
			} else {
				Toast.makeText(this, getString(R.string.device_settings_error_already_chosen), Toast.LENGTH_SHORT).show();
			}
			UpdateFragments();
		}
	}

	/**
	 * Rebuilds the pages, then asks the home-screen widgets to redraw from the same data.
	 */
	public void UpdateFragments() {
		PageAdapter.UpdateFragments();
		UpdateWidgets();
	}

	public void UpdateWidgets() {
		// Broadcasts ACTION_APPWIDGET_UPDATE with the ids of every WidgetProvider widget so each
		// one refreshes.
		int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, WidgetProvider.class));
		Intent updateIntent = new Intent();
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(updateIntent);	
	}

	/**
	 * Turns pager swiping on or off; onTabSelected also checks this state before switching pages.
	 */
	public void SetScroll( boolean State ) {
		if( State ) {
			ViewPage.EnableScroll();
		} else {
			ViewPage.DisableScroll();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A chosen background is saved per device under its MAC address, and the rebuild then
		// reads it back.
		if( requestCode == ButtonViewFragment.REQUEST_CODE_IMAGE && resultCode == RESULT_OK ) {
			String id = data.getStringExtra("id");
			boolean Type = data.getBooleanExtra("type", false);
			String DeviceMac = data.getStringExtra("DeviceMac");
			mSharedPreferencesEditor.putString(DeviceMac + "_image", id );
			mSharedPreferencesEditor.putBoolean(DeviceMac + "_imagetype", Type );
			mSharedPreferencesEditor.commit();
			UpdateFragments();
		} else if( requestCode == ButtonImageViewFragment.REQUEST_CODE_BUTTON_IMAGE && resultCode == RESULT_OK ) {
			String DeviceMac = data.getStringExtra("DeviceMac");
			int Index = data.getIntExtra("Index", -1);
			String Image = data.getStringExtra("Image");

			for( BluemoteButton Button: BlueList.GetButtonList() ) {	
				if( Button.GetDeviceMac().equals(DeviceMac) && Button.GetIndex() == Index ) {
					Button.SetImage(Image);
					BlueList.UpdateButton(Button);
					break;
				}
			}
			UpdateFragments();
			return;
		}
	}

	/**
	 * Branches match by substring in this order and only the first match runs, so a message
	 * containing "BLUETOOTH" never reaches the button branches.
	 */
	public void handleMessage(String MsgStr) {
		Log.v("Message", MsgStr);

		if( MsgStr.contains("BLUETOOTH") ) {
			SetInd(R.drawable.ind_orange);
			// Toasts are throttled: a second message within 5000 ms changes the icon but shows no
			// toast.
			if( System.currentTimeMillis() - LastToast > 5000L ) {
				Toast.makeText(this, getString(R.string.enable_bluetooth), Toast.LENGTH_SHORT).show();
				LastToast = System.currentTimeMillis();
			}
		} else if( MsgStr.contains("kickoff")  ) {
			SetInd(R.drawable.ind_red);
			if( System.currentTimeMillis() - LastToast > 5000L ) {
				Toast.makeText(this, getString(R.string.pin_invalid), Toast.LENGTH_SHORT).show();
				LastToast = System.currentTimeMillis();
			}
		} else if( MsgStr.contains("BTN_OFF") ) {
			// The remainder is a one-based button number; "BTN_OFF2" leaves "2", giving index 1,
			// which matches the button created as "Button 2". A remainder that is not a number is
			// ignored.
			String idx = MsgStr.replace("BTN_OFF", "");
			try {
				int Index = Integer.parseInt(idx) - 1;
				for( BluemoteButton Button : BlueList.GetButtonList() ) {
					 if( Button.GetDeviceMac().equals(SelectedDevice.GetDeviceMac()) && Button.GetIndex() == Index ) {
						 Button.UpdateInstances("BTN_OFF");
						 break;
					 }
				}
			} catch( NumberFormatException e ) {}
		} else if( MsgStr.contains("BTN_ON") ) {
			String idx = MsgStr.replace("BTN_ON", "");
			try {
				int Index = Integer.parseInt(idx) - 1;
				for( BluemoteButton Button : BlueList.GetButtonList() ) {
					 if( Button.GetDeviceMac().equals(SelectedDevice.GetDeviceMac()) && Button.GetIndex() == Index ) {
						 Button.UpdateInstances("BTN_ON");
						 break;
					 }
				}
			} catch( NumberFormatException e ) {}
		} else if( MsgStr.contains("CONN_FAILED") ) {
			SetInd(R.drawable.ind_red);
		} else if( MsgStr.contains("CONN_OK") ) {
			Log.v("setind", "green");
			SetInd(R.drawable.ind_green);
		}
	}

	@Override
	public void update(Observable observable, Object arg) {
		final String Msg = (String) arg;
		runOnUiThread( new Runnable() {
		     public void run() {
		    	 handleMessage(Msg);
		     }
		});
	}

	/**
	 * Keeps a fragment list and a tab name list with one entry per page at the same position; each
	 * tab is tagged with its page index.
	 */
	private class MyPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
		private ArrayList<ButtonViewFragment> FragmentList = new ArrayList<ButtonViewFragment>();
		private ArrayList<String> TabList = new ArrayList<String>();
		private ActionBar actionbar;
		private ActionBarActivity activity;
		private CustomViewPager viewpager;

		public MyPagerAdapter(ActionBarActivity hostActivity, CustomViewPager viewpager) {
			super(hostActivity.getSupportFragmentManager());
			activity = hostActivity;
			this.viewpager = viewpager;
			actionbar = hostActivity.getSupportActionBar();
			viewpager.setAdapter(this);
			viewpager.setOnPageChangeListener(this);
		}

		/**
		 * Detaches and clears everything, repopulates from BlueList, reattaches, then restores the
		 * previous page if it still exists or else falls back to page 0.
		 */
		public void UpdateFragments() {
			SetInd(R.drawable.ind_orange);
			int ActivePage = viewpager.getCurrentItem();

			synchronized( BlueList ) {
				BlueList.PopulateLists();
			}

			SetScroll(true);
			// The pager is emptied and the adapter detached before the lists are cleared, and
			// reattached afterwards so the pager reads the new count.
			viewpager.removeAllViews();
			viewpager.setAdapter(null);
			actionbar.removeAllTabs();
			FragmentList.clear();
			TabList.clear();
			notifyDataSetChanged();

			viewpager.setAdapter(this);
			int i = 0;
			for( BluemoteDevice Device: BlueList.GetDeviceList() ) {
				ButtonImageViewFragment frag = new ButtonImageViewFragment();
				// Devices without a saved background fall back to "bg_steel", with image type
				// false.
				String Image = mSharedPreferences.getString(Device.GetDeviceMac() + "_image", "bg_steel");
				boolean ImageType = mSharedPreferences.getBoolean(Device.GetDeviceMac() + "_imagetype", false);
				frag.SetBg(Image, ImageType);
				frag.SetDevice(Device);
				addItem(frag);
				addTab( actionbar.newTab().setText(Device.GetDeviceName()), i );
				i++;
			}

			// With no devices, one placeholder page with a null device is added so the pager is
			// never empty.
			if( BlueList.GetDeviceList().size() == 0 ) {
				ButtonImageViewFragment frag = new ButtonImageViewFragment();
				frag.SetBg("bg_steel", false);
				frag.SetDevice(null);
				addItem(frag);
				addTab( actionbar.newTab().setText("No device added!"), 0 );
			}

			ButtonViewFragment temp;
			// With three devices on page 2, removing one leaves a size of 2; since 2 >= 2, the
			// pager moves to page 0 and that page's device is polled.
			if( ActivePage >=  BlueList.GetDeviceList().size() ) {
				viewpager.setCurrentItem(0);
				if( BlueList.GetDeviceList().size() > 0 ) {
					SelectedDevice = BlueList.GetDeviceList().get(0);
					Poll.SetDeviceMac(SelectedDevice.GetDeviceMac());
					Poll.ChangePin(SelectedDevice.GetDevicePin());
					temp = FragmentList.get(0);
					if( temp != null && ButtonImageViewFragment.class == temp.getClass() ) {
						ActiveFrag = (ButtonImageViewFragment) temp;
					} else {
						ActiveFrag = null;
					}
				} else {
					SelectedDevice = null;
					ActiveFrag = null;
				}
			} else {
				viewpager.setCurrentItem(ActivePage);
				SelectedDevice = BlueList.GetDeviceList().get(ActivePage);
				Poll.SetDeviceMac(SelectedDevice.GetDeviceMac());
				Poll.ChangePin(SelectedDevice.GetDevicePin());
				temp = FragmentList.get(ActivePage);
				if( temp != null && ButtonImageViewFragment.class == temp.getClass() ) {
					ActiveFrag = (ButtonImageViewFragment) temp;
				} else {
					ActiveFrag = null;
				}
			}
		}

		/**
		 * A null fragment is ignored, so it cannot shift the fragment and tab positions out of
		 * step.
		 */
		public void addItem(ButtonViewFragment fragment) {
			if( fragment != null ) {
				FragmentList.add(fragment);
				notifyDataSetChanged();
			}
		}

		public void addTab( ActionBar.Tab tab, int Index ) {
			tab.setTabListener(this);
			// The tag holds the page index that onTabSelected uses to move the pager.
			tab.setTag(Index);
			TabList.add( tab.getText().toString() );
			actionbar.addTab(tab);
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int Index) {
			if( Index > FragmentList.size() && Index < 0 ) {
				return FragmentList.get(0);
			} else {
				return FragmentList.get(Index);
			}
		}

		@Override
		public int getCount() {
			return FragmentList.size();
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int arg0) {
			SetInd(R.drawable.ind_orange);
			actionbar.setSelectedNavigationItem(arg0);
			ButtonImageViewFragment Frag = (ButtonImageViewFragment) PageAdapter.getItem(arg0);
			if( Frag != null ) {
				SelectedDevice = Frag.GetDevice();
				Poll.SetDeviceMac(SelectedDevice.GetDeviceMac());
				Poll.ChangePin(SelectedDevice.GetDevicePin());
				Log.v("device change", "CHANGE");
				ActiveFrag = Frag;
			} else {
				ActiveFrag = null;
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab thisTab, FragmentTransaction ft) {}

		@Override
		public void onTabSelected(ActionBar.Tab thisTab, FragmentTransaction ft) {
			SetInd(R.drawable.ind_orange);
			if( ViewPage.GetScroll() ) {
				int Index = (Integer) thisTab.getTag();
				viewpager.setCurrentItem(Index);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab select, FragmentTransaction ft) {}
	}
}
