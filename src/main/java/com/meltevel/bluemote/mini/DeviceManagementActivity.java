/*
 * Lets the user manage one paired device, found by the MAC address passed in the launching
 * intent's "DeviceMac" extra. Button clicks check the input, show a progress dialog and send a
 * command through the shared PollConnection. That connection is started with the device's stored
 * MAC and pin in onResume and stopped in onPause. Results come back as string messages to update,
 * which dismisses the dialog, shows a toast and, after a pin change, saves the new pin. Button
 * type toggles are written straight to the database without using the connection.
 */
package com.meltevel.bluemote.mini;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteDevice;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.core.PollConnection;
import com.meltevel.bluemote.gatekeeper.R;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class DeviceManagementActivity extends Activity implements Observer {
	
	/**
	 * Shared connection object: commands go out through it, and this activity receives its result
	 * messages as an Observer.
	 */
	private PollConnection Poll;
	
	/** Bluemote database. */
	private BluemoteList BlueList;
	
	/** Progress dialog */
	private ProgressDialog PDialog;
	
	/** New pin value to be accepted */
	private String NewPin = null;
	
	/** BluemoteDevice that this activity is for */
	private BluemoteDevice Device = null;
	
	/** UI Elements */
	private Button ToggleButton1, ToggleButton2, ButtonReset, ButtonDiscoverable, ButtonChangeName, ButtonChangePin;
	private EditText EditTextNewName, EditTextOldpin, EditTextNewpin1, EditTextNewpin2;
	private TextView TextViewDeviceName;
	
	/**
	 * Looks up the device before wiring any view. The early returns after finish() are needed
	 * because finish does not stop the rest of onCreate from running.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_management);
		
		/* Activity is launched from an intent with a DeviceMac extra */
		if (getIntent() == null || !getIntent().hasExtra("DeviceMac")) {
			Log.v("null", "intent");
			finish();
			return;
		}
		
		/* Get the instance of bluemote list database */
		BlueList = BluemoteList.GetInstance(this);
		// Fills the lists before the device search below reads GetDeviceList.
		BlueList.PopulateLists();
		
		/* Get device mac address from extra */
		String DeviceMac = getIntent().getExtras().getString("DeviceMac");
		
		/* Find the device matching mac address */
		for (BluemoteDevice D : BlueList.GetDeviceList()) {
			// The first device whose MAC equals the extra is used. With no match, Device stays
			// null and the activity closes.
			if (D.GetDeviceMac().equals(DeviceMac)) {
				Device = D; break;
			}
		}
		
		/* Return if null */
		if (Device == null) {
			Log.v("null", "device");
			finish();
			return;
		}
		
		Poll = PollConnection.GetInstance();
		
		/* Interface references */
		TextViewDeviceName = (TextView) findViewById(R.id.device_management_device_name_textview);
		ToggleButton1 = (Button) findViewById(R.id.device_management_toggle_button1);
		ToggleButton2 = (Button) findViewById(R.id.device_management_toggle_button2);
		ButtonDiscoverable = (Button) findViewById(R.id.device_management_button_discoverable);
		ButtonReset = (Button) findViewById(R.id.device_management_button_reset);
		EditTextNewName = (EditText) findViewById(R.id.device_management_new_name_edittext);
		ButtonChangeName = (Button) findViewById(R.id.device_management_change_name_button);
		EditTextOldpin = (EditText) findViewById(R.id.device_management_old_pin_edittext);
		EditTextNewpin1 = (EditText) findViewById(R.id.device_management_new_pin1_edittext);
		EditTextNewpin2 = (EditText) findViewById(R.id.device_management_new_pin2_edittext);
		ButtonChangePin = (Button) findViewById(R.id.device_management_change_pin_button);
	
		TextViewDeviceName.setText(Device.GetDeviceName());
		
		/* Button setup */
		ButtonDiscoverable.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeviceDiscoverable();
			}
		});
		ButtonReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeviceReset();
			}
		});
		// The two toggle buttons act on the device's button indexes 0 and 1.
		ToggleButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { ToggleButton(0); }
		});
		ToggleButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { ToggleButton(1); }
		});
		ButtonChangeName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeviceChangeName();
			}
		});
		ButtonChangePin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeviceChangePin();
			}
		});
	}
	
	/** Start the connection when activity gains focus */
	protected void onResume() {
		super.onResume();
		
		// The observer is registered before Start so that result messages from the new connection
		// reach update. onPause undoes both steps in reverse order.
		Poll.addObserver(this);
		
		if (Device != null) {
			// Start uses the stored pin. If the device rejects it, the "kickoff" branch of update
			// shows the invalid-pin toast.
			Poll.Start(Device.GetDeviceMac(), Device.GetDevicePin());
		}
	}
			
	/** Stop the connection thread when the activity is paused */
	protected void onPause() {
		super.onPause();
	
		// Because the connection stops here, commands only reach the device while this activity is
		// in the foreground.
		Poll.Stop();
		Poll.deleteObserver(this);
	}
	
	/** Toggle button between push button (type 0) and toggle button (type 1) */
	private void ToggleButton(int ButtonNum) {
		// Searches the full button list for the entry matching this device's MAC and the given
		// index. If none matches, nothing is changed or saved.
		LinkedList<BluemoteButton> ButtonList = BlueList.GetButtonList();
		
		BluemoteButton Button = null;
		for (BluemoteButton b : ButtonList) {
			if (b.equals(Device.GetDeviceMac(), ButtonNum)) {
				Button = b;
				break;
			}
		}
		
		if (Button != null) {
			// Type 0 (push) becomes 1 (toggle) and back. The toast number is ButtonNum + 1, so
			// index 0 shows as button 1. A type other than 0 or 1 is saved unchanged.
			if (Button.GetType() == 0) {
				Button.SetType(1);
				String str = getResources().getString(R.string.device_management_button_toggle_switch);
				Toast.makeText(this, String.format(str, ButtonNum + 1), Toast.LENGTH_SHORT).show();
			}
			
			else if (Button.GetType() == 1) {
				Button.SetType(0);
				String str = getResources().getString(R.string.device_management_button_toggle_pushbutton);
				Toast.makeText(this, String.format(str, ButtonNum + 1), Toast.LENGTH_SHORT).show();
			}	
			// ButtonViewFragment reads GetType on touch, so saving here decides whether a press is
			// sent as switched or as pressed-then-cleared.
			BlueList.UpdateButton(Button);
		}
	}
	
	/**
	 * The progress dialog stays up until update dismisses it on one of its result messages.
	 */
	private void DeviceReset() {
		PDialog = new ProgressDialog(this);
		PDialog.setTitle(getString(R.string.device_management_progress_dialog_reset));
		PDialog.show();
		
		Poll.ResetDevice();
	}
	
	private void DeviceDiscoverable() {
		PDialog = new ProgressDialog(this);
		PDialog.setTitle(getString(R.string.device_management_progress_dialog_discoverable));
		PDialog.show();
		
		// A DSVR_OK message in update confirms this discoverable command.
		Poll.DSVRDevice();
	}
	
	private void DeviceChangeName() {
		String NewName = EditTextNewName.getText().toString();
		
		// Names shorter than the resource minimum are rejected with a toast, and nothing is sent.
		int MinLength = getResources().getInteger(R.integer.device_bluetooth_name_min);			
		if (NewName.length() < MinLength) {
			Toast.makeText(this, String.format(getString(R.string.device_settings_error_name_tooshort), MinLength), Toast.LENGTH_SHORT).show();
		}
		
		else {
			PDialog = new ProgressDialog(this);
			PDialog.setTitle(getString(R.string.device_management_progress_dialog_name));
			PDialog.show();
			
			Poll.ChangeDeviceName(NewName);
		}
	}
	
	/**
	 * Runs three checks in order: the old pin against the stored pin, then the two new entries
	 * against each other, then the length minimum. The command is sent only when all three pass.
	 */
	private void DeviceChangePin() {
		String OldPin = EditTextOldpin.getText().toString();
		String NewPin1 = EditTextNewpin1.getText().toString();
		String NewPin2 = EditTextNewpin2.getText().toString();
		
		// The old pin is compared with the pin stored for the device, the one the app logs in with.
		String Pin = Device.GetDevicePin();
		
		/* Make sure old pin was entered correctly */
		if (!OldPin.equals(Pin)) {
			Toast.makeText(this, getString(R.string.device_management_old_pin_not_ok), Toast.LENGTH_SHORT).show();
		}
		
		/* Make sure both new pin entries match */
		else if (!NewPin1.equals(NewPin2)) {
			Toast.makeText(this, getString(R.string.device_management_new_pin_not_match), Toast.LENGTH_SHORT).show();
		}
		
		else {
			/* Make sure pin is long enough */
			int MinLength = getResources().getInteger(R.integer.device_pin_min);			
			if (NewPin1.length() < MinLength) {
				Toast.makeText(this, String.format(getString(R.string.device_settings_error_pin_tooshort), MinLength), Toast.LENGTH_SHORT).show();
			}
			
			else {
				PDialog = new ProgressDialog(this);
				PDialog.setTitle(getString(R.string.device_management_progress_dialog_pin));
				PDialog.show();
				
				Poll.ChangeDevicePin(NewPin1);
				
				// Kept until update receives PIN_OK, which then stores it on the device and in the
				// database. If the change never succeeds, the stored pin stays unchanged.
				NewPin = NewPin1;
			}
		}
	}
	
	/** Show Toast on the main UI thread */
	public void ShowToast(final String Text) {
		// Posting through runOnUiThread lets update call this from whichever thread delivers the
		// message.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DeviceManagementActivity.this, Text, Toast.LENGTH_SHORT).show();
			}
		});	
	}
	
	/**
	 * Does nothing when no dialog was created or it is already closed, so every result branch in
	 * update can call it unconditionally.
	 */
	public void DismissDialog() {
		if (PDialog != null && PDialog.isShowing()) {
			PDialog.dismiss();
		}
	}
	
	/**
	 * Each branch is a substring test, and the first match wins, so a message is handled by at
	 * most one branch. Messages matching none are ignored.
	 */
	public void update(Observable observable, Object data) {
		String Msg = (String) data;
		
		/* Ask the user to enable Bluetooth */
		if (Msg.contains("BLUETOOTH")) {
			DismissDialog();
			ShowToast(getString(R.string.enable_bluetooth));
		}	
		
		else if (Msg.contains("DSVR_OK")) {
			DismissDialog();
			ShowToast(getString(R.string.device_management_dsvr_ok));
		}
		
		else if (Msg.contains("RESET_OK")) {
			DismissDialog();
			ShowToast(getString(R.string.device_management_reset_ok));
		}
		
		else if (Msg.contains("NAME_OK")) {
			DismissDialog();
			ShowToast(getString(R.string.device_management_name_ok));
		}
		
		else if (Msg.contains("PIN_OK")) {
			DismissDialog();
			ShowToast(getString(R.string.device_management_pin_ok));
			// Saves the pin entered in DeviceChangePin so that the next Start in onResume logs in
			// with it.
			Device.SetDevicePin(NewPin);
			BlueList.UpdateDevice(Device);
		}
		
		else if (Msg.contains("CONN_FAILED")) {
			DismissDialog();
			ShowToast(getString(R.string.connection_failed));
		}
		
		else if (Msg.contains("kickoff")) {
			// "kickoff" is treated as a rejected pin and shows the invalid-pin toast.
			DismissDialog();
			ShowToast(getString(R.string.pin_invalid));
		}
	}
}
