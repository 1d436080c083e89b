/*
 * Mutable value object with no checks. Position and text flag can change after construction, while
 * the MAC and index are fixed once set. DisplayText() is the getter for the text flag, without the
 * Get prefix the other getters use.
 */
package com.meltevel.bluemote.core;

/*
* Holds the device MAC, index, screen position and
* text display setting of a button.
*/

public class ButtonContainer {
	private String DeviceMac;
	private int Index;
	private float x;
	private float y;
	private boolean DisplayText;
	
	public ButtonContainer(String dMac, int ind, float x, float y, boolean DisplayText)
	{
		DeviceMac = dMac;
		Index = ind;
		this.x = x;
		this.y = y;
		this.DisplayText = DisplayText;
	}
	
	public boolean DisplayText()
	{
		return this.DisplayText;
	}
	
	public void SetDisplayText(boolean TextDisplay)
	{
		this.DisplayText = TextDisplay;
	}
	
	public String GetDeviceMac()
	{
		return DeviceMac;
	}
	
	public int GetIndex()
	{
		return Index;
	}
	
	public float GetX()
	{
		return x;
	}
	
	public float GetY()
	{
		return y;
	}
	
	public void SetX(float newX)
	{
		x = newX;
	}
	
	public void SetY(float newY)
	{
		y = newY;
	}
}
