/*
 * Lists collaboration documents with title, creator, date, type, number, urgency icon and creator
 * photo, and opens a document screen on tap. Rows are recycled through the Holder kept in each
 * view's tag. Photo loading is deferred: getView loads at once only during the first load or a
 * touch scroll, and otherwise queues the ImageView in mLazyImgs by position. The owner calls
 * onLazyLoad with the visible range to load the queue and clear it, and also passes scroll states
 * through setScrollState and toggles isFirstLoad.
 */
package com.bribetor.androidnma.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.collaborate.CollborateDealActivity;
import com.bribetor.androidnma.activitypl.collaborate.CollborateViewActivity;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColAllListAdapter extends BaseAdapter {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private List<Map<String, String>> mColList;
	private LayoutInflater mLayoutInflater;
	private SparseArray<ArrayList<ImageView>> mLazyImgs = new SparseArray<ArrayList<ImageView>>();
	private boolean isFirstLoad = true;
	private Context mContext;
	/**
	 * Rebuilt on each call to open and then passed to the started screen.
	 */
	private Intent mIntent;
	private String mDocType;
	private String mDocKind;
	/**
	 * Holds the last value passed to setScrollState; isTouchScroll compares it with
	 * SCROLL_STATE_TOUCH_SCROLL.
	 */
	private int mCurrentScrollState;
    private int DEFAULT_HEAD_RESOURCE = R.drawable.mine_person_infor_icon;
	DisplayImageOptions options;
    
	public ColAllListAdapter(Context context, List<Map<String, String>> colList, String docKind, String docType) {
		super();
		mContext = context;
		mColList = colList;
		mDocKind = docKind;
		mDocType = docType;
		mLayoutInflater = LayoutInflater.from(context);
		//如果路径上没有图片或图片加载失败，以下为图片设置默认图片
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.mine_person_infor_icon)
				.showImageForEmptyUri(R.drawable.mine_person_infor_icon)
				.showImageOnFail(R.drawable.mine_person_infor_icon)
				.cacheInMemory(true)
				.cacheOnDisc(true).build();

	}

	@Override
	public int getCount() {
		return mColList.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return mColList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setFirstLoad(boolean isFirstLoad) {
		this.isFirstLoad = isFirstLoad;
	}
	
	public boolean isFirstLoad() {
		return isFirstLoad;
	}
	
	public void resetFirstLoad() {
		isFirstLoad = true;
	}

	public void setScrollState(int state) {
		mCurrentScrollState = state;
	}
	
	public boolean isTouchScroll() {
		return mCurrentScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Only a fresh row is inflated and has its views looked up; a recycled row reuses the
		// Holder stored as its tag.
		if (convertView == null) {
			holder = new Holder();
			View view = mLayoutInflater.inflate(
					R.layout.app_col_adapter_all_list_item, null);
			holder.titleTV = (TextView) view.findViewById(R.id.col_title_tv);
			holder.creatorTV = (TextView) view.findViewById(R.id.col_creator_tv);
			holder.dtateTV = (TextView) view.findViewById(R.id.col_create_date_tv);
			holder.kindTV = (TextView) view.findViewById(R.id.col_kind_tv);
			holder.levelIV = (ImageView) view.findViewById(R.id.col_level_iv);
			holder.numberTV = (TextView) view.findViewById(R.id.col_number_tv);
			holder.userIconIV = (ImageView) view.findViewById(R.id.col_user_icon);
			holder.view = view;
			view.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.titleTV.setText(mColList.get(position).get("DOC_TITLE"));
		holder.creatorTV.setText(mColList.get(position).get("DOC_USER"));
		holder.dtateTV.setText(mColList.get(position).get("CREATE_TIME"));
		holder.kindTV.setText(mColList.get(position).get("TEM_TYPE_NAME"));
		holder.numberTV.setText(mColList.get(position).get("COLLABORATE_DOC_NO"));
		// COLLABORATE_LEVEL picks one of three urgency icons by its text.
		if(mColList.get(position).get("COLLABORATE_LEVEL").equals("普通")){
			holder.levelIV.setImageResource(R.drawable.app_col_level_p);
		} else if(mColList.get(position).get("COLLABORATE_LEVEL").equals("紧急")){
			holder.levelIV.setImageResource(R.drawable.app_col_level_j);
		} else if(mColList.get(position).get("COLLABORATE_LEVEL").equals("特急")){
			holder.levelIV.setImageResource(R.drawable.app_col_level_t);
		}
		
		String userIconUrl = (String) mColList.get(position).get("USER_PHOTO_ADRESS");
		// The photo is reset before loading so a recycled row does not keep the previous
		// document's picture; the background shows the default head until a bitmap arrives.
		holder.userIconIV.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
		holder.userIconIV.setImageDrawable(null);
        if (StringHelper.isNotBlank(userIconUrl)) {
                // Everything from the first "&" onward is dropped, so "a.jpg&s=1" becomes "a.jpg".
                if(userIconUrl.indexOf("&")!=-1){
                    userIconUrl = userIconUrl.substring(0,userIconUrl.indexOf("&"));
                }
               	// The URL travels in the view's tag, and displayImage reads it back from there.
               	holder.userIconIV.setTag(userIconUrl);
                if (isFirstLoad() || isTouchScroll()) {
                	displayImage(holder.userIconIV);
                } else {
        			// Each queued position gets a one-element list, so a later append for the same
        			// position replaces the earlier view.
        			ArrayList<ImageView> imgViewList = new ArrayList<ImageView>();
        			imgViewList.add(holder.userIconIV);
                   	mLazyImgs.append(position, imgViewList);
                }	
        }
		// The listener is set on every call, so a recycled row always opens the entry for its
		// current position.
		holder.view.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Map m = mColList.get(position);
				// Only entries whose DOC_EXT is "frm" open a screen. Others show a toast directing
				// the user to the PC, with wording that depends on the document type.
				if("frm".equals(m.get("DOC_EXT"))){
					String docId = (String) m.get("DOC_ID");
					String taskId = (String) m.get("TASK_ID");
					String docTitle = (String) m.get("DOC_TITLE");
					String mDocKind = (String) m.get("TEM_TYPE");
					String mTypeName = (String) m.get("TEM_TYPE_NAME");
					open(docId, taskId, docTitle, mDocKind, mTypeName);
				}else{
					if(mDocType.equals(Constants.DOC_TYPE_PADDING)){
						Toast.makeText(mContext, "该审批不是表单格式,请从PC端办理", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mContext, "该审批不是表单格式,请从PC端查看", Toast.LENGTH_LONG).show();
					}
					
				}
			}
		});
		return holder.view;
	}
	public class Holder{
		private TextView titleTV;
		private TextView creatorTV;
		private TextView dtateTV;
		private TextView kindTV;
		private ImageView levelIV;
		private TextView numberTV;
		private ImageView userIconIV;
		private View view;
	}
	/**
	 * The context must be an Activity, since it is cast to start the screen. Pending documents
	 * open CollborateDealActivity for a result with request code 1, and other types open
	 * CollborateViewActivity without a result.
	 */
	private void open(String docId,String taskId,String docTitle,String docKind,String typeName){
		mIntent = new Intent();
		mIntent.putExtra("taskId", taskId);
		mIntent.putExtra("docId", docId);
		mIntent.putExtra("docKind", docKind);
		mIntent.putExtra("docType", mDocType);
		mIntent.putExtra("docTitle", docTitle);
		mIntent.putExtra("TEM_TYPE_NAME", typeName);
		if(mDocType.equals(Constants.DOC_TYPE_PADDING)){
			mIntent.setClass(mContext, CollborateDealActivity.class);
			((Activity)mContext).startActivityForResult(mIntent,1);
		}else{
			mIntent.setClass(mContext, CollborateViewActivity.class);
			((Activity)mContext).startActivity(mIntent);
		}
	}
	
	public void onLazyLoad(int first, int last) {
		// The range is widened by two rows on each side and its end is exclusive, so first 10 and
		// last 15 load positions 8 to 16.
		int start = first-2;
		int end = last+2;
		for(int i=start; i<end; i++){
			ArrayList<ImageView> imgViewList = mLazyImgs.get(i);
			if(imgViewList != null && imgViewList.size() > 0){
				for(int j=0; j<imgViewList.size(); j++){
					ImageView img = imgViewList.get(j);
					displayImage(img);
				}
			}
		}
		// The whole queue is cleared, including views outside the range, so those load only after
		// getView queues or displays them again.
		mLazyImgs.clear();
	}

	/**
	 * The loader's URL comes from the view's tag, so the tag must already be set, as getView does
	 * before calling this.
	 */
	public void displayImage(ImageView imgView) {
		String imgUrl = (String) imgView.getTag();
		imageLoader.displayImage(imgUrl, new ViewAware(imgView) {
		// Drawables the loader would set, such as the stub and failure images from options, are
		// ignored, so the default head background stays as the placeholder.
		@Override
		protected void setImageDrawableInto(Drawable drawable, View view) {
		}
		// Only decoded bitmaps are put into the view.
		@Override
			protected void setImageBitmapInto(Bitmap bitmap, View view) {
				ImageView img = (ImageView)view;
				img.setImageBitmap(bitmap);
			} 
		}, options, null, null);
	}
}
