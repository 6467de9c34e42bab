/*
 * A horizontal scroll strip holding one LinearLayout, which initDatas fills with one view per
 * adapter item. Each child gets a click listener that reports its index to OnItemClickListener.
 * After filling, CurrentImageChangeListener is told that item 0 is current. The click listener is
 * read at click time, but the change listener is read only once, at the end of initDatas, so set
 * it first.
 */
package com.bribetor.components.imagepreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 横向滚动的缩略图条: 按 adapter 排出缩略图, 开始时显示第一张, 点缩略图时回调。
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	/** 当前显示的图片变化 */
	public interface CurrentImageChangeListener {
		void onCurrentImgChanged(int position, View viewIndicator);
	}

	/** 点击缩略图 */
	public interface OnItemClickListener {
		void onClick(View view, int pos);
	}

	private CurrentImageChangeListener currentImageChangeListener;
	private OnItemClickListener onItemClickListener;
	private LinearLayout container;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// HorizontalScrollView takes a single direct child, so every thumbnail goes into this
		// container.
		container = new LinearLayout(context);
		addView(container);
	}

	public void setCurrentImageChangeListener(CurrentImageChangeListener listener) {
		this.currentImageChangeListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void initDatas(HorizontalScrollViewAdapter adapter) {
		// Clearing first lets initDatas be called again with new data without duplicating
		// thumbnails.
		container.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Copied to a final local, so each click listener keeps its own index.
			final int pos = i;
			View view = adapter.getView(i, container);
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onClick(v, pos);
					}
				}
			});
			container.addView(view);
		}
		// Skipped for an empty adapter, where getChildAt(0) would be null.
		if (adapter.getCount() > 0 && currentImageChangeListener != null) {
			currentImageChangeListener.onCurrentImgChanged(0, container.getChildAt(0));
		}
	}
}
