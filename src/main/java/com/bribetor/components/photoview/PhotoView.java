/*
 * An ImageView that shows the whole image fitted and centred, and zooms it with two fingers. The
 * factor is clamped to 1–4 and pivots on the gesture's focus point.
 */
package com.bribetor.components.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 看大图的 ImageView: 图片居中完整显示, 两指缩放 (1 至 4 倍)
 */
public class PhotoView extends ImageView {

	private float mScale = 1f;
	private ScaleGestureDetector mScaleDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mScale = Math.max(1f, Math.min(4f, mScale * detector.getScaleFactor()));
				// The pivot is set on every scale step, so zooming centres on the current point
				// between the fingers.
				setPivotX(detector.getFocusX());
				setPivotY(detector.getFocusY());
				setScaleX(mScale);
				setScaleY(mScale);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// Always true, so this view keeps receiving the rest of a gesture even when the detector
		// ignores an event.
		return true;
	}
}
