/*
 * A singleton that keeps one Bluetooth connection to a chosen device and drives it from a polling
 * thread. Other threads queue work through atomic flags and locked lists. While connected, the
 * loop sends the pin after each new connection and asks for the temperature about once a second.
 * It also runs queued pin toggles and timed button presses, and carries out one-time requests to
 * reset, DSVR, rename or change the pin. While not connected, it tries to connect to the target
 * about every 500 ms. Replies from the connection come in through update: pin-level replies set
 * ButtonState for the toggle logic, temperature replies are dropped, failures become CONN_FAILED,
 * and everything else goes to observers. Start must be called before the loop runs, and Stop ends
 * it.
 */
package com.meltevel.bluemote.core;

import com.meltevel.bluemote.core.BluetoothConnection.ConnectionState;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public class PollConnection extends Observable implements Runnable, Observer {
	    
	    private Thread PollThread;
	    /**
	     * Set by Reset and cleared by Stop. The loop checks it once per pass, so it stops only
	     * after the current sleep.
	     */
	    private boolean Running;
	    /**
	     * SetDeviceMac stores the new target in NewDeviceMac. The polling thread copies it into
	     * DeviceMac only after it sees the NewMac flag.
	     */
	    private String DeviceMac, NewDeviceMac;
	    private String DevicePin, NewPin;
	    private String NewName;
	    
	    /**
	     * This object observes the connection, so the device's replies come in through update.
	     */
	    private BluetoothConnection Conn = new BluetoothConnection();
	    /**
	     * Pending pin toggles, each stored once as a one-based index string. Every access locks
	     * the list itself.
	     */
	    private LinkedList<String> ButtonSwitchList;
	    private LinkedList<ButtonPress> ButtonPressList;
	    /**
	     * The last pin level reported by a DIG reply; it is false when the fifth character after
	     * "//" is '0'.
	     */
	    private AtomicBoolean ButtonState;
	    
	    /**
	     * One-time request flags. Callers set them, and the polling thread clears each one before
	     * acting on it.
	     */
	    private AtomicBoolean NewMac;
	    private AtomicBoolean DoReset;
	    private AtomicBoolean DoDSVR;
	    private AtomicBoolean ChangeName;
	    private AtomicBoolean ChangePin;
	    
	    private static PollConnection Instance = null;
	    
	    /**
	     * Tracks one momentary press. It is created as pressed; DoPress marks it started and
	     * records the time, and PressFinished marks the release. The loop writes "0" only once the
	     * press is released and more than 500 ms have passed since it started, so even a very
	     * short tap holds the pin high for at least that long.
	     */
	    public class ButtonPress {
	    	
	    	private String Index;
	    	private boolean ButtonPressed;
	    	private boolean ButtonPressedStarted;
	    	private long ButtonPressedTime;
	    	
	    	public ButtonPress(String Index) {
	    		this.Index = Index;
	    		ButtonPressed = true;
	    		ButtonPressedStarted = false;
	    		ButtonPressedTime = 0;
	    	}
	    	
	    	public String GetIndex() {
	    		return Index;
	    	}
	    	
	    	public boolean GetPressed() {
	    		return ButtonPressed;
	    	}
	    	
	    	public boolean GetPressedStarted() {
	    		return ButtonPressedStarted;
	    	}
	    	
	    	public boolean TimeDiffPassed() {
	    		// If DoPress has not been called, the start time is 0, so this is true.
	    		return Math.abs(System.currentTimeMillis() - ButtonPressedTime) > 500;
	    	}
	    	
	    	public void DoPress() {
	    		ButtonPressedStarted = true;
	    		ButtonPressedTime = System.currentTimeMillis();
	    	}
	    	
	    	public void PressFinished() {
	    		ButtonPressed = false;
	    	}
	    	
	    }
	    
	    /**
	     * Running is not set here, so the loop only runs after Start has called Reset.
	     */
	    protected PollConnection() {
	    	Conn.addObserver(this);
	    	ButtonState = new AtomicBoolean();
	    	ButtonSwitchList = new LinkedList<String>();
	    	ButtonPressList = new LinkedList<ButtonPress>();
	    	DevicePin = "";
	    	NewMac = new AtomicBoolean();
	    	DoReset = new AtomicBoolean();
	    	DoDSVR = new AtomicBoolean();
	    	ChangeName = new AtomicBoolean();
	    	ChangePin = new AtomicBoolean();
	    }
	    
	    public static PollConnection GetInstance() {
	    	if(Instance == null) {
	    		Instance = new PollConnection();
	    	}
	    	return Instance;
	    }
	    
	    /**
	     * Disconnects only when the connection is connected or connecting; the thread ends on its
	     * next check of Running.
	     */
	    public void Stop() {
	    	if(Conn.GetState() == ConnectionState.Connected || Conn.GetState() == ConnectionState.Connecting) {
	    		Conn.Disconnect();
	    	}
	    	Running = false;
	    }
	    
	    /**
	     * Drops all pending requests, toggles and presses, and re-arms Running. It does not change
	     * the target MAC, the pin or the thread.
	     */
	    public void Reset() {
	    	
	    	Running = true;
	    	
	    	ButtonState.set(false);
	    	NewMac.set(false);
	    	DoReset.set(false);
	    	DoDSVR.set(false);
	    	ChangeName.set(false);
	    	ChangePin.set(false);
	    	
	    	synchronized(ButtonPressList) {
	    		ButtonPressList.clear();
	    	}
	    	
	    	synchronized(ButtonSwitchList) {
	    		ButtonSwitchList.clear();
	    	}
	    }
	    
	    /**
	     * A new thread is made only if none is alive; an existing thread keeps running and picks
	     * up the new MAC and pin on its next pass.
	     */
	    public void Start(String DeviceMac, String DevicePin) {
	    	
	    	Reset();
	    	
	    	this.DeviceMac = DeviceMac;
	    	this.DevicePin = DevicePin;
	    	
	    	if(PollThread == null || PollThread.isAlive() == false) {
	    		PollThread = new Thread(this);
	    		PollThread.start();
	    	}
	    }
	    
	    public void SetButtonPressed(int Index) {
	    	
	    	synchronized(ButtonPressList) {
	    	
	    		boolean Contains = false;
	    		// Indexes are converted from zero-based to one-based, so 2 becomes "3". Another
	    		// press on an index that is still pending is ignored.
	    		String idx = String.valueOf(Index+1);
	    		
		    	for(ButtonPress bp : ButtonPressList) {
		    		if(bp.GetIndex().equals(idx)) {
		    			Contains = true;
		    			break;
		    		}
		    	}
		    	
		    	if(Contains == false) {
		    		ButtonPressList.addLast(new ButtonPress(idx));
		    	}
	    	}
	    }
	    
	    /**
	     * Only marks the entry as released; the polling thread removes it later. Does nothing if
	     * no entry matches.
	     */
	    public void ClearButtonPressed(int Index) {
	    	String idx = String.valueOf(Index+1);
	    	synchronized(ButtonPressList) {
		    	for(ButtonPress bp : ButtonPressList) {
		    		if(bp.GetIndex().equals(idx)) {
		    			bp.PressFinished();
		    			break;
		    		}
		    	}
	    	}
	    }
	    
	    public void SetButtonSwitched(int Index) {
	    	
	    	
	    	String idx = String.valueOf(Index+1);
	    	
	    	synchronized(ButtonSwitchList) {	    	
	    		boolean Contains = false;
	    		for(String s : ButtonSwitchList) {
	    			if(s.equals(idx)) {
	    				Contains = true;
	    				break;
	    			}
	    		}
	    		
				if(Contains == false) {
					ButtonSwitchList.addLast(String.valueOf(Index+1));
				}
	    	}
	    }
	    
	    public void SetButtonState(boolean Value) {
	    	ButtonState.set(Value);
	    }
	    
	    public void SetDeviceMac(String DeviceMac) {	
	    	Reset();
	    	NewDeviceMac = DeviceMac;
	    	NewMac.set(true);
	    }
	    
	    public void ResetDevice() {
	    	DoReset.set(true);
	    }
	    
	    public void DSVRDevice() {
	    	DoDSVR.set(true);
	    }
	    
	    /**
	     * Changes the pin that is sent after the next connection, without writing anything to the
	     * device. It locks this object because run reads the pin under the same lock.
	     */
	    public void ChangePin(String Pin) {
	    	synchronized(this) {
		    	DevicePin = Pin;
	    	}
	    }
	    
	    public void ChangeDevicePin(String Pin){
	    	// NewPin is written before the flag is set, so a thread that sees the flag through the
	    	// atomic read also sees the new value. ChangeDeviceName follows the same order.
	    	NewPin = Pin;
	    	ChangePin.set(true);
	    }
	    
	    public void ChangeDeviceName(String Name) {
	    	NewName = Name;
	    	ChangeName.set(true);
	    }

		@Override
		public void run() {
			
	    	long LastTime;
	    	long CurrentTime;
	    	
	    	LastTime = System.currentTimeMillis();
	    	
	    	// Set when Connect is called, so the pin is sent once, on the first pass that finds
	    	// the connection Connected.
	    	boolean NewConnection = false;

	    	while(Running) {

	    		CurrentTime = System.currentTimeMillis();
	    		
	    		// Disconnecting here lets a later pass, once the state has left the connected,
	    		// connecting and disconnecting states, connect to the new MAC.
	    		if(NewMac.get()) {
	    			DeviceMac = NewDeviceMac;
	    			NewMac.set(false);
	    			
	    			if(Conn.GetState() == ConnectionState.Connected || Conn.GetState() == ConnectionState.Connecting) {
	    				Conn.Disconnect();
	    			}
	    		}
	    		
	    		// While the connection is still connecting or disconnecting, nothing is written
	    		// and the loop waits 500 ms.
	    		if(Conn.GetState() == ConnectionState.Connected || Conn.GetState() == ConnectionState.Connecting || Conn.GetState() == ConnectionState.Disconnecting) {
	    			if(Conn.GetState() == ConnectionState.Connected) {
	    				if(NewConnection == true) {
	    					SendMessage(ConnectionStrings.RESPONSE_CONN_OK);
	    					String Pin;
	    					synchronized(this) {
	    						Pin = DevicePin;
	    					}
	    					NewConnection = false;
	            			Conn.Write(Pin);
	            			Conn.Write(ConnectionStrings.COMMAND_TEMP + "?");
	    				}
	    				
	    				// Asks for the temperature again once more than 1000 ms have passed since
	    				// the last request.
	    				if(CurrentTime - LastTime > 1000) {
	    					Conn.Write(ConnectionStrings.COMMAND_TEMP + "?");
	    					LastTime = CurrentTime;
	    				}
	    				
	    				int Size;
	    				synchronized(ButtonSwitchList) {
	    					Size = ButtonSwitchList.size();
	    				}
	    				
	    				// The head is read and removed under the lock each time, so toggles added
	    				// during this loop are handled in the same pass.
	    				while(Size > 0) {
	    					String Index;	   					
	    					synchronized(ButtonSwitchList) {
	    						if(ButtonSwitchList.size() > 0) {
	    							Index = ButtonSwitchList.getFirst();
	    						} else {
	    							Index = null;
	    						}
	    					}
	    					
	    					if(Index == null) {
	    						break;
	    					}	
	    					
	    					// Asks for the current pin level, e.g. "DIG3?". The reply arrives in
	    					// update and sets ButtonState, and the 100 ms wait gives it time to
	    					// arrive; a late reply leaves the earlier value in place.
	    					Conn.Write(ConnectionStrings.COMMAND_DIGITAL+Index+"?");
	    					
	    					//Give some time for the response to get back
	    					try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    					
	    					//Response from 0 to 1 or 1 to 0
	    					if(ButtonState.get())
	    					{
	    						Conn.Write(ConnectionStrings.COMMAND_DIGITAL+Index+"0");
	    						SendMessage(ConnectionStrings.RESPONSE_BTN_OFF + Index);
	    					}
	    					else
	    					{
	    						Conn.Write(ConnectionStrings.COMMAND_DIGITAL+Index+"1");
	    						SendMessage(ConnectionStrings.RESPONSE_BTN_ON + Index);
	    					}
	    					
	    					synchronized(ButtonSwitchList) {
	    						ButtonSwitchList.removeFirst();
	    						Size = ButtonSwitchList.size();
	    					}
	    					
	    				}
	    				
	    				int i = 0;
	    				synchronized(ButtonPressList) {
	    					Size = ButtonPressList.size();
	    				}
	    				
	    				// Entries still being held stay in the list and i moves past them. A
	    				// removed entry keeps i the same, because the next entry shifts into its
	    				// place.
	    				while(Size > i) {
	    					ButtonPress bp;
	    					
	    					synchronized(ButtonPressList) {
	    						if(ButtonPressList.size() > i) {
	    							bp = ButtonPressList.get(i);
	    						} else {
	    							bp = null;
	    						}
	    					}
	    					
	    					if(bp == null) {
	    						break;
	    					}	    					
	    					
	    					// On the first pass the pin goes high and the time is recorded; no
	    					// BTN_ON is sent for presses.
	    					if(bp.GetPressedStarted() == false) {
	    						bp.DoPress();
	    						Conn.Write(ConnectionStrings.COMMAND_DIGITAL+bp.GetIndex()+"1");
	    						i++;
	    						continue;
	    					}
	    					
	    					if(bp.GetPressedStarted() == true && bp.TimeDiffPassed() == true) {
	    						if(bp.GetPressed() == false) {
	    							Conn.Write(ConnectionStrings.COMMAND_DIGITAL+bp.GetIndex()+"0");
	    							SendMessage(ConnectionStrings.RESPONSE_BTN_OFF + bp.GetIndex());
	    							synchronized(ButtonPressList) {
	    								if(ButtonPressList.size() > i) {
	    									ButtonPressList.remove(i);
	    								}
	    								Size = ButtonPressList.size();
	    							}
	    						} else {
	    							i++;
	    						}
	    					} else {
	    						i++;
	    					}

	    				}
	    				
	    				// RESET_OK is sent after a fixed one-second wait, whatever the device
	    				// replies. The DSVR, name and pin requests below work the same way with
	    				// their own waits.
	    				if(DoReset.get() == true) {
	    					DoReset.set(false);
	    					Conn.Write(ConnectionStrings.COMMAND_RESET);
	    					try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    					SendMessage(ConnectionStrings.RESPONSE_RESET_OK);
	    				}
	    				
	    				if(DoDSVR.get() == true) {
	    					DoDSVR.set(false);
	    					Conn.Write(ConnectionStrings.COMMAND_DSVR);
	    					try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    					SendMessage(ConnectionStrings.RESPONSE_DSVR_OK);
	    				}
	    				
	    				if(ChangeName.get() == true) {
	    					ChangeName.set(false);
	    					Conn.Write(ConnectionStrings.COMMAND_SETNAME + NewName);
	    					try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    					SendMessage(ConnectionStrings.RESPONSE_NAME_OK);
	    				}
	    				
	    				if(ChangePin.get() == true) {
	    					ChangePin.set(false);
	    					Conn.Write(ConnectionStrings.COMMAND_SETPIN + NewPin);
	    					try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    					
	    					// Later reconnects send the new pin.
	    					DevicePin = NewPin;
	    					SendMessage(ConnectionStrings.RESPONSE_PIN_OK);
	    				}

	    			}
	    		} else {
	    			// DeviceMac stays null until Start or a device switch sets it, and until then
	    			// no connection is tried.
	    			if(DeviceMac != null) {
	    				Conn.Connect(DeviceMac);
	    				NewConnection = true;
	    			}
	    		}
	    		
	    		// Waits 100 ms per pass while connected and 500 ms otherwise.
	    		if(Conn.GetState() == ConnectionState.Connected) {
		    		try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		} else {
	    			try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}

	    		
			}

			
		}

		public void SendMessage(String Msg)
		{
			// Observable only notifies observers after setChanged.
			setChanged();
			notifyObservers(Msg);
		}
		
		@Override
		public void update(Observable observable, Object data) {
			// Every message is expected to be a String.
			String MsgStr = (String)data;

			if(MsgStr.contains(ConnectionStrings.COMMAND_DIGITAL)) {
				// Keeps the text after the first "//".
				MsgStr = MsgStr.split("//")[1];
				// For example, the payload "DIG31" has '1' at index 4, so ButtonState becomes
				// true. Payloads of four characters or fewer leave it unchanged.
				if(MsgStr.length() > 4) {
					
					if(MsgStr.charAt(4) == '0') {
						SetButtonState(false);
					} else {
						SetButtonState(true);
					}
				}
			} else if(MsgStr.matches(ConnectionStrings.REGEX_TEMP)) {
				//Do nothing, must have been temperature message
			} else if(MsgStr.endsWith("//" + ConnectionState.Failed) || MsgStr.endsWith("//" + ConnectionState.UnPaired)) {
				// A connection that ended without connecting is reported as CONN_FAILED.
				SendMessage(ConnectionStrings.RESPONSE_CONN_FAILED);
			} else {
				// Anything else is forwarded unchanged.
				SendMessage(MsgStr);
			}

			
		}

}
