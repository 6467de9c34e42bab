/*
 * Turns each office item map into a list row by choosing a type badge and an icon from its BIZTYPE
 * code. Code 1500 rows also depend on a type sub-code. Mail rows load the sender's avatar
 * asynchronously from a URL found through ContactDbHelper. Meeting rows show the host and a time
 * range, and all other rows show the user and time. Each call inflates a new row rather than
 * reusing convertView, so no state carries over between positions.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.util.AsyncImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 显示办公柜子页面的数据适配器
 */
public class OfficeListAdapter extends BaseAdapter{

	private List<Map<String, String>> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private ContactDbHelper mconContactDbHelper;
	
	public OfficeListAdapter(Context context, List<Map<String, String>> list,
			ContactDbHelper mDbHelper) {
		this.mContext = context;
		this.mData = list;
		this.mInflater = LayoutInflater.from(context);
		this.mconContactDbHelper = mDbHelper;
		
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mData.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is reordered or filtered.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> mapData = mData.get(position);
		convertView=mInflater.inflate(R.layout.main_office_item, null);
		// 判断标示，根据图标填充
		ImageView mIconIV=(ImageView) convertView.findViewById(R.id.main_office_item_iv);
		ImageView mTypeIV=(ImageView) convertView.findViewById(R.id.main_office_type_iv);
		// Codes are compared as strings, so a BIZTYPE of " 1000" or "1000.0" falls through to the
		// default icon.
		if (mapData.get("BIZTYPE").equals("1000")) { // 邮件
			mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.office_mail));
			// 获取个人图标
			String imgUrl=ContactDbHelper.getImageUrl(mapData.get("USERID"));
			// The URL becomes the icon's tag so the callback can check that the loaded drawable
			// belongs to this view.
			mIconIV.setTag(imgUrl);
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader(); 
			asyncImageLoader.loadDrawableLocaleFile(imgUrl, mIconIV, false, 
					new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, View mIconIV,String imageUrl) {
					// Shows the loaded drawable only for a matching tag. A null drawable or a
					// mismatch puts the default person icon in its place.
					if (null != imageDrawable&&null!=mIconIV&&mIconIV.getTag().equals(imageUrl)) {
							((ImageView) mIconIV).setImageDrawable(imageDrawable);
					}else{
						if(null!=mIconIV){
							((ImageView) mIconIV).setImageDrawable(mContext.getResources()
									.getDrawable(R.drawable.mine_person_infor_icon));
						}
					}
				}
			}, 1);
		} else if (mapData.get("BIZTYPE").equals("1100")) { // 公告
			mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.office_notice));
			mIconIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.main_office_item_notice));
		} else if (mapData.get("BIZTYPE").equals("1200")) { // 公文
			mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.office_document));
			mIconIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.app_adjust_document));
		} else if (mapData.get("BIZTYPE").equals("1300")) { // 会议
			mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.office_meeting));
			mIconIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.main_office_item_meeting));
		} else if (mapData.get("BIZTYPE").equals("1500")) { // 公文
			// Sub-code 00A is incoming and 00B is outgoing. 00C and every other value share the
			// same badge and icon.
			if (mapData.get("type").equals("00A")) { //收文
				mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.office_doc_in));
				mIconIV.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.main_office_item_docin));
			}else if(mapData.get("type").equals("00B")){ // 发文
				mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.office_doc_out));
				mIconIV.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.main_office_item_docout));
			}else if(mapData.get("type").equals("00C")){ // 签报
				mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.main_office_doc));
				mIconIV.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.office_doc));
				
			}else{
				mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.main_office_doc));
				mIconIV.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.office_doc));
			}
			
			
		} else if (mapData.get("BIZTYPE").equals("1600")) { // 协办
			mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.office_col));
			mIconIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.main_office_item_col));
		} else if (mapData.get("BIZTYPE").equals("1700")) { // 任务单
			mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.office_mission));
			mIconIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.main_office_item_mission));
		} else if (mapData.get("BIZTYPE").equals("2300")) { // 投票
			mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.office_vote));
			mIconIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.main_office_item_vote));
		} else if (mapData.get("BIZTYPE").equals("2400")) { // 调查
			mTypeIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.office_survey));
			mIconIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.main_office_item_survey));
		}else { // 默认图标
			mIconIV.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.main_office_item_drfault));
		}

		// 判断底图，根据底图下显示
		TextView mTtitle = (TextView) convertView
				.findViewById(R.id.main_office_item_title_tv);
		// TITLE must be present, since it is trimmed without a null check.
		mTtitle.setText(mapData.get("TITLE").trim().toString());

		// Meeting rows need hoster, TIME, startTime and endTime. TIME value D with startTime 09:00
		// and endTime 10:30 displays "D 09:00~10:30".
		if (mapData.get("BIZTYPE").equals("1300")) {
			TextView mlaunchTV = (TextView) convertView
					.findViewById(R.id.main_office_item_inf_tv);
			mlaunchTV.setText(mapData.get("hoster").trim() + "主持");
			TextView mDateTV = (TextView) convertView
					.findViewById(R.id.main_office_item_time_tv);
			mDateTV.setText(mapData.get("TIME").trim() + " "
					+ mapData.get("startTime").trim() + "~"
					+ mapData.get("endTime").trim());

		} else {
			// 判断底图，根据底图下显示
			TextView mlaunchTV = (TextView) convertView
					.findViewById(R.id.main_office_item_inf_tv);
			// Non-meeting rows need USER and TIME, each trimmed of surrounding spaces.
			mlaunchTV.setText(mapData.get("USER").trim());
			TextView mDateTV = (TextView) convertView
					.findViewById(R.id.main_office_item_time_tv);
			mDateTV.setText(mapData.get("TIME").trim());
		}
		return convertView;
	}

}
