/*
 * Lists candidates by MANDATORY_NAME with a checkbox each and lets one of them be picked. The
 * picked row's position sits on top of posStack. The click listener replaces it and triggers a
 * redraw so only that row is drawn checked. getCheckUser and getCheckUserName then read the picked
 * entry's MANDATORY_ID or MANDATORY_NAME.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class CalendarAgentAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private List<Boolean> checkedState = new ArrayList<Boolean>();
	private Stack<Integer> posStack=new Stack<Integer>();
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	public CalendarAgentAdapter(Context context, List ls) {
		this.list = ls;
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return list.size();
	}
	
	public Object getItem(int location) {
		return list.get(location);
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int location, View view, ViewGroup paret) { 
		view = layoutInflater.inflate(R.layout.app_calendar_agent_listitem,null);
		TextView tvName =(TextView)view. findViewById(R.id.tv_name);
		CheckBox cbState=(CheckBox)view. findViewById(R.id.cb_state);
		// The row position is stored as the checkbox tag so the shared click listener knows which
		// entry was clicked.
		cbState.setTag(location);
		if(posStack.size()>0){
			Integer tmpInteger = posStack.peek();
			// The Integer is unboxed here, so this compares position values rather than object
			// identity.
			if(tmpInteger==location){
				cbState.setChecked(true);
			}
		}
		tvName.setText(list.get(location).get("MANDATORY_NAME"));
		cbState.setOnClickListener(onClickListener);
		return view;
	}
	
	private OnClickListener onClickListener=new OnClickListener() {		
		@Override
		public void onClick(View v) {
			int location = (Integer) v.getTag();
			// The previous pick is popped before any push, so the stack holds at most one
			// position; unticking a box just leaves it empty.
			if(posStack.size()>0){
				posStack.pop();
			}
			if (((CheckBox) v).isChecked()) {
				posStack.push(location);
				// The redraw inflates every row anew, which clears the tick on the previously
				// picked row.
				CalendarAgentAdapter.this.notifyDataSetChanged();
			}
		}
	};
	
	private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {		
		
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean checked) {
			int position = (Integer) btn.getTag();
			posStack.pop();
			posStack.push(position);
		}
	};
	
	/**
	 * Returns the picked id followed by a comma, such as "42,", or an empty string when nothing is
	 * picked.
	 */
	public String getCheckUser(){
		String users = "";
		if(posStack.size()>0){
			Map<String, String> map = list.get(posStack.peek());
			users += map.get("MANDATORY_ID") + ",";
		}
		return users;
	}
	
	public String getCheckUserName(){
		String users = "";
		if(posStack.size()>0){
			Map<String, String> map = list.get(posStack.peek());
			users += map.get("MANDATORY_NAME") + ",";
		}
		return users;
	}

}
