/*
 * A singleton that queues device tasks and hands them out to a fixed set of task handlers. AddTask
 * puts a task in a pending list that holds at most five tasks, and starts a background thread if
 * none is alive. That thread runs in two stages. First it groups the pending tasks by device MAC.
 * Then it moves each group into one of the per-handler lists, keeping all of a device's tasks in
 * the same list. After a 100 ms pause it starts any idle handler that has work. Notifications from
 * the handlers are passed on unchanged to this class's observers.
 */
package com.meltevel.bluemote.core;

import android.os.Build;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class ConnectionManager extends Observable implements Runnable, Observer {

    public static final String TAG = "ConnectionManager";
    
    /**
     * Holds a device MAC, a pin and a command. The MAC is the only field that run compares, using
     * it as the key for grouping and placing tasks.
     */
    public static class Task {
    	
    	private String DeviceMac;
    	private String Pin;
    	private String Command;
    	
    	public Task(String DeviceMac, String Pin, String Command) {
    		this.DeviceMac = DeviceMac;
    		this.Pin = Pin;
    		this.Command = Command;
    	}

		public String GetDeviceMac() {
			return DeviceMac;
		}
    	
    	public String GetPin() {
    		return Pin;
    	}
    	
    	public String GetCommand() {
    		return Command;
    	}
    	
    	/**
    	 * Prints the MAC and the command to standard output, separated by a tab; the pin is left
    	 * out.
    	 */
    	public void print() {
    		System.out.println(DeviceMac + "\t" + Command);
    	}
    }
    
    /**
     * The distribution thread. AddTask replaces it and run sets it to null, both while holding the
     * MainList lock.
     */
    protected Thread ConnThread;
    protected static ConnectionManager ConnMan = null;
    protected boolean Running;
    private BluemoteTaskHandler[] THandler;
    /**
     * One queue per handler, with the same index as THandler. Every read and insert in run locks
     * the individual list first.
     */
    private LinkedList<Task>[] TaskList;
    /**
     * Static, but set by the constructor, so its value is only valid once GetInstance has built
     * the instance.
     */
    public static int MaxConnection;
    
    /**
     * Incoming tasks that are not yet distributed. Its monitor also guards the check and
     * replacement of ConnThread.
     */
    private LinkedList<Task> MainList;
    
    public void AddTask(Task T) {
    	synchronized(MainList) {
    		// A task that arrives while five are already pending is dropped with no error, but the
    		// thread check below still runs.
    		if(MainList.size() < 5) {
    			MainList.addLast(T);
    		}
    	
    		// run returns once MainList is empty, and clears ConnThread under this lock as it
    		// does, so a new thread is started only when the previous one is ending.
    		if(ConnThread == null || ConnThread.isAlive() == false) {
    			ConnThread = new Thread(this);
    			ConnThread.start();
    		}
    	}
    	
    }
    
    protected ConnectionManager() {
    	
    	// API levels above 10 get four queues and handlers, and older ones get a single queue, so
    	// every task is handled sequentially there.
    	if(Build.VERSION.SDK_INT > 10)
    		MaxConnection = 4;
    	else
    		MaxConnection = 1;
    	
    	Running = true;
    	THandler = new BluemoteTaskHandler[MaxConnection];
    	// Java cannot create an array of a generic type directly, so a raw array is made and cast.
    	TaskList = (LinkedList<Task>[]) new LinkedList[MaxConnection];
    	
    	for(int i = 0; i < MaxConnection; i++) {
    		TaskList[i] = new LinkedList<Task>();
    	}
    	
    	for(int i = 0; i < MaxConnection; i++) {
    		// Each handler gets its own index plus the whole array of queues.
    		THandler[i] = new BluemoteTaskHandler(i, TaskList);
    		// Registering here is what lets update pass handler notifications on.
    		THandler[i].addObserver(this);
    	}
    	
    	Running = true;
    	MainList = new LinkedList<Task>();
    }
    
    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static ConnectionManager GetInstance() {
    	if(ConnMan == null) {
    		ConnMan = new ConnectionManager();
    	}	
    	return ConnMan;
    }
    
	@Override
	public void run() {
		
		int Size;
		synchronized(MainList) {
			Size = MainList.size();
		}
		
		while(Running && Size > 0) {
			
			LinkedList<Task> SortedList = new LinkedList<Task>();
			
			// Grouping stage: take the head task, then pull every later task with the same MAC in
			// behind it. For example, pending A1, B1, A2 becomes A1, A2, B1, and each device's
			// tasks keep their arrival order.
			synchronized(MainList) {
				while(MainList.size() > 0) {
					Task First = MainList.getFirst();
					SortedList.addLast(First);
					MainList.removeFirst();
					
					// i only moves forward when nothing is removed, because a removal shifts the
					// next task into position i.
					for(int i = 0; i < MainList.size(); ) {
						if(MainList.get(i).GetDeviceMac().equals(First.GetDeviceMac())) {
							SortedList.addLast(MainList.get(i));
							MainList.remove(i);
						} else {
							i++;
						}
					}
				}
			}
			
			// Each pass of this loop places one device group taken from the front of SortedList.
			while(SortedList.size() > 0){
				boolean SameFound = false;
				for(int i = 0; i < MaxConnection; i++) {
					synchronized(TaskList[i]){
						int LastIndex = -1;
						// After this scan, LastIndex holds the position of the last queued task
						// for the same device in this list.
						for(int j = 0; j < TaskList[i].size(); j++) {
							if(TaskList[i].get(j).GetDeviceMac().equals(SortedList.getFirst().GetDeviceMac())) {
								SameFound = true;
								LastIndex = j;
							}
						}
						
						if(SameFound) {
							
							// New tasks go straight after the device's last task. For example,
							// with the list [A, B, A, C] LastIndex is 2, so new A tasks go in at
							// positions 3, 4 and so on, ahead of C.
							LastIndex++;
							Task First = SortedList.getFirst();
							SortedList.removeFirst();
							TaskList[i].add(LastIndex, First);
							
							// SortedList is grouped by MAC, so this loop takes the rest of the
							// group and no more.
							while(SortedList.size() > 0 && SortedList.getFirst().GetDeviceMac().equals(First.GetDeviceMac())) {
								LastIndex++;
								TaskList[i].add(LastIndex, SortedList.getFirst());
								SortedList.removeFirst();
							}
						}
						
						// This break leaves the loop over the lists, so the group is placed in the
						// first list that already holds that device.
						if(SortedList.size() == 0 || SameFound) {
							break;
						}
					}
				}
				
				if(SameFound == false && SortedList.size() > 0) {
					int MinIndex = 0;
					// 10000 is just a starting value that any list size beats. The comparison is
					// strict, so on a tie the lower index wins.
					int MinSize = 10000;
					//Find smallest List and add to it;
					for(int i = 0; i < MaxConnection; i++) {
						synchronized(TaskList[i]){
							if(TaskList[i].size() < MinSize) {
								MinIndex = i;
								MinSize = TaskList[i].size();
							}
						}
					}
					
					// If no list holds the device yet, the whole group is added to the end of the
					// shortest list.
					synchronized(TaskList[MinIndex]){
						Task First = SortedList.getFirst();
						TaskList[MinIndex].addLast(First);
						SortedList.removeFirst();
						while(SortedList.size() > 0 && SortedList.getFirst().GetDeviceMac().equals(First.GetDeviceMac())) {
							TaskList[MinIndex].addLast(SortedList.getFirst());
							SortedList.removeFirst();
						}
					}
				}
			}
			
			try {
				// Pauses for 100 ms before starting the handlers; an interrupt is ignored.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			
			for(int i = 0; i < MaxConnection; i++) {
				// Only handlers that are not running and have queued tasks are started.
				if(THandler[i].isAlive() == false && TaskList[i].size() > 0) {
					THandler[i].start();
				}
			}
			
			// If AddTask added tasks while this pass was running, Size is above zero and the loop
			// distributes them too.
			synchronized(MainList) {
				Size = MainList.size();
				if(Size == 0) {
					ConnThread = null;
				}
			}
			
		}
		
	}

	@Override
	public void update(Observable observable, Object data) {
		// Observable only notifies observers after setChanged, so without that call the data would
		// not be passed on.
		setChanged();
        notifyObservers(data);
	}
	
}
