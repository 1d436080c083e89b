/*
 * Draws and maintains the two-button home-screen widgets. Each widget id stored in BluemoteList
 * maps to a device MAC and two button indexes. Configure looks up the matching buttons to get
 * their names and kinds, then wires each button to a broadcast sent to WidgetBroadcastReceiver.
 * onUpdate reloads the stored lists before configuring, while Configure reads the lists as they
 * are; onDeleted drops removed widgets from storage.
 */
package com.meltevel.bluemote.mini;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meltevel.bluemote.core.BluemoteButton;
import com.meltevel.bluemote.core.BluemoteList;
import com.meltevel.bluemote.core.BluemoteWidget;
import com.meltevel.bluemote.gatekeeper.R;

public class WidgetProvider extends AppWidgetProvider{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		BluemoteList BlueList = BluemoteList.GetInstance(context);
		BlueList.PopulateLists();
		BlueList.PopulateWidgetList();
		//Loop and configure all widgets in list
		for(int i = 0; i<appWidgetIds.length;i++){
			// Ids that have no stored widget are skipped and left untouched.
			if(BlueList.ContainsWidget(appWidgetIds[i])){
				//configure specific widget
				Configure(context,appWidgetIds[i],appWidgetManager);
			}
		}
	}
	
	public static void Configure(Context context, int WidgetId, AppWidgetManager appWidgetManager){
		BluemoteWidget Widget = null;

		BluemoteList BlueList = BluemoteList.GetInstance(context);

		for(BluemoteWidget w:BlueList.GetWidgetList()){
			if(w.GetWidgetId() == WidgetId){
				Widget = w;
				break;
			}
		}
		//Did we find our widget?
		if(Widget != null){
			//Default names, replaced by the configured buttons' names
			String ButtonName1 = context.getResources().getString(R.string.bluemote_mini_widget_button1);
			String ButtonName2 = context.getResources().getString(R.string.bluemote_mini_widget_button2);

			// Kind 0 is kept when no stored button matches, which makes that button a press.
			int ButtonType1 = 0;
			int ButtonType2 = 0;
			// Every button is checked against both slots. If several buttons match one slot, the
			// last one in the list wins.
			for(BluemoteButton Button:BlueList.GetButtonList()){
				if(Button.GetDeviceMac().equals(Widget.GetDeviceMac()) && Button.GetIndex() == Widget.GetIndex1()){
					ButtonName1 = Button.GetName();
					ButtonType1 = Button.GetType();
				}
				if(Button.GetDeviceMac().equals(Widget.GetDeviceMac()) && Button.GetIndex() == Widget.GetIndex2()){
					ButtonName2 = Button.GetName();
					ButtonType2 = Button.GetType();
				}
			}

			String ButtonT1;
			// Type 1 maps to switch and any other type maps to press. The receiver only checks
			// whether the third part of the action contains switch.
			if(ButtonType1 == 1)
				ButtonT1 = "switch";
			else
				ButtonT1 = "press";

			String ButtonT2;
			if(ButtonType2 == 1)
				ButtonT2 = "switch";
			else
				ButtonT2 = "press";

			RemoteViews View = new RemoteViews(context.getPackageName(), R.layout.widget_bluemote_mini);

			Intent intent = new Intent();
			// The action encodes mac//index//type for the receiver to split. PendingIntent
			// matching compares the action, so with different indexes the two buttons get separate
			// PendingIntents even though both use request code 0.
			intent.setAction(Widget.GetDeviceMac() + "//" + String.valueOf(Widget.GetIndex1()) + "//" + ButtonT1);
			intent.setClassName(context.getPackageName(),WidgetBroadcastReceiver.class.getName());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			View.setOnClickPendingIntent(R.id.bluemote_widget_button1, pendingIntent);
			View.setTextViewText(R.id.bluemote_widget_button1, ButtonName1);

			intent = new Intent();
			intent.setAction(Widget.GetDeviceMac() + "//" + String.valueOf(Widget.GetIndex2()) + "//" + ButtonT2);
			intent.setClassName(context.getPackageName(),WidgetBroadcastReceiver.class.getName());
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			View.setOnClickPendingIntent(R.id.bluemote_widget_button2, pendingIntent);
			View.setTextViewText(R.id.bluemote_widget_button2, ButtonName2);

			// Pushes the finished view. Nothing is drawn when the id is not in the widget list.
			appWidgetManager.updateAppWidget(WidgetId, View);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		//Remove all widgets in list
		BluemoteList BlueList = BluemoteList.GetInstance(context);
		// Removes each deleted id from the stored widget list.
		for(int i = 0; i<appWidgetIds.length;i++){
			BlueList.RemoveWidget(appWidgetIds[i]);
		}
	}
}
