/*
 * Shows one tile per collaboration module, with its name, an icon scaled to the size given to the
 * constructor, and a pending count badge. The icon resource is found by looking up the module's
 * icon string as a field of R.drawable, falling back to a default icon. The badge count comes from
 * the Cache.COL_MAP map held at construction. Tapping a tile posts a task to the handler that
 * opens CollborateListActivity with the module's id and name.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.collaborate.CollborateListActivity;
import com.bribetor.androidnma.domain.CollborateModule;
import com.bribetor.util.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class CollborateAdapter extends BaseAdapter {
	private List<CollborateModule> itemList;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * This holds the map that Cache.COL_MAP referred to when the adapter was built; assigning a
	 * new map to that field later is not seen here.
	 */
	private Map collborate = Cache.COL_MAP;
	private int newHeight;
	private int newWidth;
	/**
	 * The Handler is bound to the looper of the thread that constructs the adapter.
	 */
	protected Handler handler = new Handler();

	public CollborateAdapter(Context context, List<CollborateModule> ls ,int height,int width) {
		this.mInflater = LayoutInflater.from(context);
		this.itemList = ls;
		this.mContext = context;
		this.newHeight = height;
		this.newWidth = width;
	}

	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		// Returns the position, not the module; callers wanting the module must use the view's
		// tag.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a new view, and the ViewHolder is only used locally, never stored as
		// a tag.
		View v = mInflater.inflate(
				R.layout.app_col_layout_model_item, null);
		CollborateModule m = itemList.get(position);
		int resId = getResourceId(m.icon);
		String icon = m.icon;
		String temId = m.id;
		ViewHolder holder = new ViewHolder();
		holder.ItemImage = (ImageView) v.findViewById(R.id.iv_icon);
		holder.ItemText = (TextView) v.findViewById(R.id.tv_name);
		holder.ItemTip = (TextView) v.findViewById(R.id.tv_tip);

		// 计算图片的比例,并且取出待办数目
		holder.ItemText.setText(m.name);
		
		dealTip(temId,holder.ItemTip);
		dealImage(holder.ItemImage,resId,newWidth,newHeight);
		
		// The module is stored as the tag so the shared click listener can tell which tile was
		// tapped.
		v.setTag(m);
		v.setOnClickListener(onClickListener);
		return v;
	}
	
	/**
	 * Reads the static int field of R.drawable named by the given string; any failure, such as no
	 * such field or a null name, leaves the default icon id.
	 */
	private int getResourceId(String name){
		int resId = R.drawable.app_col_main_app_icon;
		try {
			resId = R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
		}
		return resId;
	}
	
	/**
	 * Scales each axis independently to the target size, so the aspect ratio is not kept; for
	 * example, a 96x96 icon with target 120 wide by 60 high uses scales 1.25 and 0.625.
	 */
	private void dealImage(ImageView iv,int rsId,int newWidth,int newHeight){
		Resources   res = mContext.getResources();
	    InputStream is = res.openRawResource(rsId);
	    Bitmap bm;
	    try {
	        bm = BitmapFactory.decodeStream(is);
	    } finally {
	        try {
	            // The stream is closed even if decoding throws, and any failure to close is
	            // ignored.
	            is.close();
	        } catch (IOException e) {
	        }
	    }
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    // 设置想要的大小
	    int targetWidth = newWidth;
	    int targetHeight = newHeight;
	    // 计算缩放比例
	    float scaleWidth = ((float) targetWidth) / width;
	    float scaleHeight = ((float) targetHeight) / height;
	    // 取得想要缩放的matrix参数
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);
	    // 得到新的图片
	    Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
	      true);
	    iv.setImageBitmap(newbm);
	}
	
	/**
	 * A missing map or a missing id gives a count of 0; the value's string form must parse as an
	 * int. Counts above 0 show the badge, and 0 or less hides it.
	 */
	private void dealTip(String id,TextView tip){
		int count = 0;
		if(collborate!=null){
			if(collborate.get(id)!=null){
				count = Integer.parseInt(collborate.get(id).toString());
			}
		}
		if(count>0){
			tip.setText(String.valueOf(count));
			tip.setVisibility(View.VISIBLE);
		}else{
			tip.setVisibility(View.GONE);
		}
	}

	class ViewHolder {
		ImageView ItemImage;
		TextView ItemText;
		TextView ItemTip;
	}


	/**
	 * One listener instance serves all tiles and reads the module from the clicked view's tag.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Posting defers starting the activity until the handler's looper processes the task,
			// after the click callback returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					CollborateModule m = (CollborateModule)v.getTag();
					Intent intent = new Intent();
					intent.putExtra("DOCUMENT_TEM_TYPE",m.id);
					intent.putExtra("TEM_TYPE_NAME",m.name);
					intent.setClass(mContext, CollborateListActivity.class);
					mContext.startActivity(intent);
				}
			});
		}
	};


}
