/*
 * Renders report rows from a list of ReportListInfo, choosing the middle line and the time line by
 * the list the report belongs to (subType).
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.domain.ReportListInfo;

import java.util.List;

/**
 * 汇报列表Adapter: 标题, 按所在列表(subType)显示的信息, 时间
 */
public class ReportListAdapter extends BaseAdapter {
	private List<ReportListInfo> mList;
	private LayoutInflater inflater;

	public ReportListAdapter(Context context, List<ReportListInfo> list) {
		mList = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, and every path below sets all three text views.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.report_list_item, null);
		}
		ReportListInfo info = mList.get(position);
		String subType = info.getSubType();
		// The defaults, empty info and the submit time, keep reused views from showing another
		// row's text when subType matches no branch.
		String text = "", time = info.getSubTime();
		if ("00A".equals(subType)) {// 已发送: 已阅人数
			// Example: 3 of 5 readers gives 已阅 3/5.
			text = "已阅 " + info.getPyReadCount() + "/" + info.getPyCount();
		} else if ("00C".equals(subType) || "00D".equals(subType)) {// 汇报给我的: 汇报人
			text = info.getCreaterName();
		} else if ("00E".equals(subType)) {// 未提交汇报: 已交/未交人数, 截止时间
			text = "已交 " + info.getSubCount() + "  未交 " + info.getNotSubCount();
			// For pending reports the deadline replaces the submit time, shown as 截止 followed by
			// the deadline value.
			time = "截止 " + info.getDeadLine();
		}
		((TextView) convertView.findViewById(R.id.report_list_item_title)).setText(info.getReportTitle());
		((TextView) convertView.findViewById(R.id.report_list_item_info)).setText(text);
		((TextView) convertView.findViewById(R.id.report_list_item_time)).setText(time);
		return convertView;
	}
}
