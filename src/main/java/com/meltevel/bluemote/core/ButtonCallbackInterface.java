/*
 * A callback that receives a single message string.
 */
package com.meltevel.bluemote.core;

public interface ButtonCallbackInterface
{
	public void Update(String Msg);
}
