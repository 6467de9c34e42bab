/*
 * Binds cursor rows to a contact list that shows two row kinds: people, whose "type" column is 1,
 * and departments, which have any other type. newView inflates the layout for the row kind and
 * keeps its child views in a Holder tag. bindView then fills that Holder and sets click handlers
 * that dial a number, open ConPersonViewActivity, or call back through ConRefreshDataInterface.
 * Avatars load at once on first load or during a touch scroll. Otherwise they wait in mLazyImgs,
 * keyed by cursor position, until onLazyLoad loads the ones near the visible range, so the caller
 * has to keep setScrollState and the first-load flag current.
 */
package com.bribetor.androidnma.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConPersonViewActivity;
import com.bribetor.androidnma.activitypl.contact.ConRefreshDataInterface;
import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 部门以及人员的适配器
 */
public class ConDeptAdapter extends CursorAdapter {

	/**
	 * Context used by the click handlers to start activities and to build toasts and dialogs.
	 */
	private Context mContext;
	/**上一次点击的视图位置 */
	private int curPos = -1;
	private LinearLayout curMoreLL = null;
	/**
	 * Filled by getRight with each menu entry's "type" mapped to its "unit".
	 */
	private Map<String, String> map = new HashMap<String, String>();

	/**
	 * Holds the latest number chooser so its item listener can dismiss it; each call tap that
	 * needs a chooser builds a new one.
	 */
	private Dialog mDialog;
	private List<View> list = new ArrayList<View>();

	/**
	 * View type ids must run from 0 to getViewTypeCount() - 1, so these two stay 0 and 1.
	 */
	private static final int CONTACT_LIST_ITEM_PERSON = 0;
	private static final int CONTACT_LIST_ITEM_DEPT = 1;

	/**
	 * Gets the department clicks: refreshData for type 2, queryAllPersons for type 3,
	 * queryUnitData for type 4.
	 */
	private ConRefreshDataInterface mDataInterface;
	private String mOrgId;

	private ListView mListView;
	/**
	 * Half the screen width less 10; for example, 720 gives 350.
	 */
	private int minWidth;

	// 标志位是否第一次加载
	private boolean isFirstLoad = true;
	private int DEFAULT_HEAD_RESOURCE = R.drawable.mine_person_infor_icon;

	/**
	 * Last state passed to setScrollState, tested against SCROLL_STATE_TOUCH_SCROLL.
	 */
	private int mCurrentScrollState;

	/**
	 * Avatar views whose loading was put off, keyed by cursor position; onLazyLoad empties it.
	 */
	private SparseArray<ImageView> mLazyImgs = new SparseArray<ImageView>();

