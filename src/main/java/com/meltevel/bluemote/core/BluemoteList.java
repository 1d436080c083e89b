/*
 * Keeps the app's Bluemote devices, their buttons and home-screen widget bindings in a local
 * SQLite database, and caches rows from it in memory. A single shared instance opens the database,
 * and `onCreate` builds three tables on first use. The `Populate*` methods reload the in-memory
 * lists from those tables, and the getters hand those lists to callers. The
 * Add/Contains/Remove/Update methods work on the tables directly and do not change the cached
 * lists, so callers must repopulate after a write to see it. Database errors are logged and turned
 * into false, -1 or other status values rather than thrown.
 */
package com.meltevel.bluemote.core;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.LinkedList;

public class BluemoteList extends SQLiteOpenHelper{

	/**
	 * Shared instance created lazily by GetInstance; every caller after the first gets this
	 * object.
	 */
	private static BluemoteList		SingletonInstance = null;
	private static final String		DATABASE_NAME = "BluemoteDB";
	private static final String		DEVICE_TABLE = "device_list";
	private static final String		BUTTON_TABLE = "button_list";
	private static final String 	PAGE_TABLE = "page_list";
	private static final String		PAGE_BUTTON_TABLE = "page_buttons";
	private static final String 	WIDGET_TABLE = "widget";
	private static int				DATABASE_VERSION = 1;
	/**
	 * Log tag used for every stack trace logged by the catch blocks below.
	 */
	private static String			TAG = "BluemoteList";
	
	/**
	 * In-memory copy of device_list, refilled in place by PopulateDeviceList.
	 */
	private LinkedList<BluemoteDevice> DeviceList = new LinkedList<BluemoteDevice>();
	/**
	 * In-memory copy of button_list; PopulateButtonList replaces this reference with a new list
	 * instead of clearing it.
	 */
	private LinkedList<BluemoteButton> ButtonList = new LinkedList<BluemoteButton>();
	private LinkedList<BluemoteWidget> WidgetList = new LinkedList<BluemoteWidget>();	
	
