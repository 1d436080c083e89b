/*
 * Lets the user choose a background for the device named by the DeviceMac extra and returns that
 * choice to the caller. Built-in backgrounds from ImageList are listed as tappable images, and
 * each one returns its key at once. A picture from another app is previewed first and is returned
 * as its Uri string only when Save is pressed. Every result carries id, type and DeviceMac extras,
 * with type false for a built-in key and true for a Uri.
 */
package com.meltevel.bluemote.mini;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltevel.bluemote.gatekeeper.R;

public class BackgroundPickerActivity extends Activity 
{
	/**
	 * Passed to startActivityForResult in PickFromSd and matched in onActivityResult to recognise
	 * the picture reply.
	 */
	public static int REQUEST_CODE_CHOOSE_PICTURE = 40;
	/**
	 * Stays null until a picture comes back from the chooser; while it is null, Save does nothing.
	 */
	private Uri ChosenUri = null;
	private String DeviceMac;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      // Window features must be requested before setContentView, so this call has to stay above
      // it.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
		
      setContentView(R.layout.activity_background_picker);
      
      //Get the Extras
      if(getIntent() == null || !getIntent().hasExtra("DeviceMac"))
      {
    	  // Without the device MAC there is nothing to return a choice for; the return keeps the
    	  // rest of onCreate from running.
    	  finish();
    	  return;
      }
      Bundle BundleExtras = getIntent().getExtras();
      DeviceMac = BundleExtras.getString("DeviceMac");
      
      //Background Chooser From SDCard
      Button fromsd = (Button) findViewById(R.id.background_picker_button_fromsd);
  	  fromsd.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PickFromSd();
		}
  	  });
  	  
  	  Button cancel = (Button) findViewById(R.id.background_picker_button_cancel);
  	  cancel.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//Cancel it
			setResult(RESULT_CANCELED);
			finish();
		}
	  });
  	  
  	  Button ok = (Button) findViewById(R.id.background_picker_button_save);
  	  ok.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(ChosenUri != null)
			{
				//Return the picked picture's Uri
				ImageChosen(ChosenUri.toString(), true);
			}
		}
	  });
    	 
      LinearLayout ll = (LinearLayout) findViewById(R.id.background_picker_bglist);
      
  	  // For each key an item layout is inflated, and its ImageView is filled and wired to return
  	  // that key with type false.
  	  String[] KeyArray = ImageList.GetBGKeyList(this);

  	  for(String s : KeyArray)
  	  {
  		  View view =  getLayoutInflater().inflate(R.layout.background_picker_image, null);
  		  ImageView Image = (ImageView) view.findViewById(R.id.background_picker_image_item);
  		  Image.setImageDrawable(ImageList.GetBG(s, this));
  		  //Set the OnClickListener inside MyOnClickListener
  		  Image.setOnClickListener(new MyOnClickListener(s, false));
  		  ll.addView(Image);
  	  }

   }

	@Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
      return true;
   }
	 
	public class MyOnClickListener implements View.OnClickListener {
		String id;
		boolean Type;
	  	public MyOnClickListener(String id, boolean Type) {
	      this.id = id;
	      this.Type = Type;
	    }

	  	@Override
		public void onClick(View v) {
			ImageChosen(id, Type);
		}
  	}
	
	public void PickFromSd()
	{
		// Any app that can supply image content may answer; its reply arrives in onActivityResult.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent,
				getString(R.string.background_picker_choose_picture)),
				REQUEST_CODE_CHOOSE_PICTURE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or unrelated replies are ignored, which leaves any earlier choice and preview
		// in place.
		if ((resultCode == Activity.RESULT_OK)
				&& (requestCode == REQUEST_CODE_CHOOSE_PICTURE)) {
			ChosenUri = data.getData();
			ImageView img = (ImageView) findViewById(R.id.background_picker_preview_image);
			img.setImageDrawable(ImageList.GetBGFromUri(ChosenUri, this));
		}
	}
	
	public void ImageChosen(String id, boolean Type)
	{
		Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.putExtra("type", Type);
		intent.putExtra("DeviceMac", DeviceMac);
		setResult(RESULT_OK, intent);
		finish();
	}

}
