/*
 * Shows users or organisations as checkable rows whose state is kept in each map's "check" entry
 * as "t" or "f". Checkbox changes flip that entry and mirror it into the shared Cache.ls2 list,
 * where a row is matched by its USER_ID or ORG_ID together with "currentIndex". The type string
 * picks the label: "user" or isBack shows USER_NAME, "org" shows ORG_NAME with a department suffix
 * for ORG_TYPE "00A" and a group suffix otherwise, and "groupAll" does the same but falls back to
 * USER_NAME. getCheckUser returns the maps marked "t".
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
import com.bribetor.util.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocUserAdapter extends BaseAdapter{
	private List<Boolean> checkedState = new ArrayList<Boolean>();
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private LayoutInflater layoutInflater;
	private boolean isBack;
	private String type;
	public DocUserAdapter(Context context,List ls,boolean isBack,String type){
		list = ls;
		this.isBack = isBack;
		this.type = type;
		layoutInflater =LayoutInflater.from(context);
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
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
   
	@Override
	public View getView(int location, View view, ViewGroup parent) {
		// A new row is inflated each time, so the checkbox has no listener until the end of this
		// method; setting its state first therefore fires nothing.
		View v = layoutInflater.inflate(R.layout.app_calendar_agent_listitem, null);
		final TextView textView = (TextView) v.findViewById(R.id.tv_name);
		final CheckBox cb = (CheckBox) v.findViewById(R.id.cb_state);
		// The tag carries the position for the shared listener.
		cb.setTag(location);
		Map<String, String> m = list.get(location);
		// Every map must have a "check" value; anything other than "f" counts as checked.
		if (m.get("check").equals("f")) {
			cb.setChecked(false);
		} else {
			cb.setChecked(true);
		}
		if ("user".equals(type) || isBack)
			textView.setText(m.get("USER_NAME"));
		if ("org".equals(type) && !TextUtils.isEmpty(m.get("ORG_TYPE"))) {
			if (m.get("ORG_TYPE").equals("00A"))
				textView.setText(m.get("ORG_NAME") + "(部门)");
			else
				textView.setText(m.get("ORG_NAME") + "(群组)");
		}
		if ("groupAll".equals(type)) {
			if (!TextUtils.isEmpty(m.get("ORG_TYPE"))) {
				if (m.get("ORG_TYPE").equals("00A"))
					textView.setText(m.get("ORG_NAME") + "(部门)");
				else
					textView.setText(m.get("ORG_NAME") + "(群组)");
			}else{
				textView.setText(m.get("USER_NAME"));
			}
		}
		cb.setOnCheckedChangeListener(onCheckedChangeListener);
		return v;
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			// The stored "check" value is flipped, not copied from isChecked. E.g. with one other
			// entry cached, tapping row 2 (USER_ID "u7", currentIndex "2") finds no match, so it
			// is marked "t" and appended; tapping it again matches it and sets "f" on both maps.
			int location = ((Integer) buttonView.getTag());
			if (list.size() > 0) {
				int mark = -1;
				if(null!=Cache.ls2 && Cache.ls2.size() > 0){

					if(list.get(location).containsKey("USER_ID"))
						mark = contansMap(String.valueOf(list.get(location).get("USER_ID")),
							list.get(location).get("currentIndex"), Cache.ls2, "USER_ID");
					else
						mark = contansMap(String.valueOf(list.get(location).get("ORG_ID")),
								list.get(location).get("currentIndex"), Cache.ls2, "ORG_ID");
					
					if (mark != -1) {// 如果包含，
						Map<String, String> m = list.get(location);
						Map<String, String> m2 = Cache.ls2.get(mark);
						String check_staus = m.get("check");
						String index = m.get("currentIndex");
						if (check_staus.equals("f")) {// 如果以前没有选中
							m.put("check", "t");// 选中
							m2.put("check", "t");
						} else {// 删除以前选中
							m.put("check", "f");// 取消选中
							m2.put("check", "f");
						}
					} else {// 以前没有打钩
						Map<String, String> m = list.get(location);
						m.put("check", "t");
						m.put("currentIndex", String.valueOf(location));
						Cache.ls2.add(m);
					}
				}else{
					// With nothing cached yet, the row is added without a currentIndex being set.
					Map<String,String> m = list.get(location);
					m.put("check", "t");
					Cache.ls2.add(m);
				}
			}
		}
	};

	/**
	 * Returns the index of the first entry whose currentIndex and Field value equal the arguments,
	 * or -1; currentIndex must not be null.
	 */
	public int contansMap(String obj, String currentIndex,
			List<Map<String, String>> list, String Field) {
		int mark = -1;
		for (int i = 0; i < list.size(); i++) {
			// 判断是否有相同的 name和tag,如果有即为相同的点击了两次
			if (currentIndex.equals(list.get(i).get("currentIndex"))
					&& obj.equals(list.get(i).get(Field))) {
				mark = i;
				break;
			}
		}
		return mark;
	}
	
	/**
	 * Builds a fresh list of maps marked "t" in display order; an exception is printed and the
	 * maps gathered so far are returned.
	 */
	public List getCheckUser(){
		List<Map<String,String>> selList = new ArrayList<Map<String,String>>();
		try {
			for(int i=0;i<list.size();i++){
				if(list.get(i).get("check").equals("t")){
					selList.add(list.get(i));
				}else{
					selList.remove(list.get(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selList;
	}
}
