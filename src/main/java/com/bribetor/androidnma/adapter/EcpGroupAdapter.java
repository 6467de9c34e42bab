/*
 * Shows meeting groups as rows reading "name (user count)", each with a checkbox, and collects the
 * name and phone pairs of every checked group's users. Each list element is a map holding
 * CONFERENCE_GROUP_NAME, GROUP_USER_COUNT and GROUP_USER_LIST. Checking a row appends one
 * USER_NAME/USER_PHONE map per user of that group to namePhoneList, and unchecking removes the
 * matching maps. checkedState records each row's state so that re-created rows show it.
 * getCheckUser returns a copy of the collected pairs.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class EcpGroupAdapter extends BaseAdapter {
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private LayoutInflater layoutInflater;
	private List<Map<String, String>> namePhoneList = new ArrayList<Map<String, String>>(); // 会议组人员姓名和电话列表

	/**
	 * Uses the caller's list directly in place of the empty default, so changes the caller makes
	 * to it show up here.
	 */
	public EcpGroupAdapter(Context context, List ls) {
		list = ls;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int location) {
		return list.get(location);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public View getView(int location, View view, ViewGroup arg2) {
		view = layoutInflater.inflate(R.layout.app_calendar_agent_listitem,
				null);
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		CheckBox cbState = (CheckBox) view.findViewById(R.id.cb_state);
		// The row index is stored on the checkbox because one shared listener serves every row and
		// reads the index back from the tag.
		cbState.setTag(location);

		Map data = (Map) list.get(location);
		// Each newly inflated row takes its check state from checkedState, and namePhoneList keeps
		// the users of every checked group across binds.
		cbState.setChecked(location < checkedState.size() && checkedState.get(location));
		tvName.setText((String) data.get("CONFERENCE_GROUP_NAME") + "("
				+ data.get("GROUP_USER_COUNT") + ")");

		// The listener is attached after setChecked. Restoring the saved state on a new row
		// therefore does not add the group's users a second time.
		cbState.setOnCheckedChangeListener(onCheckedChangeListener);
		return view;
	}

	// 存放选中条目
	private List<Boolean> checkedState = new ArrayList<Boolean>();

	/**
	 * 返回已勾选会议组的人员姓名和电话列表
	 */
	public List getCheckUser() {
		// Returns a new list holding the same map objects, so callers can add to it or clear it
		// without changing namePhoneList.
		List<Map<String, String>> selList = new ArrayList<Map<String, String>>();
		try {
			selList.addAll(namePhoneList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selList;
	}

	// 监听CheckBox，勾选时加入该组人员，取消勾选时移除该组人员
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isCheck) {
			int location = (Integer) btn.getTag();
			// Pads checkedState with false up to the index because rows can be checked in any
			// order. Checking row 3 first grows the list from size 0 to 4.
			while (checkedState.size() <= location) {
				checkedState.add(false);
			}
			checkedState.set(location, isCheck);
			if (isCheck) {
				for (int i = 0; i < list.size(); i++) {
					if (i == location) {
						// GROUP_USER_LIST must be present. When its string form is not empty, it
						// must already be a List of maps, because the cast below is unchecked.
						Object object = list.get(location).get("GROUP_USER_LIST");
						List<Map<String, String>> res = new ArrayList<Map<String, String>>();
						if (!TextUtils.isEmpty(object
								.toString())) {
							res = (List<Map<String, String>>) object;
						}
						// Builds a new map holding only phone and name. If two checked groups
						// share a user, that pair is added twice.
						for (int j = 0; j < res.size(); j++) {
							Map<String,String> map = new HashMap<String, String>();
							map.put("USER_PHONE", res.get(j).get("USER_PHONE"));
							map.put("USER_NAME", res.get(j).get("USER_NAME"));
							namePhoneList.add(map);
						}
					}
				}
			} else if (!isCheck) {
				for (int i = 0; i < list.size(); i++) {
					if (i == location) {
						Object object = list.get(location).get("GROUP_USER_LIST");
						List<Map<String, String>> res = new ArrayList<Map<String, String>>();
						if (!TextUtils.isEmpty(object
								.toString())) {
							res = (List<Map<String, String>>) object;
						}
						for (int j = 0; j < res.size(); j++) {
							Map<String,String> map = new HashMap<String, String>();
							map.put("USER_PHONE", res.get(j).get("USER_PHONE"));
							map.put("USER_NAME", res.get(j).get("USER_NAME"));
							// HashMap equality compares contents, so remove finds an entry built
							// from the same phone and name. It deletes only the first match, so
							// one copy remains if another checked group holds that user.
							namePhoneList.remove(map);
						}
					}
				}
			}
		}
	};

	/**
	 * Parses a JSON array into a list of maps with Jackson. On any failure it prints the stack
	 * trace and returns an empty list.
	 */
	protected List<Map<String, String>> jsonToList(String json) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			ObjectMapper mapper = new ObjectMapper();
			list = mapper.readValue(json, List.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
