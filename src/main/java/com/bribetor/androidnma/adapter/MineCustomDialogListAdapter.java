/*
 * Shows a list of strings as dialog rows, each a text with a divider line under it; only the last
 * row drops its divider.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;

import java.util.ArrayList;

/**
 * 我的ListView列表
 * 
 */
public class MineCustomDialogListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private Context mContext;

	private ArrayList<String> mListInfos;

	public MineCustomDialogListAdapter(Context context,
			ArrayList<String> infos) {
		// 初始化Adapter
		mContext = context;
		mListInfos = infos;
		// 初始化从layout创建view的对象
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mListInfos.size();
	}

	@Override
	public String getItem(int position) {
		return mListInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final String info = mListInfos.get(position);
		// A new view is inflated on each call, so the divider starts visible and only the check
		// below hides it.
		convertView = mInflater
				.inflate(R.layout.mine_custom_dialog_list_item, null);
		TextView dialogTV = (TextView) convertView.findViewById(R.id.mine_custom_dialog_tv);
		View line = convertView.findViewById(R.id.mine_custom_dialog_line);
		dialogTV.setText(info);
		// Only the last row hides its divider; with a single item that row is both first and last,
		// so no divider shows, and GONE also frees its space.
		if(position==mListInfos.size()-1){
			line.setVisibility(View.GONE);
		}
		
		return convertView;
	}
}
