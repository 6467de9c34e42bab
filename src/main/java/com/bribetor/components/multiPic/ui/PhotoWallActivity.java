/*
 * Lets the user pick up to MAX_PIC images from the device's MediaStore, newest first, starting
 * from any paths passed in as the "pathList" extra. Tapping a grid cell toggles its path in
 * mSelectedList and refreshes the adapter, so the check boxes follow the list. The top-bar button
 * returns the list as the "paths" extra with RESULT_OK. Thumbnails are decoded by
 * SDCardImageLoader, sized from the screen that ScreenUtils records in onCreate.
 */
package com.bribetor.components.multiPic.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.components.multiPic.utils.SDCardImageLoader;
import com.bribetor.components.multiPic.utils.ScreenUtils;
import com.bribetor.util.Constants;

import java.util.ArrayList;

/**
 * 照片墙: 列出手机里的图片 (MediaStore), 勾选后 (连同传入的 pathList 最多三张) 以 "paths" 交回
 */
public class PhotoWallActivity extends BaseActivity {

	private static final int MAX_PIC = 3;

	private ArrayList<String> mPhotoList = new ArrayList<String>();
	/**
	 * Keeps selection order, and is the list the caller receives.
	 */
	private ArrayList<String> mSelectedList;
	private SDCardImageLoader mLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_wall);
		initCommonTopBar("选择图片");
		commonTopOptBtn.setText("完成");
		commonTopOptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns whatever is selected, which may be an empty list.
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", mSelectedList));
				finish();
			}
		});
		// initScreen must run before the loader is built, because the loader keeps the width and
		// height it is given at construction.
		ScreenUtils.initScreen(this);
		mLoader = new SDCardImageLoader(ScreenUtils.getScreenW(), ScreenUtils.getScreenH());
		ArrayList<String> pathList = getIntent().getStringArrayListExtra("pathList");
		// A new list, so toggling never changes the list held in the incoming intent.
		mSelectedList = pathList == null ? new ArrayList<String>() : new ArrayList<String>(pathList);

		// 手机里的图片, 最新的在前
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// The query may return null, which leaves the wall empty.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is DATA, the only column requested: the file path.
				mPhotoList.add(cursor.getString(0));
			}
			cursor.close();
		}

		final GridView gridView = (GridView) findViewById(R.id.photo_wall_grid);
		final PhotoWallAdapter adapter = new PhotoWallAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = mPhotoList.get(position);
				// A tap toggles the path. A new path is added only while fewer than three are
				// chosen; a fourth shows a toast and changes nothing.
				if (mSelectedList.contains(path)) {
					mSelectedList.remove(path);
				} else if (mSelectedList.size() < MAX_PIC) {
					mSelectedList.add(path);
				} else {
					showToast(activity, "最多只能选三张图片!", Constants.TOAST_TYPE.INFO, 0);
				}
				// Rebinds the visible cells so each check box is set from mSelectedList again.
				adapter.notifyDataSetChanged();
			}
		});
	}

	class PhotoWallAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPhotoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Views are recycled, so the tag, image and check box are all set again below for
				// the current position.
				convertView = getLayoutInflater().inflate(R.layout.photo_wall_item, parent, false);
			}
			String path = mPhotoList.get(position);
			ImageView photo = (ImageView) convertView.findViewById(R.id.photo_wall_item_photo);
			// The loader shows a decoded bitmap only if the tag still equals its path, so a late
			// result never lands in a reused cell.
			photo.setTag(path);
			// Rate 4 limits each decoded side to a quarter of the screen's width or height.
			mLoader.loadImage(4, path, photo);
			((CheckBox) convertView.findViewById(R.id.photo_wall_item_cb)).setChecked(mSelectedList.contains(path));
			return convertView;
		}
	}
}
