/*
 * Holds one remote button's settings (owning device MAC, index, type, order, image, position,
 * list/image visibility, press length) plus its on/off state. Callbacks registered with
 * AddInstance are notified by UpdateInstances, which first updates the state from the message and
 * then forwards the same message to each callback. A button is identified by its device MAC
 * together with its index.
 */
package com.meltevel.bluemote.core;

import java.util.LinkedList;

public class BluemoteButton {

	private String DeviceMac;
	private String ButtonName;
	private int ButtonIndex;
	private int ButtonType;
	private int ButtonOrder;
	private String ButtonImage;
	private float PosX;
	private float PosY;
	private boolean VisibleListView;
	private boolean VisibleImageView;
	/**
	 * Callbacks are kept in the order they were added, and duplicates are not rejected, so a
	 * callback added twice gets each message twice.
	 */
	private LinkedList<ButtonCallbackInterface> InstanceList;
	private boolean ButtonState;
	private long ButtonPressLength;

	public BluemoteButton(String DeviceMac, String ButtonName, int ButtonIndex,
			int ButtonType, int ButtonOrder, String ButtonImage, float PosX,
			float PosY, boolean VisibleListView, boolean VisibleImageView,
			long ButtonPressLength) {
		super();
		this.DeviceMac = DeviceMac;
		this.ButtonName = ButtonName;
		this.ButtonIndex = ButtonIndex;
		this.ButtonType = ButtonType;
		this.ButtonOrder = ButtonOrder;
		this.ButtonImage = ButtonImage;
		this.PosX = PosX;
		this.PosY = PosY;
		this.VisibleListView = VisibleListView;
		this.VisibleImageView = VisibleImageView;
		this.InstanceList = new LinkedList<ButtonCallbackInterface>();
		// Every button starts off until a message or SetState changes it.
		this.ButtonState = false;
		this.ButtonPressLength = ButtonPressLength;
	}

	public void AddInstance(ButtonCallbackInterface i) {
		this.InstanceList.add(i);
	}

	public boolean GetState() {
		return this.ButtonState;
	}

	public void SetState(boolean ButtonState) {
		this.ButtonState = ButtonState;
	}

	//sets the state if Msg contains BTN_ON or BTN_OFF, then passes Msg to all instances
	public void UpdateInstances(String Msg) {
		// BTN_ON is tested first, so a message containing both markers sets the state on; a
		// message with neither leaves it unchanged, and a null message throws
		// NullPointerException. The state is set before the loop, so callbacks calling GetState
		// see the new value.
		if (Msg.contains("BTN_ON"))
			this.ButtonState = true;
		else if (Msg.contains("BTN_OFF"))
			this.ButtonState = false;

		for (ButtonCallbackInterface i : this.InstanceList)
			i.Update(Msg);
	}

	public void SetButtonPressLength(long ButtonPressLength) {
		this.ButtonPressLength = ButtonPressLength;
	}

	public long GetButtonPressLength() {
		return ButtonPressLength;
	}

	/**
	 * This is an overload taking a MAC and index, not an override of Object.equals, so collections
	 * using equals(Object) will not use it.
	 */
	public boolean equals(String Mac, int Index) {
		return this.DeviceMac.equals(Mac) && (this.ButtonIndex == Index);
	}

	public String GetDeviceMac() {
		return DeviceMac;
	}

	public int GetIndex() {
		return ButtonIndex;
	}

	public String GetName() {
		return ButtonName;
	}

	public int GetType() {
		return ButtonType;
	}

	public void SetType(int ButtonType) {
		this.ButtonType = ButtonType;
	}

	public int GetOrder() {
		return ButtonOrder;
	}

	public String GetImage() {
		return ButtonImage;
	}

	public void SetImage(String ButtonImage) {
		this.ButtonImage = ButtonImage;
	}
	
	/**
	 * Widens the stored float to double; GetX returns the same value as a float.
	 */
	public double GetPosX() {
		return PosX;
	}
	
	public double GetPosY() {
		return PosY;
	}

	public boolean IsVisibleListView() {
		return VisibleListView;
	}

	public void SetName(String Value) {
		this.ButtonName = Value;
	}

	public void SetVisibleListView(boolean Value) {
		this.VisibleListView = Value;
	}

	public boolean IsVisibleImageView() {
		return VisibleImageView;
	}

	/**
	 * Takes a boxed Boolean that is unboxed on assignment, so passing null throws
	 * NullPointerException.
	 */
	public void SetVisibleImageView(Boolean Value) {
		this.VisibleImageView = Value;
	}

	public float GetX() {
		return this.PosX;
	}

	public float GetY() {
		return this.PosY;
	}

	public void SetX(float X) {
		this.PosX = X;
	}

	public void SetY(float Y) {
		this.PosY = Y;
	}
}
