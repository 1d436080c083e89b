/*
 * Manages one RFCOMM serial link to a bonded device chosen by MAC. Connect sets Connecting and
 * starts a thread in run. There CreateConnection finds the device and opens the socket and
 * streams, then run polls the reader and notifies observers with "mac//line". Every state change
 * is also sent as "mac//StateName", and a missing or disabled adapter also sends "BLUETOOTH".
 * Disconnect closes the link on a DisconnectClass thread, which always ends in Disconnected with
 * the fields cleared. Write serialises outgoing lines with Lock.
 */
package com.meltevel.bluemote.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothConnection extends Observable implements Runnable {
	
	/**
	 * The well-known Serial Port Profile service UUID.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static String TAG = "BluetoothConnection";
	
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothSocket mBluetoothSocket;
	private OutputStream mOutputStream;
	private BufferedReader mBufferedReader;
	
	private DisconnectClass dcClass;
	
	private Thread ConnThread;
	/**
	 * Cleared by DisconnectClass and on read errors to stop the read loop.
	 */
	private boolean ConnThreadRunning;
	public static int REQUEST_ENABLE_BT = 1;
	
	/**
	 * Read by other threads through GetState to poll progress.
	 */
	private ConnectionState ConnState;
	private ReentrantLock Lock;
	
	private String DeviceMac;
		
	public enum ConnectionState
	{
		Connected,
		Connecting,
		Failed,
		Disconnected,
		Disconnecting,
		Unavailable,
		UnPaired,
		Error
	}
	
	public enum MessageType
	{
		StateChanged,
		DataReceived,
		NoBluetooth
	}
	
	public BluetoothConnection()
	{
		this.ConnState = ConnectionState.Disconnected;
		this.Lock = new ReentrantLock();
	}
	
	/**
	 * False when the device has no adapter at all.
	 */
	public static boolean Enabled()
	{
		if(BluetoothAdapter.getDefaultAdapter()!=null)
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			
			return adapter.isEnabled();
		}
		else
			return false;
	}
	
	/**
	 * Only opens the system enable prompt, and only when an adapter exists and is off; no result
	 * is awaited.
	 */
	public static void EnableIfAvailable(Activity activity)
	{
		if(BluetoothAdapter.getDefaultAdapter()!=null)
		{
			BluetoothAdapter adapter =  BluetoothAdapter.getDefaultAdapter();
			boolean enabled = adapter.isEnabled();
			
			if(!enabled)
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivity(enableBtIntent);
			}
		}
	}
	private void ConnStateChanged()
	{
		super.setChanged();
		super.notifyObservers(DeviceMac+"//"+ConnState.toString());
	}
	
	/**
	 * Null when there is no adapter, otherwise the bonded devices in set iteration order.
	 */
	public static BluetoothDevice[] GetPairedDevices()
	{
		BluetoothDevice[] Devices = null;
		if(BluetoothAdapter.getDefaultAdapter()!=null)
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			Devices = new BluetoothDevice[adapter.getBondedDevices().size()];
			
			int i = 0;
			for(BluetoothDevice Device : pairedDevices)
			{
				Devices[i] = Device;
				i++;
			}
		}
		
		return Devices;
	}
	
	public ConnectionState GetState()
	{
		return this.ConnState;
	}
	
	private void SetState(ConnectionState State)
	{
		this.ConnState = State;
		ConnStateChanged();
	}
	
	/**
	 * Runs on the connection thread, with the state already set to Connecting by Connect.
	 */
	private void CreateConnection()
	{    
	    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    boolean BluetoothOk = true;
	    
	    if (mBluetoothAdapter == null)
	    {
	    	SetState(ConnectionState.Error);
	    	BluetoothOk = false;
	    }
	    else if (!mBluetoothAdapter.isEnabled())
	    {
	    	SetState(ConnectionState.Unavailable);
	    	BluetoothOk = false;
	    }
	    
	    if(!BluetoothOk)
	    {
	    	super.setChanged();
			super.notifyObservers("BLUETOOTH");
	    }
	    
	    if(BluetoothOk)
	    {
		    mBluetoothAdapter.cancelDiscovery();
		    
		    mBluetoothDevice = null;
		    for(BluetoothDevice Device : mBluetoothAdapter.getBondedDevices())
		    {
		    	// The device is matched by exact string equality with the stored MAC.
		    	if(Device.getAddress().equals(DeviceMac))
		    	{
		    		mBluetoothDevice = Device;
		    		break;
		    	}
		    }
	    
		    if(mBluetoothDevice==null)
		    {
		    	SetState(ConnectionState.UnPaired);
		    	return;
		    }
		    
		    try
		    { 
		    	mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
		    }
		    catch(IOException e)
		    {
		    	SetState(ConnectionState.Failed);
		    	
		    	Log.e(TAG,"Socket creation failed!");
		    	Log.e(TAG,Log.getStackTraceString(e));
		    }
		    
		    // A failed socket creation has already set Failed, so connect is skipped.
		    if(ConnState == ConnectionState.Connecting)
		    {
			    try
			    { 
			    	mBluetoothSocket.connect();
			    	
					mOutputStream = mBluetoothSocket.getOutputStream();
					mBufferedReader = new BufferedReader(new InputStreamReader(mBluetoothSocket.getInputStream()));
					
					// Checked again because a Disconnect during the blocking connect sets
					// Disconnecting; the link is then not reported as Connected.
					if(ConnState == ConnectionState.Connecting)
				    	SetState(ConnectionState.Connected);
			    }
			    catch(IOException e)
			    {
			    	SetState(ConnectionState.Failed);
			    	
			    	Log.e(TAG,"Connection failed!");
			    	Log.e(TAG,Log.getStackTraceString(e));
			    	try
			    	{
			    		if(mBluetoothSocket!=null)
			    			mBluetoothSocket.close();
			    	}
			    	catch(IOException e2)
			    	{
			    		Log.e(TAG,Log.getStackTraceString(e2));
			    	}
			    }
			    catch(NullPointerException e)
			    {
			    	SetState(ConnectionState.Failed);
			    	
			    	Log.e(TAG,"Connection failed!");
			    	Log.e(TAG,Log.getStackTraceString(e));
			    }
		    }
	    }
	}
	
	@Override
	public void run()
	{
		CreateConnection();
		
		if(ConnState == ConnectionState.Connected)
		{
		    ConnThreadRunning = true;
		    // ready() is polled every 100 ms instead of blocking in readLine, so the flag and
		    // state are rechecked between lines.
		    while (ConnThreadRunning && ConnState == ConnectionState.Connected)
		    {
		    	try
	    		{
		    		if(mBufferedReader.ready())
		    		{
			    		String LineRead = mBufferedReader.readLine();
			    		super.setChanged();
			    		super.notifyObservers(DeviceMac+"//"+LineRead);
		    		}
		    		else
		    		{
			    		try
			    		{
				    		Thread.sleep(100);
			    		}
			    		catch(InterruptedException e)
			    		{
			    			ConnThreadRunning = false;
			    			Log.e(TAG,"InterruptedException in bluetooth thread!");
			    			Log.e(TAG,Log.getStackTraceString(e));
			    		}
		    		}
	    		}
	    		catch(IOException e)
	    		{
	    			ConnThreadRunning = false;
	    			Log.e(TAG,"Connection error in bluetooth thread!");
	    			Log.e(TAG,Log.getStackTraceString(e));
	    		}
	    		catch(NullPointerException e)
	    		{
	    			ConnThreadRunning = false;
	    			Log.e(TAG,"Nullpointer exception in bluetooth thread!");
	    			Log.e(TAG,Log.getStackTraceString(e));
	    		}
	    	}
		    // A read that failed ends the loop while still Connected: the link is gone, so it is
		    // closed and observers are told, as with Disconnect.
		    if(ConnState == ConnectionState.Connected)
		    	Disconnect();
		}
	}
	
	public void Write(String data)
	{
		// "DIG31" is sent as "DIG31\r\n".
		if(!data.endsWith("\r\n"))
			data = data + "\r\n";
		
		// The lock keeps lines written from different threads from interleaving. The 50 ms sleep
		// inside it spaces consecutive commands by at least 50 ms.
		Lock.lock();
		try
		{
			mOutputStream.write(data.getBytes());
			mOutputStream.flush();
			Thread.sleep(50);
		}
		catch(IOException e)
		{
			Log.e(TAG,"Write IOException error!");
			Log.e(TAG,Log.getStackTraceString(e));
			// Any write failure, including a null stream when not connected, starts a disconnect.
			Disconnect();
		}
		catch(NullPointerException e)
		{
			Log.e(TAG,"Write NullPointerException error!");
			Log.e(TAG,Log.getStackTraceString(e));
			Disconnect();
		}
		catch(InterruptedException e)
		{
			Log.e(TAG,"Write Interrupted exception!");
			Log.e(TAG,Log.getStackTraceString(e));
			Disconnect();
		}
		finally
		{
			Lock.unlock();
		}
	}
	
	public void Connect(String Mac)
	{
		// Ignored while Connected or Connecting.
		if(ConnState != ConnectionState.Connected && ConnState != ConnectionState.Connecting)
		{
			// A disconnect still running is waited for, as it ends by clearing the fields that
			// this connection sets.
			try
			{
				if(dcClass != null)
					dcClass.join();
			}
			catch(InterruptedException e)
			{
				Log.e(TAG,Log.getStackTraceString(e));
			}
			DeviceMac = Mac;
			// Set before the thread starts, so callers polling GetState see Connecting at once.
			SetState(ConnectionState.Connecting);
			ConnThread = new Thread(this);
			ConnThread.start();
		}
	}
	
	public void Disconnect()
	{
		// Starts a new disconnect only when none is running; calls made during one are ignored.
		if((dcClass != null && !dcClass.isAlive()) || dcClass==null)
		{
			dcClass = new DisconnectClass();
			dcClass.start();
		}
	}
	
	private class DisconnectClass extends Thread
	{
		public void run()
		{
			// Disconnecting is set first, so the read loop and the Connected check in
			// CreateConnection both fail.
			SetState(ConnectionState.Disconnecting);
			
			try
			{
				Log.v("DC Start","Start");
				
				ConnThreadRunning = false;
				
				Log.v("DC","mOutputStream");
				if(mOutputStream!=null)
					mOutputStream.close();
				
				Log.v("DC","mBufferedReader");
				if(mBufferedReader!=null)
					mBufferedReader.close();
				
				Log.v("DC","mBluetoothSocket");
				if(mBluetoothSocket!=null)
					mBluetoothSocket.close();
				
				Log.v("DC","ConnThread");
				// Waits at most 250 ms for the connection thread to end.
				if(ConnThread!=null && ConnThread.isAlive())
					ConnThread.join(250);
				
				Log.v("DC Done","Done");
			}
			catch(InterruptedException e)
			{
				Log.e(TAG,"Failed to close connection thread!");
				Log.e(TAG,Log.getStackTraceString(e));
			}
			catch(IOException e)
			{
				Log.e(TAG,"Failed to close connection!");
				Log.e(TAG,Log.getStackTraceString(e));
			}
			catch(NullPointerException e)
			{
				Log.e(TAG,"Failed to close connection!");
				Log.e(TAG,Log.getStackTraceString(e));
			}
			finally
			{
				// Runs even when closing fails, so each disconnect ends in Disconnected.
				mBluetoothAdapter = null;
			    mBluetoothDevice = null;
			    mBluetoothSocket = null;
				mOutputStream = null;
				mBufferedReader = null;
				
				SetState(ConnectionState.Disconnected);
			}
		}
	}
}
