/*
 * Creates a CalendarView and adds it as its only child. The navigation methods pass a 0-based
 * month to setDate, converting from the view's 1-12 month where needed, and setDate clamps the
 * day. Touches are handled here: on ACTION_UP the cell under the finger becomes selected and the
 * listener learns whether it already was.
 */
package com.bribetor.components.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Calendar;

/**
 * 日历控件: 放着月视图 CalendarView, 负责翻月、跳到某天和点选日期。
 * 点一个日期选中它; 再点已选中的日期时 onDayClick(true), 由页面打开当天的日程列表。
 */
public class CalendarLayout extends FrameLayout {

	/** 点选日期的回调; jump 为 true 表示点的是已选中的日期 */
	public interface OnDayClickListener {
		void onDayClick(boolean jump);
	}

	private final CalendarView mView;
	private OnDayClickListener mDayClickListener;

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mView = new CalendarView(context);
		addView(mView);
	}

	public CalendarView getMainView() {
		return mView;
	}

	public void setDayClickListener(OnDayClickListener listener) {
		mDayClickListener = listener;
	}

	public void toToday() {
		Calendar c = Calendar.getInstance();
		mView.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	public void toPreMonth() {
		// getMonth() is 1-12 but setDate takes 0-11, so subtracting 2 goes back one month. March
		// (3) becomes 1, February; January (1) becomes -1, which Calendar rolls to December of the
		// year before.
		mView.setDate(mView.getYear(), mView.getMonth() - 2, mView.getDay());
	}

	public void toNextMonth() {
		// Passing the 1-12 month unchanged as a 0-based month moves forward one: March (3) becomes
		// April, and December (12) rolls to January of the next year.
		mView.setDate(mView.getYear(), mView.getMonth(), mView.getDay());
	}

	/** month 从 0 起 */
	public void toSameDay(int year, int month, int day) {
		mView.setDate(year, month, day);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			CalendarCell cell = mView.cellAt((int) event.getX(), (int) event.getY());
			if (cell != null) {
				// Identity comparison with the current selection: a second tap on the same cell
				// gives jump true, while setDate rebuilds the cells on a month change, so the
				// first tap after it always gives false.
				boolean jump = cell == mView.getmTouchedCell();
				mView.setTouchedCell(cell);
				if (mDayClickListener != null) {
					mDayClickListener.onDayClick(jump);
				}
			}
		}
		// Returning true for every event, including ACTION_DOWN, is what makes the later ACTION_UP
		// reach this view.
		return true;
	}
}
