/*
 * A ViewPager that lets a touch start paging only in the outer fifth of its width on either side,
 * and never while isMotionEnabled is false.
 */
package com.midavel.android.navigation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BXViewPager extends ViewPager {
	public boolean isMotionEnabled = true;

	public BXViewPager(Context context) {
		super(context);
	}

	public BXViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// For a 1000-pixel-wide pager this is 200, so only touches with x below 200 or at 800 and
		// above may start a swipe.
		int areaFrom20Percent_X = (int) (getWidth() * 0.2);

		// swipes may only start near the left or right edge
		if (ev.getX() < areaFrom20Percent_X || ev.getX() >= getWidth() - areaFrom20Percent_X) {
			return this.isMotionEnabled ? (super.onInterceptTouchEvent(ev)) : false;
		}

		return false;
	}
}
