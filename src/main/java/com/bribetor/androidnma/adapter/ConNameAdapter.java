/*
 * Supplies contact rows with a letter header, name, phone, department and avatar, and gives the
 * alphabet bar a map from each initial to its first position. Both that map and the headers drawn
 * per row match the list only when it is ordered by sort key. After the first load, rows bound
 * while the list is idle or flinging queue their avatar by position until the owner calls
 * onLazyLoad with the visible range, so the owner must keep setScrollState and setFirstLoad
 * current. The call icon dials or offers a number picker; tapping avatar, name, department or
 * phone opens the person view.
 */
package com.bribetor.androidnma.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConPersonViewActivity;
import com.bribetor.androidnma.domain.ContactBean;
import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.AsyncImageLoader.ImageCallback;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public  class ConNameAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ContactBean> list;
	private HashMap<String, Integer> alphaIndexer;//存放存在的汉语拼音首字母和与之对应的列表位置  
	private String[] sections;//存放存在的汉语拼音首字母  
	private Dialog dialog;
	private LinearLayout curMoreLL=null;
	private int curPos = -1;

	private int mCurrentScrollState; 
	 private boolean backFromItem = false;       
	 private boolean bIfClicked = false;
	 Handler handler2 = null;
	 Runnable runnable2 = null;
	 
	private int minWidth,optFlag;;
	private Context mContext;
	
	private Map<String,String> map = new HashMap<String,String>();
	
	 private List<View> viewList = new ArrayList<View>();
	 /**
	  * While true, getView loads every avatar immediately instead of queuing it.
	  */
	 private boolean isFirstLoad = true;
	 
	 private int DEFAULT_HEAD_RESOURCE = R.drawable.mine_person_infor_icon;
	 
	 /**
	  * Avatar views waiting for onLazyLoad, keyed by list position; a recycled view can sit under
	  * several positions, and onLazyLoad empties the whole map.
	  */
	 private SparseArray<ImageView> mLazyImgs = new SparseArray<ImageView>(); 
	 private ListView mListView;
	 /**
	  * The letter index is built once here from the list as passed; the list itself is kept by
	  * reference.
	  */
	 public ConNameAdapter(Context context,
			List<ContactBean> list, QuickAlphabeticBar alpha,ListView lv,int screenWith,int optFlag) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.alphaIndexer = new HashMap<String, Integer>();
		this.sections = new String[list.size()];
		this.optFlag = optFlag;
		this.mListView = lv;
		// Only the first position of each initial is stored; e.g. sort keys "an", "ao", "bo" give
		// {A=0, B=2}.
		for (int i = 0; i < list.size(); i++) {
			// 当前汉语拼音首字母  
            String currentStr = getAlpha(list.get(i).getSortKey());
            if(!alphaIndexer.containsKey(currentStr)){
            	alphaIndexer.put(currentStr, i);     
            }
		}
		Set<String> sectionLetters = alphaIndexer.keySet();
		
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// Natural string order puts "#" before "A" because its character code is lower.
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];

		sectionList.toArray(sections);
		alpha.setAlphaIndexer(alphaIndexer);
		
		minWidth = screenWith/2-10;
	}
	
	/**
	 * Copies each Cache.MENUS_RIGHT entry into map as type to unit; a repeated type keeps the last
	 * unit.
	 */
	private void getRight(){
		for (Map<String, String> m : Cache.MENUS_RIGHT) {
			map.put(m.get("type"), m.get("unit"));
		}
	}

	@Override
	public int getCount() {// 得到总的数据项数
		return list.size();
	}

	@Override
	public Object getItem(int position) {// 返回索引指定的数据项
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {// 返回索引指定数据项的id
		return position;
	}

	/**	
	 * 移除指定的项
	 * @param position
	 */
	public void remove(int position){
		// Does not call notifyDataSetChanged and leaves the letter index as built, so the caller
		// must refresh the view.
		list.remove(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// Rows are recycled: a new row caches its child views in a ViewHolder stored as the view's
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_name_item, null);
			holder = new ViewHolder();
			holder.qcb = (ImageView) convertView
					.findViewById(R.id.con_name_person_head_img);
			holder.alpha = (TextView) convertView
					.findViewById(R.id.alpha);
			holder.name = (TextView) convertView
					.findViewById(R.id.con_name_person_name);
			holder.number = (TextView) convertView.findViewById(R.id.con_name_person_phone);
			holder.call = (ImageView)convertView.findViewById(R.id.con_name_person_call);
			holder.imgLL = (FrameLayout)convertView.findViewById(R.id.con_name_person_img_ll);
			holder.deptNameTextView = (TextView)convertView.findViewById(R.id.con_name_person_dept);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ContactBean cb = list.get(position);
		final String id = cb.getUserId();
		final String name = cb.getDisplayName();
		// "lead" is shown as Constants.SIGN_AND_SO_ON, and that value is then left out of the call
		// picker.
		final String number = cb.getPhoneNum().equals("lead") ? Constants.SIGN_AND_SO_ON
				: cb.getPhoneNum();
		final String otherNum = cb.getOtherNum();
		final String photoUrl = cb.getPhotoUrl();
		final String deptName = cb.getDeptName();
		holder.name.setText(name);
		holder.number.setText(number.equals("lead") ? Constants.SIGN_AND_SO_ON
				: number);
		holder.deptNameTextView.setText(deptName);
		if(!TextUtils.isEmpty(photoUrl)){// 头像：先显示默认图，再按滚动状态立即或延迟加载
			// The URL tag lets both loader callbacks tell whether this view still belongs to the
			// same contact.
			holder.qcb.setTag(photoUrl);
			holder.qcb.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
			  // Queue only after the first load and when no finger is dragging; otherwise load now
			  // into the image drawable.
			  if( !isFirstLoad() && !isTouchScroll()){
				  mLazyImgs.append(position, holder.qcb);
			  }else{
				  displayImage(holder.qcb);
			  }
		// A second, separate load sets the avatar as the view background; its callback looks the
		// view up by URL in the list, so a row since rebound to another contact is not found and
		// not changed.
		AsyncImageLoader asyncLoader = new AsyncImageLoader();
		asyncLoader.loadDrawableLocaleFile(photoUrl, holder.qcb,false, new ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, View imageView, String imageUrl) {
				ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
				if (imageDrawable != null && imageViewByTag != null) {
					imageViewByTag.setBackgroundDrawable(imageDrawable);        
				} else if(imageViewByTag != null) {
					imageViewByTag.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mine_person_infor_icon));
				}         
			}
		},1);
		}else{
			// With an empty tag, late loads for the row's previous URL no longer match it, and the
			// old picture is cleared.
			holder.qcb.setTag("");
			holder.qcb.setImageDrawable(null);
			holder.qcb.setBackgroundResource(DEFAULT_HEAD_RESOURCE);
		}
		holder.call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This local list hides the adapter's field; the picker's click handler indexes
				// into it.
				final List<Map<String,String>> list = new ArrayList<Map<String,String>>();
				if(!TextUtils.isEmpty(number)&&!number.equals(Constants.SIGN_AND_SO_ON)){
					Map<String,String> map = new HashMap<String,String>();
					map.put("key", number);
					list.add(map);
				}
				if(!TextUtils.isEmpty(otherNum)){
					Map<String,String> map = new HashMap<String,String>();
					map.put("key", otherNum);
					list.add(map);
				}
				// With a non-empty main number and one entry, that entry is dialed at once. No
				// entries gives a toast; otherwise the user picks from a dialog. ACTION_CALL needs
				// the CALL_PHONE permission.
				if(list.size()==1&&!TextUtils.isEmpty(number)){
					Uri uri = Uri.parse("tel:" + list.get(0).get("key"));
					Intent it = new Intent(Intent.ACTION_CALL, uri);
					mContext.startActivity(it);
				}else if(list.size()<1){
					showToast(mContext, "该人员没有电话号码!", Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
				}else{
					dialog = new Dialog(mContext);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.contact_group_send);
					((TextView) dialog.findViewById(R.id.txttitle)).setText("请选择要拨打的电话号码");
					ListView lv = (ListView)dialog.findViewById(R.id.contact_group_send_listview);
					SimpleAdapter adapter = new SimpleAdapter(dialog.getContext(), 
							list,R.layout.contact_group_send_list_item,
							new String[]{"key"},
							new int[]{R.id.contact_group_send_list_item_txt});
					lv.setAdapter(adapter);
					dialog.show();
					dialog.setCanceledOnTouchOutside(true);
					lv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
								long arg3) {
							String num = (String)list.get(arg2).get("key");
							Uri uri = Uri.parse("tel:" + num);
							Intent it = new Intent(Intent.ACTION_CALL, uri);
							mContext.startActivity(it);
							dialog.dismiss();
						}
					});
				}
			}
		});
		// Opens the person view with the contact's user id as the "id" extra.
		holder.imgLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, ConPersonViewActivity.class);
				intent.putExtra("id", id);
				mContext.startActivity(intent);
			}
		});
		// holder is assigned in two branches, so the listeners capture this final copy.
		final ViewHolder holder1 = holder;
		// Name, department and phone taps are forwarded to the avatar area, so all four open the
		// same screen.
		holder.name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				holder1.imgLL.performClick();	
			}
		});
		holder.deptNameTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				holder1.imgLL.performClick();	
			}
		});
		holder.number.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				holder1.imgLL.performClick();	
			}
		});
		String previewStr = null;
		// 当前汉语拼音首字母  
        String currentStr = getAlpha(cb.getSortKey());
		// A header shows when the initial differs from the previous row's; row 0 compares against
		// " ", which getAlpha never returns, so it always shows one. E.g. keys "an", "bo", "bu"
		// show "A" at 0, "B" at 1 and none at 2.
		if (position - 1 >= 0) {// 是否显示拼音首字母  
            previewStr = getAlpha(list.get(position - 1).getSortKey());
        } else {
            previewStr = " ";
        }
		 if (!previewStr.equals(currentStr)) {
            holder.alpha.setVisibility(View.VISIBLE);
            holder.alpha.setText(currentStr);
            holder.alpha.setTextColor(mContext.getResources().getColor(R.color.contact_name_word));
        } else {
            holder.alpha.setVisibility(View.GONE);
        }
		return convertView;
	}
	
	 /**
	  * Loads queued avatars for positions first-2 through last+1, then empties the queue; with
	  * first=10 and last=15 it visits 8 to 16. Queued views outside that range keep the default
	  * picture until bound again.
	  */
	 public void onLazyLoad(int first, int last) {
	    	for (int i = first - 2; i < last + 2; i++) {
	    		 ImageView img = (ImageView)mLazyImgs.get(i);
	    		 if(img != null){
	    			 displayImage(img);
	    		 }
			}
	    	this.mLazyImgs.clear();
	    }
	 
	  /**
	   * Uses the view's tag as the URL. A drawable returned directly is set at once; when the
	   * callback fires, it sets the loaded image if the tag still equals that URL and the default
	   * icon in every other case.
	   */
	  public void displayImage(ImageView img){
		  Drawable icon = AsyncImageLoader.getInstance().loadDrawableLocaleFile((String)img.getTag(), img,false, new ImageCallback() {			
				@Override
				public void imageLoaded(Drawable imageDrawable,View imageView,String imageUrl) {
					String url = (String)imageView.getTag();
					if (imageDrawable != null && url.equals(imageUrl)) {
						((ImageView)imageView).setImageDrawable(imageDrawable);	
					} else{
						((ImageView)imageView).setImageDrawable(mContext.getResources().getDrawable(R.drawable.mine_person_infor_icon));
					}    
				}
			},1);
			if (icon != null){
				img.setImageDrawable(icon);
			}
	    }
	 
	  
	  
	  public void setFirstLoad(boolean isFirstLoad){
		  this.isFirstLoad = isFirstLoad;	
	  }
	  
	  public boolean isFirstLoad(){
		  return isFirstLoad;
	  }
	  
	  public void resetFirstLoad(){
		  isFirstLoad = true;
	  }
		 
	  public void setScrollState(int scrollState){
		  mCurrentScrollState = scrollState;
	  }
	  
	  /**
	   * True only while a finger drags the list; idle and fling count as false, which lets getView
	   * queue avatars.
	   */
	  public boolean isTouchScroll(){
		 return mCurrentScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;	  
	  }
	
    /** 
     * 获得汉语拼音首字母 
     */  
    private String getAlpha(String str) {  
        // Returns the uppercased first non-blank character when it is an ASCII letter, else "#";
        // e.g. " zhang" gives "Z", while null, "", "张" and "1abc" give "#".
        String  sortStr = "#";
        if (str == null) {  
	    	 sortStr = "#";  
    	} else if (str.trim().length() == 0) {  
	    	sortStr = "#";  
	    } else {
	        char c = str.trim().substring(0, 1).charAt(0);  
	        // 正则表达式，判断首字母是否是英文字母  
    	    Pattern pattern = Pattern.compile("^[A-Za-z]+$");  
	        if (pattern.matcher(c + "").matches()) {  		
   	        	sortStr = (c + "").toUpperCase();  
	        } else {    			  
	        	sortStr = "#";    	       
	        }     
        }  
        return sortStr;  
    }

	public boolean bIfClickMore(){
		return this.bIfClicked;
	}
	
	public void clearMore(){
		// 8 is View.GONE: the first stored view is hidden before the list is emptied.
		if(viewList.size()>0){
			viewList.get(0).setVisibility(8);
			viewList.clear();
		}
	}
	
	public void setBIfClickFalse(){
		this.bIfClicked=false;
	}
	 
	 /**
	  * Cached child views of one row, stored in the row's tag.
	  */
	 private class ViewHolder {
		ImageView qcb,call,msg,mail,more;
		TextView name,number,alpha,deptNameTextView;
		LinearLayout firstLL,secondLL,operLL,moreLL;
		FrameLayout imgLL;
				
	}
	 
	/**
	 * Toast提示工具
	 * @param mContext 上下文
	 * @param msg 提示信息
	 * @param toastType 提示信息类型，参见Constants.TOAST_TYPE
	 * @param lastTime 显示时长
	 */
	public void showToast(Context mContext,String msg,Constants.TOAST_TYPE toastType,int lastTime){
		// ALERT and INFO pick the same background; lastTime goes straight to setDuration, so it
		// should be a Toast length constant.
		int resId = -1;
		if(toastType == Constants.TOAST_TYPE.ALERT ){
			resId = R.drawable.common_blue_btn_normal;
		}else if(toastType == Constants.TOAST_TYPE.INFO ){
			resId = R.drawable.common_blue_btn_normal;
		}
		View view = View.inflate(mContext, R.layout.common_toast, null);
        Toast toast = new Toast(mContext);
        toast.setView(view);
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.common_toast_ll);
        ll.setBackgroundResource(resId);
        ((TextView)view.findViewById(R.id.common_toast_tv)).
          			setText(msg);
        toast.setDuration(lastTime);
        toast.show();
	}
	
}
