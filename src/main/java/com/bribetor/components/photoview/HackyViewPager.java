/*
 * A ViewPager whose onInterceptTouchEvent catches IllegalArgumentException from the superclass and
 * answers false instead of letting it propagate.
 */
package com.bribetor.components.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放 PhotoView 的 ViewPager: 两指缩放时 ViewPager 拦截触摸会抛 IllegalArgumentException (手指序号越界), 这里忽略
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Not intercepting leaves the event with the child view for this gesture.
			return false;
		}
	}
}
