/*
 * Shows a dialog with four wheels (year, day of year, hour, minute) that all edit one shared
 * Calendar, mCalendar, and formats the result according to mode. Each wheel's change listener
 * writes its field into mCalendar and calls refresh. refresh clamps the year, rebuilds the day
 * wheel only when the year changes, pushes every field back into the wheels and updates the text
 * above them. setDefaultValue may be called after construction to replace the start value;
 * otherwise the start value is the current time with seconds and milliseconds zeroed. The OK
 * button dismisses the dialog, then hands getResult and the separate fields to the listener.
 */
package com.bribetor.components.timepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间选择框: 年、日(某年的第几天, 显示为"MM月dd日")、时、分四个滚轮,
 * 上方显示当前选中的值, 点"确定"后把结果交给 OnDateTimeSetListener。
 * mode 决定显示哪些滚轮和返回的格式:
 * 1 日期 yyyy-MM-dd; 2 到小时 yyyy-MM-dd HH; 3、5 到分钟 yyyy-MM-dd HH:mm; 6 只有时间 HH:mm;
 * 其它值同 5。
 */
public class DateTimePickerDialog extends Dialog {

	/** 选择结果的回调 */
	public interface OnDateTimeSetListener {
		/**
		 * @param datetime 按 mode 格式化的结果
		 * @param month 1-12
		 */
		public void onDateSet(String datetime, int year, int month, int day, int hour, int minute);
	}

	/**
	 * Bounds both the year wheel and the clamp in refresh, so a default value outside 1970..2100
	 * is pulled to the nearest end rather than rejected.
	 */
	private static final int MIN_YEAR = 1970;
	private static final int MAX_YEAR = 2100;

	private int mMode;
	private OnDateTimeSetListener mListener;
	/**
	 * The single source of truth: wheels only write into it and refresh only reads from it.
	 * Seconds and milliseconds are kept at 0, so the formatted result never carries leftovers.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Starts at 0, which no clamped year can equal, so the first refresh always fills the day
	 * wheel.
	 */
	private int mDayYear;// 日滚轮当前列出的是哪一年

	private TextView mDisplay;
	private NumberPicker mYearPicker;
	private NumberPicker mDayPicker;
	private NumberPicker mHourPicker;
	private NumberPicker mMinutePicker;

	public DateTimePickerDialog(Context context, int mode, OnDateTimeSetListener listener) {
		super(context, R.style.CustomDatePickerDialog);
		mMode = mode;
		mListener = listener;
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);

		View view = LayoutInflater.from(context).inflate(R.layout.app_collborate_timepicker, null);
		mDisplay = (TextView) view.findViewById(R.id.display);
		mYearPicker = (NumberPicker) view.findViewById(R.id.year);
		mDayPicker = (NumberPicker) view.findViewById(R.id.day);
		mHourPicker = (NumberPicker) view.findViewById(R.id.hour);
		mMinutePicker = (NumberPicker) view.findViewById(R.id.mins);
		Button okBtn = (Button) view.findViewById(R.id.btn_datetime_ok);
		Button cancelBtn = (Button) view.findViewById(R.id.btn_datetime_cancel);
		setContentView(view);

		NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
			public String format(int value) {
				// Locale.US keeps the digits ASCII; for example, 7 shows as "07".
				return String.format(Locale.US, "%02d", value);
			}
		};
		mYearPicker.setMinValue(MIN_YEAR);
		mYearPicker.setMaxValue(MAX_YEAR);
		mYearPicker.setWrapSelectorWheel(false);
		mHourPicker.setMinValue(0);
		mHourPicker.setMaxValue(23);
		mHourPicker.setFormatter(twoDigits);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		mMinutePicker.setFormatter(twoDigits);
		// 不弹出软键盘
		mYearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mDayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// 按 mode 隐藏不需要的滚轮
		boolean hasDate = mMode != 6;
		// Mode 6 hides both date wheels, mode 1 hides hour and minute, and mode 2 hides only
		// minute; any other mode, including 3 and 5, shows all four.
		boolean hasHour = mMode != 1;
		boolean hasMinute = mMode != 1 && mMode != 2;
		mYearPicker.setVisibility(hasDate ? View.VISIBLE : View.GONE);
		mDayPicker.setVisibility(hasDate ? View.VISIBLE : View.GONE);
		mHourPicker.setVisibility(hasHour ? View.VISIBLE : View.GONE);
		mMinutePicker.setVisibility(hasMinute ? View.VISIBLE : View.GONE);

		mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mCalendar.set(Calendar.YEAR, newVal);
				refresh();
			}
		});
		mDayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The day wheel's value is the day of the year, 1 to 365 or 366, not the day of
				// the month.
				mCalendar.set(Calendar.DAY_OF_YEAR, newVal);
				refresh();
			}
		});
		mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mCalendar.set(Calendar.HOUR_OF_DAY, newVal);
				refresh();
			}
		});
		mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mCalendar.set(Calendar.MINUTE, newVal);
				refresh();
			}
		});

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismisses first, then reports. The listener gets the month plus one because
				// Calendar months count from 0, so May arrives as 5. In mode 6 the hidden date
				// fields are still filled from mCalendar.
				dismiss();
				if (mListener != null) {
					mListener.onDateSet(getResult(),
							mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1,
							mCalendar.get(Calendar.DAY_OF_MONTH), mCalendar.get(Calendar.HOUR_OF_DAY),
							mCalendar.get(Calendar.MINUTE));
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// Fills the wheels and the display once, before any default value is set.
		refresh();
	}

	/**
	 * 设置打开时选中的值。可以是 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm、yyyy-MM-dd HH、
	 * yyyy-MM-dd、HH:mm:ss 或 HH:mm; 只有日期时时间不变, 只有时间时日期不变,
	 * 认不出的值(如空串)保持当前时间。
	 */
	public void setDefaultValue(String value) {
		if (value == null) {
			return;
		}
		value = value.trim();
		// Tried longest first. Because parse demands that the whole string be consumed,
		// "2024-05-01 08" only matches the third pattern, and "2024-05-01" matches none of these.
		String[] dateTimePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH" };
		Date date = parse(value, dateTimePatterns);
		if (date != null) {
			mCalendar.setTime(date);
		} else if ((date = parse(value, new String[] { "yyyy-MM-dd" })) != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Only year, month and day are replaced, so the hour and minute picked so far stay.
			mCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		} else if ((date = parse(value, new String[] { "HH:mm:ss", "HH:mm" })) != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Only hour and minute are copied; the date already held in mCalendar is kept.
			mCalendar.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
			mCalendar.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
		}
		// Re-zeroed because the full-pattern branch can bring in seconds, for example from
		// "2024-05-01 08:30:45". Unmatched input, such as an empty string, reaches here with
		// mCalendar unchanged.
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		refresh();
	}

	private static Date parse(String value, String[] patterns) {
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Strict parsing rejects out-of-range fields, so "2024-13-01" yields null instead of
			// rolling into the next year.
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			// This overload reports failure by returning null without throwing, and the index
			// check then rejects trailing text such as "08:30abc".
			Date date = format.parse(value, pos);
			// 必须整串都符合格式
			if (date != null && pos.getIndex() == value.length()) {
				return date;
			}
		}
		return null;
	}

	/** 按 mode 格式化当前选中的值 */
	private String getResult() {
		String pattern;
		switch (mMode) {
		case 1:
			pattern = "yyyy-MM-dd";
			break;
		case 2:
			pattern = "yyyy-MM-dd HH";
			break;
		case 6:
			pattern = "HH:mm";
			break;
		default:
			pattern = "yyyy-MM-dd HH:mm";
			break;
		}
		// A new formatter is made on each call, using the default time zone just as mCalendar
		// does.
		return new SimpleDateFormat(pattern, Locale.US).format(mCalendar.getTime());
	}

	/** 年份超出范围时拉回, 再把各滚轮和上方的显示同步到 mCalendar */
	private void refresh() {
		// Example: a default of 1969-12-31 becomes 1970-12-31, with month and day kept.
		int year = mCalendar.get(Calendar.YEAR);
		if (year < MIN_YEAR) {
			mCalendar.set(Calendar.YEAR, MIN_YEAR);
		} else if (year > MAX_YEAR) {
			mCalendar.set(Calendar.YEAR, MAX_YEAR);
		}
		year = mCalendar.get(Calendar.YEAR);

		// 日滚轮列出这一年的每一天, 换了年份才重建
		if (year != mDayYear) {
			Calendar day = Calendar.getInstance();
			day.clear();
			day.set(year, Calendar.JANUARY, 1);
			// Gives 366 for a leap year such as 2024, otherwise 365; day.clear() first makes the
			// count depend only on the year.
			int days = day.getActualMaximum(Calendar.DAY_OF_YEAR);
			String[] names = new String[days];
			SimpleDateFormat dayFormat = new SimpleDateFormat("MM月dd日", Locale.CHINA);
			for (int i = 0; i < days; i++) {
				names[i] = dayFormat.format(day.getTime());
				day.add(Calendar.DAY_OF_YEAR, 1);
			}
			// The old names are dropped before the range changes, so an array sized for the
			// previous year never has to fit the new range. The new names are set last, once min
			// and max match their length.
			mDayPicker.setDisplayedValues(null);
			mDayPicker.setMinValue(1);
			mDayPicker.setMaxValue(days);
			mDayPicker.setDisplayedValues(names);
			mDayYear = year;
		}

		// setValue called from code does not fire the change listeners, so this does not loop back
		// into refresh.
		mYearPicker.setValue(year);
		mDayPicker.setValue(mCalendar.get(Calendar.DAY_OF_YEAR));
		mHourPicker.setValue(mCalendar.get(Calendar.HOUR_OF_DAY));
		mMinutePicker.setValue(mCalendar.get(Calendar.MINUTE));
		mDisplay.setText(getResult());
	}
}
