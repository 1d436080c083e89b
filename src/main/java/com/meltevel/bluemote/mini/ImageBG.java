package com.meltevel.bluemote.mini;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Class used for referencing background images in the program */
public class ImageBG {
	int Image;
	String id;
	
	/* Marks a custom image */
	boolean IsCustomImage;
	
	/**
	 * Image is a drawable resource id; this constructor always marks the image as not custom.
	 */
	public ImageBG(String id, int Image) {
		this.Image = Image;
		this.id = id;
		this.IsCustomImage = false;
	}
	
	public String GetId() { return id; }
	
	public Drawable GetImage(Context context)
	{
		return context.getResources().getDrawable(Image);
	}
}
