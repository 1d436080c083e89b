package com.meltevel.bluemote.mini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteDevice;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.core.ButtonCallbackInterface;
import com.meltevel.bluemote.core.PollConnection;
import com.meltevel.bluemote.gatekeeper.R;

/** Abstract class that provides the required methods to display buttons */
public abstract class ButtonViewFragment extends Fragment {
	
	/** Object that matches an interface that provides instances specific callback methods */
	UpdateListener UpdateCallback;
	
	/** BluemoteList object for manipulation of devices and buttons db */
	protected BluemoteList BlueList = null;
	
	/** True if layout is editable, false if not */
	protected boolean MoveImage = false;
	
	/** ImageView that contains the active button */
	protected ImageView ActiveImage = null;
	
	/** BluemoteButton that is currently active */
	protected BluemoteButton ActiveButton = null;
	
	/** Used by alert dialogs */
	protected int DialogIndex;
	
	/** Used by alert dialogs */
	protected String DialogMac;
	
	/** Request code used for image requests */
	public static int REQUEST_CODE_IMAGE = 20;
	
	/** Vibrator object provides vibration on button press */
	protected static Vibrator vib = null;
	
	/** Populates the currently create list/layout */
	abstract void PopulateList();
	
	/** Override to save button location in database when layout is edited */
	protected void OnSaveButtonLocation() {}
	
	/** Override if there is a long button press */
	protected void OnButtonLongClick(String DeviceMac, int Index) {}
	
	/** Override to implement alert dialog button click */
	protected void DialogSelected(int which) {}
	
	/** Callback events implemented by the client */
	public interface UpdateListener {
		public void UpdateFragments();
		public void SetScroll(boolean scroll);
	}
	
	/** Provides the button on click listener */
	protected class ImageOnClickListener implements View.OnTouchListener, ButtonCallbackInterface {
		BluemoteButton Button;
		ImageView Image;
		BluemoteDevice Device;
		ButtonAnimator Animator;
		
		public ImageOnClickListener(BluemoteButton Button, ImageView Image) {
			this.Button = Button;
			this.Image = Image;
			// The animator is built from getActivity(), so this listener must be created while the
			// fragment is attached.
			Animator = new ButtonAnimator(getActivity());
			// Registers this listener with the button so that external button events reach Update.
			Button.AddInstance(this);
			
			/* Find button device */
			for (BluemoteDevice D : BlueList.GetDeviceList()) {
				if (D.GetDeviceMac().equals(Button.GetDeviceMac())) {
					Device = D;
					break;
				}
			}
		}
		
		/** Override ButtonCallbackInterface.Update to receive external button callback events */
		public void Update(String Msg) {
			// Any running press animation is stopped before the state image is set; messages with
			// neither BTN_OFF nor BTN_ON leave the image as it is.
			Animator.Stop(Image);
			
			if (Msg.contains("BTN_OFF")) {
				Image.setImageDrawable(ImageList.GetOffImage(Button.GetImage(), getActivity()));				
			}
			
			else if (Msg.contains("BTN_ON")) {
				Image.setImageDrawable(ImageList.GetOnImage(Button.GetImage(), getActivity()));
			}
		}
		
		/** Override onTouch to receive all touch events */
		public boolean onTouch(View v, MotionEvent event) {
			
			/* Touch down event */
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The click sound plays in both normal and edit mode.
				v.playSoundEffect(SoundEffectConstants.CLICK);
				
				/* Show pressed button if we are not in layout edit mode */
				if (MoveImage == false) {
					Vibrate();
					
					if (Device != null) {
						Animator.AddAnimation(Image, Button.GetImage(), true);
						
						/* Type 1 is a toggle button */
						if (Button.GetType() == 1) {
							// A toggle is only switched on press and is not cleared on release;
							// other types are pressed here and type 0 is cleared on ACTION_UP.
							PollConnection.GetInstance().SetButtonSwitched(Button.GetIndex());
						}
						
						else PollConnection.GetInstance().SetButtonPressed(Button.GetIndex());
					}
					
				} else {
					
					/* Save button location on touch, if edit mode */
					OnSaveButtonLocation();
					
					/* Deselect active button */
					if (ActiveImage == v) {
						if (android.os.Build.VERSION.SDK_INT > 15)
				        	ActiveImage.setBackground(null);
					   	else
				        	ActiveImage.setBackgroundDrawable(null);
						ActiveImage = null;
						ActiveButton = null;
					}
					
					/* Select new active button */
					else {
						if (ActiveImage != null) {
							if (android.os.Build.VERSION.SDK_INT > 15)
					        	ActiveImage.setBackground(null);
						   	else
					        	ActiveImage.setBackgroundDrawable(null);  
						}
						
						ActiveImage = (ImageView) v;
						// Opaque blue marks the selected button.
						ActiveImage.setBackgroundColor(Color.argb(255, 34, 136, 255));
						ActiveButton = Button;
					}
				}
			}
			
