/*
 * Shows a settings screen where the user picks which apps go in their menu. initData loads two
 * JSON lists from the "MENU_SETTING" preferences, keyed by Cache.SID: every app, and the user's
 * chosen apps. addView then builds one checkbox row per app that passes its type filters. Ticking
 * or unticking a box edits myList in memory only. The top-bar back button and the back key both
 * call saveMenu, which writes myList back as JSON and finishes with a result code.
 */
package com.bribetor.androidnma.activitypl;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.Cache;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class AppAdjustActivity extends BaseActivity {
	
	private LinearLayout mAppAdjustLL;
	private LayoutInflater mInflater;
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Preference map loaded in initData; saveMenu updates this same map object and passes it to
	 * saveMenuParams.
	 */
	private Map menu;
	private List<Map<String, String>> myList = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> allList = new ArrayList<Map<String,String>>();
	private String allStr;
	/**
	 * Raw JSON of the chosen list; when it is blank, addView leaves every checkbox in its layout's
	 * default state.
	 */
	private String myStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_adjust);
		activity = this;
		// initData must run before init, because addView iterates allList and checks boxes against
		// myList.
		initData();
		init();
	}
	
	private void init() {
		initCommonTopBar("应用设置");
		// Going back always saves, the same as onBackPressed.
		commonTopBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveMenu();
			}
		});
		//不需要中间的按钮
		commonTopOptBtn.setVisibility(View.GONE);
		mAppAdjustLL = (LinearLayout) findViewById(R.id.app_adjust_linerLayout);
		mAppAdjustLL.removeAllViews();
		mInflater = LayoutInflater.from(this);
		addView();
	}
	
	private void addView() {
		String platform = ConfigurationHelper.getPropertyByStr("platform.code");
		for (int i = 0; i < allList.size(); i++) {
			// Every allList entry needs a non-null "type", since each filter below calls equals on
			// it directly; a filtered row is never inflated.
			final String type = allList.get(i).get("type");
			if (type.equals("2000") && Cache.RIGHTS != null && !Cache.RIGHTS.contains("2000")) {
				//手机端短信没权限跳过
				continue;
			}
			if (platform != null && platform.equals("SDYC") && (type.equals("1600") || type.equals("1501") || type.equals("1502") || type.equals("1503"))) {
				//SDYC平台下跳过这几类应用
				continue;
			}
			if (type.equals("2700")) {
				//个人日程去掉
				continue;
			}
			if (type.equals("2000")) {
				//手机短信去掉
				continue;
			}
			if (type.equals("189mail")) {
				//189邮箱不在此处显示
				continue;
			}
			
			final String name = allList.get(i).get("name");
			String unit = allList.get(i).get("unit");
			View view = mInflater.inflate(R.layout.app_adjust_item, null);
			ImageView mImageView = (ImageView) view.findViewById(R.id.app_adjust_img);
			TextView mTextView = (TextView) view.findViewById(R.id.app_adjust_text);
			final CheckBox mCheckBox = (CheckBox) view.findViewById(R.id.app_adjust_cb);     //得到每个单独的应用选择框。
			mTextView.setText(name);      //设置每个应用的名字
			addIcon(mImageView, type);    //设置每个应用前的图标
			// The tag packs type, name and unit joined by semicolons, e.g. "1000;Mail;" when unit
			// is empty. A null unit becomes the text "null" through concatenation.
			mCheckBox.setTag(type + ";" + name + ";" + unit);   //定义选择框的唯一标识。
			mCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {     //是得到被选择控制的单个应用选择框
					String tag = view.getTag().toString();
					// By the time the click listener runs, isChecked already holds the new state,
					// so false means the user just unticked the box.
					if (!mCheckBox.isChecked()) {
						//不选
						int i = 0;
						boolean isExist = false;
						// Stops at the first entry with a matching type, so only one entry is
						// removed per untick.
						for (i = 0; i < myList.size(); i ++) {
							if (myList.get(i).get("type").equals(type)) {
								isExist = true;
								break;
							}
						}
						if (isExist) {
							myList.remove(i);
						}
					} else {
						// The split uses limit -1, so an empty trailing unit still yields three
						// parts, e.g. "1000;Mail;" gives "1000", "Mail" and "". The new entry is
						// appended, so later picks follow the loaded ones in myList.
						Map<String, String> map = new HashMap<String, String>();
						map.put("type", tag.split(";", -1)[0]);
						map.put("name", tag.split(";", -1)[1]);
						map.put("unit", tag.split(";", -1)[2]);
						myList.add(map);
					}
				}
			});
			if (StringHelper.isNotBlank(myStr)) {
				// Matches the type against each stored entry's type field.
				mCheckBox.setChecked(isInMyList(type));
			}
			mAppAdjustLL.addView(view);
		}
	}
	
	private boolean isInMyList(String type) {
		for (Map<String, String> entry : myList) {
			// Calling equals on the row's type means an entry with no "type" simply fails to match
			// instead of throwing.
			if (type.equals(entry.get("type"))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 添加图标
	 * @param btnImg
	 * @param type
	 */
	private void addIcon(ImageView btnImg, String type) {    //设置图标
		// A type with no branch here leaves the image's background unchanged.
		if (type.equals("1000")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_mail);
		} else if (type.equals("1100")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_notice);
		} else if (type.equals("1200")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_document);
		} else if (type.equals("1300")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_meeting);
		} else if (type.equals("1501")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_docin);
		} else if (type.equals("1502")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_docout);
		} else if (type.equals("1503")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_docread);
		} else if (type.equals("1504")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_docexin);
		} else if (type.equals("1600")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_coll);
		} else if (type.equals("1700")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_mission);
		} else if (type.equals("1900")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_report);
		} else if (type.equals("2200")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_attdance);
		} else if (type.equals("1800")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_plan);
		} else if (type.equals("2300")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_vote);
		} else if (type.equals("2400")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_survey);
		} else if (type.equals("2700")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_calendar);
		} else if (type.equals("2000")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_msg);
		} else if (type.equals("ecp")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_ecp);
		} else if (type.equals("experience")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_experience);
		} else if (type.equals("189mail")) {
			btnImg.setBackgroundResource(R.drawable.app_adjust_189mail);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initData() {
		// Keys carry Cache.SID as a suffix, so each SID keeps its own pair of lists.
		menu = SharedPreferenceHelper.getParams(activity, "MENU_SETTING");
		try {
			// A missing key makes toString throw, which lands in the catch below: a toast is shown
			// and the activity finishes.
			allStr = (menu.get("all_menu_" + Cache.SID)).toString();
			myStr = (menu.get("my_menu_" + Cache.SID)).toString();
			allList = mapper.readValue((String) menu.get("all_menu_" + Cache.SID), new TypeReference<List<Map<String, String>>>(){});
			myList  = mapper.readValue((String) menu.get("my_menu_" + Cache.SID), new TypeReference<List<Map<String, String>>>(){});
		} catch (Exception e) {
			e.printStackTrace();
			showToast(activity, "读取应用配置出错!", Constants.TOAST_TYPE.ALERT, Toast.LENGTH_LONG);
			finish();
		}
	}
	
	/**
	 * 保存菜单
	 */
	public void saveMenu() {
		try {
			clearMenuParams();
			// Only the sid_ and my_menu_ entries are set; the other entries of the map loaded in
			// initData are passed on as they are.
			menu.put("sid_" + Cache.SID, Cache.SID);
			menu.put("my_menu_" + Cache.SID, mapper.writeValueAsString(myList));
			saveMenuParams(menu);
			activity.setResult(Activity.RESULT_OK);
		} catch (Exception e) {
			// Failure reports result code 1 instead of RESULT_OK, and finish below still runs in
			// both cases.
			activity.setResult(1);
			Log.e("nma_log", "保存横向导航菜单配置出错：" + e.getMessage());
		}
		activity.finish();
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so closing the screen goes through the finish inside saveMenu.
		saveMenu();
	}
	
}
