/*
 * Supplies one thumbnail view per ImagePriviewBean to MyHorizontalScrollView, which calls getCount
 * and then getView once for each index. Every call inflates a new view; nothing is recycled.
 */
package com.bribetor.components.imagepreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.ImageHelper;

import java.util.List;

/**
 * 预览页底部缩略图条的数据: 每张图片一个缩略图。
 */
public class HorizontalScrollViewAdapter {
	private LayoutInflater inflater;
	private List<ImagePriviewBean> datas;

	public HorizontalScrollViewAdapter(Context context, List<ImagePriviewBean> datas) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	public int getCount() {
		return datas.size();
	}

	public View getView(int position, ViewGroup parent) {
		// attachToRoot is false, so the caller adds the returned view itself.
		View view = inflater.inflate(R.layout.activity_index_gallery_item, parent, false);
		ImageView image = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
		// displayImage receives only the view, so the URL set in the tag is the only per-item data
		// passed along here.
		image.setTag(datas.get(position).getImageUrl());
		ImageHelper.displayImage(image);
		return view;
	}
}
