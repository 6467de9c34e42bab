/*
 * Shows a form for creating or editing one calendar entry and submits it. onCreate reads the entry
 * from the launching Intent. initLayout finds the views and wires the pickers and spinners.
 * initDefaultValue fills the form, and initAgentUser shows a drawer listing delegated users.
 * Spinner listeners copy each selection into fields (isImport, remindType, remindTime,
 * categoryid), and save reads those fields later. save validates the title, time order and date
 * range, then runs saveRemoteTask, which posts the entry through CalendarClient off the UI thread
 * and, on success, returns a result Intent and finishes.
 */
package com.bribetor.androidnma.activitypl.calendar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.CalendarClient;
import com.bribetor.androidnma.db.CalendarDBHelper;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.crouton.Style;
import com.bribetor.components.timepicker.DateTimePickerDialog;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CalendarEditActivity extends BaseActivity {
	private EditText mTitleEt, mRemindTypeEt, mContentEt, mImportEt, mRemindTimeEt, mCategoryEt;
	private Spinner mSelRemindType, mSelImport, mSelRemindTime, mCateSchSpinner;
	private Button saveBtn;
	/**
	 * Position chosen in the two-item importance spinner (0 or 1), sent unchanged to the server
	 * and the local database.
	 */
	private int isImport;
	/**
	 * startTime and endTime first hold the Intent values or the picker's "yyyy-MM-dd HH:mm" text;
	 * save overwrites them with whatever the date fields show, which may carry a trailing ":00".
	 */
	private String startTime, endTime, titleContent, content, date, remindType;
	private String categoryid,categoryname;
	private int remindTime;
	private EditText startDateBtn;
	private EditText endDateBtn;
	private ImageView startDateIv;
	private ImageView endDateIv;
	/**
	 * Shared by the pickers' default value and by save's parsing; save switches it to non-lenient,
	 * so a field such as minute 61 throws instead of rolling over.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private CalendarClient client;
	private final List<Map<String, String>> catList = new ArrayList<Map<String, String>>();
	private CalendarDBHelper dbHelper;
	private TextView categoryTextView; // 种类
	private RelativeLayout categoryRL;
	private ImageButton categoryBtn;
	/**
	 * onCreate replaces this with the "calendarId" extra, which Intent returns as null when
	 * absent; null is what the code treats as a new entry (initDefaultValue, the unread-count bump
	 * after saving).
	 */
	private String calendarId = "";// 日程ID
	private String agentUsers = "";// 委托人的ID
	private int id;
	private int count = 0;

	private SlidingDrawer drawer;

	private final int START_DATE_DIALOG = 0;
	private final int END_DATE_DIALOG = 1;
	private final int START_TIME_DIALOG = 2;
	private static final int END_TIME_DIALOG = 3;

	private Calendar sc = Calendar.getInstance();
	private Calendar ec = Calendar.getInstance();

	/**
	 * Parallel arrays: the category spinner's position i selects categoryId[i] and
	 * categoryName[i].
	 */
	private String[] categoryId, categoryName, categoryUserId;
	/**
	 * bIfEdit is passed back in the result Intent as "edit"; bIfFromHome, together with a null
	 * calendarId, triggers the unread-count increment after a remote save.
	 */
	private boolean bIfEdit = false;
	private boolean bIfFromHome = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
		setContentView(R.layout.app_calendar_edit);

		activity = this; // 当前Activity信息

		// Every field the form shows comes from these extras; a missing int extra defaults to 0,
		// which selects the first remind-time entry and "ordinary" importance.
		Intent intent = this.getIntent();
		date = intent.getStringExtra("date");
		bIfFromHome = intent.getBooleanExtra("bIfFromHome", false);
		bIfEdit = intent.getBooleanExtra("bIfEdit", false);
		calendarId = intent.getStringExtra("calendarId");
		remindType = intent.getStringExtra("remindStatus");
		remindTime = intent.getIntExtra("remindTime", 0);
		isImport = intent.getIntExtra("isImport", 0);
		titleContent = intent.getStringExtra("content");
		startTime = intent.getStringExtra("startTime");
		endTime = intent.getStringExtra("endTime");
		agentUsers = intent.getStringExtra("MANDATORY_ID");// 获取委托人的ID
		// Drops the last character of the delegate ID string before it is shown or sent; an empty
		// or null value skips this and leaves the delegate drawer hidden.
		if (!TextUtils.isEmpty(agentUsers)) {
			agentUsers = agentUsers.substring(0, agentUsers.length() - 1);
		}

		client = new CalendarClient();
		dbHelper = new CalendarDBHelper(this);

		// initLayout must run first because the other two use the views it looks up; an exception
		// is only printed and skips the remaining steps, leaving a partly filled form.
		try {
			this.initLayout();
			this.initDefaultValue();
			this.initAgentUser();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a progress dialog that saveRemoteTask may still be showing, so it does not
		// outlive the activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void initLayout() {
		// 获取top基础按钮布局参数并绑定事件
		this.commonTopTitleTV = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		commonTopTitleTV.setText(getResources().getString(
				R.string.top_title_calendar_edit));

		commonTopBackBtn = (Button) findViewById(R.id.common_top_panel_left_btn);
		commonTopBackBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				leave();
			}
		});

		// Hidden by default; initAgentUser turns it into the drawer toggle only when delegate IDs
		// were passed in.
		commonTopOptBtn = (Button) findViewById(R.id.common_top_panel_right_btn);
		commonTopOptBtn.setVisibility(View.GONE);

		categoryTextView = (TextView) findViewById(R.id.text_category);
		categoryRL = (RelativeLayout) findViewById(R.id.category_rl);
		mTitleEt = (EditText) findViewById(R.id.et_title);
		mContentEt = (EditText) findViewById(R.id.et_content);
		mRemindTypeEt = (EditText) findViewById(R.id.et_remindType);
		mRemindTimeEt = (EditText) findViewById(R.id.et_remindTime);
		mImportEt = (EditText) findViewById(R.id.et_import);
		mCategoryEt=(EditText) findViewById(R.id.et_category);
		// These fields only mirror spinner selections; the listeners write their text, and tapping
		// them opens the matching spinner through the View handlers further down.
		AndroidHelper.setEditTextReadOnly(mRemindTypeEt);
		AndroidHelper.setEditTextReadOnly(mRemindTimeEt);
		AndroidHelper.setEditTextReadOnly(mImportEt);

		mSelRemindTime = (Spinner) findViewById(R.id.sel_remind_time);
		mSelRemindType = (Spinner) findViewById(R.id.sel_remind_type);
		mSelImport = (Spinner) findViewById(R.id.sel_import);
		
		// The category spinner is assigned just below, before any click can arrive, so the
		// listener finds it set.
		mCategoryEt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCateSchSpinner.performClick();
			}
		});
		mCateSchSpinner = (Spinner) findViewById(R.id.category_spinner);
		categoryBtn=(ImageButton) findViewById(R.id.et_category_btn);
		categoryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCateSchSpinner.performClick();
			}
		});
		startDateBtn = (EditText) findViewById(R.id.btn_start_date);
		startDateIv = (ImageView) findViewById(R.id.calendar_date_start_btn);
		startDateIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startDateBtn.performClick();
			}
		});
		// Tapping the start field opens a picker; its callback stores the picked "yyyy-MM-dd
		// HH:mm" in startTime and shows it with ":00" added, so the field reads "yyyy-MM-dd
		// HH:mm:00".
		startDateBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DateTimePickerDialog picker = new DateTimePickerDialog(CalendarEditActivity.this, 5, new DateTimePickerDialog.OnDateTimeSetListener() {

							public void onDateSet(String datetime, int year, int month, int day, int hour, int minute) {
								startTime = datetime;
								startDateBtn.setText(startTime+":00");

							}
						});
				// The picker starts at the current time when no start is stored; otherwise at the
				// stored start plus ":00".
				picker.setDefaultValue(StringHelper.isBlank(startTime) ? df.format(new Date()): startTime+":00");
				picker.show();

			}
		});

		endDateBtn = (EditText) findViewById(R.id.btn_end_date);
		endDateIv = (ImageView) findViewById(R.id.calendar_date_end_btn);
		endDateIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				endDateBtn.performClick();
			}
		});
		endDateBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DateTimePickerDialog picker = new DateTimePickerDialog(CalendarEditActivity.this, 5, new DateTimePickerDialog.OnDateTimeSetListener() {

							public void onDateSet(String datetime, int year, int month, int day, int hour, int minute) {
								 endTime = datetime;
								 endDateBtn.setText(endTime+":00");

							}
						});
				picker.setDefaultValue(StringHelper.isBlank(endTime)? df.format(new Date()): endTime+":00");
				picker.show();
			}
		});
		saveBtn = (Button) findViewById(R.id.btn_save);
		// Each spinner position of the text arrays doubles as the index into the matching value
		// array (see getRemindType/getRemindTime), so the two arrays line up by position.
		ArrayAdapter<String> adapterTime = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.remind_time_text)) {
		};
		ArrayAdapter<String> adapterType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.remind_type_text)) {
		};
		// Position 0 or 1 here becomes isImport through importSelectedListener.
		ArrayAdapter<String> adapterImport = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { "一般", "重要" }) {
		};
		mSelRemindTime.setAdapter(adapterTime);
		mSelRemindType.setAdapter(adapterType);
		mSelImport.setAdapter(adapterImport);
		adapterTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterImport.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinners report their initial selection after layout, so these listeners also fill the
		// read-only fields and remind values before any user tap.
		mSelRemindTime.setOnItemSelectedListener(timeSelectedListener);
		mSelRemindType.setOnItemSelectedListener(typeSelectedListener);
		mSelImport.setOnItemSelectedListener(importSelectedListener);

		saveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				save();
			}
		});
	}

	/**
	 * Builds the category spinner from the cache. With delegate IDs it looks up the delegate's
	 * category map; otherwise it uses Cache.calList. With no categories it hides the category row.
	 */
	private void setType(boolean bIfEdit) {
		if (agentUsers != null) {// 有委托人的ID
			// Trims one more character from the already trimmed delegate ID and uses the result as
			// the cache key.
			String au = agentUsers.substring(0, agentUsers.length() - 1);
			String s1 = "";
			String[] s;
			// Every matching map rebuilds the arrays, so when several maps hold the key the last
			// one wins.
			for (Map<String, Map<String, String>> map : Cache.calAgentList) {
				if (map.get(au) != null) {
					Map<String, String> m = map.get(au);

					categoryId = new String[m.size()];
					categoryName = new String[m.size()];
					// Keys have the form "id#index" and map to a display name. For example, key
					// "c7#0" with value "Work" yields categoryId[0]="c7" and
					// categoryName[0]="Work". Each index must lie in [0, map size), and the id
					// must not contain "%" or "#", since the keys are joined on "%" and split on
					// "#".
					for (Entry<String, String> c : m.entrySet()) {
						s1 += c.getKey() + "%";
					}
					s1 = s1.substring(0, s1.length() - 1);
					s = s1.split("%");
					for (String ss : s) {
						String[] sss = ss.split("#");
						categoryId[Integer.parseInt(sss[1])] = sss[0];
						categoryName[Integer.parseInt(sss[1])] = m.get(sss[0]+ "#" + sss[1]);
					}
				}
				
			}
			ArrayAdapter<String> adapterTime = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryName) {
			};
			adapterTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCateSchSpinner.setAdapter(adapterTime);

			mCateSchSpinner
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							categoryid = categoryId[position];
							categoryname = categoryName[position];
							mCategoryEt.setText(categoryName[position]);
						}

						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
		} else {
			if (Cache.calList != null && Cache.calList.size() > 0) {

				categoryId = new String[Cache.calList.size()];
				categoryName = new String[Cache.calList.size()];
				// One category per cached map; if a map holds several keys, the last key iterated
				// fills slot i.
				for (int i = 0; i < Cache.calList.size(); i++) {
					Map<String, String> map = Cache.calList.get(i);
					Iterator<String> iter = map.keySet().iterator();

					while (iter.hasNext()) {
						String k = iter.next();
						categoryId[i] = k;
						categoryName[i] = map.get(k);
						if (bIfEdit && k.equals(categoryid)) {
						}
					}
				}
				ArrayAdapter<String> adapterTime = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item,
						categoryName) {
				};
				adapterTime
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mCateSchSpinner.setAdapter(adapterTime);

				mCateSchSpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								categoryid = categoryId[position];
								categoryname = categoryName[position];
								mCategoryEt.setText(categoryName[position]);
							}

							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
			} else {
				// No cached categories: the label and selector are hidden, and categoryid stays as
				// it was.
				categoryTextView.setVisibility(View.GONE);
				categoryRL.setVisibility(View.GONE);
			}
		}
	}

	// 显示委托人、日程种类到spinner上面，参数true代表编辑日程
	private int setAgentType(boolean bIfEdit) {
		int pos = 0;
		Map<String, Map<String, String>> map = (Map) Cache.calAgentList;

		// All three arrays are sized by the number of cache entries, not by the number of
		// categories they hold.
		if (Cache.calAgentList != null && Cache.calAgentList.size() > 0) {
			// 用户下的所有日程种类的对应数组
			categoryUserId = new String[Cache.calAgentList.size()];// 用户ID保存数组

			// 某一个用户下的所有日程种类的ID和名字的对应数组
			categoryId = new String[Cache.calAgentList.size()];
			categoryName = new String[Cache.calAgentList.size()];
			int num = 0;

			for (Entry<String, Map<String, String>> entry : map.entrySet()) {
				List<Map<String, String>> ll = (List) entry.getValue();
				Set<String> setUserCategory = map.keySet();
				Iterator<String> iterator = setUserCategory.iterator();
				while (iterator.hasNext()) {
					String userKey = iterator.next();
					categoryUserId[num] = userKey;
				}
				if (ll != null && ll.size() > 0) {
					for (int i = 0; i < ll.size(); i++) {
						List<Map<String, String>> lll = ll;
						Set set = ((Map) lll).keySet();
						Iterator iter = set.iterator();
						while (iter.hasNext()) {
							String k = (String) iter.next();
							categoryId[i] = k;
							categoryName[i] = lll.get(i).get(k);
							if (bIfEdit && k.equals(categoryid)) {
								pos = i;
							}
						}
					}
					// num advances by each entry's category count.
					num += ll.size();
				}
			}

			ArrayAdapter<String> adapterTime = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, categoryName) {
			};
			adapterTime
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCateSchSpinner.setAdapter(adapterTime);

			mCateSchSpinner
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							categoryid = categoryId[position];
							categoryname = categoryName[position];
							mCategoryEt.setText(categoryName[position]);
						}

						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
		} else {
			categoryTextView.setVisibility(View.GONE);
			categoryRL.setVisibility(View.GONE);
		}
		return pos;
	}

	/**
	 * With a calendarId, fills the form from the Intent values; otherwise prefills both times with
	 * the rounded current time and takes the first remind type and remind time values.
	 */
	private void initDefaultValue() {
		sc = Calendar.getInstance();
		ec = Calendar.getInstance();

		if (calendarId != null) {
			try {
				mTitleEt.setText(titleContent);
				mContentEt.setText(content);
				mSelRemindType.setSelection(getDefaultType(remindType));
				mSelRemindTime.setSelection(getDefaultTime(String
						.valueOf(remindTime)));
				mSelImport.setSelection(isImport);
				// Both calendars take the start time; typeSelectedListener later moves ec to the
				// end time when the remind type is blank.
				sc.setTime(TimeHelper.convertToTime2(startTime));
				ec.setTime(TimeHelper.convertToTime2(startTime));
				startDateBtn.setText(startTime);

				// An end at midnight becomes 23:55 of the same day: "yyyy-MM-dd 00:00:00" keeps
				// its first 11 characters "yyyy-MM-dd " and gains "23:55:00". A null endTime
				// throws here and is only printed.
				if (endTime.endsWith("00:00:00")) {
					// 取当前结束时间日期 + "23:55:00"
					endTime = endTime.substring(0, 11) + "23:55:00";
				}
				endDateBtn.setText(endTime);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// New entry: start and end both show the current time rounded up to a five-minute
			// mark.
			String t = TimeHelper.getCurrentTime();
			t = changeTime(t);
			if (date == null || date.equals("")) {
				date = TimeHelper.getCurrentDate();
			}
			TimeHelper.getCurrentTime();

			startDateBtn.setText(t);
			endDateBtn.setText(t);
			remindType = getRemindType(0);
			remindTime = getRemindTime(0);
		}
	}

	/**
	 * Reads the two characters at positions 14–15 and rounds them up to the next multiple of five,
	 * then appends ":00" after the first 14 characters. For example, "…:07…" becomes prefix +
	 * "10:00". Exactly 0 stays "00:00", and 51–59 all become "55:00", so nothing carries into the
	 * hour. The input must be at least 16 characters long.
	 */
	private String changeTime(String time) {
		String second = time.substring(14, 16);
		String s = time.substring(0, 14);
		if (second.startsWith("0")) {
			second = second.substring(1, second.length());
		}
		int sec = Integer.parseInt(second);
		if (sec == 0) {
			s += "00:00";
		} else if (sec > 0 && sec < 6) {
			s += "05:00";
		} else if (sec > 5 && sec < 11) {
			s += "10:00";
		} else if (sec > 10 && sec < 16) {
			s += "15:00";
		} else if (sec > 15 && sec < 21) {
			s += "20:00";
		} else if (sec > 20 && sec < 26) {
			s += "25:00";
		} else if (sec > 25 && sec < 31) {
			s += "30:00";
		} else if (sec > 30 && sec < 36) {
			s += "35:00";
		} else if (sec > 35 && sec < 41) {
			s += "40:00";
		} else if (sec > 40 && sec < 46) {
			s += "45:00";
		} else if (sec > 45 && sec < 51) {
			s += "50:00";
		} else {
			s += "55:00";
		}
		return s;
	}

	private AdapterView.OnItemSelectedListener importSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			isImport = position;
			mImportEt.setText((String) parent.getItemAtPosition(position));
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Converts the position into the numeric remind time and mirrors the label into the read-only
	 * field.
	 */
	private AdapterView.OnItemSelectedListener timeSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			remindTime = getRemindTime(position);
			mRemindTimeEt.setText((String) parent.getItemAtPosition(position));
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			remindType = getRemindType(position);
			mRemindTypeEt.setText((String) parent.getItemAtPosition(position));
			// A remind type with a blank value, while editing, moves ec to the end time.
			if (StringHelper.isBlank(remindType) && calendarId != null) {
				ec.setTime(TimeHelper.convertToTime2(endTime));
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * These three take a View so they can serve as onClick handlers named in a layout; each
	 * forwards the tap to its spinner.
	 */
	public void remindType(View v) {
		mSelRemindType.performClick();
	}

	public void remindTime(View v) {
		mSelRemindTime.performClick();
	}

	public void important(View v) {
		mSelImport.performClick();
	}

	private String getRemindType(int index) {
		String[] value = getResources().getStringArray(R.array.remind_type_value);

		// A position past the value array gives "" instead of throwing.
		return index > value.length - 1 ? "" : value[index];
	}

	private int getRemindTime(int index) {
		String[] value = getResources().getStringArray(R.array.remind_time_value);

		// Parses the value at the position; past the array it gives 0.
		return index > value.length - 1 ? 0 : Integer.parseInt(value[index]);
	}

	/**
	 * Reverse lookup of a stored remind type to its spinner position; an unknown or null value
	 * falls back to position 0.
	 */
	private int getDefaultType(String defV) {
		String[] value = getResources().getStringArray(R.array.remind_type_value);
		for (int i = 0; i < value.length; i++) {
			if (value[i].equals(defV))
				return i;
		}
		return 0;
	}

	/**
	 * remindTime arrives as an int converted with String.valueOf, so only value strings in that
	 * exact form (e.g. "15", not "015") match; otherwise it falls back to 0.
	 */
	private int getDefaultTime(String defV) {
		String[] value = getResources().getStringArray(R.array.remind_time_value);
		for (int i = 0; i < value.length; i++) {
			if (value[i].equals(defV)) {
				return i;
			}
		}
		return 0;
	}

	private void save() {
		try {
			// Moves focus off the text fields before their text is read.
			saveBtn.requestFocus();
			titleContent = mTitleEt.getText().toString();
			content = mContentEt.getText().toString();
			startTime = startDateBtn.getText().toString();
			df.setLenient(false);
			// A start or end text that does not match "yyyy-MM-dd HH:mm" throws a ParseException,
			// caught below and shown as a toast; text after the minutes, such as ":00", is ignored
			// by parse.
			Date startTimeDate=df.parse(startTime);
			startTimeDate.getHours();
			startTimeDate.getMinutes();
			endTime = endDateBtn.getText().toString();
			df.setLenient(false);
			Date endTimeDate=df.parse(endTime);
			endTimeDate.getHours();
			endTimeDate.getMinutes();

			// The checks run in order and stop at the first failure: blank title, then "<" or ">"
			// in the title, then start not before end, then the date range. Only input that passes
			// all of them reaches the remote save.
			if (StringHelper.isBlank(titleContent)) {
				mContentEt.requestFocus();
				mTitleEt.requestFocus();
				showCrouton(createCrouton(activity, "日程内容不能为空！",
						Style.ALERT, R.id.calendar_title_fl), 1000);
			} else if (titleContent.indexOf("<") != -1
					|| titleContent.indexOf(">") != -1) {
				mContentEt.requestFocus();
				mTitleEt.requestFocus();
				showCrouton(createCrouton(activity, "请不要输入非法字符！",
						Style.ALERT, R.id.calendar_title_fl), 1000);
			} else {
				if (StringHelper.isBlank(content)
						&& (titleContent.indexOf("<") != -1 || titleContent
								.indexOf(">") != -1)) {
					mTitleEt.requestFocus();
					mContentEt.requestFocus();
					mContentEt.setError("请不要输入非法字符！");
				} else {// 填写检查
					// compareToDate >= 0 means the start is at or after the end; equal times are
					// rejected too.
					if (!StringHelper.isBlank(startTime)
							&& !StringHelper.isBlank(endTime)
						&& !StringHelper.isBlank(endTime)
						&& TimeHelper.compareToDate(startTime, endTime, "yyyy-MM-dd HH:mm") >= 0) {
						endDateBtn.requestFocus();
						showCrouton(createCrouton(activity, "结束时间不能早于或等于开始时间！",
								Style.ALERT, R.id.calendar_end_text_fl), 1000);
					} else {// 依据日期范围判断
						// Compares only the first 10 characters ("yyyy-MM-dd") of start and end
						// against the fixed bounds in the code.
						if (TimeHelper.compareToDate(startTime.substring(0, 10),
								"2001-01-01", "yyyy-MM-dd") >= 0
								&& TimeHelper.compareToDate(
										endTime.substring(0, 10), "2035-12-31",
										"yyyy-MM-dd") <= 0) {
							// 键盘挤占地方
							this.getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							// The "" argument is ignored by doInBackground, which reads the
							// activity's fields.
							new saveRemoteTask().execute("");
						} else {
							endDateBtn.requestFocus();
							showCrouton(createCrouton(activity, "日期范围须介于2000至2035年！",
									Style.ALERT, R.id.calendar_end_text_fl), 1000);
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
		}
	}

	/**
	 * Writes the form through CalendarDBHelper: edits row id unless id is -1, which inserts. Null
	 * or empty categoryid and calendarId are stored as "".
	 */
	private void saveLocal() {
		try {
			if (id != -1) {
				dbHelper.edit(
						id,
						titleContent,
						TextUtils.isEmpty(categoryid) ? "" : categoryid,
						"",
						content,
						startTime,
						endTime,
						isImport,
						remindType,
						remindTime,
						TextUtils.isEmpty(calendarId) ? ""
								: calendarId);
			} else {
				dbHelper.insert(titleContent, TextUtils.isEmpty(categoryid) ? ""
						: categoryid, "", content, startTime,
						endTime, isImport, remindType, remindTime,
						TextUtils.isEmpty(calendarId) ? ""
								: calendarId);
			}
			// 标记日历数据有变化，便于主页Activity及时更新该项角标
			CalendarHelper.DATA_CHANGED = true;
			showToast(activity, "保存日程成功!", Constants.TOAST_TYPE.INFO, 0);

			// 标记日历数据有变化，便于主页Activity及时更新该项角标
			if (id == -1) {
				// Only an inserted entry increments the unread count under "2700"; an edit leaves
				// it alone.
				refreshUnread("2700", 1);
			}
			// 更改通知列表
			Intent startNotifyService = new Intent("com.bribetor.nma.action.NOTIFY_REFRESH");
			// Broadcasts so the notification list refreshes against the changed data.
			sendBroadcast(startNotifyService);

			intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
		}
	}

	/**
	 * Routes back presses through leave, so unsaved title or content gets the same prompt as the
	 * top back button.
	 */
	public void onBackPressed() {
		leave();

	}

	/**
	 * Runs the remote save: shows a progress dialog, posts the form through CalendarClient off the
	 * UI thread, and reports the outcome on the UI thread.
	 */
	private class saveRemoteTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = CustomProgressDialog.show(
					CalendarEditActivity.this, "", "正在提交数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Normalises both times to 19 characters: "yyyy-MM-dd HH:mm" gains ":00", and a
				// text already ending in ":00" becomes 22 characters and is cut back to its
				// original 19.
				resInfo = client.save(calendarId, titleContent,
						(startTime + ":00").substring(0, 19), (endTime + ":00")
								.substring(0, 19), isImport, remindType,
						remindTime, agentUsers);

				// A success code of 0 is the only success; otherwise msg holds the server message,
				// a fixed failure text when there is no response, or the exception message.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo != null ? resInfo.getMsg() : "日程保存失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// resInfo is the inherited field set in doInBackground; an empty server
					// message is replaced with a default success text.
					msg = resInfo.getMsg();
					if ("".equals(msg)) {
						msg = "日程保存成功";
					}
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					// The result carries the saved values back to the caller; remindTime and
					// isImport travel as strings.
					intent = new Intent(CalendarEditActivity.this,CalendarViewActivity.class);
					intent.putExtra("calendarId", calendarId);
					intent.putExtra("remindType", remindType);
					intent.putExtra("remindTime", String.valueOf(remindTime));
					intent.putExtra("isImport", String.valueOf(isImport));
					intent.putExtra("content", titleContent);
					intent.putExtra("startTime", startTime);
					intent.putExtra("endTime", endTime);
					intent.putExtra("edit", bIfEdit);
					setResult(RESULT_OK, intent);
					// 标记日历数据有变化，便于主页Activity及时更新该项角标
					CalendarHelper.DATA_CHANGED = true;
					// 从主页点加号到详情页才进行角标记1操作
					if (bIfFromHome && calendarId == null) {
						refreshUnread("2700", 1);
					}
					// 更改通知列表
					Intent startNotifyService = new Intent(
							"com.bribetor.nma.action.NOTIFY_REFRESH");
					sendBroadcast(startNotifyService);
					finish();
				} else {
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, e.getMessage(), Constants.TOAST_TYPE.ALERT, 0);
			} finally {
				// Runs on success, failure and exception alike, so the progress dialog never stays
				// up.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * With text in the title or content, builds a confirmation dialog whose left button discards
	 * the input and finishes and whose right button only closes the dialog. With both fields blank
	 * it finishes at once.
	 */
	private void leave() {
		if (!StringHelper.isBlank(mTitleEt.getText().toString())
				|| !StringHelper.isBlank(mContentEt.getText().toString())) {// 有未保存数据
			final AlertDialog dialog = new AlertDialog(this);
			dialog.setTitle("提示")
					.setIcon(R.drawable.common_tips)
					.setMsg("离开后您填写的数据将会丢弃，您确定要离开吗?")
					.setLeftBtnText("确定")
					.setRightBtnText("取消")
					.setLeftBtnListener(
							new View.OnClickListener() {
								public void onClick(View view) {
									dialog.dismiss();
									finish();
								}
							})
					.setRightBtnListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		} else {
			finish();
		}

	}

	/**
	 * Runs only when delegate IDs were passed. It makes the top-right button toggle a sliding
	 * drawer that lists the names from the "MANDATORY_NAME" extra, split on commas.
	 */
	private void initAgentUser() {
		if (StringHelper.isNotBlank(agentUsers)) {
			try {
				drawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
				commonTopOptBtn.setBackgroundResource(R.drawable.calendar_agent_icon);
				commonTopOptBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (drawer.isOpened()) {
							drawer.close();
						} else {
							drawer.open();
						}
					}
				});
				drawer.setVisibility(View.VISIBLE);
				commonTopOptBtn.setVisibility(View.VISIBLE);
				String displayNames = getIntent().getStringExtra("MANDATORY_NAME");
				// A missing "MANDATORY_NAME" extra throws here; the catch prints it, leaving the
				// drawer visible with no list.
				String[] names = displayNames.split(",");
				listView = (ListView) findViewById(R.id.content);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						R.layout.online_user_list_item,
						R.id.online_user_list_item_textview,
						Arrays.asList(names));
				TextView tv = new TextView(this);
				tv.setText("已选委托人列表");
				tv.setTextColor(android.graphics.Color.BLUE);
				tv.setTextSize(18);
				tv.setGravity(Gravity.CENTER);
				// The header is added before setAdapter, the order older ListView versions
				// require.
				listView.addHeaderView(tv);
				listView.setAdapter(adapter);
				// 半透明样式
				listView.getBackground().setAlpha(150);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
