/*
 * Renders work plan rows, choosing the content and time lines by subType. Pending plans show
 * submission counts and a deadline, and 00C and 00D show the submitter. All other rows show the
 * plan type name, and sent plans add the read count.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.domain.WorkplanListInfo;

import java.util.List;

/**
 * 工作计划列表: 标题; 已发送和草稿显示类别, 待审和已审显示提交人; 已发送另显示批阅人已读数;
 * 未提交计划显示截止时间和已报、未报人数
 */
public class WorkplanListAdapter extends BaseAdapter {

	/**
	 * Indexed by the numeric plan type, from 0 for daily to 5 for other.
	 */
	private static final String[] TYPE_NAMES = { "日计划", "周计划", "月计划", "季计划", "年计划", "其他计划" };
	private List<WorkplanListInfo> mList;
	private LayoutInflater inflater;

	public WorkplanListAdapter(Context context, List<WorkplanListInfo> list) {
		mList = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mList.size();
	}

	public WorkplanListInfo getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.workplan_list_item, null);
		}
		WorkplanListInfo info = mList.get(position);
		String subType = info.getSubType();
		// Every branch assigns both strings, so recycled views never keep a previous row's text.
		String content, time;
		if ("00E".equals(subType)) {
			content = "已报" + info.getSubCount() + "人  未报" + info.getNotSubCount() + "人";
			time = "截止: " + info.getDeadLine();
		} else if ("00C".equals(subType) || "00D".equals(subType)) {
			content = info.getCreaterName();
			time = info.getSubTime();
		} else {
			content = typeName(info.getPlanType());
			if ("00A".equals(subType)) {
				// Example: 2 of 4 readers adds 已阅 2/4 after the type name.
				content += "  已阅 " + info.getPyReadCount() + "/" + info.getPyCount();
			}
			time = info.getSubTime();
		}
		((TextView) convertView.findViewById(R.id.tv_title)).setText(info.getPlanTitle());
		((TextView) convertView.findViewById(R.id.tv_content)).setText(content);
		((TextView) convertView.findViewById(R.id.tv_desc)).setText(time);
		return convertView;
	}

	private static String typeName(String planType) {
		try {
			// Example: planType 2 gives 月计划; a non-numeric, null or out-of-range value such as 6
			// throws and yields an empty name.
			return TYPE_NAMES[Integer.parseInt(planType)];
		} catch (Exception e) {
			return "";
		}
	}
}
