/*
 * Lays out a grid of shortcut cells, three per row, from a list of maps that each carry "type" and
 * "name". After construction, call either init() or contactInit(). init() keeps only entries whose
 * type appears in Cache.RIGHTS, skipping "1600". contactInit() keeps every entry. Both then build
 * the rows through addMenu → addRow → addCell, with initLayout choosing each cell's icon, label
 * and tag. Touching a cell notifies the IOptAnimation listener with that tag. mMenusRights and the
 * cursor pos are shared across these calls.
 */
package com.bribetor.components.animation;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.util.Cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptAnimation {

	private LayoutInflater mInflater;// loading layout
	private LinearLayout mOptLL;
	
	private int mScreenWidth;
	private Context mContext;
	private List<Map<String, String>> mMenuList;
	/**
	 * The entries actually placed in the grid. Only "type" and "name" are copied into each map.
	 */
	private List<Map<String, String>> mMenusRights = new ArrayList<Map<String,String>>();
	private int k = 0;
	/**
	 * Index of the next entry in mMenusRights to place. addRow advances it, so each row continues
	 * where the previous one stopped.
	 */
	int pos = 0;
	private IOptAnimation iOptAnimation;
	private View mView;
	
	/**Constructor
	 * @param view The parent view of the Animation list 
	 * @param context Current activity
	 * @param width The width of Screen
	 * @param list The list of Animation list
	 * @param iOptAnimation The listener of event
	 */
	public OptAnimation(View view,Context context,int width,List<Map<String,String>> list,IOptAnimation iOptAnimation) {
		mView = view;
		mContext = context;
		mScreenWidth = width;
		mMenuList = list;
		this.iOptAnimation = iOptAnimation;
	}

	public void init(){
		mOptLL = (LinearLayout)mView.findViewById(R.id.menu_main_ll);
		mOptLL.removeAllViews();
		mInflater = LayoutInflater.from(mContext);
		mView.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < mMenuList.size(); i++) {
			// Each entry must have a "type" key, or equals() is called on null. Type "1600" is
			// left out even when it appears in the rights.
			if(mMenuList.get(i).get("type").equals("1600")){
				continue;
			}else if(Cache.RIGHTS.contains(mMenuList.get(i).get("type"))){
			Map<String,String> map = new HashMap<String, String>();
			map.put("type", mMenuList.get(i).get("type"));
			map.put("name", mMenuList.get(i).get("name"));
			mMenusRights.add(map);
			}
		}
		// Rows are built only after filtering, because calcRow sizes the grid from mMenusRights.
		addMenu();
	}
	/**
	 * Initialize the animation list for contacts, showing every menu entry
	 */
	public void contactInit(){
		mOptLL = (LinearLayout)mView.findViewById(R.id.menu_main_ll);
		mOptLL.removeAllViews();
		mInflater = LayoutInflater.from(mContext);
		mView.setVisibility(View.VISIBLE);
		
		// Contact menus skip the rights check and copy every entry.
		for (int i = 0; i < mMenuList.size(); i++) {
			Map<String,String> map = new HashMap<String, String>();
			map.put("type", mMenuList.get(i).get("type"));
			map.put("name", mMenuList.get(i).get("name"));
			mMenusRights.add(map);
		}
		addMenu();
	}

	/**
	 * Create animation list view with rows
	 */
	public void addMenu(){
		// With no entries, no rows are added, but the container was already made visible.
		if(mMenusRights.size() == 0){
			
		}else{
			for (int i = 0 ; i < calcRow() ; i++) {
				addRow();
			}
		}
	}
	
	/**
	 * Create animation list view with columns
	 */
	public void addRow(){
		final LinearLayout layout = new LinearLayout(mContext);
		layout.setGravity(Gravity.CENTER);
		layout.removeAllViews();
		// Every row always gets three cells, padded with blank ones. For example, 4 entries give 2
		// rows, and the second row holds one real cell and two blanks.
		for (int i = 0; i < 3; i++) {
			
			// Equivalent to pos < size, so a cell is filled only while unplaced entries remain.
			if (mMenusRights.size()>= pos + 1) {
				addCell(layout,k,mMenusRights.get(pos).get("name"),mMenusRights.get(pos).get("type"));
				pos =pos +1;
			} else {
				addCell(layout, k, "", "");
			}
		}
		mOptLL.addView(layout);
	}
	
	/**
	 * Create animation list cell
	 * @param layout The linear layout of animation
	 * @param k Cell index (unused)
	 * @param name Animation name
	 * @param type Animation icon type
	 */
	public void addCell(final LinearLayout layout,int k,String name,String type){
		
		View view = mInflater.inflate(R.layout.opt_animation_view, null);
		// Zero width with weight 1 splits the row evenly among its three cells.
		view.setLayoutParams(new LayoutParams(
                0,LayoutParams.WRAP_CONTENT,1.0f));
		final LinearLayout optAnimationLL = (LinearLayout)view.findViewById(R.id.opt_animation_ll);
		Button btnOptAnimation = (Button)view.findViewById(R.id.btn_mes);
		LayoutParams param = (LayoutParams)btnOptAnimation.getLayoutParams();
		// The button is square, with its side taken from the screen-width steps in calwidth.
		param.height = calwidth();
		param.width = calwidth();
		btnOptAnimation.setLayoutParams(param);
		TextView textView = (TextView)view.findViewById(R.id.text);
		// The tag set here decides what a touch reports. Blank cells and unknown types get no tag.
		initLayout(optAnimationLL,btnOptAnimation,textView,type);
		btnOptAnimation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					// On touch-up, disApear receives the tag first. toActivity follows only for
					// the listed codes, so the contact tags such as "export" reach disApear alone.
					iOptAnimation.disApear((String)optAnimationLL.getTag());
					if(optAnimationLL.getTag().equals("1000")){
						iOptAnimation.toActivity("1000");
					}
					else if(optAnimationLL.getTag().equals("1100")){
						iOptAnimation.toActivity("1100");
					}
					else if(optAnimationLL.getTag().equals("1300")){
						iOptAnimation.toActivity("1300");
					}
					else if(optAnimationLL.getTag().equals("1900")){
						iOptAnimation.toActivity("1900");
					}
					else if(optAnimationLL.getTag().equals("1800")){
						iOptAnimation.toActivity("1800");
					}
					else if(optAnimationLL.getTag().equals("2700")){
						iOptAnimation.toActivity("2700");
					}
					else if(optAnimationLL.getTag().equals("1700")){
						iOptAnimation.toActivity("1700");
					}
					else if(optAnimationLL.getTag().equals("2000")){
						iOptAnimation.toActivity("2000");
					}
					else if(optAnimationLL.getTag().equals("2200")){
						iOptAnimation.toActivity("2200");
					}
					break; 
				}
				
				// Returning true consumes the gesture, so the UP event that triggers the callbacks
				// is delivered.
				return true;
			}
		});
		// The container repeats the button's handling, so a touch anywhere in the cell acts the
		// same.
		optAnimationLL.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					iOptAnimation.disApear((String)optAnimationLL.getTag());
					
					if(optAnimationLL.getTag().equals("1000")){
						iOptAnimation.toActivity("1000");
					}
					else if(optAnimationLL.getTag().equals("1100")){
						iOptAnimation.toActivity("1100");
					}
					else if(optAnimationLL.getTag().equals("1300")){
						iOptAnimation.toActivity("1300");
					}
					else if(optAnimationLL.getTag().equals("1900")){
						iOptAnimation.toActivity("1900");
					}
					else if(optAnimationLL.getTag().equals("1800")){
						iOptAnimation.toActivity("1800");
					}
					else if(optAnimationLL.getTag().equals("2700")){
						iOptAnimation.toActivity("2700");
					}
					else if(optAnimationLL.getTag().equals("1700")){
						iOptAnimation.toActivity("1700");
					}
					else if(optAnimationLL.getTag().equals("2000")){
						iOptAnimation.toActivity("2000");
					}
					else if(optAnimationLL.getTag().equals("2200")){
						iOptAnimation.toActivity("2200");
					}
					break; 
				}
				
				return true;
			}
		});
		
		if (!name.equals("")) {
			layout.addView(view);
			
		} else {
			// A blank cell is added but made INVISIBLE rather than GONE, so it still takes its
			// share of the row width.
			layout.addView(view);
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Initialize animation list button view
	 * @param lin Linear layout of animation 
	 * @param btn Each button of animation
	 * @param tv The name of animation button
	 * @param type The icon type of animation
	 */
	private void initLayout(LinearLayout lin,Button btn,TextView tv,String type){
		
		// Maps each type code to a drawable, a label and a tag equal to the code. Any other code
		// leaves the button, the label and the tag unchanged.
		if(type.equals("1000")){	//邮件
			btn.setBackgroundResource(R.drawable.main_app_mail_short);
			tv.setText("写邮件");
			lin.setTag("1000");
		}
		else if(type.equals("1100")){	//公告
			btn.setBackgroundResource(R.drawable.main_app_notice_short);
			tv.setText("发布公告");
			lin.setTag("1100");
		}		
		else if(type.equals("2700")){	//日程事件
			btn.setBackgroundResource(R.drawable.main_app_calendar_short);
			tv.setText("创建日程");
			lin.setTag("2700");
		}
		else if(type.equals("1700")){	//任务	
			btn.setBackgroundResource(R.drawable.main_app_mission_short);
			tv.setText("创建任务");
			lin.setTag("1700");
		}
		else if(type.equals("1300")){	//会议
			btn.setBackgroundResource(R.drawable.main_app_meeting_short);
			tv.setText("申请会议");
			lin.setTag("1300");
		}
		else if(type.equals("1800")){ //写计划
			btn.setBackgroundResource(R.drawable.main_app_doc_short);
			tv.setText("写计划");
			lin.setTag("1800");
		}
		else if(type.equals("1600")){ //审批
			btn.setBackgroundResource(R.drawable.main_app_coll_short);
			tv.setText("新建审批");
			lin.setTag("1600");
		}
		else if(type.equals("1900")){	//写汇报
			btn.setBackgroundResource(R.drawable.main_app_report_short);
			tv.setText("写汇报");
			lin.setTag("1900");
		}
		else if(type.equals("2000")){	//发送短信
			btn.setBackgroundResource(R.drawable.main_app_sms_short);
			tv.setText("发送短信");
			lin.setTag("2000");
		}
		else if(type.equals("2200")){	//我要签到
			btn.setBackgroundResource(R.drawable.main_app_att_short);
			tv.setText("我要签到");
			lin.setTag("2200");
		}
		else if(type.equals("export")){	//导出通讯录
			btn.setBackgroundResource(R.drawable.contact_export_pressed);
			tv.setText("导出通讯录");
			lin.setTag("export");
		}
		else if(type.equals("async")){	//同步通讯录
			btn.setBackgroundResource(R.drawable.contact_async_pressed);
			tv.setText("同步通讯录");
			lin.setTag("async");
		}
		else if(type.equals("combine")){	//关联单位
			btn.setBackgroundResource(R.drawable.contact_combine_pressed);
			tv.setText("关联单位");
			lin.setTag("combine");
		}
		else if(type.equals("local")){	//本单位
			btn.setBackgroundResource(R.drawable.contact_local_pressed);
			tv.setText("本单位");
			lin.setTag("local");
		}
		
	}
	
	/**
	 * Calculate the count of row
	 * @return rows The count of row
	 */
	public  int calcRow() {
		int mCount;
		// Rounds up the division by three. For example, 7 entries give 7/3 + 1 = 3 rows, and 6
		// entries give exactly 2.
		if(mMenusRights.size()%3 == 0){
			mCount = mMenusRights.size()/3;
		}else {
			mCount = mMenusRights.size()/3 +1;
		}
		return mCount;
	}

	/**
	 * @return res Width of button of animation
	 */
	private int calwidth(){
		// Picks a fixed pixel size by screen-width band. For example, a width of 720 falls in
		// [720,1080) and gives 130. Widths under 240 leave res at 0.
		int res = 0;
		if (mScreenWidth>=240 && mScreenWidth<320) {
			res = 45;
		}else if (mScreenWidth>=320 && mScreenWidth<480) {
			res = 60;
		}else if (mScreenWidth>=480 && mScreenWidth<540) {
			res = 75;
		}else if (mScreenWidth>=540 && mScreenWidth<720) {
			res = 100;
		}else if (mScreenWidth>=720 && mScreenWidth<1080) {
			res = 130;
		}else if (mScreenWidth>=1080) {
			res = 180;
		}
		
		return res;
	}
}
