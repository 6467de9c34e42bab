/*
 * Holds one day's values and its bounding rectangle, which CalendarView sets in layoutCells and
 * uses both for hit testing and drawing. The marked and today flags are fixed at construction, so
 * a cell is rebuilt rather than changed when a month is shown again. draw() sizes the text and the
 * mark from the rectangle's height.
 */
package com.bribetor.components.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 月视图中的一个日期格子: 记着年、月(1-12)、日, 在视图中的位置, 是否今天, 当天是否有日程。
 */
public class CalendarCell {
	private final int mYear;
	private final int mMonth;
	private final int mDayOfMonth;
	/** 当天有日程: 格子下方画圆点 */
	final boolean mMarked;
	final boolean mToday;
	/**
	 * Empty until CalendarView lays out the cells, so cellAt finds nothing before the first layout
	 * with a real width.
	 */
	final Rect mBound = new Rect();

	CalendarCell(int year, int month, int dayOfMonth, boolean marked, boolean today) {
		mYear = year;
		mMonth = month;
		mDayOfMonth = dayOfMonth;
		mMarked = marked;
		mToday = today;
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getDayOfMonth() {
		return mDayOfMonth;
	}

	/** 画日期数字和日程圆点; 背景由 CalendarView 画 */
	void draw(Canvas canvas, Paint paint, int dayColor, int markColor) {
		paint.setColor(dayColor);
		paint.setFakeBoldText(mToday);
		// Text is 40% of the cell height: a 100 px cell gives 40 px digits.
		paint.setTextSize(mBound.height() * 0.4f);
		paint.setTextAlign(Paint.Align.CENTER);
		// drawText takes y as the baseline, so the digits sit just above the vertical centre.
		canvas.drawText(String.valueOf(mDayOfMonth), mBound.centerX(), mBound.centerY(), paint);
		if (mMarked) {
			paint.setColor(markColor);
			// For a 100 px cell the dot is centred 20 px above the bottom with a radius of about
			// 8.3 px, below the digits.
			canvas.drawCircle(mBound.centerX(), mBound.bottom - mBound.height() / 5f, mBound.height() / 12f, paint);
		}
	}
}
