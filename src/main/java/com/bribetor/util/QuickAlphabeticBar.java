/*
 * Draws a vertical strip of 27 index labels ('#', then A to Z) in equal-height slots. On touch
 * down or move, it scrolls a ListView to the position mapped to the touched label. The caller must
 * supply both the label-to-position map and the list through the setters. Until both are set,
 * touches are consumed but do nothing.
 */
package com.bribetor.util;

import java.util.HashMap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 通讯录右侧的字母索引条：竖排显示 # 和 A-Z，按下或滑动到某个字母时列表跳到该字母的第一个联系人
 */
public class QuickAlphabeticBar extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/** 字母与列表位置的对应 */
	private HashMap<String, Integer> alphaIndexer;
	private ListView listView;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickAlphabeticBar(Context context) {
		super(context);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置字母与列表位置的对应，如 {A:0, B:5}
	 */
	public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	/**
	 * 设置要跳转的列表
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each label gets an equal slice of the view height. The text is 70% of a slot, and its
		// baseline sits 20% of a slot above the slot's bottom edge. For example, with a 540 px
		// height each slot is 20 px, so label i is drawn at baseline 20(i+1) - 4.
		float itemHeight = (float) getHeight() / LETTERS.length;
		paint.setColor(Color.GRAY);
		paint.setTextSize(itemHeight * 0.7f);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 1) - itemHeight * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Touch Y maps to a slot by the same division. For example, y = 100 on a 540 px bar
			// gives (int)(100/540*27) = 5, which is label 'E'.
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			// The bounds check drops indexes beyond the label count, and touches are ignored until
			// both the map and the list are set.
			if (index >= 0 && index < LETTERS.length && alphaIndexer != null && listView != null) {
				Integer position = alphaIndexer.get(LETTERS[index]);
				// A label with no entry in the map, such as a letter that no row starts with,
				// leaves the list where it is.
				if (position != null) {
					listView.setSelection(position);
				}
			}
		}
		// Returning true for every action keeps this view receiving the rest of the gesture, so
		// MOVE events keep arriving while the finger slides.
		return true;
	}
}
