/*
 * Adapter for the mission list, with one freshly inflated row per MissionListInfo, showing title,
 * colored progress, priority, colored state and two dates. Each item's own flags decide whether a
 * row shows a checkbox and whether it is checked. Toggling a box writes the new value back into
 * that item, so the selection lives in the model rather than in the views. checkAll and reverse
 * change those flags for all items and then call notifyDataSetChanged, which redraws every row
 * from the model.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.domain.MissionListInfo;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;

public class MissionListAdapter extends BaseAdapter {
	
	private ArrayList<MissionListInfo> mList;
	private LayoutInflater inflater;
	private Context mContext;
	
	/**
	 * 任务列表，列表项实体
	 * @param context
	 * @param list
	 */
	public MissionListAdapter(Context context, ArrayList<MissionListInfo> list){
		mContext = context;
		mList = list;
		inflater = LayoutInflater.from(context);
	}

	/*
	 * 获取列表长度
	 */
	public int getCount() {
		return mList.size();
	}

	/*
	 * 获取某一位置的列表项实体对象
	 */
	public MissionListInfo getItem(int arg0) {
		return mList.get(arg0);
	}

	/*
	 * 获取列表项位置
	 */
	public long getItemId(int arg0) {
		return arg0;
	}

	/*
	 * 设置列表项内容
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		MissionListInfo mli = mList.get(position);
		final int pos = position;
		Holder holder = new Holder();
		convertView = inflater.inflate(R.layout.mission_list_item, null);
		holder.titleTextView = (TextView)convertView.findViewById(R.id.mission_list_item_title);
		holder.processTextView = (TextView)convertView.findViewById(R.id.mission_list_item_progress);
		holder.priorityTextView = (TextView)convertView.findViewById(R.id.mission_list_item_priority);
		holder.stateTextView = (TextView)convertView.findViewById(R.id.mission_list_item_state);
		holder.startDateTextView = (TextView)convertView.findViewById(R.id.mission_list_item_date);
		holder.endDateTextView = (TextView)convertView.findViewById(R.id.mission_list_item_end);
		holder.checkBox = (CheckBox)convertView.findViewById(R.id.mission_list_item_img);
		holder.view = convertView;
		
		holder.titleTextView.setText("标题:" + StringHelper.ToDBC(mli.getTitle()));
		setProcessColor(holder.processTextView, mli.getProcess());
		holder.priorityTextView.setText("优先级: " + mli.getPriority());
		setStateColor(holder.stateTextView, mli.getState());
		// Only the first ten characters of each time string are shown; a string shorter than ten
		// characters makes substring throw.
		holder.startDateTextView.setText("开始时间:" + mli.getStartTime().substring(0, 10));
		holder.endDateTextView.setText("要求完成时间:" + mli.getEndTime().substring(0, 10));
		
		// When the checkbox is hidden it is also unchecked, so a hidden row never shows a stale
		// checked state.
		if(mli.isbIfShow()){
			holder.checkBox.setVisibility(View.VISIBLE);
			if(mli.isbIfChecked()){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
			
			// The listener is attached after setChecked. Because of that order, restoring the
			// saved value does not trigger a write back into the model.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The listener looks the item up through the captured position, so the flag is
					// stored in whatever object sits at that index when the box is toggled.
					mList.get(pos).setbIfChecked(isChecked);
				}
			});
		}else{
			holder.checkBox.setVisibility(View.GONE);
			holder.checkBox.setChecked(false);
		}
		
		return holder.view;
	}
	
	public class Holder{
		private TextView titleTextView;
		private TextView processTextView;
		private TextView priorityTextView;
		private TextView stateTextView;
		private TextView startDateTextView;
		private TextView endDateTextView;
		private CheckBox checkBox;		
		private View view;
	}
	
	/**
	 * 根据任务进度显示颜色
	 * @param tv
	 * @param process 任务进度
	 */
	private void setProcessColor(TextView tv, String process){
		try{
			// Only exact integers are matched: 0 gives the undo color, 100 the finished color, and
			// anything else the doing color. For example, "45" shows "进度: 45%" in the doing color.
			int p = Integer.parseInt(process);
			switch(p){
				case 0: 
					tv.setTextColor(mContext.getResources().getColor(R.color.mission_list_process_undo));
					break;
				case 100:
					tv.setTextColor(mContext.getResources().getColor(R.color.mission_list_process_finished));
					break;
				default:
					tv.setTextColor(mContext.getResources().getColor(R.color.mission_list_process_doing));
					break;
			}
			tv.setText("进度: " + process + "%");
		}catch(Exception e){
			// On input that does not parse, such as null, empty or "45.5", the exception is
			// printed and the TextView keeps its layout color and text.
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据任务状态作颜色处理
	 * @param tv 任务状态文本框
	 * @param state 任务状态
	 */
	private void setStateColor(TextView tv, String state){
		// A null state throws here. Unmatched states keep the current color, but their text is
		// still shown.
		if(state.equals("未开始") || state.equals("未通过")){
			tv.setTextColor(mContext.getResources().getColor(R.color.mission_list_state_unpass));
		}else if(state.equals("已完成")){
			tv.setTextColor(mContext.getResources().getColor(R.color.mission_list_process_finished));
		}else if(state.equals("进行中")){
			tv.setTextColor(mContext.getResources().getColor(R.color.mission_list_state_doing));
		}
		tv.setText(state);
	}
	
	/**
	 * 全选
	 */
	public void checkAll(){
		// Every item becomes checked, including items whose checkbox is hidden.
		for(MissionListInfo mli : mList){
			mli.setbIfChecked(true);
		}
		notifyDataSetChanged();	//界面更新
	}
	
	/**
	 * 反选
	 */
	public void reverse(){
		// Each item's flag is flipped separately, so with three items checked as true, false, true
		// the result is false, true, false.
		for(MissionListInfo mli : mList){
			mli.setbIfChecked(!mli.isbIfChecked());		//false -> true或true -> false
		}
		notifyDataSetChanged();
	}
}
