/*
 * setDate rebuilds one CalendarCell per day of the month, marking days found in
 * CalendarHelper.schedules, flagging today and selecting the given day. It then lays the cells out
 * and redraws, and calls the month listener only if the year or month changed. The cells are laid
 * out again whenever the size changes, since their size comes from the width. onDraw paints the
 * background, week header, selection, column lines and finally each cell.
 */
package com.bribetor.components.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.calendar.CalendarHelper;
import com.bribetor.util.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * 日历月视图: 一行星期标题, 下面按星期排开该月的日期格子(周日在前)。
 * 有日程的日期取自 CalendarHelper.schedules, 该月还没有统计时由 CalendarHelper.getSchedules 按缓存日程统计;
 * 选中的日期(mTouchedCell)画底色。
 */
public class CalendarView extends View {

	/** 显示的年月变化时回调 */
	public interface OnMonthChangeListener {
		void onMonthChanged();
	}

	/**
	 * Sunday comes first, matching mFirstWeekDay where 0 means Sunday.
	 */
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	private int mYear;
	/** 1-12 */
	private int mMonth;
	private int mDay;
	/** 该月第一天是星期几, 0 为周日 */
	private int mFirstWeekDay;
	private final List<CalendarCell> mCells = new ArrayList<CalendarCell>();
	/**
	 * Always one of mCells after setDate; CalendarLayout compares it by identity to detect a
	 * second tap.
	 */
	private CalendarCell mTouchedCell;
	private OnMonthChangeListener mMonthChangeListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CalendarView(Context context) {
		super(context);
		Calendar c = Calendar.getInstance();
		// On the first call mYear and mMonth are 0, so changed is true, but no listener is set
		// yet.
		setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getDay() {
		return mDay;
	}

	public CalendarCell getmTouchedCell() {
		return mTouchedCell;
	}

	public void setMonthChangeListener(OnMonthChangeListener listener) {
		mMonthChangeListener = listener;
	}

	/**
	 * 显示某月并选中某日。month 从 0 起(同 Calendar), 越界时换算到前后年; 日大于该月天数时取月末。
	 */
	void setDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time fields so only the date set next counts, and day 1 is
		// used so the first weekday can be read.
		c.clear();
		c.set(year, month, 1);
		// Calendar has already normalised an out-of-range month, so month -1 compares as December
		// of the year before.
		boolean changed = c.get(Calendar.YEAR) != mYear || c.get(Calendar.MONTH) + 1 != mMonth;
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH) + 1;
		// A day past the month's end is clamped: day 31 in a 30-day month becomes 30.
		mDay = Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 to 6.
		mFirstWeekDay = c.get(Calendar.DAY_OF_WEEK) - 1;

		// The key has no zero padding: month 3 gives year + "-3", the same form the schedules map
		// must use.
		String key = mYear + "-" + mMonth;
		if (!CalendarHelper.schedules.containsKey(key)) {
			CalendarHelper.getSchedules(getContext(), mYear, mMonth);
		}
		// If getSchedules still left no entry, marked is null and no day gets a dot.
		Set<Integer> marked = CalendarHelper.schedules.get(key);
		String today = TimeHelper.getCurrentDate();
		mCells.clear();
		for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			// Each day is formatted as yyyy-MM-dd so it can be compared with today's string from
			// TimeHelper.
			String date = TimeHelper.getDateFormatForString(TimeHelper.parseDate(mYear, mMonth, d).getTime(), "yyyy-MM-dd");
			mCells.add(new CalendarCell(mYear, mMonth, d, marked != null && marked.contains(d), date.equals(today)));
		}
		// mDay is 1-based and the cells start at day 1, hence the index mDay - 1.
		mTouchedCell = mCells.get(mDay - 1);
		// When called before the view has a width the cells get zero size; onSizeChanged lays them
		// out again.
		layoutCells();
		invalidate();
		if (changed && mMonthChangeListener != null) {
			mMonthChangeListener.onMonthChanged();
		}
	}

	/** 选中一个格子, 并记下它的日期 */
	void setTouchedCell(CalendarCell cell) {
		mTouchedCell = cell;
		mDay = cell.getDayOfMonth();
		invalidate();
	}

	/** 坐标所在的日期格子, 没有时为 null */
	CalendarCell cellAt(int x, int y) {
		for (CalendarCell cell : mCells) {
			if (cell.mBound.contains(x, y)) {
				return cell;
			}
		}
		return null;
	}

	private int cellSize() {
		// Integer division: a 700 px width gives 100 px cells, and any remainder stays unused on
		// the right.
		return getWidth() / 7;
	}

	private void layoutCells() {
		int size = cellSize();
		for (int i = 0; i < mCells.size(); i++) {
			// pos counts slots from the Sunday of the first week. If the month starts on a
			// Wednesday (3), day 1 is in column 3 of row 0 and day 5 (pos 7) in column 0 of row 1.
			int pos = mFirstWeekDay + i;
			int left = pos % 7 * size;
			// Rows start half a cell down, below the week header.
			int top = size / 2 + pos / 7 * size;
			mCells.get(i).mBound.set(left, top, left + size, top + size);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// 星期标题半格高, 下面六行日期
		setMeasuredDimension(width, width / 7 * 13 / 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutCells();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = cellSize();
		canvas.drawColor(getResources().getColor(R.color.calendar_background_color));
		mPaint.setColor(getResources().getColor(R.color.calendar_week_color));
		// The week header band is half a cell tall, matching the offset in layoutCells.
		canvas.drawRect(0, 0, getWidth(), size / 2, mPaint);
		mPaint.setColor(getResources().getColor(R.color.calendar_week_title));
		mPaint.setTextSize(size / 4f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK[i], i * size + size / 2f, size / 3f, mPaint);
		}
		if (mTouchedCell != null) {
			mPaint.setColor(getResources().getColor(R.color.calendar_touched_cell));
			// The selection is filled before the lines and numbers so both stay visible on top of
			// it.
			canvas.drawRect(mTouchedCell.mBound, mPaint);
		}
		mPaint.setColor(getResources().getColor(R.color.calendar_vertical_line));
		for (int i = 1; i < 7; i++) {
			// The column lines start under the header and reach the full view height.
			canvas.drawLine(i * size, size / 2, i * size, getHeight(), mPaint);
		}
		int dayColor = getResources().getColor(R.color.calendar_day_color);
		int markColor = getResources().getColor(R.color.calendar_week_info);
		for (CalendarCell cell : mCells) {
			cell.draw(canvas, mPaint, dayColor, markColor);
		}
	}
}
