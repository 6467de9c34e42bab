/*
 * Shows a checkable list of users, departments or groups, where each row map holds its checked
 * state as the string "t" or "f" under "check". getView labels each row according to isBack and
 * type, and restores the box from "check" before attaching the shared listener. The listener reads
 * the row index from the box's tag and mirrors each toggle into the row map and into the matching
 * entry of the shared Cache.colLs2 list. getCheckUser then collects the rows whose "check" is "t".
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

public class ColUserAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private List<Boolean> checkedState = new ArrayList<Boolean>();
	/**
	 * Chooses how names are labelled: "user" shows the plain name, while "org" and "groupAll" add
	 * a department or group suffix.
	 */
	private String type;

	/**
	 * When true, the plain name is always shown and type is ignored.
	 */
	private boolean isBack;

	public ColUserAdapter(Context context, List ls,boolean isBack,String type) {
		list = ls;
		this.isBack= isBack;
		this.type=type;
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
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int location, View view, ViewGroup parent) {
		// A fresh view is inflated on every call, so the recycled view is never reused and each
		// box starts with no listener.
		View v = layoutInflater.inflate(R.layout.app_calendar_agent_listitem, null);
		TextView tvName  = (TextView)v.findViewById(R.id.tv_name); 
		CheckBox  cbState = (CheckBox)v.findViewById(R.id.cb_state);
		// The listener uses this tag to find which row map to update.
		cbState.setTag(location);
		
		Map data = list.get(location);
		// "check" must be present in every row; any value other than "f" shows the box as checked.
		if(data.get("check").equals("f")){
			cbState.setChecked(false);
		}else{
			cbState.setChecked(true);
		}
		if(isBack){
			tvName.setText((String)data.get("name"));
		}else{
			if("user".equals(type)){
				tvName.setText((String)data.get("name"));
			}
			// For "org", type "00A" gets the 部门 suffix and any other non-empty type gets 群组; an
			// empty type leaves the name text unset.
			if("org".equals(type) && !TextUtils.isEmpty((CharSequence) data.get("type"))){
				if(data.get("type").equals("00A")){
					tvName.setText((String)data.get("name")+"(部门)");
				}else{
					tvName.setText((String)data.get("name")+"(群组)");
				}
			}
			// For "groupAll", an empty type shows the plain name, so individual users and units
			// can share one list.
			if("groupAll".equals(type)){
				if(TextUtils.isEmpty((CharSequence) data.get("type"))){
					tvName.setText((String)data.get("name"));
				}else{
					if(data.get("type").equals("00A")){
						tvName.setText((String)data.get("name")+"(部门)");
					}else{
						tvName.setText((String)data.get("name")+"(群组)");
					}
				}
			}
		}
		// Attached after setChecked so that restoring the saved state does not fire a toggle.
		cbState.setOnCheckedChangeListener(onCheckedChangeListener);
		return v;
	}
	
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean arg1) {
			int location = (Integer) btn.getTag();
			
			if (list.size() > 0) {
				// On the first toggle with an empty cache, the row takes the button's state and is
				// stored in Cache.colLs2 with its index.
				if (Cache.colLs2==null || Cache.colLs2.size()<=0){
					Map<String,String> map = list.get(location);
					map.put("check", arg1 ? "t" : "f");
					map.put("currentIndex", String.valueOf(location));
					Cache.colLs2.add(map);
				}else{
					// Rows without an "id" key keep pos 0 and so update the first cache entry.
					int pos = 0;
					if(list.get(location).containsKey("id")){
						// A cache entry matches only when both its currentIndex and its id equal
						// the row's.
						pos = contansMap(list.get(location).get("id"),list.get(location).get("currentIndex"),Cache.colLs2,"id");
					}
					// When no cache entry matches, neither the row nor the cache is changed by
					// this toggle.
					if(pos!=-1){
						Map<String,String> map = (Map<String, String>) list.get(location);
						Map<String,String> cacheMap = (Map<String, String>) Cache.colLs2.get(pos);
						String selected = map.get("check");
						String s = map.get("currentIndex");
						// The stored value is flipped rather than copied from arg1; for example, a
						// row holding "f" becomes "t" in both the row and the cache map.
						if(selected.equals("f")){
							map.put("check", "t");
							cacheMap.put("check", "t");
						}else{
							map.put("check", "f");
							cacheMap.put("check", "f");
						}

					}
				}
			}	      

		}
	};

	/**
	 * Scans the list linearly and returns the first index whose currentIndex and Field values both
	 * match, or -1 when none does; for example, an entry {currentIndex:"2", id:"a"} at index 1
	 * gives 1 for ("a", "2"). currentIndex and compareField must be non-null, since equals is
	 * called on them.
	 */
	public int contansMap(String compareField, String currentIndex, List<Map<String,String>> list,String Field){
		int j = -1;
		for (int i = 0;i < list.size() ; i++) {
			if(currentIndex.equals(list.get(i).get("currentIndex"))){
				if(compareField.equals(list.get(i).get(Field))){
					j = i;
					break;
				}
			}
		}
		return j;
	}
	
	/**
	 * Collects the rows whose "check" is "t" in list order; if an exception is thrown, the rows
	 * collected so far are returned.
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
