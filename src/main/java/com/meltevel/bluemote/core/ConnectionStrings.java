/*
 * Protocol strings used by the connection code. They cover command prefixes written to the device,
 * the response strings sent to observers, and a pattern that picks out temperature replies so they
 * can be ignored.
 */
package com.meltevel.bluemote.core;

public class ConnectionStrings {
	    
    public static final String COMMAND_BT_PRESS = "BT_PRESS";
    public static final String COMMAND_SW_TOGGLE = "SW_TOGGLE";
    public static final String COMMAND_AUTO_DETECT = "AUTODETECT";
    
    public static final String COMMAND_RESET = "REST";
    public static final String COMMAND_DSVR = "DSVR";
    /**
     * A pin index is appended to this prefix, followed by "?" to query the pin or "0" or "1" to
     * set it, e.g. "DIG3?" or "DIG31". Incoming messages that contain it are read as pin-level
     * replies.
     */
    public static final String COMMAND_DIGITAL = "DIG";
    public static final String COMMAND_ANALOG = "ANA";
    /**
     * Sent with "?" once after connecting and again about every second.
     */
    public static final String COMMAND_TEMP = "TEMP";
    /**
     * The new pin or name follows these prefixes directly, with no separator.
     */
    public static final String COMMAND_SETPIN = "PINS";
    public static final String COMMAND_SETNAME = "NAME";
    /**
     * The index is one-based, so button 0 is reported as "BTN_ON1".
     */
    public static final String RESPONSE_BTN_ON = "BTN_ON"; //with device num
    public static final String RESPONSE_BTN_OFF = "BTN_OFF";//with device num
    public static final String RESPONSE_RESET_OK = "RESET_OK";
    public static final String RESPONSE_PIN_INVALID = "kickoff";
    public static final String RESPONSE_PIN_OK = "PIN_OK";
    public static final String RESPONSE_CONN_OK = "CONN_OK";
    /**
     * Sent in place of connection messages that end in the Failed or UnPaired state.
     */
    public static final String RESPONSE_CONN_FAILED = "CONN_FAILED";
    public static final String RESPONSE_BLUETOOTH = "BLUETOOTH";
    public static final String RESPONSE_NAME_OK = "NAME_OK";
    public static final String RESPONSE_DSVR_OK = "DSVR_OK";
    public static final String RESPONSE_AUTORES = "AUTORES";
    /**
     * The pattern matches letters, digits and colons, then "//", then a character from the class,
     * then digits, a dot and more digits, for example "A1:B2//N4.25".
     */
    public static final String REGEX_TEMP = "^[a-zA-Z0-9:]*//[P|N|p|n][0-9]+[.][0-9]+$";
	
}
