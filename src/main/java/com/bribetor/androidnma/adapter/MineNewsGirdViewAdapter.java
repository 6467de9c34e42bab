/*
 * Adapter for a grid of news pictures: each row is one map holding a "NEWS_PIC_URL" entry, and its
 * URL is loaded into a square ImageView through the shared ImageLoader singleton. The list size
 * decides the picture size for every cell: a single picture gets half the screen width, several
 * get a quarter each. A tap on any picture opens MineNewsPicViewActivity with every URL in list
 * order and the tapped index. The context must be an Activity, because it is cast to one to read
 * the screen width.
 */
package com.bribetor.androidnma.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mine.MineNewsPicViewActivity;
import com.bribetor.util.AndroidHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 新闻详情查看页面显示照片的GirdView 对应的适配器
 */
public class MineNewsGirdViewAdapter extends BaseAdapter 
{
	/** 上下文 */
	private Context mContext;
	/** 适配器的数据集合 */
	List<HashMap<String,String>> mlist;
	/** 视图容器 */
	private LayoutInflater mInflater;
	
	private PullToRefreshListView mPullToRefreshListView;
	private int showType;
	
	/**
	 * Builds the display options once, with memory and disk caching turned on, so every cell
	 * shares them and a repeated URL can come from a cache instead of being fetched again.
	 */
	@SuppressLint("NewApi")
	public MineNewsGirdViewAdapter(Context context,List<HashMap<String,String>> list) 
	{
		this.mContext = context;
		this.mlist = list;
		this.mInflater = LayoutInflater.from(mContext);
		//图片缓存处理
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	@Override
	public int getCount() 
	{
		return mlist.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	
	/** 该View 用来显示展示新闻中所包含的图片 */
	MainHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		//首先判断 convertView 是否为空 若不为空 则说明内存中已经存在此View
		if(convertView == null)
		{
			//导入布局
			convertView = mInflater.inflate(R.layout.girdview_item, null);
			// The holder is stored as the view's tag so that a recycled convertView skips
			// findViewById and reuses the same ImageView.
			holder = new MainHolder();
			/** 布局中 id 为 mine_news_girdview_pic_iv 的ImageView 用来显示展示新闻中所包含的图片URL对应的图片 */
			holder.newsPicIV = (ImageView)convertView.findViewById(R.id.mine_news_girdview_pic_iv);
			convertView.setTag(holder);
		}else
		{
			holder = (MainHolder) convertView.getTag();
		}
		
		/** 图片URL */
		final String imgUrl = mlist.get(position).get("NEWS_PIC_URL");
		
		/** 若获取的数据中只有一张图片URL 则显示屏幕宽度一半大小的图片  若获取的数据中有多张图片URL 则显示屏幕宽度四分之一大小的图片 */
		if(mlist.size() == 1)
		{
			/** 获取布局中 id 为 mine_news_girdview_pic_iv 的ImageView 的布局参数  去修改布局参数 以适配控件的大小 */
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.newsPicIV.getLayoutParams();
			// Both sides use the same value, so the cell is square; with a screen width of 1080 a
			// lone picture becomes 540 by 540. The cast assumes the ImageView's parent in
			// girdview_item is a LinearLayout.
			layoutParams.height = AndroidHelper.getEqumentWidth((Activity) mContext)/2;
			layoutParams.width = AndroidHelper.getEqumentWidth((Activity) mContext)/2;
			holder.newsPicIV.setLayoutParams(layoutParams);
		}else 
		{
			/** 获取布局中 id 为 mine_news_girdview_pic_iv 的ImageView 的布局参数  去修改布局参数 以适配控件的大小 */
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.newsPicIV.getLayoutParams();
			// With a screen width of 1080 and two or more pictures, each cell becomes 270 by 270.
			layoutParams.height = AndroidHelper.getEqumentWidth((Activity) mContext)/4;
			layoutParams.width = AndroidHelper.getEqumentWidth((Activity) mContext)/4;
			holder.newsPicIV.setLayoutParams(layoutParams);
		}
		
        /** 加载图片URL对应的图片 */
        ImageLoader.getInstance().displayImage(imgUrl, holder.newsPicIV,options);
        
        // The position is copied into a final local so the anonymous listener can capture it.
        final int pos = position;
        holder.newsPicIV.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The URL list is rebuilt from mlist when the tap happens, so it reflects the
				// list's contents at that moment. The "position" extra tells the viewer which
				// picture to show first.
				Intent intent = new Intent(mContext, MineNewsPicViewActivity.class);
				ArrayList<String> picList = new ArrayList<String>();
				 for(int i = 0;i<mlist.size();i++)
	             {
					 String picRes = mlist.get(i).get("NEWS_PIC_URL");
	            	 picList.add(picRes);
	             }
				intent.putStringArrayListExtra("PIC_RES", picList);
				intent.putExtra("position", pos);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

	/**
	 * 显示图片的ImageView
	 */
	class MainHolder {
		public ImageView newsPicIV;
	}
}
