/*
 * Shows the buttons of one selected device as images placed freely on a RelativeLayout at each
 * button's stored X/Y, and offers dialogs for page-level and button-level actions. SetDevice and
 * SetBg feed state that onCreateView and PopulateList read, so they must run before the view is
 * created to take effect. A long press on empty space opens the page menu; choosing to unlock
 * positions sets MoveImage and turns scrolling off through UpdateCallback, after which touches on
 * the layout drag the active image's parent view. OnSaveButtonLocation copies that view's position
 * back into the button. Each edit is stored through BlueList and then
 * UpdateCallback.UpdateFragments is called to rebuild the pages.
 */
package com.meltevel.bluemote.mini;

import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteDevice;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.core.PollConnection;
import com.meltevel.bluemote.gatekeeper.R;

public class ButtonImageViewFragment extends ButtonViewFragment implements View.OnTouchListener{
	
	/**
	 * Passed to the activity's startActivityForResult, so the picked image comes back to the
	 * activity's onActivityResult rather than to this fragment.
	 */
	public static final int REQUEST_CODE_BUTTON_IMAGE = 80;
	private BluemoteDevice SelectedDevice;
	/**
	 * Background key and flag handed to ImageList.GetBG; they are read only in onCreateView, so a
	 * later SetBg shows only once the view is recreated.
	 */
	String BgImage = "bg_steel";
	boolean BgImageType = false;
	private RelativeLayout RelLayout;
	/**
	 * Static, so one value is shared by every instance; it is reloaded from resources on each
	 * onCreateView and is used by the rename check.
	 */
	public static int DEVICE_NAME_MIN_LENGTH;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_button_imageview, container, false);
		DEVICE_NAME_MIN_LENGTH = getActivity().getResources().getInteger(R.integer.device_name_min);
		RelLayout = (RelativeLayout) view.findViewById(R.id.button_imageview_relativelayout);
		RelLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The page menu opens only when no button image is active; returning false leaves
				// the event unconsumed.
				if (ActiveImage == null)
					CreateLongClickDialog();
				return false;
			}
		});
		RelLayout.setOnTouchListener(this);
		RelLayout.setBackgroundDrawable(ImageList.GetBG(BgImage,  BgImageType, getActivity()));
		BlueList = BluemoteList.GetInstance(getActivity());
		// Must follow the RelLayout assignment and BlueList lookup, because PopulateList draws
		// nothing while RelLayout is null.
		PopulateList();
		return view;
	}
	
	
	
	public BluemoteDevice GetDevice()
	{
		return SelectedDevice;
	}
	
	public void SetBg(String BgImage, boolean BgImageType)
	{
		this.BgImage = BgImage;
		this.BgImageType = BgImageType;
	}
	
	/**
	 * Only stores the device; the view is not refilled until PopulateList runs again.
	 */
	public void SetDevice(BluemoteDevice Device)
	{
		SelectedDevice = Device;
	}
	
	/**
	 * The menu has two forms: six page actions normally, or a single save entry at index 0 while
	 * positions are unlocked, which is why PageDialogSelected tests MoveImage first.
	 */
	public void CreateLongClickDialog()
	{
		String[] DialogItems;

		if (!MoveImage)
		{
			DialogItems = new String[] {
					getActivity().getString(R.string.page_dialog_change_name),
					getActivity().getString(R.string.page_dialog_change_background),
					getActivity().getString(R.string.menu_temp_change_pin),
					getActivity().getString(R.string.button_list_dialog_management),
					getActivity().getString(R.string.page_dialog_unlock_button_position),
					getActivity().getString(R.string.page_dialog_remove_device)
					};
		}
		else
		{
			DialogItems = new String[] {
					getActivity().getString(R.string.page_dialog_save_button_position)};
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setItems(DialogItems, new DialogInterface.OnClickListener() {

				      @Override
				      public void onClick(DialogInterface dialog, int which) {
				    	  ButtonImageViewFragment.this.PageDialogSelected(which);
				      }
				    });
		  dialog.show();
	}
	
	/**
	 * Example: in move mode which 0 leaves move mode and re-enables scrolling; otherwise 0 to 5
	 * map in order to rename, background, PIN, management, unlock positions and remove.
	 */
	public void PageDialogSelected(int which)
	{
		if (MoveImage && which == 0)
		{
			MoveImage = false;
			UpdateCallback.SetScroll(true);
		}
		else
		{
		switch (which)
		{
			case 0:
				DisplayPageChangeNameDialog();
				break;
			case 1:
				DisplayBackgroundPicker();
				break;
				
			case 2:
				DisplayChangePin();
				break;
			case 3:
				DisplayManagement();
				break;
			case 4:
				MoveImage = true;
				UpdateCallback.SetScroll(false);
				break;
			case 5:
				ShowRemovePageDialog();
				break;
		}
		}
	}
	
	
	
	public void ShowRemovePageDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(getString(R.string.page_dialog_confirm_remove_page));
		dialog.setNegativeButton(getString(R.string.button_list_dialog_cancel), null);
		dialog.setPositiveButton(getString(R.string.button_list_dialog_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RemovePage();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Removes the device from the shared list, then rebuilds the fragments so this page
	 * disappears.
	 */
	public void RemovePage()
	{
		BlueList.RemoveDevice(SelectedDevice);
		UpdateCallback.UpdateFragments();
	}
	
	public void DisplayPageChangeNameDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_page_name, null);
		final EditText NewName = (EditText) view.findViewById(R.id.dialog_change_page_name_edittext);
		NewName.setText(SelectedDevice.GetDeviceName());
		dialog.setPositiveButton(getString(R.string.button_list_dialog_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String Name = NewName.getText().toString();
				// With a minimum of 3, entering "ab" shows the toast and keeps the old name; the
				// dialog still closes, so the user must reopen it.
				if (Name.length() < DEVICE_NAME_MIN_LENGTH)
				{
					String Message = String.format(getString(R.string.button_list_dialog_page_name_too_short), DEVICE_NAME_MIN_LENGTH);
					Toast.makeText(getActivity(), Message, Toast.LENGTH_SHORT).show();
				}
				else
				{
					SelectedDevice.SetDeviceName(Name);
					BlueList.UpdateDevice(SelectedDevice);
					UpdateCallback.UpdateFragments();
				}
			}
		});
		
		dialog.setNegativeButton(getString(R.string.button_list_dialog_cancel), null);
		dialog.setView(view);
		dialog.show();
	}
	
	private void DisplayBackgroundPicker()
	{
		Intent intent = new Intent(getActivity(), BackgroundPickerActivity.class);
		// The MAC extra tells the picker which device the background belongs to.
		intent.putExtra("DeviceMac", SelectedDevice.GetDeviceMac());
		getActivity().startActivityForResult(intent, REQUEST_CODE_IMAGE);
	}
	
	/**
	 * Clears the layout, walks every stored button and keeps only those whose MAC matches the
	 * selected device, inflating a labelled or unlabelled item, choosing the on or off image from
	 * the button state and placing it at the stored coordinates.
	 */
	@Override
	void PopulateList() {
		if (RelLayout != null && SelectedDevice != null)
		{
			
			// Clearing first keeps repeated calls from stacking duplicate views.
			RelLayout.removeAllViews();
			List<BluemoteButton> BlueButtons = BlueList.GetButtonList();
			for(BluemoteButton Button : BlueButtons)
			{
				if (Button.GetDeviceMac().equals(SelectedDevice.GetDeviceMac())) 
				{
				View view;
				if (Button.IsVisibleImageView())
				{
					//Use the imageview/textview
					 view = getActivity().getLayoutInflater().inflate(R.layout.image_view_item_text, null);
					 ImageView Image = (ImageView) view.findViewById(R.id.image_view_text_image);
					 TextView Text = (TextView) view.findViewById(R.id.image_view_text_textview);
					 if (Button.GetState())
					 {
						 Image.setImageDrawable(ImageList.GetOnImage(Button.GetImage(), getActivity()));
					 }
					 else
					 {
						 Image.setImageDrawable(ImageList.GetOffImage(Button.GetImage(), getActivity()));
					 }
					 Image.setOnTouchListener(new ImageOnClickListener(Button, Image));
					 Image.setOnLongClickListener(new ImageOnLongClickListener(Button));
					 Text.setText(Button.GetName());
					 Text.setTextColor(Color.WHITE);
					 
					 // setX and setY exist only above API level 10; older devices get the position
					 // through margins, which truncates the float coordinates to whole pixels.
					 if (Build.VERSION.SDK_INT > 10)
					 {
						view.setX(Button.GetX());
						view.setY(Button.GetY());
					 }
					 else
					 {
						 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						 params.leftMargin = (int) Button.GetX();
						 params.topMargin = (int) Button.GetY();
						 view.setLayoutParams(params);
					 }
					 
				}
				else
				{
				 view = getActivity().getLayoutInflater().inflate(R.layout.image_view_item_notext, null);
				 ImageView Image = (ImageView) view.findViewById(R.id.image_view_notext_image);
				 if (Button.GetState())
				 {
					 Image.setImageDrawable(ImageList.GetOnImage(Button.GetImage(), getActivity()));
				 }
				 else
				 {
					 Image.setImageDrawable(ImageList.GetOffImage(Button.GetImage(), getActivity()));
				 }
				 Image.setOnTouchListener(new ImageOnClickListener(Button, Image));
				 Image.setOnLongClickListener(new ImageOnLongClickListener(Button));
				 if  (Build.VERSION.SDK_INT > 10)
				 {
					view.setX(Button.GetX());
					view.setY(Button.GetY());
				 }
				 else
				 {
					 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					 params.leftMargin = (int) Button.GetX();
					 params.topMargin = (int) Button.GetY();
					 view.setLayoutParams(params);
				 }
				}
				
				 RelLayout.addView(view);
				}
			}
		}
	}

	/**
	 * The touch point is relative to the layout, and the dragged view is centred on it: a touch at
	 * (200,300) on an 80x60 item puts its top-left corner at (160,270). Returning false lets the
	 * long click still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (MoveImage)
		{
			if (ActiveImage != null)
			{
				View view = (View)ActiveImage.getParent();
				
				float X = event.getX();
				float Y = event.getY();
				X -= view.getWidth() / 2;
				Y -= view.getHeight() / 2;
				
				if (Build.VERSION.SDK_INT > 10)
				{
					view.setX(X);
					view.setY(Y);
				}
				else
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = (int) X;
					params.topMargin = (int) Y;
					view.setLayoutParams(params);
				}
			}
		}
		
		return false;
	}

	@Override
	protected void OnSaveButtonLocation() {
		// Reads back whichever form the position was set in: view X/Y on newer APIs, margins on
		// older ones; the cast holds because every item was added to RelLayout.
		if ( ActiveImage != null && ActiveButton != null)
		{
			View v = (View) ActiveImage.getParent();
			if (Build.VERSION.SDK_INT > 10)
			{
				ActiveButton.SetX(v.getX());
				ActiveButton.SetY(v.getY());
			}
			else
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
				ActiveButton.SetX(params.leftMargin);
				ActiveButton.SetY(params.topMargin);
			}
				
			BlueList.UpdateButton(ActiveButton);
		}
		
	}

	@Override
	protected void OnButtonLongClick(String DeviceMac, int Index) {
		// The MAC and index are kept in fields because the dialog callback looks the button up
		// again in DialogSelected; the current drag position is saved before the menu opens.
		DialogMac = DeviceMac;
		DialogIndex = Index;
		OnSaveButtonLocation();
		
		// Item order is fixed: 0 rename, 1 toggle label, 2 toggle type, 3 change image. If no
		// button matches, no dialog is shown.
		String [] DialogItems = new String[4];
		DialogItems[0] = getString(R.string.button_list_dialog_changename);
		
		//Find the button
		BluemoteButton Button = null;
		for (BluemoteButton Btn : BlueList.GetButtonList())
		{
			if (Btn.GetDeviceMac().equals(DeviceMac) && Btn.GetIndex() == Index)
			{
				Button = Btn;
				break;
			}
		}
		if (Button != null)
		{
			if (Button.IsVisibleImageView()) {
			 DialogItems[1] = getString(R.string.button_list_dialog_hide_name);
			}
			else
			{
				DialogItems[1] = getString(R.string.button_list_dialog_show_name);
			}
			
			// Type 0 offers a change to a switch; any other type offers a change back to a plain
			// button.
			if (Button.GetType() == 0)
			{
				DialogItems[2] = getString(R.string.gate_change_to_switch);
			}
			else
			{
				DialogItems[2] = getString(R.string.gate_change_to_button);
			}
				
			DialogItems[3] = getString(R.string.gate_change_button_image);
		
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setItems(DialogItems, new DialogInterface.OnClickListener() {

				      @Override
				      public void onClick(DialogInterface dialog, int which) {
				    	  ButtonImageViewFragment.this.DialogSelected(which);
				      }
				    });
			  dialog.show();
		}
	}
	
	@Override
	public void DialogSelected(int which)
	{
		// The button is found again by MAC and index so the action applies to the stored instance;
		// if it has been removed, nothing happens.
		BluemoteButton Button = null;
		for (BluemoteButton b : BlueList.GetButtonList())
		{
			if (b.equals(DialogMac, DialogIndex))
			{
				Button = b;
				break;
			}
		}
		
		if (Button != null)
		{
			switch (which)
			{
			case 0:
				DisplayChangeNameDialog(Button);
				break;
				
			case 1:
			{
				Button.SetVisibleImageView(!Button.IsVisibleImageView());
				BlueList.UpdateButton(Button);
				UpdateCallback.UpdateFragments();
			}
			break;
			case 2:
			{
				
				// Type 0 becomes 1, and any non-zero type becomes 0.
				if (Button.GetType() == 0)
				{
					
					Button.SetType(1);
					BlueList.UpdateButton(Button);
				}
				else
				{
					Button.SetType(0);
					BlueList.UpdateButton(Button);
				}
				UpdateCallback.UpdateFragments();
			}
			break;
			case 3:
			{
				Intent intent = new Intent(getActivity(), ButtonImagePickerActivity.class);
				// Index and MAC together identify the button for the image picker.
				intent.putExtra("Index", Button.GetIndex());
				intent.putExtra("DeviceMac", Button.GetDeviceMac());
				getActivity().startActivityForResult(intent, REQUEST_CODE_BUTTON_IMAGE);
			}
		
			break;
			
			}
		}
	}
	
	/**
	 * The LengthFilter stops input beyond the maximum length, so only the minimum needs checking
	 * on OK; a short PIN gives a toast and changes nothing.
	 */
	public void DisplayChangePin()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		
		final EditText NewPin = new EditText(getActivity());
		final int MaxPinLength = getActivity().getResources().getInteger(R.integer.device_pin_max);
		final int MinPinLength = getActivity().getResources().getInteger(R.integer.device_pin_min);
		NewPin.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MaxPinLength) });
		dialog.setPositiveButton(getString(R.string.button_list_dialog_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nPin = NewPin.getText().toString();
				if (nPin.length() < MinPinLength)
				{
					Toast.makeText(getActivity(), String.format(getString(R.string.device_settings_error_pin_tooshort), MinPinLength), Toast.LENGTH_SHORT).show();
				}
					else
					{
						
						// The new PIN is sent over the connection first, then stored on the device
						// and persisted.
						PollConnection.GetInstance().ChangePin(nPin);
						SelectedDevice.SetDevicePin(nPin);
						BlueList.UpdateDevice(SelectedDevice);
						UpdateCallback.UpdateFragments();
					}
	        	}
	    });
	    dialog.setMessage(getString(R.string.temp_pin));
		dialog.setNegativeButton(getString(R.string.button_list_dialog_cancel), null);
		dialog.setView(NewPin);
		dialog.show();
	}
	
	protected void DisplayManagement()
	{
		Intent intent = new Intent(getActivity(), DeviceManagementActivity.class);
		intent.putExtra("DeviceMac", SelectedDevice.GetDeviceMac());
		// Started from the fragment without a request code, so no result returns here.
		startActivity(intent);
	}
}
