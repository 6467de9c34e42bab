/*
 * Shows meetings from a list of string maps, one row each with title, room, date and time range,
 * applicant and an icon for whether the current user takes part. Each row is inflated fresh and
 * filled straight from its map's keys.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;

import java.util.List;
import java.util.Map;

/**
 * 会议列表的适配器
 * 
 *
 */
public class MeetingListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> mData; //数据

	public MeetingListAdapter(Context context, List<Map<String, String>> mData){
		this.mContext = context;
		this.mData = mData;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new view on each call, so the append calls below add to the layout's own text once
		// instead of piling onto a reused row.
		View v = View.inflate(mContext, R.layout.meeting_list_item, null);
		Map<String, String> map = mData.get(position);
		//控件
		ImageView isJoin = (ImageView) v.findViewById(R.id.meeting_list_item_meet_join);
		TextView title = (TextView) v.findViewById(R.id.meeting_list_item_meet_title);
		TextView room = (TextView) v.findViewById(R.id.meeting_list_item_meet_room);
		TextView data = (TextView) v.findViewById(R.id.meeting_list_item_meet_date);
		TextView proposer = (TextView) v.findViewById(R.id.meeting_list_item_meet_proposer);
		
		title.setText(map.get("MEET_TITLE"));//标题
		room.append(map.get("M_ROOM_NAME"));//会议室名字
		// With date "d", start "s" and end "e" this appends "d   s ~ e" after the layout's text.
		data.append(map.get("MEET_DATE") + "   " + map.get("MEET_START_TIME") + 
				" ~ " + map.get("MEET_END_TIME"));//会议日期、时间范围
		proposer.append(map.get("APPLY_PERSON"));//申请人
		
		//判断用户是否已参加会议
		if(!map.get("IS_USER_SELF").equals("ok")){
			isJoin.setBackgroundResource(R.drawable.meeting_list_item_no_join);
		}else{
			isJoin.setBackgroundResource(R.drawable.meeting_list_item_join);
		}
		
		return v;
	}

}
