/*
 * An ImageView zoomed by pinching. The ScaleGestureDetector multiplies a running factor, clamps it
 * to 1–4, and applies it with setScaleX and setScaleY around the view's current pivot.
 */
package com.bribetor.components.imagepreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可用两指缩放 (1 到 4 倍) 的图片。
 */
public class ScaleImageView extends ImageView {
	private float scale = 1f;
	private final ScaleGestureDetector detector;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Example: at 3.5, a gesture factor of 1.5 gives 5.25, which is clamped to 4.
				scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes only to the detector, and its result is returned as this view's result.
		return detector.onTouchEvent(event);
	}
}
