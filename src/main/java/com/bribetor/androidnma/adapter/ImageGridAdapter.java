/*
 * Feeds a photo grid made of up to three bands in position order. First come remote pictures from
 * picList, loaded by URL through Universal Image Loader. Next come local file paths from
 * selectPicList, loaded through SDCardImageLoader. Last, when isNeedAddPic is set, comes one
 * add-photo tile. setIsShowDelete switches delete mode, which shows delete icons and the shake
 * animation on local-path cells. Clicking a delete icon reports the cell's grid position to the
 * NewsDelPic callback. getCount treats a null list as empty.
 */
package com.bribetor.androidnma.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mine.NewsDelPic;
import com.bribetor.components.multiPic.utils.SDCardImageLoader;
import com.bribetor.components.multiPic.utils.ScreenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, String>> picList;
	private LayoutInflater inflater;
	private SDCardImageLoader loader;
	// 是不是需要有添加照片。
	private boolean isNeedAddPic = false;
	private boolean isShowDelete = false;
	private List<String> selectPicList;
	private NewsDelPic itaskPicdelInterface = null;
	private Animation mShakeAnimation = null;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options ;
	
	public ImageGridAdapter(Context context, List<Map<String, String>> picList,
			boolean isneedAddpic, List<String> selectPicList,
			NewsDelPic delinterface) {
		this.inflater = LayoutInflater.from(context);
		this.picList = picList;
		this.mContext = context;
		isNeedAddPic = isneedAddpic;
		this.selectPicList = selectPicList;
		this.loader = new SDCardImageLoader(ScreenUtils.getScreenW(),
				ScreenUtils.getScreenH());
		itaskPicdelInterface = delinterface;
		mShakeAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.shake_anim);
		mShakeAnimation.reset();
		// setFillAfter keeps the last frame of the shake applied after the animation ends.
		mShakeAnimation.setFillAfter(true);
		
		this.options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.empty_photo)			//设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.empty_photo)	//设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.empty_photo)		//设置图片加载或解码过程中发生错误显示的图片	
		.cacheInMemory(true)							//设置下载的图片是否缓存在内存中
		.cacheOnDisc(true)								//设置下载的图片是否缓存在SD卡中
		.build();										//创建配置过的DisplayImageOption对象	
	}

	public void setIsShowDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
		// Redraws the grid so every visible local-path cell picks up the new icon visibility and
		// animation.
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		if (isNeedAddPic) {
			// Example: 2 remote pictures, 3 selected paths and the add tile give 6 cells.
			// Positions 0 and 1 are remote, 2 to 4 are local and 5 is the add tile.
			return (picList == null ? 0 : picList.size())
					+ (selectPicList == null ? 0 : selectPicList.size()) + 1;
		} else {
			return (picList == null ? 0 : picList.size())
					+ (selectPicList == null ? 0 : selectPicList.size());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows are inflated and get a ViewHolder; recycled rows take the holder back from
		// their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_published_grida,
					parent, false);
			holder.image = (ImageView) convertView
					.findViewById(R.id.item_grida_image);
			holder.delImage = (ImageView) convertView
					.findViewById(R.id.item_detele_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position tag is set on every bind, so delPic receives the current position.
		holder.delImage.setTag(position);
		// Cells for picList entries load their NEWS_PIC_URL through the image loader; selected
		// paths and the add tile are filled below.
		if ((picList == null ? 0 : picList.size()) <= position) {
			// A position equal to the combined size is the add tile, which exists only when
			// getCount counted it. With 2 remote and 3 selected, that is position 5.
			if ((picList == null ? 0 : picList.size())
					+ (selectPicList == null ? 0 : selectPicList.size()) == position) {
				// 这个长度表示 数据的总长度
				holder.image.setImageBitmap(BitmapFactory.decodeResource(mContext
						.getResources(), R.drawable.icon_addpic_unfocused));
				// The add tile never shows a delete icon and never shakes.
				holder.delImage.setVisibility(View.GONE);
				convertView.clearAnimation();
			} else {
				// Subtracts the remote count to index into the selected paths: position 3 with 2
				// remote pictures reads selectPicList index 1.
				String filePath = selectPicList.get(position
						- (picList == null ? 0 : picList.size()));
				holder.image.setTag(filePath);
				loader.loadImage(1, filePath, holder.image);
				holder.delImage.setVisibility(isShowDelete ? View.VISIBLE
						: View.GONE);

				if (isShowDelete) {
					convertView.startAnimation(mShakeAnimation);
				} else {
					convertView.clearAnimation();
				}
			}
		} else {
			imageLoader.displayImage(picList.get(position).get("NEWS_PIC_URL"), holder.image, options);
		}
		holder.delImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itaskPicdelInterface != null) {
					// The tag holds the grid position, not an index into either list. For a local
					// picture the callback receives the remote count plus its selectPicList index.
					itaskPicdelInterface.delPic(Integer.parseInt(v.getTag()
							.toString()));
				} else {
					Log.e("task", " itaskPicdelInterface is null");
				}
			}
		});

		return convertView;
	}

	class ViewHolder {
		public ImageView image;
		public ImageView delImage;
	}
}
