/*
 * Plain holder of a widget id, a device MAC and two int indexes. Each field has a getter and a
 * setter, and no value is checked.
 */
package com.meltevel.bluemote.core;

public class BluemoteWidget
{
	private int WidgetId;
	private int Index1;
	private int Index2;
	private String DeviceMac;
	
	public BluemoteWidget(int WidgetId,String DeviceMac,int Index1,int Index2)
	{
		this.WidgetId = WidgetId;
		this.Index1 = Index1;
		this.Index2 = Index2;
		this.DeviceMac = DeviceMac;
	}
	
	public int GetWidgetId() {
		return this.WidgetId;
	}
	public void SetWidgetId(int WidgetId) {
		this.WidgetId = WidgetId;
	}
	public int GetIndex1() {
		return this.Index1;
	}
	public void SetIndex1(int Index) {
		this.Index1 = Index;
	}
	public int GetIndex2() {
		return this.Index2;
	}
	public void SetIndex2(int Index) {
		this.Index2 = Index;
	}
	public String GetDeviceMac() {
		return this.DeviceMac;
	}
	public void SetDeviceMac(String DeviceMac) {
		this.DeviceMac = DeviceMac;
	}
}
