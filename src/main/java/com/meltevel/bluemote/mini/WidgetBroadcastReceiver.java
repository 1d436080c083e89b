/*
 * Handles clicks from the widget buttons. The broadcast action carries the device MAC, a button
 * index and a button kind, which are turned into a command and queued on the shared
 * ConnectionManager. If Bluetooth is off, it asks the system to enable it instead.
 */
package com.meltevel.bluemote.mini;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltevel.bluemote.core.BluemoteDevice;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.core.BluetoothConnection;
import com.meltevel.bluemote.core.ConnectionManager;

public class WidgetBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = "WidgetBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		//Handle sending messages here
		if(BluetoothConnection.Enabled()){
			// The action has the form mac//index//type, as built by WidgetProvider.Configure. For
			// example, mac//0//switch becomes SW_TOGGLE1 and mac//1//press becomes BT_PRESS2, with
			// the index shifted up by one.
			String[] Temp = intent.getAction().split("//");

			// Fallback PIN, kept when the MAC matches no stored device.
			String DevicePin = "1234";

			BluemoteList BlueList = BluemoteList.GetInstance(context);
			BlueList.PopulateDeviceList();
			for(BluemoteDevice Device:BlueList.GetDeviceList()){
				if(Device.GetDeviceMac().equals(Temp[0])){
					DevicePin = Device.GetDevicePin();
					break;
				}
			}

			int Index = 0;
			// An index that cannot be parsed stays 0, so the command ends in 1.
			try{
				Index = Integer.parseInt(Temp[1]);
			}catch(NumberFormatException e){}

			String Command;
			if(Temp[2].contains("switch"))
				Command = "SW_TOGGLE" + String.valueOf(Index+1);
			else
				Command = "BT_PRESS" + String.valueOf(Index+1);

			ConnectionManager ConnMann = ConnectionManager.GetInstance();
			ConnMann.AddTask(new ConnectionManager.Task(Temp[0],DevicePin,Command));
		}else{
			Intent BlueIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			BlueIntent.setAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			PendingIntent pi = PendingIntent.getActivity(context, 0, 
		    BlueIntent, 0);
			try {
				pi.send();
			} catch (PendingIntent.CanceledException e) {
				Log.e(TAG,Log.getStackTraceString(e));
			}
		}
	}
}
