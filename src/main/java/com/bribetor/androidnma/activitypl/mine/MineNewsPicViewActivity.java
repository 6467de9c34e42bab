/*
 * Shows a full-screen, swipeable set of images passed as the PIC_RES string list, opening at the
 * index given by the position extra. Each page inflates a PhotoView together with a progress bar.
 * An entry that names an existing file is decoded synchronously; any other entry goes to the
 * shared ImageLoader with disk caching and a fade-in. A tag holding the entry guards the
 * asynchronous callbacks, so a bitmap lands only in the view it was requested for. On destroy the
 * list is cleared and the last locally decoded bitmap is recycled.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ProgressBar;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.components.photoview.HackyViewPager;
import com.bribetor.components.photoview.PhotoView;
import com.bribetor.util.FileHelper;
import com.bribetor.util.StringHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览
 */
public class MineNewsPicViewActivity extends BaseActivity {

	private ViewPager mViewPager;
	/**
	 * This holds only the bitmap from the most recently built local-file page, because each such
	 * page replaces it.
	 */
	private Bitmap mBitmap;
	private ArrayList<String> picResList;
	private int current = 0;
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The pager is built in code and set as the whole content view, so no layout file is used
		// for the screen itself.
		mViewPager = new HackyViewPager(this);
		mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
		mViewPager.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setContentView(mViewPager);
		this.activity = this;
		this.intent = this.getIntent();
		//获取传入的Pic资源
		picResList = intent.getStringArrayListExtra("PIC_RES");
		current = intent.getIntExtra("position", 0);
		// Without the list there is nothing to show, so the screen closes at once. An empty list
		// still opens, just with no pages.
		if(picResList==null){
			this.finish();
			return;
		}

		// Blank URIs and failed loads both show empty_photo. RGB_565 stores 2 bytes per pixel
		// instead of ARGB_8888's 4, which halves memory for large photos but drops alpha.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		mViewPager.setAdapter(new SamplePagerAdapter(activity, picResList));
		mViewPager.setCurrentItem(current);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(picResList!=null){
			picResList.clear();
		}
		if(mBitmap !=null){
			mBitmap.recycle();
		}
	}
	
	class SamplePagerAdapter extends PagerAdapter {
		private List<String> mPhotoList;
		private LayoutInflater inflater = getLayoutInflater();

		public SamplePagerAdapter(Context context,List<String> photoList) {
			this.mPhotoList = photoList;
		}

		public int getCount() {
			return mPhotoList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = inflater.inflate(R.layout.activity_photo_preview, null);
			final PhotoView photoView =  (PhotoView) view
					.findViewById(R.id.image_pv);
			final ProgressBar loadingPB = (ProgressBar) view
					.findViewById(R.id.loading_pb);

			// An entry may be a local path or a remote URI, and whether a file exists at that path
			// decides which loading route runs.
			final String imgUrl = this.mPhotoList.get(position);
			if (StringHelper.isNotBlank(imgUrl)&& photoView!=null) {
				// The loader callbacks below compare against this tag to drop results meant for a
				// different entry.
				photoView.setTag(imgUrl);
				Drawable drawable;
				File deFile = new File(imgUrl);

				if(deFile.exists()){//优先加载本地资源
					InputStream inputStream = null;
					try {
						// Decoding happens synchronously while the page is created; on an
						// IOException the photo view is left without an image.
						inputStream = FileHelper.loadFileNew(imgUrl);
						drawable = Drawable.createFromStream(inputStream,
								"src");
						inputStream.close();
						if (drawable != null) {
							BitmapDrawable bd = (BitmapDrawable) drawable;
							mBitmap = bd.getBitmap();
							photoView.setImageBitmap(mBitmap);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}else{
					imageLoader.displayImage(imgUrl, new ViewAware(photoView) {
						@Override
						protected void setImageBitmapInto(Bitmap bitmap,
														  View view) {
							// If the view's tag no longer equals this entry, the bitmap is
							// discarded.
							if(photoView.getTag().equals(imgUrl))
								((PhotoView) view).setImageBitmap(bitmap);
						}

						// Drawables, which the loader uses for the empty and failure images, are
						// drawn while the tag still matches.
						@Override
						protected void setImageDrawableInto(Drawable drawable,
															View view) {
							if(photoView.getTag().equals(imgUrl))
								((PhotoView) view).setImageDrawable(drawable);
						}
					}, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The bar is shown when loading starts and is hidden again on either
							// failure or completion.
							loadingPB.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
													FailReason failReason) {
							loadingPB.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
													  Bitmap loadedImage) {
							loadingPB.setVisibility(View.GONE);
						}
					});
				}
			}
			// The inflated root is both added to the container and returned as the page key, which
			// isViewFromObject compares by identity.
			container.addView(view, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// Pages that leave the pager's retained range are removed here, and their views are
			// inflated afresh if the user swipes back to them.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
