/*
 * Keeps two static registries of built-in images, both keyed by string id: on/off drawable pairs
 * for buttons and switches, and single background drawables. Init fills both maps together the
 * first time any accessor runs, and the maps are then shared for the life of the process. A lookup
 * with an unknown or null id falls back to a default entry, so callers get a default image
 * instead. Backgrounds can also come from a content Uri, with the built-in set as the fallback.
 */
package com.meltevel.bluemote.mini;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.meltevel.bluemote.gatekeeper.R;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

public class ImageList {
	/**
	 * Null until Init runs. Every accessor checks for null and calls Init, so the first call from
	 * any of them fills both maps.
	 */
	private static HashMap<String,ImageItem> ButtonImgList = null;
	private static HashMap<String,ImageBG> BGImgList = null;
	
	/**
	 * Id used when a requested button image is missing or null. It must match an id registered in
	 * Init for the fallbacks to find an entry.
	 */
	public static String Default = "btn_blue";
	
	/**
	 * Rebuilds both maps from scratch and replaces any earlier ones. Each entry is stored under
	 * the id its GetId reports, so lookups must use that same string.
	 */
	public static void Init(Context context){
		ButtonImgList = new HashMap<String,ImageItem>();
		BGImgList = new HashMap<String,ImageBG>();

		ImageItem item = null;
		
		// Buttons
		item = new ImageItem("btn_blue",R.drawable.btn_blue_off,R.drawable.btn_blue_on);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("btn_green",R.drawable.btn_green_off,R.drawable.btn_green_on);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("btn_lightblue",R.drawable.btn_lightblue_off,R.drawable.btn_lightblue_on);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("btn_orange",R.drawable.btn_orange_off,R.drawable.btn_orange_on);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("btn_red",R.drawable.btn_red_off,R.drawable.btn_red_on);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("btn_red2",R.drawable.btn_red2_off,R.drawable.btn_red2_on);
		ButtonImgList.put(item.GetId(), item);

		// Switches
		item = new ImageItem("sw_black",R.drawable.off_black,R.drawable.on_black);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("sw_blue",R.drawable.off_blue,R.drawable.on_blue);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("sw_cyan",R.drawable.off_cian,R.drawable.on_cian);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("sw_green",R.drawable.off_green,R.drawable.on_green);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("sw_orange",R.drawable.off_orange,R.drawable.on_orange);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("sw_pink",R.drawable.off_pink,R.drawable.on_pink);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("sw_purple",R.drawable.off_purple,R.drawable.on_purple);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("sw_switch",R.drawable.off_switch,R.drawable.on_switch);
		ButtonImgList.put(item.GetId(), item);
		item = new ImageItem("sw_wall",R.drawable.wall_off,R.drawable.wall_on);
		ButtonImgList.put(item.GetId(), item);
		
		// Background Images
		ImageBG bgitem = null;
		bgitem = new ImageBG("bg_aluminium",R.drawable.bg_aluminium);
		BGImgList.put(bgitem.GetId(), bgitem);
		bgitem = new ImageBG("bg_blue",R.drawable.bg_blue);
		BGImgList.put(bgitem.GetId(), bgitem);
		bgitem = new ImageBG("bg_green",R.drawable.bg_green);
		BGImgList.put(bgitem.GetId(), bgitem);
		bgitem = new ImageBG("bg_hearts",R.drawable.bg_hearts);
		BGImgList.put(bgitem.GetId(), bgitem);
		bgitem = new ImageBG("bg_hearts2",R.drawable.bg_hearts2);
		BGImgList.put(bgitem.GetId(), bgitem);
		bgitem = new ImageBG("bg_hearts3",R.drawable.bg_hearts3);
		BGImgList.put(bgitem.GetId(), bgitem);
		bgitem = new ImageBG("bg_hearts4",R.drawable.bg_hearts4);
		BGImgList.put(bgitem.GetId(), bgitem);
		bgitem = new ImageBG("bg_steel",R.drawable.bg_steel);
		BGImgList.put(bgitem.GetId(), bgitem);
		bgitem = new ImageBG("bg_wood",R.drawable.bg_wood);
		BGImgList.put(bgitem.GetId(), bgitem);
		bgitem = new ImageBG("bg_yellow",R.drawable.bg_yellow);
		BGImgList.put(bgitem.GetId(), bgitem);
	}

