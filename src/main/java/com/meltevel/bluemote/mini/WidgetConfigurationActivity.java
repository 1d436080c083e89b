/*
 * Configuration screen shown when a widget is added. It lists the stored devices in a dialog,
 * records a widget bound to the chosen device, draws it through WidgetProvider.Configure and
 * returns the widget id with RESULT_OK. Dismissing the dialog, or starting without a widget id
 * extra, returns RESULT_CANCELED and finishes.
 */
package com.meltevel.bluemote.mini;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.meltevel.bluemote.core.BluemoteDevice;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.core.BluemoteWidget;
import com.meltevel.bluemote.gatekeeper.R;

public class WidgetConfigurationActivity extends Activity {
	/**
	 * Id of the widget being configured. It is read from the launching intent and echoed back in
	 * every later result.
	 */
	int WidgetId;
	BluemoteList BlueList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_configuration);
		
		// Without a widget id there is nothing to configure, so the activity cancels at once and
		// returns id 0.
		if(getIntent() == null || !getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)){
			Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			setResult(RESULT_CANCELED, intent);
			finish();
			return;
		}
		
		WidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
		
		BlueList = BluemoteList.GetInstance(this);
		BlueList.PopulateLists();
		
		DisplayDeviceList();
	}
	
	public void DisplayDeviceList(){
		// Dialog rows follow the device list order, so the clicked position maps straight back to
		// the same index in DeviceSelected.
		String[] DialogList = new String[BlueList.GetDeviceList().size()];
		int i = 0;
		for(BluemoteDevice Device:BlueList.GetDeviceList()){
			DialogList[i] = Device.GetDeviceName();
			i++;
		}
		
		AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(this);
		DialogBuilder.setTitle(getString(R.string.device_settings_choose));
		DialogBuilder.setItems(DialogList, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DeviceSelected(which);
				
			}
		});
		DialogBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Cancel();
			}
		});
		DialogBuilder.show();
	}
	
	public void Cancel(){
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetId);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	public void DeviceSelected(int which){
		BluemoteDevice Device = null;
		// A position past the end of the list leaves Device null, and then nothing is saved.
		if(which < BlueList.GetDeviceList().size())
			Device = BlueList.GetDeviceList().get(which);
		
		if(Device != null){
			// Have device now, should now add widget data
			BluemoteWidget Widget = new BluemoteWidget(WidgetId,Device.GetDeviceMac(),0,1);
			BlueList.AddWidget(Widget);
			
			// Now force an update
			// Reload so that Configure, which reads the widget list without reloading, finds the
			// widget just added.
			BlueList.PopulateLists();
			BlueList.PopulateWidgetList();
			
			WidgetProvider.Configure(this,WidgetId,AppWidgetManager.getInstance(this));
			
			// Returning the widget id with RESULT_OK tells the host that configuration succeeded,
			// so the widget is kept.
			Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetId);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
}