	private BluemoteList(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Only the first call's context reaches the SQLiteOpenHelper constructor; later contexts are
	 * ignored once the instance exists.
	 */
	public static BluemoteList GetInstance(Context context){
		if(SingletonInstance == null){
			SingletonInstance = new BluemoteList(context);
		}	
		return SingletonInstance;
	}
	
    /**
     * Called by SQLiteOpenHelper when the database file is first created; the column order set
     * here is what the Populate methods read by position.
     */
    @Override
    public void onCreate(SQLiteDatabase db) { 
		
		String DeviceListTable = "CREATE TABLE device_list (";
		
		// device_mac is the key that the Contains, Remove and Update methods match on, and the key
		// that buttons and widgets point back to.
		DeviceListTable += "device_mac TEXT PRIMARY KEY,";
		DeviceListTable += "device_name TEXT,";
		DeviceListTable += "device_pin TEXT,";
		DeviceListTable += "device_digital_num INTEGER,";
		DeviceListTable += "device_analog_num INTEGER,";
		// Stores HasTemp as 1 or 0, not a count; PopulateDeviceList reads any nonzero value back
		// as true.
		DeviceListTable += "device_temp_num INTEGER";	
		
		DeviceListTable += ");";
		
		db.execSQL(DeviceListTable);
		
		String ButtonListTable = "CREATE TABLE button_list (";
		
		// Buttons have no primary key; a button is identified by device_mac plus button_index, and
		// AddButton checks that pair before inserting.
		ButtonListTable += "device_mac TEXT NOT NULL,";
		ButtonListTable += "button_name TEXT,";
		ButtonListTable += "button_index INTEGER,";
		ButtonListTable += "button_type INTEGER,";
		ButtonListTable += "button_order INTEGER,";
		ButtonListTable += "button_image TEXT,";
		ButtonListTable += "button_pos_x REAL,";
		ButtonListTable += "button_pos_y REAL,";
		ButtonListTable += "button_visible_listview INTEGER,";
		ButtonListTable += "button_visible_imageview INTEGER,";
		ButtonListTable += "button_press_minlength INTEGER,";
		ButtonListTable += "FOREIGN KEY(device_mac) REFERENCES device_list(device_mac)";
		
		ButtonListTable += ");";
		
		db.execSQL(ButtonListTable);
		
		String WidgetTable = "CREATE TABLE widget (";
		
		// widget_id has no uniqueness constraint; AddWidget checks ContainsWidget before inserting
		// to avoid duplicates.
		WidgetTable += "widget_id INTEGER,";
		WidgetTable += "device_mac TEXT,";
		WidgetTable += "button_index1 INTEGER,";
		WidgetTable += "button_index2 INTEGER";
		
		WidgetTable += ");";
		
		db.execSQL(WidgetTable);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int OldVersion, int NewVersion) { }
	
	//Populates the device and button lists
	public void PopulateLists(){
		// The widget list is not loaded here; PopulateWidgetList has to be called on its own.
		PopulateDeviceList();
		PopulateButtonList();
	}
	
	//Reads from device list table and populate in DeviceList
	public void PopulateDeviceList(){
		// Clearing first means a query failure leaves DeviceList empty or partly filled, not
		// holding its earlier contents.
		DeviceList.clear();
		
		try{
			SQLiteDatabase db = this.getReadableDatabase();			
			Cursor cursor = db.rawQuery("SELECT * FROM device_list", null);
			
			while(cursor.moveToNext()){
				// Columns are read by index in CREATE TABLE order: mac, name, pin, digital count,
				// analog count, and the temperature flag turned into a boolean.
				BluemoteDevice Device = new BluemoteDevice(cursor.getString(0),
										 cursor.getString(1),
										 cursor.getString(2),
										 (int)cursor.getLong(3),
										 (int)cursor.getLong(4),
										 cursor.getLong(5) == 0 ? false : true);
				DeviceList.add(Device);
			}		
			cursor.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	//Reads from button list table and populate in ButtonList
	public void PopulateButtonList(){
		
		// Rows go into a fresh list so that a query failure leaves the previous ButtonList
		// untouched, and so the old button states can still be read below.
		LinkedList<BluemoteButton> NewList = new LinkedList<BluemoteButton>();
		
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM button_list", null);

			while(cursor.moveToNext()){
				BluemoteButton Button = new BluemoteButton(cursor.getString(0),
										   cursor.getString(1),
										   (int)cursor.getLong(2),
										   (int)cursor.getLong(3),
										   (int)cursor.getLong(4),
										   cursor.getString(5),
										   (float)cursor.getDouble(6),
										   (float)cursor.getDouble(7),
										   cursor.getLong(8) == 0 ? false : true,
										   cursor.getLong(9) == 0 ? false : true,
										   cursor.getLong(10));
				
				NewList.add(Button);
			}
			
			//Transfer the old button states to new button states
			for( BluemoteButton btn1 : NewList ){
				// Each new button takes the state of the old button with the same mac and index;
				// e.g. an old button (A, 2) keeps its state in the reloaded (A, 2), while a button
				// new to the table keeps whatever state its constructor set.
				for( BluemoteButton btn2 : ButtonList ){
					if( btn1.GetDeviceMac().equals(btn2.GetDeviceMac()) ){
						if(btn1.GetIndex() == btn2.GetIndex()){
							btn1.SetState(btn2.GetState());
						}
					}
				}
			}
			
			// Replaces the reference, so a list a caller got earlier from GetButtonList stays the
			// old list and does not see this refresh.
			ButtonList = NewList;
			cursor.close();		
		}catch(SQLException e){
			Log.e(TAG, Log.getStackTraceString(e));
		}	
	}
	
	//Reads from widget table and populate in WidgetList
	public void PopulateWidgetList(){
		// Same clear-then-fill pattern as PopulateDeviceList, so a failed query leaves WidgetList
		// empty or partly filled.
		WidgetList.clear();
		
		try{
			SQLiteDatabase db = this.getReadableDatabase();			
			Cursor cursor = db.rawQuery("SELECT * FROM widget", null);
			
			while(cursor.moveToNext()){
				// Columns in order: widget_id, device_mac, button_index1, button_index2.
				BluemoteWidget Widget = new BluemoteWidget((int)cursor.getLong(0),
									    				   cursor.getString(1),
									    				   (int)cursor.getLong(2),
									    				   (int)cursor.getLong(3));
				WidgetList.add(Widget);
			}		
			cursor.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	//Add Device to Device List Database Table
	public boolean AddDevice(BluemoteDevice Device){
		boolean Added = false;
		// Returns false for an existing MAC as well as for a failed insert; the caller cannot tell
		// the two apart.
		if(ContainsDevice(Device)){
			return Added;
		}
		
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			// Values are bound in CREATE TABLE column order, since the INSERT names no columns.
			SQLiteStatement stmt = db.compileStatement("INSERT INTO device_list VALUES (?, ?, ?, ?, ?, ?)");
			
			stmt.bindString(1, Device.GetDeviceMac());
			stmt.bindString(2, Device.GetDeviceName());
			stmt.bindString(3, Device.GetDevicePin());
			stmt.bindLong(4, Device.GetDigitalNum());
			stmt.bindLong(5, Device.GetAnalogNum());
			stmt.bindLong(6, Device.HasTemp() == true ? 1 : 0);
			
			stmt.executeInsert();
			
			Added = true;
			
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));
		}	
		
		return Added;
	}
	
	//Contains Device From Device List Database Table
	public boolean ContainsDevice( BluemoteDevice Device ){
		// Membership depends only on the MAC; the device's other fields are not compared.
		return ContainsDevice(Device.GetDeviceMac());
	}
	/**
	 * Counts matching rows; any exception, not only SQLException, is logged and leaves the count
	 * at 0, so an error reads as not found.
	 */
	public boolean ContainsDevice( String Mac ){
		long Num = 0;
		try{
			SQLiteDatabase db = getReadableDatabase();
			SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM device_list WHERE device_mac = ?");
			stmt.bindString(1, Mac);
			Num = stmt.simpleQueryForLong();
			stmt.close();
		}catch(Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return Num <= 0 ? false : true;
	}
	//Removes Device From Device List Database Table i.e. Unrecognize Device
	public boolean RemoveDevice(BluemoteDevice Device){
		long Num = 0;
		
		// Deletes the device's buttons before the device row so no button_list rows are left
		// pointing at a removed device_mac; the result of that delete is ignored.
		RemoveButton(Device);
		
		try{
			SQLiteDatabase db = getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement("DELETE FROM device_list WHERE device_mac = ?");
			stmt.bindString(1, Device.GetDeviceMac());
			// executeUpdateDelete exists only from API level 11, so on older versions the row
			// count is unknown and 1 is assumed, making the method report success.
			if( android.os.Build.VERSION.SDK_INT > 10 ){
				Num = stmt.executeUpdateDelete();
			}else{
				Num = 1;
				stmt.execute();
			}
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));		
		}
		
		return Num <= 0 ? false : true;
	}
	//Update Device Info From Device List Database Table
	public boolean UpdateDevice(BluemoteDevice Device){
		
		long Num = 0;
		try{
			SQLiteDatabase db = getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement("UPDATE device_list SET device_name = ?, device_pin = ?, device_digital_num=?, device_analog_num = ?, device_temp_num = ? WHERE device_mac = ?");
			stmt.bindString(1, Device.GetDeviceName());
			stmt.bindString(2, Device.GetDevicePin());
			stmt.bindLong(3, Device.GetDigitalNum());
			stmt.bindLong(4, Device.GetAnalogNum());
			stmt.bindLong(5, Device.HasTemp() == true ? 1 : 0);
			stmt.bindString(6, Device.GetDeviceMac());
			
			if( android.os.Build.VERSION.SDK_INT > 10 ){
				Num = stmt.executeUpdateDelete();
			}else{
				Num = 1;
				stmt.execute();
			}
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));		
		}
		
		return Num <= 0 ? false : true;
	}
	
	//Add button to button list; 0 on success, -3 unknown device, -2 existing button, -1 error
	public long AddButton(BluemoteButton Button){		
		if(!ContainsDevice(Button.GetDeviceMac())){
			return -3;
		}
		
		// ContainsButton returns -1 on a query error, which also fails this test, so a failed
		// lookup is reported as -2.
		if(ContainsButton(Button) != 0){
			return -2;
		}
		
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement("INSERT INTO button_list VALUES(?,?,?,?,?,?,?,?,?,?,?)");
			stmt.bindString(1, Button.GetDeviceMac());
			stmt.bindString(2, Button.GetName());
			stmt.bindLong(3, Button.GetIndex());
			stmt.bindLong(4, Button.GetType());
			stmt.bindLong(5, Button.GetOrder());
			stmt.bindString(6, Button.GetImage());
			stmt.bindDouble(7, Button.GetPosX());
			stmt.bindDouble(8, Button.GetPosY());
			stmt.bindLong(9, Button.IsVisibleListView() == true ? 1 : 0);
			stmt.bindLong(10, Button.IsVisibleImageView() == true ? 1 : 0);
			stmt.bindLong(11, Button.GetButtonPressLength());
			stmt.executeInsert();
			
			stmt.close();
		}catch(SQLException e){
			Log.e(TAG, Log.getStackTraceString(e));
			// Insert failure is reported as -1; 0 means the row was inserted.
			return -1;
		}		
		return 0;
	}
	
	//Count the buttons of a specific device in the button list
	public long ContainsButton(BluemoteDevice Device){
		long Num = 0;
		
		try{
			SQLiteDatabase db = getReadableDatabase();
			SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM button_list WHERE device_mac = ?");
			stmt.bindString(1, Device.GetDeviceMac());
			Num = stmt.simpleQueryForLong();
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));
			return -1;
		}
		
		return Num;
	}
	
	//Check if Button List contains a specific button
	public long ContainsButton(BluemoteButton Button){
		long Num = 0;
		try{
			SQLiteDatabase db = getReadableDatabase();
			SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM button_list WHERE device_mac = ? AND button_index = ?");
			stmt.bindString(1, Button.GetDeviceMac());
			stmt.bindLong(2, Button.GetIndex());
			Num = stmt.simpleQueryForLong();
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));
			return -1;
		}		
		return Num;
	}
	
	//Removes All Buttons from a device in button list database table
	public long RemoveButton(BluemoteDevice Device){
		// Returns the number of rows deleted, 1 on API levels below 11 whatever was deleted, or -1
		// on error.
		long Num = 0;		
		try{
			SQLiteDatabase db = getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement("DELETE FROM button_list WHERE device_mac = ?");
			stmt.bindString(1, Device.GetDeviceMac());
			if( android.os.Build.VERSION.SDK_INT > 10 ){
				Num = stmt.executeUpdateDelete();
			}else{
				Num = 1;
				stmt.execute();
			}
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));		
			return -1;
		}
		return Num;
	}
	
	//Removes buttons that >= Index
	public long RemoveButton(BluemoteDevice Device, int Index){
		long Num = 0;	
		
		try{
			SQLiteDatabase db = getWritableDatabase();
			// Truncates the device's buttons from Index upward; e.g. Index 4 removes indexes 4, 5,
			// 6 and so on and keeps 0 to 3.
			SQLiteStatement stmt = db.compileStatement("DELETE FROM button_list WHERE device_mac = ? AND button_index >= ?");
			stmt.bindString(1, Device.GetDeviceMac());
			stmt.bindLong(2, Index);
			
			if( android.os.Build.VERSION.SDK_INT > 10 ){
				Num = stmt.executeUpdateDelete();
			}else{
				Num = 1;
				stmt.execute();
			}
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));		
			return -1;
		}		
		return Num;
	}
	/**
	 * Deletes the single row matching the button's MAC and index, using the same return values as
	 * the other RemoveButton overloads.
	 */
	public long RemoveButton(BluemoteButton Button){
		long Num = 0;	
		try{
			SQLiteDatabase db = getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement("DELETE FROM button_list WHERE device_mac = ? AND button_index = ?");
			stmt.bindString(1, Button.GetDeviceMac());
			stmt.bindLong(2, Button.GetIndex());
			
			if( android.os.Build.VERSION.SDK_INT > 10 ){
				Num = stmt.executeUpdateDelete();
			}else{
				Num = 1;
				stmt.execute();
			}
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));		
			return -1;
		}		
		return Num;
	}
	public long UpdateButton(BluemoteButton Button){
		long Num = 0;	
		try{
			SQLiteDatabase db = getWritableDatabase();
			// The WHERE clause uses the button's own MAC and index, and the same values are
			// written back, so this can change every field but the button's identity.
			SQLiteStatement stmt = db.compileStatement("UPDATE button_list SET device_mac = ?, button_name = ?, button_index = ?, button_type = ?, button_order = ?, button_image = ?, button_pos_x = ?, button_pos_y = ?, button_visible_listview = ?, button_visible_imageview = ?, button_press_minlength = ? WHERE device_mac = ? AND button_index = ?");
			stmt.bindString(1, Button.GetDeviceMac());
			stmt.bindString(2, Button.GetName());
			stmt.bindLong(3, Button.GetIndex());
			stmt.bindLong(4, Button.GetType());
			stmt.bindLong(5, Button.GetOrder());
			stmt.bindString(6, Button.GetImage());
			stmt.bindDouble(7, Button.GetPosX());
			stmt.bindDouble(8, Button.GetPosY());
			stmt.bindLong(9, Button.IsVisibleListView() == true ? 1 : 0);
			stmt.bindLong(10, Button.IsVisibleImageView() == true ? 1 : 0);
			stmt.bindLong(11, Button.GetButtonPressLength());
			// Parameters 12 and 13 fill the WHERE clause; if no row has this MAC and index, 0 rows
			// change (1 is still reported on API levels below 11).
			stmt.bindString(12, Button.GetDeviceMac());
			stmt.bindLong(13, Button.GetIndex());
			
			if( android.os.Build.VERSION.SDK_INT > 10 ){
				Num = stmt.executeUpdateDelete();
			}else{
				Num = 1;
				stmt.execute();
			}
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));		
			return -1;
		}		
		return Num;
	}
	
	//Add Widget to Widget Database Table
	public boolean AddWidget(BluemoteWidget Widget){
		boolean Added = false;
		// A widget id that is already stored returns false without inserting.
		if(ContainsWidget(Widget)){
			return Added;
		}
		
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			// Values in table column order: widget_id, device_mac, button_index1, button_index2.
			SQLiteStatement stmt = db.compileStatement("INSERT INTO widget VALUES (?, ?, ?, ?)");
			
			stmt.bindLong(1, Widget.GetWidgetId());
			stmt.bindString(2, Widget.GetDeviceMac());
			stmt.bindLong(3, Widget.GetIndex1());
			stmt.bindLong(4, Widget.GetIndex2());
			
			stmt.executeInsert();
			
			Added = true;
			
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));
		}	
		
		return Added;
	}
	
	//Contains Widget From Widget Database Table
	public boolean ContainsWidget( int Id ){
		long Num = 0;
		try{
			SQLiteDatabase db = getReadableDatabase();
			SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM widget WHERE widget_id = ?");
			stmt.bindLong(1, Id);
			Num = stmt.simpleQueryForLong();
			stmt.close();
		}catch(Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return Num <= 0 ? false : true;
	}
	public boolean ContainsWidget( BluemoteWidget Widget ){
		return ContainsWidget(Widget.GetWidgetId());
	}
	//Removes Widget From Widget Database Table
	public boolean RemoveWidget(int Id){
		long Num = 0;
		
		try{
			SQLiteDatabase db = getWritableDatabase();
			// Removes every row with this widget_id; true means at least one row was reported
			// deleted.
			SQLiteStatement stmt = db.compileStatement("DELETE FROM widget WHERE widget_id = ?");
			stmt.bindLong(1, Id);
			if( android.os.Build.VERSION.SDK_INT > 10 ){
				Num = stmt.executeUpdateDelete();
			}else{
				Num = 1;
				stmt.execute();
			}
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));		
		}
		
		return Num <= 0 ? false : true;
	}
	public boolean RemoveWidget(BluemoteWidget Widget){
		return RemoveWidget(Widget.GetWidgetId());
	}
	//Update Widget Info From Widget Database Table
	public boolean UpdateWidget(BluemoteWidget Widget){
		
		long Num = 0;
		try{
			SQLiteDatabase db = getWritableDatabase();
			// Keyed by widget_id and writing the same id back, so only the MAC and the two button
			// indexes actually change.
			SQLiteStatement stmt = db.compileStatement("UPDATE widget SET widget_id = ?, device_mac = ?, button_index1 = ?, button_index2 = ? WHERE widget_id = ?");
			stmt.bindLong(1, Widget.GetWidgetId());
			stmt.bindString(2, Widget.GetDeviceMac());
			stmt.bindLong(3, Widget.GetIndex1());
			stmt.bindLong(4, Widget.GetIndex2());
			stmt.bindLong(5, Widget.GetWidgetId());
			if( android.os.Build.VERSION.SDK_INT > 10 ){
				Num = stmt.executeUpdateDelete();
			}else{
				Num = 1;
				stmt.execute();
			}
			stmt.close();
		}catch( SQLException e ){
			Log.e(TAG, Log.getStackTraceString(e));		
		}	

		
		return Num <= 0 ? false : true;
	}
	
	
	//Return a linkedlist of Device List
	public LinkedList<BluemoteDevice> GetDeviceList(){
		// Returns the cached field itself, not a copy; PopulateDeviceList refills this same
		// object.
		return DeviceList;
	}	
	//Return a linkedlist of Button List
	public LinkedList<BluemoteButton> GetButtonList(){
		// Returns the current list object; a later PopulateButtonList swaps in a different one, so
		// call this again after each refresh.
		return ButtonList;
	}	
	//Return a linkedlist of Widget List
	public LinkedList<BluemoteWidget> GetWidgetList(){
		// Returns the cached field itself; its contents change whenever PopulateWidgetList runs.
		return WidgetList;
	}
}
