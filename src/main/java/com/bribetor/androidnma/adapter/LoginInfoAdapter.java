/*
 * Lists saved login accounts by user_name. Taps on a row's name or delete icon are reported to
 * LoginInfoInterface with that row's position, which is also the item id. The adapter keeps the
 * caller's list instance rather than a copy.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.LoginInfoInterface;
import com.bribetor.androidnma.activitypl.R;

import java.util.List;
import java.util.Map;

/**
 * 登录历史账号列表: 点击账号选中, 点击删除图标删除该账号记录
 */
public class LoginInfoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Map<String, String>> mList;
	private LoginInfoInterface mLoginInfoInterface;

	public LoginInfoAdapter(Context context, List<Map<String, String>> list,
			LoginInfoInterface loginInfoInterface) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mLoginInfoInterface = loginInfoInterface;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so each row's listeners
		// capture the current position and nothing stale is reused.
		convertView = mInflater.inflate(R.layout.login_list_item, null);
		TextView nameTV = (TextView) convertView.findViewById(R.id.login_list_item_txt);
		nameTV.setText(mList.get(position).get("user_name"));
		nameTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginInfoInterface.checkLoginInfo(position);
			}
		});
		convertView.findViewById(R.id.login_list_item_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion is left to the interface; this adapter never changes mList itself.
				mLoginInfoInterface.delLoginInfo(position);
			}
		});
		return convertView;
	}
}
