/*
 * Runs the queued commands in one slot of a shared array of task queues on a worker thread, over
 * this handler's own BluetoothConnection. Connection events arrive in update, which splits
 * "mac//line" and buffers lines from the active device in MessageList; run reads those lines for
 * SW_TOGGLE and AUTODETECT. Results go to this handler's observers as strings such as
 * "BTST,mac,3,BTN_ON", "RESET_OK", "CONN_FAILED" or "AUTORES,8,0,1". Every access to the queue in
 * run locks TaskList[Index]. Tasks are only handled after start() has been called.
 */
package com.meltevel.bluemote.core;

import android.util.Log;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class BluemoteTaskHandler extends Observable implements Runnable, Observer {
	public static final String TAG = "BluemoteTaskHandler";
	
	/**
	 * Observed by this handler, so both its state changes and the lines it reads reach update.
	 */
	private BluetoothConnection Conn;
	/**
	 * Device of the task being run; MessageReceived drops lines from any other MAC.
	 */
	private String ActiveMac;
	private int Index;
	/**
	 * Replies from the active device, guarded by its own lock rather than the queue's.
	 */
	private LinkedList<String> MessageList;
	/**
	 * Only slot Index is used; its head is the running task and is removed only after it has been
	 * handled.
	 */
	private LinkedList<ConnectionManager.Task>[] TaskList;
	private Thread TaskThread;
	private boolean Running;
	
	public BluemoteTaskHandler(int Index,LinkedList<ConnectionManager.Task>[] TaskList)
	{
		this.Index = Index;
		this.Conn = new BluetoothConnection();
		this.Conn.addObserver(this);
		this.MessageList = new LinkedList<String>();
		this.TaskList = TaskList;
	}
	
	private void SendMessage(String Msg)
	{
		super.setChanged();
		super.notifyObservers(Msg);
	}
	
	public boolean isAlive()
	{
		// False both when no thread was ever created and when the last one has ended.
		return (TaskThread==null || !TaskThread.isAlive()?false:true);
	}
	
	public void start()
	{
		// A start() while the thread is still running only sets the flag and never creates a
		// second thread. The check holds the queue's lock, under which run clears TaskThread
		// as it ends.
		synchronized (TaskList[Index])
		{
			Running = true;
			if(!isAlive())
			{
				TaskThread = new Thread(this);
				TaskThread.start();
			}
		}
	}
	
	public void MessageReceived(String DeviceMac,String Message)
	{
		synchronized (MessageList)
		{
			if(ActiveMac!=null && ActiveMac.equals(DeviceMac))
				MessageList.addLast(Message);
		}
	}
	
	@Override
	public void run() {
		int Size;
		// The loop ends once the queue is empty after a task has been handled. Tasks queued
		// after that need another start().
		synchronized (TaskList[Index])
		{
			Size = TaskList[Index].size();
		}
		while(Size>0 && Running)
		{
			boolean ForceDisconnect = false;
			ConnectionManager.Task First;
			synchronized (TaskList[Index])
			{
				First = TaskList[Index].getFirst();
			}
			ActiveMac = First.GetDeviceMac();
			
			boolean SendPin = false;
			// A new connection sets SendPin, so the pin is written once per connection and not
			// again for later tasks on the same link.
			if(Conn.GetState()!=BluetoothConnection.ConnectionState.Connected)
			{
				if(Conn.GetState()!=BluetoothConnection.ConnectionState.Connecting)
				{
					Conn.Connect(First.GetDeviceMac());
					SendPin = true;
				}
				
				// Polls every 250 ms for up to 20 checks, about 5 s, then disconnects. The loop
				// also ends as soon as the state leaves Connecting, e.g. Failed or UnPaired.
				int TimeoutRetry = 0;
				while(Conn.GetState()!=BluetoothConnection.ConnectionState.Connected && Conn.GetState()==BluetoothConnection.ConnectionState.Connecting)
				{
					TimeoutRetry++;
					if(TimeoutRetry>=20)
					{
						Conn.Disconnect();
						break;
					}
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						Log.e(TAG,Log.getStackTraceString(e));
					}
				}
			}
			
			if(Conn.GetState()==BluetoothConnection.ConnectionState.Connected)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if(SendPin)
					Conn.Write(First.GetPin());
				// Substrings are tested in order, so a command containing several keywords takes
				// the first matching branch.
				if(First.GetCommand().contains("SW_TOGGLE"))
				{
					// For "SW_TOGGLE3": CmdExpect "DIG3", query "DIG3?". A reply "DIG30" leaves
					// Result "0", so "DIG31" is written and "BTST,mac,3,BTN_ON" is reported; any
					// other result writes "DIG30" with BTN_OFF. Non-matching lines are discarded.
					// Across the five 50 ms polls, the last matching reply decides; with none,
					// nothing is written or reported.
					String CmdExpect = First.GetCommand().replace("SW_TOGGLE", "DIG");
					String CmdQuery = CmdExpect+"?";
					String CmdExec = null;
					int WaitForQuery = 0;
					String CallbackMsg = null;
					Conn.Write(CmdQuery);
					while(WaitForQuery<5)
					{
						WaitForQuery++;
						synchronized (MessageList)
						{
							if(MessageList.size()>0)
							{
								String Msg;
								while(MessageList.size()>0)
								{
									Msg = MessageList.getFirst();
									MessageList.removeFirst();
									if(Msg.contains(CmdExpect))
									{
										String Result = Msg.replace(CmdExpect, "");
										if(Result.equals("0"))
										{
											CmdExec = CmdExpect + "1";
											CallbackMsg = "BTST,"+First.GetDeviceMac()+",";
											CallbackMsg += First.GetCommand().replace("SW_TOGGLE","");
											CallbackMsg += ","+"BTN_ON";
										}
										else
										{
											CmdExec = CmdExpect + "0";
											CallbackMsg = "BTST,"+First.GetDeviceMac()+",";
											CallbackMsg += First.GetCommand().replace("SW_TOGGLE","");
											CallbackMsg += ","+"BTN_OFF";
										}
										break;
									}
								}
							}
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if(CmdExec!=null)
					{
						Conn.Write(CmdExec);
						SendMessage(CallbackMsg);
					}
				}
				else if(First.GetCommand().contains("BT_PRESS"))
				{
					// For "BT_PRESS2": writes "DIG21", waits 500 ms, reports "BTST,mac,2,BTN_OFF",
					// then writes "DIG20". The report is sent before the off command.
					String Command = First.GetCommand().replace("BT_PRESS", "DIG");
					String CmdOn = Command+"1";
					String CmdOff = Command+"0";
					Conn.Write(CmdOn);
					try {
						Thread.sleep(500);
					} catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					String CallbackMsg = "BTST,"+First.GetDeviceMac()+",";
					CallbackMsg += First.GetCommand().replace("BT_PRESS", "");
					CallbackMsg += ","+"BTN_OFF";
					SendMessage(CallbackMsg);
					Conn.Write(CmdOff);
				}
				else if(First.GetCommand().contains("REST"))
				{
					// REST, DSVR, NAME and PINS send the command unchanged, wait, report success
					// and force a disconnect.
					Conn.Write(First.GetCommand());
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					SendMessage("RESET_OK");
					ForceDisconnect = true;
				}
				else if(First.GetCommand().contains("DSVR"))
				{
					Conn.Write(First.GetCommand());
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					SendMessage("DSVR_OK");
					ForceDisconnect = true;
				}
				else if(First.GetCommand().contains("NAME"))
				{
					Conn.Write(First.GetCommand());
					try {
						Thread.sleep(100);
					} catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					SendMessage("NAME_OK");
					ForceDisconnect = true;
				}
				else if(First.GetCommand().contains("PINS"))
				{
					Conn.Write(First.GetCommand());
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					SendMessage("PIN_OK");
					ForceDisconnect = true;
				}
				else if(First.GetCommand().contains("AUTODETECT"))
				{
					synchronized (MessageList)
					{
						// Cleared first so that only replies to the queries below are counted.
						MessageList.clear();
					}
					String Command;
					int MaxDig = 8;
					int MaxAna = 0;
					// Queries DIG1? to DIG8? and TEMP?; MaxAna is 0, so no ANA queries go out.
					for(int i=0;i<MaxDig;i++)
					{
						Command = "DIG"+String.valueOf(i+1)+"?";
						Conn.Write(Command);
					}
					for(int i=0;i<MaxAna;i++)
					{
						Command = "ANA"+String.valueOf(i+1)+"?";
						Conn.Write(Command);
					}
					Command = "TEMP?";
					Conn.Write(Command);
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
					int DigCount = 0;
					int AnaCount = 0;
					int TempCount = 0;
					synchronized (MessageList)
					{
						// Lines containing "X" are not counted. Eight DIG replies and one
						// temperature line give "AUTORES,8,0,1".
						for(String s:MessageList)
						{
							if(s.contains("DIG") && !s.contains("X"))
								DigCount++;
							else if(s.contains("ANA") && !s.contains("X"))
								AnaCount++;
							else if(s.contains("P") && !s.contains("X"))
								TempCount++;
						}
						MessageList.clear();
					}
					String Message = "AUTORES,%d,%d,%d";
					Message = String.format(Message, DigCount,AnaCount,TempCount);
					SendMessage(Message);
				}
				synchronized (TaskList[Index])
				{
					TaskList[Index].removeFirst();
				}
				// The link stays open only when the next task targets the same device and no
				// disconnect is forced. That next task then skips both connecting and the pin.
				if(TaskList[Index].size()==0 || !TaskList[Index].getFirst().GetDeviceMac().equals(First.GetDeviceMac()) || ForceDisconnect)
				{
					Conn.Disconnect();
					// Waits for the disconnect thread to finish, so the next task's Connect is not
					// ignored.
					while(Conn.GetState()!=BluetoothConnection.ConnectionState.Disconnected)
					{
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				// The task is dropped without a retry.
				SendMessage("CONN_FAILED");
				synchronized (TaskList[Index])
				{
					TaskList[Index].removeFirst();
				}
			}
			// Read again once the task, and any disconnect, is done: a task queued meanwhile is
			// run here, or a later start() finds TaskThread cleared and starts a new thread.
			synchronized (TaskList[Index])
			{
				Size = TaskList[Index].size();
				if(Size==0)
					TaskThread = null;
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Data is "mac//line", where the line is a read line or a state name such as "Connected",
		// or else "BLUETOOTH". State names for the active MAC are buffered too. "mac//DIG31" gives
		// Temp[0] "mac" and Temp[1] "DIG31".
		String Msg = (String)data;
		if(Msg.contains("BLUETOOTH"))
			SendMessage("BLUETOOTH");
		else
		{
			String[] Temp = Msg.split("//");
			if(Temp.length>1 && Temp[1].contains("kickoff"))
				SendMessage("kickoff");
			// An empty line leaves no second part after the split
			if(Temp.length>1)
				MessageReceived(Temp[0],Temp[1]);
		}
	}
}