	public static HashMap<String,ImageItem> GetList(Context context){
		if(ButtonImgList == null)
			Init(context);
		
		return ButtonImgList;
	}
	
	public static String[] GetKeyList(Context context){
		if(ButtonImgList == null)
			Init(context);
		
		// Keys are copied into an array and sorted in natural String order, giving a stable order
		// even though HashMap order is not. For example, btn_red comes before btn_red2, and every
		// btn_ id comes before every sw_ id.
		String[] KeyList = new String[ButtonImgList.keySet().size()];
		ButtonImgList.keySet().toArray(KeyList);
		Arrays.sort(KeyList);
		return KeyList;
	}
	
	public static String[] GetBGKeyList(Context context){
		if(BGImgList == null)
			Init(context);
		
		String[] KeyList = new String[BGImgList.keySet().size()];
		BGImgList.keySet().toArray(KeyList);
		Arrays.sort(KeyList);
		return KeyList;
	}
	
	public static HashMap<String,ImageBG> GetBGList(Context context){
		if(BGImgList == null)
			Init(context);
		
		return BGImgList;
	}
	
	public static ImageBG GetBGItem(String id,Context context){
		if(BGImgList == null)
			Init(context);
		
		// A null or unknown id yields the bg_blue entry rather than null.
		if(id != null && BGImgList.containsKey(id))
			return BGImgList.get(id);
		else
			return BGImgList.get("bg_blue");
	}
	
	/**
	 * For a null or unknown id, the bg_blue resource is loaded directly instead of going through
	 * its map entry.
	 */
	public static Drawable GetBG(String id,Context context){
		if(BGImgList == null)
			Init(context);
		
		if(id != null && BGImgList.containsKey(id))
			return BGImgList.get(id).GetImage(context);
		else
			return context.getResources().getDrawable(R.drawable.bg_blue);
	}
	
	/**
	 * When Type is true, Image is treated as a content Uri string. If that yields no drawable, or
	 * Image is null so that Uri.parse throws NullPointerException, the id lookup runs instead and
	 * ends at bg_blue for anything unknown. When Type is false, Image is only a built-in id.
	 */
	public static Drawable GetBG(String Image, boolean Type, Context context){
		if(BGImgList == null)
			Init(context);
		
		Drawable draw = null;
		if(Type){
			try{
				draw = GetBGFromUri(Uri.parse(Image),context);
			}catch(NullPointerException e){}
			if(draw == null)
				draw = GetBG(Image,context);
		}else{
			draw = GetBG(Image,context);
		}
		
		return draw;
	}
	
	public static ImageItem GetImageItem(String id,Context context){
		if(ButtonImgList == null)
			Init(context);

		if(id != null && ButtonImgList.containsKey(id))
			return ButtonImgList.get(id);
		else
			return ButtonImgList.get(Default);
	}
	
	/**
	 * Off and on lookups share the same fallback. For example, GetOnImage with an unregistered id
	 * returns the on image of btn_blue, the Default.
	 */
	public static Drawable GetOffImage(String id,Context context){
		if(ButtonImgList == null)
			Init(context);

		if(id != null && ButtonImgList.containsKey(id))
			return ButtonImgList.get(id).GetImageOff(context);
		else
			return ButtonImgList.get(Default).GetImageOff(context);
	}

	public static Drawable GetOnImage(String id,Context context){
		if(ButtonImgList == null)
			Init(context);
		
		if(id != null && ButtonImgList.containsKey(id))
			return ButtonImgList.get(id).GetImageOn(context);
		else
			return ButtonImgList.get(Default).GetImageOn(context);
	}
	
	/**
	 * Any failure while opening or reading the stream yields null. createFromStream also returns
	 * null for data it cannot decode, so callers must check for null.
	 */
	public static  Drawable GetBGFromUri(Uri uri, Context context){
        Drawable drawable;
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            drawable = Drawable.createFromStream(is, null);
            is.close();
        }catch(Exception e){
            drawable = null;
        }
        return drawable;
    }
}
