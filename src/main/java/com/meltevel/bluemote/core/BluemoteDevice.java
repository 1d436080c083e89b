/*
 * Holds a paired device's MAC, name, PIN, digital and analog counts, and a temperature text that
 * is only exposed when the device is flagged as having a temperature reading.
 */
package com.meltevel.bluemote.core;

public class BluemoteDevice {
	public static String TAG = "BluemoteDevice";

	private String DeviceMac;
	private String DeviceName;
	private String DevicePin = "1234";
	private int DigitalNum;
	private int AnalogNum;
	private String Temperature;
	private boolean HasTemp;

	public BluemoteDevice(String DeviceMac, String DeviceName, String DevicePin, int DigitalNum, int AnalogNum, boolean HasTemp) {
		super();
		this.DeviceMac = DeviceMac;
		this.DeviceName = DeviceName;
		this.DevicePin = DevicePin;
		this.DigitalNum = DigitalNum;
		this.AnalogNum = AnalogNum;
		// The temperature text starts as "undefined" regardless of the constructor arguments.
		this.Temperature = "undefined";
		this.HasTemp = HasTemp;
	}

	public String GetDeviceMac() {
		return DeviceMac;
	}

	public String GetDeviceName() {
		return DeviceName;
	}

	public String GetDevicePin() {
		return DevicePin;
	}

	public void SetDevicePin(String DevicePin) {
		this.DevicePin = DevicePin;
	}

	public int GetAnalogNum() {
		return AnalogNum;
	}

	public int GetDigitalNum() {
		return DigitalNum;
	}
	
	public String GetTemperature() {
		// Returns null rather than the stored text when HasTemp is false, so callers must check
		// for null or call HasTemp first.
		return (HasTemp)? this.Temperature : null;
	}
	
	public boolean HasTemp(){
		return this.HasTemp;
	}

	public void SetDeviceName(String DeviceName) {
		this.DeviceName = DeviceName;
	}
}
