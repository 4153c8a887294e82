/*
 * ViewPager whose swipe paging can be switched off at run time through setPagingEnabled; it starts
 * enabled.
 */
package com.selsafen.sip.media.iqdialer.ui.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends androidx.viewpager.widget.ViewPager {
	private boolean pagingEnabled;

	public CustomViewPager(final Context context, final AttributeSet set) {
		super(context, set);
		pagingEnabled = true;
	}

	public boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
		// When paging is disabled, touches are neither intercepted nor consumed here;
		// setCurrentItem is not overridden and still changes pages from code.
		return pagingEnabled && super.onInterceptTouchEvent(motionEvent);
	}

	public boolean onTouchEvent(final MotionEvent motionEvent) {
		return pagingEnabled && super.onTouchEvent(motionEvent);
	}

	public void setPagingEnabled(final boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}
}