	public ConDeptAdapter(Context context, Cursor c, ConRefreshDataInterface dataInterface, String orgId,
			ListView listView, int screenWith,int opt) {
		// FLAG_REGISTER_CONTENT_OBSERVER registers an observer on the cursor so the adapter is
		// told when its data changes.
		super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mContext = context;
		mDataInterface = dataInterface;
		mOrgId = orgId;
		mListView = listView;
		minWidth = screenWith / 2-10;
		this.opt=opt;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int count = cursor.getColumnCount();
		View view = initLayout(context, cursor);
		return view;
	}

	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		// Any exception while binding is printed and swallowed, so a bad row leaves a partly bound
		// view instead of stopping the list.
		try {
			int count = cursor.getCount();
			// "type" holds a number as text; text that is not a number throws here and skips the
			// whole row.
			int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("type")));
			final Holder holder = (Holder) view.getTag();
			if (type == 1) {
				final String id = cursor.getString(cursor.getColumnIndex("id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				// For person rows the "code" column carries the avatar name and "size" carries the
				// phone.
				String icon = cursor.getString(cursor.getColumnIndex("code"));
				String phone = cursor.getString(cursor.getColumnIndex("size"));
				/**领导显示的电话号码特殊处理*/
				if(phone.equals("lead")){
					phone=Constants.SIGN_AND_SO_ON;
				}
				final String orgId = cursor.getString(cursor.getColumnIndex("org_id"));
				String otherNums = "";
				final String deptName = cursor.getString(cursor.getColumnIndex("dept_name"));
				/**电话查询时 没有otherNum字段*/
				try{
					otherNums = cursor.getString(cursor.getColumnIndex("other_num"));
				}catch(Exception e){
					e.printStackTrace();
				}
				final String otherNum = otherNums;
				// Clearing first stops a recycled view from showing the previous person's image
				// while the new one loads.
				holder.personImageView.setImageDrawable(null);
				if (!TextUtils.isEmpty(icon)) {
					// The tag is the image name that displayImage loads and that its callback
					// compares against, so a late result for a recycled view is dropped.
					holder.personImageView.setTag(icon);
					/** 设置默认图片，然后再设置 */
					holder.personImageView.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
					if (isFirstLoad() || isTouchScroll()) {
						displayImage(holder.personImageView);
					} else {
						mLazyImgs.append(cursor.getPosition(), holder.personImageView);

					}

				} else {
					// Removing every queued entry for this view, since it may sit at several
					// positions, keeps onLazyLoad from loading an old image into it.
					holder.personImageView.setTag(null);
					holder.personImageView.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
					int queued;
					while ((queued = mLazyImgs.indexOfValue(holder.personImageView)) >= 0) {
						mLazyImgs.removeAt(queued);
					}
				}

				holder.personNameTextView.setText(name);
				holder.personDeptNameTextView.setText(deptName);
				holder.personPhoneTextView.setText(phone);

				final String callNumber = phone;
				// The call view is looked up on every bind and its listener replaced, so the
				// handler always uses this row's numbers.
				ImageView mCall = (ImageView) view.findViewById(R.id.con_dept_person_call);
				mCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each entry is a map under "key" so SimpleAdapter can put it in the item
						// text view; phone comes first, then otherNum.
						final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						if (!TextUtils.isEmpty(callNumber) && !callNumber.equals(Constants.SIGN_AND_SO_ON)) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("key", callNumber);
							list.add(map);
						}
						if (!TextUtils.isEmpty(otherNum)) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("key", otherNum);
							list.add(map);
						}

						// With exactly one entry and a non-empty phone, that entry is dialed directly.
						// With no entries a toast is shown. Otherwise a chooser dialog lists the
						// numbers.
						if (list.size() == 1 && !TextUtils.isEmpty(callNumber)) {
							Uri uri = Uri.parse("tel:" + list.get(0).get("key"));
							// ACTION_CALL dials at once instead of opening the dialer, and it
							// needs the CALL_PHONE permission.
							Intent it = new Intent(Intent.ACTION_CALL, uri);
							mContext.startActivity(it);
						} else if (list.size() < 1) {
							showToast(mContext, "该人员没有电话号码!", Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
						} else {
							mDialog = new Dialog(mContext);
							mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							mDialog.setContentView(R.layout.contact_group_send);
							TextView _txttitle = (TextView) mDialog.findViewById(R.id.txttitle);
							_txttitle.setText("请选择要拨打的电话号码");
							ListView _list = (ListView) mDialog.findViewById(R.id.contact_group_send_listview);
							SimpleAdapter mAdapter = new SimpleAdapter(mDialog.getContext(), list,
									R.layout.contact_group_send_list_item, new String[] { "key" },
									new int[] { R.id.contact_group_send_list_item_txt });

							_list.setAdapter(mAdapter);

							mDialog.show();
							mDialog.setCanceledOnTouchOutside(true);

							_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									// arg2 is the tapped position, which indexes the same list the
									// dialog adapter shows.
									String num = list.get(arg2).get("key");
									Uri uri = Uri.parse("tel:" + num);
									Intent it = new Intent(Intent.ACTION_CALL, uri);
									mContext.startActivity(it);
									mDialog.dismiss();
								}
							});
						}
					}
				});

				if (orgId.equals(Cache.ORG_ID) && opt!=7) {
				}

				// Tapping the image opens the person view for this row's id; the info area passes
				// its taps here through performClick.
				holder.personImgLL.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, ConPersonViewActivity.class);
						intent.putExtra("id", id);
						mContext.startActivity(intent);

					}
				});

				holder.personInfoLL.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						holder.personImgLL.performClick();

					}
				});
			} else {
				// For department rows "code" is the department code and "size" is the member
				// count, or "x" when no count is shown.
				final String deptId = cursor.getString(cursor.getColumnIndex("id"));
				final String deptName = cursor.getString(cursor.getColumnIndex("name"));
				final String deptCode = cursor.getString(cursor.getColumnIndex("code"));
				final String deptSize = cursor.getString(cursor.getColumnIndex("size"));
				final String orgId = cursor.getString(cursor.getColumnIndex("org_id"));
				// For example, name "Sales" with size "12" and type 2 shows "Sales (12)"; size "x"
				// or type 4 or 5 shows "Sales " with no count.
				holder.deptTv.setText(deptName+" "+ (deptSize.equals("x") || type==4 || type==5 ? "" : "(" + deptSize + ")"));
				if (type == 2 || type == 3) {
					holder.deptImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.contact_dept_img));
				} else if (type == 4) {
					holder.deptImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.contact_dept_img));
				}
				if (deptSize.equals("x")) {
				}
				holder.deptTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A size of "0" is checked before the type, so an empty department only
						// shows a toast and never reaches the callbacks.
						if (deptSize.equals("0")) {
							Toast.makeText(mContext, "您所点击的部门下无人员和部门!", Toast.LENGTH_LONG).show();
						} else if (type == 2) {
							mDataInterface.refreshData(orgId, deptId, deptCode, deptName);
						} else if (type == 3) {
							String dept_code = "";
							// A code of length 33 becomes empty; any other code loses its last
							// character, so "AB12" becomes "AB1".
							if (deptCode.length() == 33) {
								dept_code = "";
							} else {
								dept_code = deptCode.substring(0, deptCode.length() - 1);
							}
							mDataInterface.queryAllPersons(orgId, dept_code, deptName + " (" + deptSize + ")");
						}else if(type==4){
							mDataInterface.queryUnitData(orgId, deptName, type);
						}
					}
				});

				if (orgId.equals(Cache.ORG_ID) && opt!=7) {
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getItemViewType(int position) {
		// getItem moves the adapter's cursor to position and leaves it there.
		Cursor cursor = (Cursor) getItem(position);
		int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("type")));
		return (type == 1) ? CONTACT_LIST_ITEM_PERSON : CONTACT_LIST_ITEM_DEPT;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Only the Holder fields for the inflated kind are set; the rest stay null.
	 */
	private View initLayout(Context context, Cursor cursor) {
		Holder holder = new Holder();
		View view = null;
		int type = this.getItemViewType(cursor.getPosition());
		if (type == CONTACT_LIST_ITEM_PERSON) {
			view = View.inflate(context, R.layout.contact_dept_person_item, null);
			holder.personImageView = (ImageView) view.findViewById(R.id.con_dept_person_head_img);
			holder.personNameTextView = (TextView) view.findViewById(R.id.con_dept_person_name);
			holder.personPhoneTextView = (TextView) view.findViewById(R.id.con_dept_person_phone);
			holder.personImgLL = (LinearLayout) view.findViewById(R.id.con_dept_person_img_ll);
			holder.personInfoLL = (RelativeLayout) view.findViewById(R.id.con_dept_person_info_ll);

			holder.personDeptNameTextView = (TextView) view.findViewById(R.id.con_dept_person_dept);

		} else {
			view = View.inflate(context, R.layout.contact_dept_item, null);
			holder.deptImg = (ImageView) view.findViewById(R.id.con_dept_dept_img);
			holder.deptTv = (TextView) view.findViewById(R.id.con_dept_dept_name);
		}
		view.setTag(holder);
		return view;
	}
	
	
	
	
	/**
	 * Loads queued images from two rows before the first visible one to two past the last; first
	 * 10 and count 5 cover positions 8 to 16. Queued entries outside that window are dropped by
	 * the clear.
	 */
	public void onLazyLoad(int firsovisibleItem,int visibleItemCount){
		
		for(int i=firsovisibleItem-2;i<firsovisibleItem+visibleItemCount+2;i++){
			
			ImageView imgView=mLazyImgs.get(i);
			if(imgView!=null){
				displayImage(imgView);
			}
		}
		
		mLazyImgs.clear();
		
	}
	
	/**
	 * The loader may return a cached drawable right away, or it reports later through the
	 * callback. The callback applies the image, or the default icon when the result is null, only
	 * if the view's tag still names the same image.
	 */
	public void displayImage(ImageView imgView) {
		/** 异步加载图片 */
		Drawable drawable = AsyncImageLoader.getInstance().loadDrawableLocaleFile((String) imgView.getTag(), imgView,
				false, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable mDrawable, View mContentView, String imgName) {
						String tag = (String) mContentView.getTag();
						if (mDrawable != null && imgName.equals(tag)) {
							((ImageView) mContentView).setImageDrawable(mDrawable);
						} else if (imgName.equals(tag)) {
							((ImageView) mContentView).setImageDrawable(mContext.getResources().getDrawable(
									R.drawable.mine_person_infor_icon));
						}
					}
				},1);

		if (drawable != null) {
			imgView.setImageDrawable(drawable);
		}
	}
	

	/**
	 * Per-row view references kept in the row view's tag.
	 */
	public class Holder {
		public ImageView deptMailImageView;
		public ImageView deptSmsImageView;
		public ImageView deptMeetingImageView;
		public ImageView deptImg;
		public TextView deptTv;
		public ImageView personImageView;
		public TextView personNameTextView;
		public TextView personPhoneTextView;
		public ConDept conDept;
		public ImageView personCallImageView;
		public ImageView personMailImageView;
		public ImageView personSmsImageView;
		public ImageView personMoreImageView;
		public LinearLayout personFirstLL;
		public LinearLayout personSecondLL;
		public LinearLayout personMoreLL;
		public LinearLayout personImgLL;
		public RelativeLayout personInfoLL;
		public View view;

		public TextView personDeptNameTextView;
	}

	/**
	 * A plain set of fields for one person or department row.
	 */
	public class ConDept {
		public String userId;
		public String userName;
		public String userImg;
		public String userPhone;
		public String userOtherNum;
		public String deptCode;
		public String deptId;
		public String deptSize;
		public String orgId;
		public String deptName;
		public int type;
		public View view;
	}

	/**
	 * 设置相应标志位标志第一次加载
	 * 
	 * @param isFirstLoad
	 */
	public void setFirstLoad(boolean isFirstLoad) {
		// Once false, bindView queues avatars unless the list is being touch-scrolled.
		this.isFirstLoad = isFirstLoad;
	}

	/**
	 * 获取首次加载 状态
	 */
	public boolean isFirstLoad() {

		return isFirstLoad;
	}

	/***
	 * 重置首次加载状态
	 */
	public void resetFirstLoad() {
		// Brings back immediate avatar loading for the next binds.
		this.isFirstLoad = true;
	}

	/**
	 * 记录Listview滚动状态
	 * 
	 * @param scrollState
	 */
	public void setScrollState(int scrollState) {
		// Expected to receive AbsListView.OnScrollListener state constants.
		this.mCurrentScrollState = scrollState;

	}

	/**
	 * 判断触摸滚动状态
	 */
	public boolean isTouchScroll() {
		return mCurrentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
	}

	private void getRight() {
		// If two entries share a "type", the later one wins.
		for (Map<String, String> m : Cache.MENUS_RIGHT) {
			map.put(m.get("type"), m.get("unit"));
		}
	}

	/**
	 * Read by bIfClickMore and cleared by setBIfClickFalse.
	 */
	private boolean bIfClicked = false;
	private boolean backFromItem = false;

	/**
	 * 判断在这里点击了more或者点击了item
	 */
	public boolean bIfClickMore() {
		return bIfClicked;
	}

	public void clearMore() {
		// Only the first stored view is hidden before the whole list is emptied.
		if (list.size() > 0) {
			list.get(0).setVisibility(View.GONE);
			list.clear();
		}
	}

	public void setBIfClickFalse() {
		bIfClicked = false;
	}

	public void showToast(Context mContext, String msg, Constants.TOAST_TYPE toastType, int lastTime) {
		// ALERT and INFO both use the blue button background.
		int bgId = -1;
		if (toastType == Constants.TOAST_TYPE.ALERT) {
			bgId = R.drawable.common_blue_btn_normal;
		} else if (toastType == Constants.TOAST_TYPE.INFO) {
			bgId = R.drawable.common_blue_btn_normal;
		}
		// The toast uses a custom inflated layout through setView instead of Toast.makeText.
		View alert = View.inflate(mContext, R.layout.common_toast, null);
		Toast toast = new Toast(mContext);
		toast.setView(alert);
		LinearLayout ll = (LinearLayout) alert.findViewById(R.id.common_toast_ll);
		ll.setBackgroundResource(bgId);
		TextView tv = (TextView) alert.findViewById(R.id.common_toast_tv);
		tv.setText(msg);
		toast.setDuration(lastTime);
		toast.show();
	}
	
	/**
	 * Set from the constructor and compared with 7 in bindView.
	 */
	private int opt=0;
	
	Handler handler2 = null;
	Runnable runnable2 = null;
}