			/* Push button event */
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				
				/* Clear push button (type 0) */
				if (MoveImage == false && Button.GetType() == 0) {
					PollConnection.GetInstance().ClearButtonPressed(Button.GetIndex());
				}
			}
			
			// Returning false leaves the event unconsumed, so the view's own handling, including
			// long click detection, still runs.
			return false;
		}
	}
	
	/** Provides the button on long click listener */
	protected class ImageOnLongClickListener implements View.OnLongClickListener {
		BluemoteButton Button;
		
		public ImageOnLongClickListener(BluemoteButton Button) {
			this.Button = Button;
		}
		
		/** Override onLongClick to receive long click event */
		public boolean onLongClick(View v) {
			boolean RetValue = false;
			// Long clicks only act in edit mode; otherwise false is returned and the click is not
			// consumed.
			if (MoveImage == true) {
				
				/* Save button location on touch, if edit mode */
				OnSaveButtonLocation();

				/* Deselect active button on touch */
				if (ActiveImage == v) {
					if (android.os.Build.VERSION.SDK_INT > 15)
			        	ActiveImage.setBackground(null);
				   	else
			        	ActiveImage.setBackgroundDrawable(null);
					ActiveImage = null;
					ActiveButton = null;
				}
				
				/* Select new active button */
				else {
					if (ActiveImage != null) {
						if (android.os.Build.VERSION.SDK_INT > 15)
				        	ActiveImage.setBackground(null);
					   	else
				        	ActiveImage.setBackgroundDrawable(null);  
					}
					
					ActiveImage = (ImageView) v;
					ActiveImage.setBackgroundColor(Color.argb(255, 34, 136, 255));
					ActiveButton = Button;
				}
				
				OnButtonLongClick(Button.GetDeviceMac(), Button.GetIndex());

				// Consumes the long click so no further click handling follows.
				RetValue = true;
			}
			
			return RetValue;
		}
	}
	
	/** Set the vibrator object */
	public static void SetVibrate(Vibrator av) {
		// Static, so one vibrator is shared by all button fragments; until it is set, Vibrate does
		// nothing.
		vib = av;
	}
	
	/** Vibrate on button press */
	protected void Vibrate() {
		if (vib != null) {			
			// Vibrates for 50 ms.
			vib.vibrate(50);					
		}
	}
	
	/** Called when the Fragment is attached to its activity */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /* Make sure that the client implements the callback interface provided in this abstract class */
        try {
        	// The host activity must implement UpdateListener, or attaching fails with a
        	// ClassCastException.
        	UpdateCallback = (UpdateListener) activity;
        } 
        
        catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement UpdateListener");
        }
    }
	
	/** Display a dialog with a text view, used for editing the name of buttons */
	protected void DisplayChangeNameDialog(BluemoteButton Button) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_button_name, null);

		// Final so the positive button listener can read the entered text.
		final EditText NewName = (EditText) view.findViewById(R.id.dialog_change_name_edittext);		
		NewName.setText(Button.GetName());
	
		dialog.setPositiveButton(getString(R.string.button_list_dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String Name = NewName.getText().toString();
				
				int MinLength = getActivity().getResources().getInteger(R.integer.device_button_name_min);
				// A name shorter than the minimum is rejected with a toast and nothing is saved;
				// the dialog still closes.
				if (Name.length() < MinLength) {
					String Message = String.format(getActivity().getString(R.string.device_settings_error_button_name_tooshort), Name, MinLength);
					Toast.makeText(getActivity(), Message, Toast.LENGTH_SHORT).show();
				}
				
				else {
					Button.SetName(Name);
					BlueList.UpdateButton(Button);
					
					// After saving, the host refreshes all fragments so the new name appears
					// everywhere.
					UpdateCallback.UpdateFragments();
				}
			}
		});
		
		dialog.setNegativeButton(getString(R.string.button_list_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		dialog.setView(view);
		dialog.show();
	}
}
