/*
 * Lists attendee names, one row per string, each with a delete icon. Clicking the icon builds a
 * confirmation dialog. Confirming passes the row's position to the OnClickDeleteInterface callback
 * and dismisses the dialog, while cancelling only dismisses it. The adapter never removes anything
 * from the list itself, so removing the entry and refreshing are left to the callback's owner.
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

public class ECPApplyInputPersonAdapter extends BaseAdapter{
	private List<String> list;
	private LayoutInflater layoutInflater;
	private Context context;
	private OnClickDeleteInterface delete;
	public ECPApplyInputPersonAdapter(Context context,List<String> list,OnClickDeleteInterface delete){
		this.context = context;
		this.list = list;
		this.delete = delete;
		this.layoutInflater = LayoutInflater.from(context);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new Holder and row are made on every call. The holder is stored as the view's tag but
		// is not read back here, since convertView is not reused.
		Holder holder = new Holder();
		View view = layoutInflater.inflate(
				R.layout.app_ecp_apply_meeting_list_item, null);
		holder.textView = (TextView) view
				.findViewById(R.id.ecp_apply_meeting_list_item_txt);
		holder.imageView = (ImageView) view
				.findViewById(R.id.ecp_apply_meeting_list_item_img);
		holder.textView.setText(list.get(position));
		holder.imageView
				.setBackgroundResource(R.drawable.app_ecp_delete_people_selected);
		holder.imageView.setTag(position);
		holder.view = view;
		view.setTag(holder);
		
		// 设置删除图片的监听
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
			@Override
            public void onClick(View v) {
            	// Captures the bound position so the confirm handler acts on the row this icon
            	// belonged to.
            	final int pos = position;
            	final AlertDialog dialog = new AlertDialog(context);
            	dialog.setTitle("提示")
            	.setMsg("您确认要删除该与会人员吗?")
            	.setLeftBtnText("确定")
            	.setRightBtnText("取消")
            	.setLeftBtnListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the index rather than editing the list. The index therefore
						// refers to the list as it stood when the row was bound.
						delete.delete(pos);
						dialog.dismiss();
					}
				})
                .setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                    	dialog.dismiss();
                    }
                });
            }
        });
		return holder.view;
	}
	public class Holder {
		private View view;
		private TextView textView;
		private ImageView imageView;
	}

}
