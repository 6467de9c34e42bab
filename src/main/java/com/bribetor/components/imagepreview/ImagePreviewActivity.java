/*
 * Previews a list of signature images passed in the "imageList" extra, using a horizontal
 * thumbnail strip and a large scalable image. Scrolling or tapping the strip records the position
 * in currentIndex, tags the large view with that item's URL and loads it through ImageHelper.
 * Items whose isShowBottom is false hide the strip and the delete button. Save returns the chosen
 * index and the received sign id with result -1, while Back returns 0 with no data.
 */
package com.bribetor.components.imagepreview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocClient;
import com.bribetor.util.ImageHelper;

import java.util.ArrayList;

public class ImagePreviewActivity extends BaseActivity
{

	private String signId;
	private ArrayList<ImagePriviewBean> mDatas = new ArrayList<ImagePriviewBean>();
	private HorizontalScrollViewAdapter mAdapter;
	private MyHorizontalScrollView mHorizontalScrollView;
	private ScaleImageView mImg;
	/**
	 * Position in mDatas of the shown image; it stays 0 if nothing is selected, so saving then
	 * returns the first item.
	 */
	private int currentIndex;
	private ImageView deleteTV;
	private DocClient docClient = new DocClient();

	@Override
	public void onBackPressed()
	{
		// 0 is RESULT_CANCELED, so the caller gets neither index nor sign id.
		setResult(0);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_imagepriview);
		signId = getIntent().getStringExtra("currentSignId");
		initCommonTopBar("签名图片");
		commonTopOptBtn.setText("保存");
		commonTopOptBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("currentIndex", currentIndex);
				intent.putExtra("currentSignId", signId);
				setResult(-1, intent);
				finish();
			}
		});
		// Replaces the empty list with the extra; this same list goes to the adapter, so strip
		// positions index it directly.
		mDatas = getIntent().getParcelableArrayListExtra("imageList");
		mImg = (ScaleImageView) findViewById(R.id.id_content);
		deleteTV = (ImageView) findViewById(R.id.del);
		deleteTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ((mDatas.size() > 0) && (mDatas.get(currentIndex) != null))
				{
					mDatas.get(currentIndex).getImageId();
				}
			}
		});
		mHorizontalScrollView = (MyHorizontalScrollView) findViewById(R.id.id_horizontalScrollView);
		mAdapter = new HorizontalScrollViewAdapter(this, mDatas);
		mHorizontalScrollView.setCurrentImageChangeListener(new MyHorizontalScrollView.CurrentImageChangeListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onCurrentImgChanged(int position, View viewIndicator)
			{
				currentIndex = position;
				// displayImage receives only the view, so the URL travels as its tag and must be
				// set before the call.
				mImg.setTag(mDatas.get(position).getImageUrl());
				mImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ImageHelper.displayImage(mImg);
				// Items marked isShowBottom keep the strip and get the bordered indicator; others
				// clear the indicator and hide the strip and the delete button.
				if (mDatas.get(position).isShowBottom())
				{
					viewIndicator.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_preview_boder));
					initCommonTopBar("意见预览");
					mHorizontalScrollView.setVisibility(View.VISIBLE);
				}
				else
				{
					viewIndicator.setBackgroundDrawable(null);
					initCommonTopBar("意见预览");
					deleteTV.setVisibility(View.GONE);
					mHorizontalScrollView.setVisibility(View.GONE);
				}
			}
		});
		mImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mHorizontalScrollView.setOnItemClickListener(new MyHorizontalScrollView.OnItemClickListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view, int pos)
			{
				// Same handling as the scroll listener, applied to the tapped thumbnail instead of
				// the indicator view.
				currentIndex = pos;
				mImg.setTag(mDatas.get(pos).getImageUrl());
				mImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ImageHelper.displayImage(mImg);
				if (mDatas.get(pos).isShowBottom())
				{
					mHorizontalScrollView.setVisibility(View.VISIBLE);
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_preview_boder));
					initCommonTopBar("意见预览");
				}
				else
				{
					view.setBackgroundDrawable(null);
					initCommonTopBar("意见预览");
					deleteTV.setVisibility(View.GONE);
					mHorizontalScrollView.setVisibility(View.GONE);
				}
			}

		});
		// Fills the strip last, after both listeners are attached.
		mHorizontalScrollView.initDatas(mAdapter);
	}

}
