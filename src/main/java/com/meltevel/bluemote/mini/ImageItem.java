/*
 * Pairs an identifier with two drawable resource ids, one for a button's off state and one for its
 * on state. Either is turned into a Drawable through the given Context's resources.
 */
package com.meltevel.bluemote.mini;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Class used for referencing button images in the program */
public class ImageItem {

	private String ImageId;
	private int ImageOn, ImageOff;
	
	/**
	 * Note the order: the off image comes before the on image.
	 */
	public ImageItem(String ImageId, int ImageOff, int ImageOn) {
		this.ImageId = ImageId;
		this.ImageOff = ImageOff;
		this.ImageOn = ImageOn;
	}
	
	public Drawable GetImageOff(Context context) {
		return context.getResources().getDrawable(ImageOff);
	}
	
	public Drawable GetImageOn(Context context) {
		return context.getResources().getDrawable(ImageOn);
	}
	
	public String GetId() { return ImageId; }
}
