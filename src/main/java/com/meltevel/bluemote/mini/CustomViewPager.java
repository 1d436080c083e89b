/*
 * Lets paging be switched off and on. The Scroll flag is set by EnableScroll and DisableScroll and
 * read by GetScroll, and it gates both touch interception and touch handling, so while it is false
 * a swipe never moves the pager.
 */
package com.meltevel.bluemote.mini;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, so that buttons can be dragged in edit mode.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * Starts true, so a new pager swipes until DisableScroll is called.
	 */
	private boolean Scroll = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public void EnableScroll() {
		Scroll = true;
	}

	public void DisableScroll() {
		Scroll = false;
	}

	public boolean GetScroll() {
		return Scroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While scrolling is off, touches go to the page's views and never move the pager.
		return Scroll && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return Scroll && super.onTouchEvent(event);
	}
}
