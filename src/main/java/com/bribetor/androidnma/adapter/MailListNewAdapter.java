/*
 * Binds a list of MailListInfo records to mail list rows, showing attachment and priority icons,
 * read state through the title colour, optional selection checkboxes and one, two or four sender
 * head images. Head images go through the shared ImageLoader, either at once or queued per row
 * position in mLazyImgs until onLazyLoad is called with the visible range. Which of the two
 * happens depends on the first-load flag and scroll state that callers set through setFirstLoad
 * and setScrollState. Checkbox toggles write straight into the list passed in, which checkAll and
 * reverse also edit before asking for a redraw.
 */
package com.bribetor.androidnma.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.MailListInfo;
import com.bribetor.util.StringHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;

import java.util.ArrayList;

/**
 * 邮件列表适配器（ 本地邮件列表和网络邮件列表适配器）
 * 
 * 
 */
@SuppressLint("ResourceAsColor")
public class MailListNewAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so check-state edits made here are seen by whoever passed the
	 * list in.
	 */
	private ArrayList<MailListInfo> mailList;
	private LayoutInflater inflater;
	private Context mContext;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Compared with "AN" and "BN" in getView to pick the head image layout; any other value leaves
	 * the image views as the layout inflates them.
	 */
	private String comeFrom;
	private ContactDbHelper mconContactDbHelper;
	/**
	 * Built once in the constructor: the default head for loading, empty URI and failure, with
	 * memory and disc caching on.
	 */
	DisplayImageOptions options;// 显示图片配置

	/**
	 * Last value given to setScrollState; it starts at 0, the value of SCROLL_STATE_IDLE.
	 */
	private int mCurrentScrollState;
	/**
	 * While true, getView loads every head image at once instead of queuing it; it starts true and
	 * only the setters change it.
	 */
	private boolean isFirstLoad = true;

	private int DEFAULT_HEAD_RESOURCE = R.drawable.mine_person_infor_icon;// 默认头像
	/**
	 * Maps a row position to the image views whose loading was put off for that row; getView fills
	 * it and onLazyLoad drains and clears it.
	 */
	private SparseArray<ArrayList<ImageView>> mLazyImgs = new SparseArray<ArrayList<ImageView>>();

	/**
	 * 有参构造
	 * 
	 * @param context
	 *            上下文
	 * @param mailList
	 *            邮件列表
	 * @param comeFrom
	 *            本地邮件列表 OR 网络邮件列表
	 * @param mDbHelper
	 *            通讯录数据处理
	 */
	public MailListNewAdapter(Context context, ArrayList<MailListInfo> mailList,
			String comeFrom, ContactDbHelper mDbHelper) {
		this.mContext = context;
		this.mailList = mailList;
		this.comeFrom = comeFrom;
		this.mconContactDbHelper = mDbHelper;
		inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.mine_person_infor_icon) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.mine_person_infor_icon)
				.showImageOnFail(R.drawable.mine_person_infor_icon)
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.build();

	}

	public int getCount() {
		return mailList.size();
	}

	public MailListInfo getItem(int position) {
		return mailList.get(position);
	}

	/**
	 * The id is the position, so ids move whenever the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public void setFirstLoad(boolean isFirstLoad) {
		this.isFirstLoad = isFirstLoad;
	}

	public boolean isFirstLoad() {
		return this.isFirstLoad;
	}
	
	public void resetFirstLoad() {
		this.isFirstLoad = true;
	}
	
	/**
	 * Takes one of the AbsListView.OnScrollListener scroll state constants.
	 */
	public void setScrollState(int state) {
		this.mCurrentScrollState = state;
	}
	
	public boolean isTouchScroll() {
		return mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
	}

	/**
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final int pos = position;
		
		MailListInfo mli = mailList.get(position);// 得到每一项数据
		Holder holder = new Holder();
		// A fresh row is inflated on every call and convertView is not reused, so each row starts
		// from the layout defaults.
		holder.view = inflater.inflate(R.layout.mail_list_item, null);
		holder.stepImg = (ImageView) holder.view.findViewById(R.id.listitem_step);
		holder.attachImg = (ImageView) holder.view.findViewById(R.id.listitem_attach);
		holder.imageView = (ImageView) holder.view.findViewById(R.id.listitem_pic);
		holder.titleTextView = (TextView) holder.view.findViewById(R.id.listitem_title);
		holder.releaseTextView = (TextView) holder.view.findViewById(R.id.listitem_release);
		holder.dateTextView = (TextView) holder.view.findViewById(R.id.listitem_date);
		holder.moreImageView = (ImageView) holder.view.findViewById(R.id.list_click_pic);
		holder.checkBox = (CheckBox) holder.view.findViewById(R.id.listitem_icon);
		holder.ll = (LinearLayout) holder.view.findViewById(R.id.con_name_person_img_ll);
		holder.ll_02 = (LinearLayout) holder.view.findViewById(R.id.con_name_person_img_ll_2);
		holder.head_02_1 = (ImageView) holder.view.findViewById(R.id.listitem_pic_2_01);
		holder.head_02_2 = (ImageView) holder.view.findViewById(R.id.listitem_pic_2_02);
		holder.ll_04 = (LinearLayout) holder.view.findViewById(R.id.con_name_person_img_ll_4);
		holder.head_04_1 = (ImageView) holder.view.findViewById(R.id.listitem_pic_4_01);
		holder.head_04_2 = (ImageView) holder.view.findViewById(R.id.listitem_pic_4_02);
		holder.head_04_3 = (ImageView) holder.view.findViewById(R.id.listitem_pic_4_03);
		holder.head_04_4 = (ImageView) holder.view.findViewById(R.id.listitem_pic_4_04);
		
		
		// Unchecked before any listener is attached, so this cannot write back into the model.
		holder.checkBox.setChecked(false);
		holder.view.setTag(holder);
		holder = (Holder) holder.view.getTag();

		// 邮件附件状态
		if (mli.getAttach().equals("0")) {
			holder.attachImg.setVisibility(View.GONE);
		} else {
			// Any attach value other than exactly "0" shows the attachment icon.
			holder.attachImg.setVisibility(View.VISIBLE);
		}
		// 邮件重要程度
		if (mli.getMailStep().equals("2")) {
			// Step "2" and "1" pick two grade icons; any other value hides the icon.
			holder.stepImg.setBackgroundResource(R.drawable.main_mail_item_grade01_iv);
		} else if (mli.getMailStep().equals("1")) {
			holder.stepImg.setBackgroundResource(R.drawable.main_mail_item_grade02_iv);
		} else {
			holder.stepImg.setVisibility(View.GONE);
		}
		// 是否已读
		if (mli.getReadFlag().equals("1")) {
			// Read flag "1" gets the normal content colour; any other value shows the title in
			// red.
			holder.titleTextView
					.setTextColor(mContext.getResources().getColor(R.color.list_content));
		} else {
			holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.red));
		}

		// 邮件图片显示
		if (comeFrom.equals("AN")) {
			
			String imgUrl = ContactDbHelper.getImageUrl(mli.getHeadIds());
			// Everything from the first "&" on is cut off, so "x.png&s=1" becomes "x.png"; the
			// same trim is applied to every head URL below.
			if (imgUrl.indexOf("&") != -1) {
				imgUrl = imgUrl.substring(0, imgUrl.indexOf("&"));
			}
			// The URL lives in the view tag because displayImage reads it from there, either now
			// or later from onLazyLoad.
			holder.imageView.setTag(imgUrl);
			// The default head is set as the background so it shows until a bitmap arrives;
			// displayImage does not apply placeholder drawables.
			holder.imageView.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
			// Loading is put off only once the first load is over and the list is not being
			// touch-scrolled; otherwise it starts right away.
			if (!isFirstLoad() && !isTouchScroll()) {
				ArrayList<ImageView> imgViewList = new ArrayList<ImageView>();
				imgViewList.add(holder.imageView);
				// SparseArray.append replaces any list already stored for this position.
				mLazyImgs.append(position, imgViewList);
			} else {
				displayImage(holder.imageView);
			}
			
		} else if (comeFrom.equals("BN"))

		{
			// An empty headIds still splits into one element, so it takes the single-head branch.
			String [] headIds=mli.getHeadIds().split(",");
			if(headIds.length == 1){
				holder.ll.setVisibility(View.VISIBLE);
				holder.ll_02.setVisibility(View.GONE);
				holder.ll_04.setVisibility(View.GONE);
			
				String imgUrl = ContactDbHelper.getImageUrl(mli.getHeadIds());
				if (imgUrl.indexOf("&") != -1) {
					imgUrl = imgUrl.substring(0, imgUrl.indexOf("&"));
				}
				holder.imageView.setTag(imgUrl);
				holder.imageView.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
				if (!isFirstLoad() && !isTouchScroll()) {
					ArrayList<ImageView> imgViewList = new ArrayList<ImageView>();
					imgViewList.add(holder.imageView);
					mLazyImgs.append(position, imgViewList);
				} else {
					displayImage(holder.imageView);
				}
				
			}else 
				if(headIds.length == 2){
					// Both views share one list so a deferred row is one entry; if both load at
					// once an empty list is stored, which onLazyLoad skips.
					ArrayList<ImageView> imgViewList = new ArrayList<ImageView>();
					holder.ll.setVisibility(View.GONE);
					holder.ll_02.setVisibility(View.VISIBLE);
					holder.ll_04.setVisibility(View.GONE);
					
					 String headId_02_1 = mli.getHeadIds().split(",")[0];
					 String headId_02_2 = mli.getHeadIds().split(",")[1];
					
					String imgUrl_02_1 = ContactDbHelper.getImageUrl(headId_02_1);
					if (imgUrl_02_1.indexOf("&") != -1) {
						imgUrl_02_1 = imgUrl_02_1.substring(0, imgUrl_02_1.indexOf("&"));
					}
					holder.head_02_1.setTag(imgUrl_02_1);
					holder.head_02_1.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
					if (!isFirstLoad() && !isTouchScroll()) {
						imgViewList.add(holder.head_02_1);
					} else {
						displayImage(holder.head_02_1);
					}
					
					String imgUrl_02_2 = ContactDbHelper.getImageUrl(headId_02_2);
					if (imgUrl_02_2.indexOf("&") != -1) {
						imgUrl_02_2 = imgUrl_02_2.substring(0, imgUrl_02_2.indexOf("&"));
					}
					holder.head_02_2.setTag(imgUrl_02_2);
					holder.head_02_2.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
					if (!isFirstLoad() && !isTouchScroll()) {
						imgViewList.add(holder.head_02_2);
					} else {
						displayImage(holder.head_02_2);
					}
					mLazyImgs.append(position, imgViewList);
				}else 
					if(headIds.length >= 3){
						ArrayList<ImageView> imgViewList = new ArrayList<ImageView>();
						holder.ll.setVisibility(View.GONE);
						holder.ll_02.setVisibility(View.GONE);
						holder.ll_04.setVisibility(View.VISIBLE);
						
						 String headId_04_1 = mli.getHeadIds().split(",")[0];
						 String headId_04_2 = mli.getHeadIds().split(",")[1];
						 String headId_04_3 = mli.getHeadIds().split(",")[2];
						 
						 // INVISIBLE rather than GONE keeps the empty fourth slot's space in the
						 // layout when there are only three ids.
						 holder.head_04_4.setVisibility(View.INVISIBLE);
						if(headIds.length>=4){
							holder.head_04_4.setVisibility(View.VISIBLE);
							 
							 String imgUrl_04_4 = ContactDbHelper.getImageUrl(mli.getHeadIds().split(",")[3]);
								if (imgUrl_04_4.indexOf("&") != -1) {
									imgUrl_04_4 = imgUrl_04_4.substring(0, imgUrl_04_4.indexOf("&"));
								}
								holder.head_04_4.setTag(imgUrl_04_4);
								holder.head_04_4.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
								if (!isFirstLoad() && !isTouchScroll()) {
									imgViewList.add(holder.head_04_4);
								} else {
									displayImage(holder.head_04_4);
								}
							
						}
						
						 String imgUrl_04_1 = ContactDbHelper.getImageUrl(headId_04_1);
							if (imgUrl_04_1.indexOf("&") != -1) {
								imgUrl_04_1 = imgUrl_04_1.substring(0, imgUrl_04_1.indexOf("&"));
							}
							holder.head_04_1.setTag(imgUrl_04_1);
							holder.head_04_1.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
							if (!isFirstLoad() && !isTouchScroll()) {
								imgViewList.add(holder.head_04_1);
							} else {
								displayImage(holder.head_04_1);
							}
							
							 String imgUrl_04_2 = ContactDbHelper.getImageUrl(headId_04_2);
							 if (imgUrl_04_2.indexOf("&") != -1) {
								 imgUrl_04_2 = imgUrl_04_2.substring(0, imgUrl_04_2.indexOf("&"));
								}
								holder.head_04_2.setTag(imgUrl_04_2);
								holder.head_04_2.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
								if (!isFirstLoad() && !isTouchScroll()) {
									imgViewList.add(holder.head_04_2);
								} else {
									displayImage(holder.head_04_2);
								}
							
							 String imgUrl_04_3 = ContactDbHelper.getImageUrl(headId_04_3);
							 if (imgUrl_04_3.indexOf("&") != -1) {
								 imgUrl_04_3 = imgUrl_04_3.substring(0, imgUrl_04_3.indexOf("&"));
								}
								holder.head_04_3.setTag(imgUrl_04_3);
								holder.head_04_3.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
								if (!isFirstLoad() && !isTouchScroll()) {
									imgViewList.add(holder.head_04_3);
								} else {
									displayImage(holder.head_04_3);
								}
								mLazyImgs.append(position, imgViewList);
						
					}
			
		}
		// 设置每一项内容
		
		holder.titleTextView.setText(StringHelper.ToDBC(mli.getMailTitle()));

		holder.releaseTextView.setText(mli.getMailSender());
		holder.dateTextView.setText(mli.getMailTime());

		
		// Selection mode shows the checkbox in place of the detail arrow.
		if (mli.isShowState()) {// 按照选择状态判断
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.moreImageView.setVisibility(View.GONE);
			if (mli.isCheckState()) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			// pos ties the toggle to the record this row was built for; the model holds the check
			// state that later getView calls restore.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					//设置选择状态
					mailList.get(pos).setCheckState(isChecked);
				}
			});
			
		} else {
			
			holder.moreImageView.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.GONE);
			
			holder.checkBox.setChecked(false);
		}

		return holder.view;
	}

	/**
	 * listview Item
	 * 
	 */
	public class Holder {
		private ImageView stepImg;// 步骤剪头
		private ImageView attachImg;// 附件标示
		
		private CheckBox checkBox;

		private ImageView imageView;// 头像
		private TextView titleTextView;// 主题
		private TextView releaseTextView;// 发布人
		private TextView dateTextView;// 日期
		private ImageView moreImageView;// 详情箭头

		private LinearLayout ll,ll_02,ll_04;
		private ImageView head_02_1,head_02_2;
		private ImageView head_04_1,head_04_2,head_04_3,head_04_4;	
		private View view;
	}

	/**
	 * Only the model changes here; notifyDataSetChanged makes the list call getView again, which
	 * copies the new states into the checkboxes.
	 */
	public void checkAll() {
		for (MailListInfo mli : mailList) {
			mli.setCheckState(true);
		}
		notifyDataSetChanged();
	}

	public void reverse() {
		for (MailListInfo mli : mailList) {
			mli.setCheckState(!mli.isCheckState());
		}
		notifyDataSetChanged();
	}

	/**
	 * Shows queued images for positions first-2 up to last+1, a two-row margin around the range;
	 * for first 5 and last 10 that is 3 to 11. Positions with no entry return null and are
	 * skipped.
	 */
	public void onLazyLoad(int first, int last){
		for(int i=first - 2; i<last + 2; i++) {
			ArrayList<ImageView> imgViewList = mLazyImgs.get(i);
			if(imgViewList != null && imgViewList.size() > 0) {
				for(int j=0; j<imgViewList.size(); j++) {
					ImageView img = imgViewList.get(j);
					displayImage(img);
				}
			}
		}
		// Every queued entry is dropped, also those outside the range, so those rows wait for
		// their next getView.
		mLazyImgs.clear();
	}
	
	/**
	 * Loads the URL held in the view's tag; the tag must be a String, as getView sets it, or the
	 * cast fails.
	 */
	public void displayImage(ImageView imgView) {
		// Only decoded bitmaps are set on the view; the empty drawable setter means stub,
		// empty-URI and failure drawables from options are never applied, leaving the background
		// head visible.
		final ViewAware imageAware = new ViewAware(imgView) {
			@Override
			protected void setImageDrawableInto(Drawable drawable, View view) {

			}
			@Override
			protected void setImageBitmapInto(Bitmap bitmap, View view) {
				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(bitmap);
			}

		};

		String imgUrl = (String) imgView.getTag();
		imageLoader.displayImage(imgUrl, imageAware, options, null, null);
		
	}

}
