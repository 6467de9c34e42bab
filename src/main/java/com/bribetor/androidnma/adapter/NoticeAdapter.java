/*
 * Binds a list of notice maps to list rows, showing title, sender, time, an optional summary and
 * an optional cover picture. The title colour depends on the notice's state. Rows are recycled
 * through a Holder kept as the row's tag, so each view is looked up only once per inflated row.
 * Cover pictures go through the shared Universal Image Loader with memory and disk caching.
 * Portrait pictures are trimmed to a width derived from the screen.
 */
package com.bribetor.androidnma.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.ImageHelper;
import com.bribetor.util.StringHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Map;

/**
 * 通知列表对象的AdapterActivity
 */
public class NoticeAdapter extends BaseAdapter{
	private Context mContext;
	private List<Map<String, String>> mData; 
	private LayoutInflater mInflater;
	private Bitmap mBitmap = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private int picMaxWidth;
	DisplayImageOptions options;
	
	public NoticeAdapter(Context context, List<Map<String, String>> list) {
		mContext = context;
		mData = list;
		mInflater = LayoutInflater.from(context);
		// Requires an Activity context, since the cast fails for any other Context. The width is
		// 80% of the device width, so 1080 pixels gives 864.
		picMaxWidth = (int) (AndroidHelper.getEqumentWidth((Activity) mContext) * 0.8);
        // The same default picture covers download in progress, an empty or bad URI, and a load or
        // decode failure.
        options = new DisplayImageOptions.Builder()
								        .showStubImage(R.drawable.mine_news_pic_default)        // 设置图片下载期间显示的图片
								        .showImageForEmptyUri(R.drawable.mine_news_pic_default)  // 设置图片Uri为空或是错误的时候显示的图片
								        .showImageOnFail(R.drawable.mine_news_pic_default)       // 设置图片加载或解码过程中发生错误显示的图片     
								        .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中    
								        .cacheOnDisc(true)                         // 设置下载的图片是否缓存在SD卡中
								        .build();
	}
	public int getCount() {
		return mData.size();
	}
	public Object getItem(int position) {
		return mData.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	/**
	 * One per inflated row, stored with setTag so a recycled convertView reuses its child views
	 * instead of calling findViewById again.
	 */
	public class Holder {  
        private TextView titleView; 	//通知标题
        private TextView peopleView; //发送人
        private TextView timeView; 	//通知时间
        private ImageView noticeImage; //通知缩略图
        private TextView mSummaryTV; // 通知摘要
        @SuppressLint("NewApi")
        private View view;
    }   
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> mapData = mData.get(position);
		Holder holder;
		if(convertView == null){
			holder = new Holder();
			// A row is built and its Holder attached only when the ListView has no view to
			// recycle.
			convertView = mInflater.inflate(R.layout.notice_list_item, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.notice_item_title_tv);
			holder.peopleView = (TextView) convertView.findViewById(R.id.notice_item_inf_tv);
            holder.timeView = (TextView) convertView.findViewById(R.id.notice_item_time_tv);
            holder.noticeImage=(ImageView) convertView.findViewById(R.id.notice_item_iv);
            holder.mSummaryTV = (TextView) convertView.findViewById(R.id.notice_item_sum);
            holder.view = convertView;
            convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		//填充相应的数据
		holder.titleView.setText(mData.get(position).get("BULLETIN_TITLE"));
		holder.peopleView.setText(mData.get(position).get("BULLETIN_SENDER"));
        holder.timeView.setText(mData.get(position).get("SEND_TIME"));
        // The state is stored as the title's tag and read back below to pick the text colour.
        holder.titleView.setTag(mData.get(position).get("BULLETIN_STATE"));
        // An empty summary hides the view with GONE, so it takes no space; otherwise a recycled
        // row that hid it is made visible again.
        if(!mData.get(position).get("SUMMARY").equals("")){
        	holder.mSummaryTV.setVisibility(View.VISIBLE);
        	holder.mSummaryTV.setText(mData.get(position).get("SUMMARY"));
        }else
        	holder.mSummaryTV.setVisibility(View.GONE);
		// A read notice gets the secondary time colour and any other state gets the normal title
		// colour. Both branches set a colour, so a recycled row never keeps the previous notice's
		// colour.
		if (holder.titleView.getTag().equals("已读")) { //查询到了已阅读，设置文本的颜色
			holder.titleView.setTextColor(mContext.getResources().getColor(R.color.main_office_item_time));
		}else{
			holder.titleView.setTextColor(mContext.getResources().getColor(R.color.main_office_item_title));
		}
		
		String imgUrl = mData.get(position).get("COVER_URL");
			// Only a missing COVER_URL hides the picture. An empty value still reaches the loader,
			// which shows the empty-URI default.
			if (imgUrl != null) {
				holder.noticeImage.setVisibility(View.VISIBLE);
				holder.noticeImage.setTag(imgUrl);
				// Clears the picture left by the row's previous notice before the new load
				// finishes.
				holder.noticeImage.setImageDrawable(null);
				imageLoader.displayImage(imgUrl, new ViewAware(holder.noticeImage){
		
					// Drawables the loader hands over, such as the stub, are not applied. Until a
					// bitmap arrives, the view shows the background set in onLoadingStarted.
					@Override
					protected void setImageDrawableInto(Drawable drawable, View view) {
						
					}
		
					@Override
					protected void setImageBitmapInto(Bitmap image, View view) {
						Bitmap bitmap = image;
						// Pictures at least as tall as wide, such as 300x400, are passed to
						// ImageHelper.cutBitmap with picMaxWidth. Landscape ones, such as 400x300,
						// are set as delivered.
						if (image.getHeight() >= image.getWidth()) {
							bitmap = ImageHelper.cutBitmap(image, 0, 0, picMaxWidth);
						}
						((ImageView)view).setImageBitmap(bitmap);
					}
				}, options, new ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String imageUri, View view) {
											view.setBackgroundResource(R.drawable.mine_news_pic_default);
										}
										
										@Override
										public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
										}
										
										@Override
										public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
										}
										
										@Override
										public void onLoadingCancelled(String arg0, View arg1) {
										}
									},null);
			} else {
				holder.noticeImage.setVisibility(View.GONE);
			}
        
		return convertView;
	}
	
	/**
	 * 初始化文件信息
	 * @param imgUrl
	 * @param iv
	 */
	private void initNewsPic(String imgUrl,ImageView iv) {
		// Returns early for a blank URL or a missing view. Otherwise it tags the view with the URL
		// so the callback can tell whether the view still wants this picture.
		if(!StringHelper.isNotBlank(imgUrl)){
			return;
		}
		if (null == iv) {
			return;
		}
		
		iv.setTag(imgUrl);
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		asyncImageLoader.loadDrawableLocaleFile(imgUrl,
				iv, false, new AsyncImageLoader.ImageCallback() {
					@Override
					@SuppressLint("NewApi")
					public void imageLoaded(Drawable imageDrawable,
							View imageView, String imageUrl) {
						// The loaded picture is shown only while the view's tag still equals its
						// URL. A null drawable or a changed tag shows the default picture instead.
						// Both branches assume BitmapDrawable instances.
						if (null != imageDrawable && (null != imageView)
								&& imageView.getTag().equals(imageUrl)) {
							BitmapDrawable bd = (BitmapDrawable) imageDrawable;  
							Bitmap bm = bd.getBitmap();  
							((ImageView)imageView).setImageBitmap(bm); 
						} else {
							Drawable d = mContext.getResources().getDrawable(R.drawable.mine_news_pic_default);
							  BitmapDrawable bd = (BitmapDrawable) d;  
								Bitmap bm = bd.getBitmap();  
								((ImageView)imageView).setImageBitmap(bm); 
						}
					}
				}, 6);
	}
}
