/*
 * Shows every button image from ImageList in rows of two and returns the tapped image key to the
 * caller. The caller's Index and DeviceMac extras are echoed back in the result, so the reply can
 * be matched to the slot and device it was opened for.
 */
package com.meltevel.bluemote.mini;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltevel.bluemote.gatekeeper.R;

public class ButtonImagePickerActivity extends Activity {

	private LinearLayout linearlayout;
	/**
	 * The caller-supplied slot, echoed back unchanged; it is -1 when the extras are missing.
	 */
	private int Index;
	private String DeviceMac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_button_image_picker);

		if (this.getIntent() != null
				&& this.getIntent().getExtras() != null
				&& this.getIntent().getExtras().containsKey("Index")
				&& this.getIntent().getExtras().containsKey("DeviceMac")) {
			this.Index = this.getIntent().getExtras().getInt("Index");
			this.DeviceMac = this.getIntent().getExtras()
					.getString("DeviceMac");
		} else {
			// finish() does not end onCreate, so the rows below are still built after the
			// cancelled result is set.
			this.Index = -1;
			Intent intent = new Intent();
			intent.putExtra("Index", -1);
			this.setResult(RESULT_CANCELED, intent);
			this.finish();
		}

		this.linearlayout = (LinearLayout) findViewById(R.id.button_image_picker_linear_layout);

		String[] KeyArray = ImageList.GetKeyList(this);
		// Each pass fills one row with keys i and i+1. With 5 keys the rows hold 0-1, 2-3 and 4,
		// and the last Right image stays empty with no listener.
		for (int i = 0; i < KeyArray.length; i += 2) {
			// Add a row holding two images to the linear layout
			View view = LayoutInflater.from(this).inflate(
					R.layout.image_list_item, null);
			// Now to Populate the Grid
			ImageView Left = (ImageView) view
					.findViewById(R.id.image_list_left);
			ImageView Right = (ImageView) view
					.findViewById(R.id.image_list_right);
			// The listeners capture these per-row copies rather than i, which keeps changing as
			// the loop runs.
			final int Index1 = i;
			Left.setImageDrawable(ImageList.GetOnImage(KeyArray[i], this));
			Left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ItemSelected(KeyArray[Index1]);
				}
			});
			if (i + 1 < KeyArray.length) {
				final int Index2 = i + 1;
				Right.setImageDrawable(ImageList
						.GetOnImage(KeyArray[i + 1], this));
				Right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ItemSelected(KeyArray[Index2]);
					}
				});
			}
			linearlayout.addView(view);
		}

	}

	private void ItemSelected(String id) {
		// Return the chosen image id
		Intent intent = new Intent();
		intent.putExtra("Index", Index);
		intent.putExtra("DeviceMac", DeviceMac);
		intent.putExtra("Image", id);
		setResult(RESULT_OK, intent);
		finish();
	}
}
