/*
 * Lists phone numbers as strings, each row with a delete icon. Tapping the icon builds a confirm
 * dialog, and only its confirm button passes the row position to the OnClickDeleteInterface given
 * to the constructor. The adapter never changes its own list; acting on the position is left to
 * that interface.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.ecp.OnClickDeleteInterface;
import com.bribetor.components.AlertDialog;

import java.util.List;

/**
 * 短信群发列表适配器
 */
public class MessageSendAdapter extends BaseAdapter {

	// 上下文
	private Context context;
	// 数据集
	private List<String> list;
	// 布局加载器
	private LayoutInflater layoutInflater;
	// 删除接口
	private OnClickDeleteInterface delete;

	/**
	 * 有参构造
	 * 
	 * @param context 上下文
	 * @param list 数据集
	 */
	public MessageSendAdapter(Context context, List<String> list, OnClickDeleteInterface delete) {
		this.context = context;
		this.list = list;
		this.delete = delete;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup directory) {
		Holder holder = new Holder();
		// A new row is inflated on every call; convertView is not reused.
		holder.view = layoutInflater.inflate(R.layout.message_send_list_item, null);
		holder.textView = (TextView) holder.view
				.findViewById(R.id.ecp_apply_meeting_list_item_txt);
		holder.imageView = (ImageView) holder.view.findViewById(R.id.ecp_apply_meeting_list_item_img);
		holder.textView.setText(this.list.get(position));
		holder.imageView.setTag(position);
		holder.view.setTag(holder);

		// pos fixes this row's index for the dialog callbacks, as the list stood when the row was
		// built.
		final int pos = position;
		holder.imageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final AlertDialog dialog = new AlertDialog(context);
				dialog
						.setTitle("提示").setIcon(R.drawable.common_tips)
						.setMsg("您确认要删除该号码吗?")
						.setLeftBtnText("确定").setRightBtnText("取消")
						.setLeftBtnListener(new View.OnClickListener() {
							public void onClick(View v) {
								delete.delete(pos);
								dialog.dismiss();
							}
						}).setRightBtnListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
			}
		});
		return holder.view;
	}

	public class Holder {
		private TextView textView;
		private ImageView imageView;
		private View view;
	}
}
