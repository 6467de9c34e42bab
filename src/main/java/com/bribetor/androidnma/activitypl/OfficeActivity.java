/*
 * Shows the office home screen: a pull-to-refresh list of pending items fetched through
 * OfficeClient, and a quick-action panel that the top button slides in and out. A pull from the
 * top runs GetDataTask with kind "00A", which replaces the rows marked as today. A pull from the
 * bottom runs it with "00B", which appends the next page of older rows. On success, both paths go
 * through brachToTotalList, which maintains mTotalList, the list the adapter shows. Tapping a row
 * sends it to a detail screen chosen by its BIZTYPE in toView, with its list index as "postion"; a
 * REFRESH_OFFICE_LIST broadcast carrying an index removes that row.
 */
package com.bribetor.androidnma.activitypl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.calendar.CalendarEditActivity;
import com.bribetor.androidnma.activitypl.calendar.CalendarViewActivity;
import com.bribetor.androidnma.activitypl.collaborate.CollborateDealActivity;
import com.bribetor.androidnma.activitypl.doc.DocDealActivity;
import com.bribetor.androidnma.activitypl.docRead.DocReadViewActivity;
import com.bribetor.androidnma.activitypl.mail.MailAddActivity;
import com.bribetor.androidnma.activitypl.mail.MailViewActivity;
import com.bribetor.androidnma.activitypl.meeting.MeetingApplyActivity;
import com.bribetor.androidnma.activitypl.meeting.MeetingViewActivity;
import com.bribetor.androidnma.activitypl.message.MesSendActivity;
import com.bribetor.androidnma.activitypl.mission.MissionAddActivity;
import com.bribetor.androidnma.activitypl.mission.MissionViewActivity;
import com.bribetor.androidnma.activitypl.notice.NoticeAddActivity;
import com.bribetor.androidnma.activitypl.notice.NoticeViewActivity;
import com.bribetor.androidnma.activitypl.report.ReportAddActivity;
import com.bribetor.androidnma.activitypl.report.ReportViewActivity;
import com.bribetor.androidnma.activitypl.shake.ShakeToSignActivity;
import com.bribetor.androidnma.activitypl.survey.SurveyViewActivity;
import com.bribetor.androidnma.activitypl.vote.VoteViewActivity;
import com.bribetor.androidnma.activitypl.workplan.WorkplanAddActivity;
import com.bribetor.androidnma.activitypl.workplan.WorkplanViewActivity;
import com.bribetor.androidnma.adapter.OfficeListAdapter;
import com.bribetor.androidnma.client.OfficeClient;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.components.animation.IOptAnimation;
import com.bribetor.components.animation.OptAnimation;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 主页
 */
public class OfficeActivity extends BaseActivity implements OnTabActivityResultListener{

	/**
	 * Created anew by each GetDataTask run just before it sends its request.
	 */
	private OfficeClient mOfficeClient;
	/**
	 * Wraps mTotalList itself, so changes to that list show only after notifyDataSetChanged.
	 */
	private OfficeListAdapter mListAdapter;
	/**
	 * Set as the list's empty view, and also shown or hidden by GetDataTask after each load
	 * depending on whether mTotalList has rows.
	 */
	private LinearLayout mNodataLL;
	private TextView mPullToRefreshTV,mUpToRefreshTV;
	/**
	 * Loading spinner, started once in onCreate and stopped for good in the first GetDataTask's
	 * finally block.
	 */
	private ImageView mRotateIV;
	private Animation mRotateA;
	private Button mSearchBT;
	private TextView mTopTitleTV;
	private ImageView mOrgLogoIV;
	/**
	 * Opened in onCreate before being passed to the list adapter.
	 */
	private ContactDbHelper mContactDbHelper;
	
	/**
	 * Both slide animations are loaded in init, which also attaches the listeners that switch
	 * officeMainLayout's visibility at their start and end.
	 */
	Animation mAnimationTop = null;
	Animation mAnimationBottom = null;
    /** 缩小(角度变化) */
    private RotateAnimation antiopenwiseAm;
    /** 放大(角度变化) */
    private RotateAnimation anticlockwiseAm;
    private IOptAnimation iOptAnimation;
    private LayoutInflater mInflater;
    /**
     * Inflated in init without a parent, then added to officeMainLayout on each press of the top
     * button.
     */
    public ScrollView mScrollView;
    private LinearLayout menuOfficeLinearLayout;
    private LinearLayout officeMainLayout;
    /**
     * "00A" asks for today's rows and "00B" for an older page; each GetDataTask copies it when
     * made, and brachToTotalList reads it directly.
     */
    private String mPullOrUp = "00A";   //区分下拉，还是上拉（当前天还是前一天）
    /**
     * Both lists are replaced by the response list on each successful load, not filled in place.
     */
    private List<Map<String,String>> mCurrentList = new ArrayList<Map<String,String>>(); //保存当前日期的数据
	private List<Map<String,String>> mPreList = new ArrayList<Map<String,String>>();     //保存前次的数据
	//保存总数据
	private List<Map<String,String>> mTotalList = new ArrayList<Map<String,String>>();
	//该对象只有数据大于1时，才有用，保留先前的数据
	private List<Map<String,String>> mTmpTotalList = new ArrayList<Map<String,String>>();
	
	/**
	 * Page number sent with each request; it starts at 1 and goes up by one after each successful
	 * "00B" load, while "00A" loads leave it alone.
	 */
	private int mPageNo = 1;
	private int mPageSize = 20;
	
	
    
	/**
	 * Order matters here: the list view must exist before init, which attaches its item click
	 * listener, and the first GetDataTask runs with the default "00A" to load today's rows.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_office);
        activity = this;
        
        // Registered this early so a refresh broadcast is caught for the whole life of the
        // activity; onDestroy unregisters it.
        registerBoradcastReceiver();
        mContactDbHelper = new ContactDbHelper(activity);
		// Opened only if not already open, and before the adapter is given the helper.
		if(!mContactDbHelper.bIfDBOpen()){
			mContactDbHelper.open();
		}
        mNodataLL = (LinearLayout)findViewById(R.id.main_office_nodata_ll);
        mPullToRefreshTV = (TextView)findViewById(R.id.office_pull_word);
        mUpToRefreshTV = (TextView)findViewById(R.id.office_up_word);
        
        // If either the org name or the logo is missing from memory, both are reloaded from the
        // "NMA_SETTING" preferences, where the login keeps them.
        if(StringHelper.isBlank(Cache.ORG_DISPLAY_NAME) || StringHelper.isBlank(Cache.ORG_DEFAULT_LOGO)){
        	Map<String, String> map = SharedPreferenceHelper.getParams(activity,"NMA_SETTING");
        	Cache.ORG_DISPLAY_NAME = map.get(Constants.ORG_DISPLAY_NAME);
            Cache.ORG_DEFAULT_LOGO = map.get(Constants.ORG_DEFAULT_LOGO);
        }
        //添加titleBar
        mTopTitleTV = (TextView)findViewById(R.id.top_title);
        mTopTitleTV.setText(Cache.ORG_DISPLAY_NAME);
        mOrgLogoIV = (ImageView)findViewById(R.id.org_logo_iv);
        mOrgLogoIV.setTag(Cache.ORG_DEFAULT_LOGO);
    	//从缓存中读取图片
    	mOrgLogoIV.setTag(Cache.ORG_DEFAULT_LOGO);
    	// Tries a locally cached copy of the logo first; the callback applies a late result only
    	// if the view's tag still equals the current logo value, so a stale load is dropped.
    	Drawable drawable = AsyncImageLoader.getInstance().loadLocalDrawable(Cache.ORG_DEFAULT_LOGO, mOrgLogoIV, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, View imageView, String imageUrl) {
				if(imageDrawable!=null&&imageView!=null&&mOrgLogoIV.getTag().equals(Cache.ORG_DEFAULT_LOGO)){
					((ImageView)imageView).setImageDrawable(imageDrawable);
					}
				}
			},true); 
    	// With no local drawable at hand, the universal image loader fetches the same value into
    	// the view.
    	if(drawable != null){
    		mOrgLogoIV.setImageDrawable(drawable);
    	}
    	else{
    		ImageLoader.getInstance().displayImage(Cache.ORG_DEFAULT_LOGO, mOrgLogoIV);
    	}
        
        //初始化动画 
        mRotateIV = (ImageView)findViewById(R.id.main_office_loading_iv);
        mRotateA = AnimationUtils.loadAnimation(activity, R.anim.common_loading);
        LinearInterpolator linearInterpolator = new LinearInterpolator();//设置转速
        mRotateA.setInterpolator(linearInterpolator);
        // The spinner keeps turning until a GetDataTask finishes and clears it in its finally
        // block.
        if(mRotateA!=null){
			//将动画效果对象加入到视图中
        	mRotateIV.startAnimation(mRotateA);	 	 
		}
        mSearchBT = (Button)findViewById(R.id.top_search_bt);
        mSearchBT.setVisibility(View.GONE);
        mainTopOptBtn = (Button)findViewById(R.id.top_opt_bt);
        
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        mPullToRefreshListView.setEmptyView(mNodataLL);
        // The adapter holds mTotalList by reference, which is why this class only ever mutates
        // that list in place and never reassigns it.
        mListAdapter = new OfficeListAdapter(activity,mTotalList,mContactDbHelper);
        mPullToRefreshListView.setAdapter(mListAdapter);
        
        // BOTH enables pulling from the top for today's rows and from the bottom for older ones.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        init();     //初始化主页
        
		ILoadingLayout pullLoadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(true,false);
		        ILoadingLayout endLoadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
		endLoadingLayout.setPullLabel("上拉加载更多待办...");
		pullLoadingLayout.setPullLabel("下拉刷新当天待办...");
        // First load, using the default kind "00A".
        new GetDataTask().execute();
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The mode is read before the task is made, because GetDataTask copies mPullOrUp
				// when constructed: PULL_FROM_START gives "00A", a pull from the end gives "00B".
				if (mPullToRefreshListView.getCurrentMode().name().equals("PULL_FROM_START")) {
					mPullOrUp = "00A";
				}
				else {
					mPullOrUp = "00B";
				}
				new GetDataTask().execute();
			}
		});
    }
	  
 
  
    
    /**
     * Builds the quick-action panel's animations and touch and click handling, and the list's row
     * click handling; the last listener set on a view is the one that stays in force.
     */
    private void init(){
    	mAnimationTop = AnimationUtils.loadAnimation(this, R.anim.opt_top_gradual);
        mAnimationBottom = AnimationUtils.loadAnimation(this, R.anim.opt_bottom_gradual);
        mInflater = LayoutInflater.from(this);
       
        // Inflated with no parent so that its scroll view can be added to officeMainLayout later.
        View view = mInflater.inflate(R.layout.opt_animation_scroll,null);
		mScrollView = (ScrollView)view.findViewById(R.id.scroll);
       
		menuOfficeLinearLayout = (LinearLayout) view.findViewById(R.id.menu_main_ll);
       
		officeMainLayout = (LinearLayout) findViewById(R.id.office_scroll_ll);
       
		// Lets the parent intercept touches. On ACTION_DOWN the panel slides out and the top
		// button rotates back, and returning true keeps the gesture coming here; UP, MOVE and
		// CANCEL return false.
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//允许父控件拦截触摸事件
				v.getParent().requestDisallowInterceptTouchEvent(false);	
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						officeMainLayout.setVisibility(View.INVISIBLE);
						officeMainLayout.startAnimation(mAnimationBottom);
						mainTopOptBtn.startAnimation(antiopenwiseAm);
						
						break;
					case MotionEvent.ACTION_UP:
						return false;
					case MotionEvent.ACTION_MOVE:
						return false;
					case MotionEvent.ACTION_CANCEL:
						return false;
				}
				return true;
			}
		});
       
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				System.err.println();
				
			}
		});
       
        menuOfficeLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(menuOfficeLinearLayout.getHeight() < AndroidHelper.getEqumentHeight(activity)){
					officeMainLayout.setVisibility(View.INVISIBLE);
					officeMainLayout.startAnimation(mAnimationBottom);
					mainTopOptBtn.startAnimation(antiopenwiseAm);
				}
			}
		});
       
        mScrollView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuOfficeLinearLayout.performClick();
			} 
		});
       
        // Unlike the scroll view's listener, this asks the parent not to intercept, so the panel
        // gets the gesture itself; any ACTION_DOWN on it slides the panel out.
        officeMainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);	
				
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						officeMainLayout.setVisibility(View.INVISIBLE);
						officeMainLayout.startAnimation(mAnimationBottom);
						mainTopOptBtn.startAnimation(antiopenwiseAm);
						break;
					case MotionEvent.ACTION_UP:
						return false;
					case MotionEvent.ACTION_MOVE:
						return false;
					case MotionEvent.ACTION_CANCEL:
						return false;
				}
				return true;
			}
		});
       
        // A tap on the scroll view is handed on to menuOfficeLinearLayout's click listener.
        mScrollView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuOfficeLinearLayout.performClick();
			}
		});
       
        // This is the click listener in force for the menu, since a view keeps only one. It acts
        // only when the menu is shorter than the value from getEqumentHeight, starting the
        // slide-out before setting GONE.
        menuOfficeLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(menuOfficeLinearLayout.getHeight() < AndroidHelper.getEqumentHeight(activity)){
					
					officeMainLayout.startAnimation(mAnimationBottom);
					officeMainLayout.setVisibility(View.GONE);
					mainTopOptBtn.startAnimation(antiopenwiseAm);
				}
			}
		});
       
        // Each press rebuilds the panel and then toggles it: hidden if it was showing, shown if it
        // was hidden.
        mainTopOptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needed because mScrollView is added again below, and addView throws
				// IllegalStateException for a child that still has a parent.
				officeMainLayout.removeAllViews();//移除这个父布局的所有子布局
      			//前往相应的应用界面
      			OptAnimation optAnimation = new OptAnimation(view,OfficeActivity.this,AndroidHelper.getEqumentWidth(activity),Cache.MENU_LIST,new IOptAnimation() {            				
      				@Override
      				public void disApear(String tag) {
      					// 4 and 8 are View.INVISIBLE and View.GONE, so this branch runs only when
      					// the panel is VISIBLE: it slides out and the button turns from 45 back to
      					// 0 degrees; otherwise it slides in and the button turns to 45.
      					if(officeMainLayout.getVisibility() != 4 && officeMainLayout.getVisibility() != 8){//GONE
                			officeMainLayout.startAnimation(mAnimationBottom);
      						officeMainLayout.setVisibility(View.INVISIBLE);
      						mainTopOptBtn.startAnimation(antiopenwiseAm);
      					}else{
      						officeMainLayout.setVisibility(View.VISIBLE);
      						officeMainLayout.startAnimation(mAnimationTop);
      						mainTopOptBtn.startAnimation(anticlockwiseAm);
      					}
      				}
      				/**
      				 * 跳转到相应的功能
      				 */
      				@Override
      				public void toActivity(String type) {
      					// Maps a menu code to a create screen, for example "1000" to
      					// MailAddActivity; "1700" also passes type "00A" and missionState "1",
      					// matching what toView sends for task rows.
      					Intent intent = new Intent();
      					if(type.equals("1000")){
      						intent.setClass(activity, MailAddActivity.class);//新建邮件
      					}else if(type.equals("1100")){
      						intent.setClass(activity, NoticeAddActivity.class);//新建公告
      					}else if(type.equals("1300")){
      						intent.setClass(activity, MeetingApplyActivity.class);//新建会议
      					}else if(type.equals("1900")){
      						intent.setClass(activity, ReportAddActivity.class);//新建报告
      					}else if(type.equals("2700")){
      						intent.setClass(activity, CalendarEditActivity.class);//新建日程
      					}else if(type.equals("1800")){
      						intent.setClass(activity, WorkplanAddActivity.class);//新建工作计划
      					}else if(type.equals("1700")){
      						intent.setClass(activity, MissionAddActivity.class);//新建任务
      						intent.putExtra("type","00A");
      						intent.putExtra("missionState","1");
      					}else if(type.equals("2000")){
      						intent.setClass(activity, MesSendActivity.class);//发送短信
      					}else if(type.equals("2200")){
      						intent.setClass(activity, ShakeToSignActivity.class);//摇一摇签到
      					}
      					
      					
      					
      					
      					// Every target is told it came from home, and the panel is hidden before
      					// the new screen starts.
      					intent.putExtra("bIfFromHome", true);
      					mainTopOptBtn.startAnimation(antiopenwiseAm);
      					officeMainLayout.setVisibility(View.INVISIBLE);
      					startActivity(intent);
      				}
      			});
      			// The OptAnimation is set up from the inflated layout before that layout's scroll
      			// view is placed in the panel.
      			optAnimation.init();
      			
      			officeMainLayout.addView(mScrollView);
      			
      			// Same toggle as in disApear above.
      			if(officeMainLayout.getVisibility() != 4 && officeMainLayout.getVisibility() != 8){
            		officeMainLayout.startAnimation(mAnimationBottom);
      				officeMainLayout.setVisibility(View.INVISIBLE);
      				mainTopOptBtn.startAnimation(antiopenwiseAm);
      			}else{
      				officeMainLayout.setVisibility(View.VISIBLE);
      				officeMainLayout.startAnimation(mAnimationTop);
      				mainTopOptBtn.startAnimation(anticlockwiseAm);
      			}
			}
		});
       
        // Because onAnimationStart makes the panel VISIBLE again, a caller that sets INVISIBLE or
        // GONE just before starting this animation still sees it slide out, and onAnimationEnd
        // then leaves it INVISIBLE.
        mAnimationBottom.setAnimationListener(new Animation.AnimationListener() {  
            @Override  
            public void onAnimationStart(Animation animation) {   
            	officeMainLayout.setVisibility(View.VISIBLE);			
            }  
              
            @Override  
            public void onAnimationRepeat(Animation animation) {     
            }  
              
            @Override  
            public void onAnimationEnd(Animation animation) {   
            	officeMainLayout.setVisibility(View.INVISIBLE);
            }  
        }); 
       
        // Keeps the panel VISIBLE from the start of the slide-in, with no change at the end.
        mAnimationTop.setAnimationListener(new Animation.AnimationListener() {  
            @Override  
            public void onAnimationStart(Animation animation) { 
            	officeMainLayout.setVisibility(View.VISIBLE);
            }  
              
            @Override  
            public void onAnimationRepeat(Animation animation) {     
            }  
              
            @Override  
            public void onAnimationEnd(Animation animation) {   
            }  
        });
       
        // anticlockwiseAm turns the button from 0 to 45 degrees about its centre in 300 ms and
        // keeps its end state; antiopenwiseAm turns it from 45 back to 0. They are assigned at the
        // end of init, but only listeners that fire after init read them.
        LinearInterpolator lin = new LinearInterpolator();
        //将线性输入器设置到旋转动画上
        anticlockwiseAm = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
        anticlockwiseAm.setDuration(300);  
        anticlockwiseAm.setFillAfter(true);
        anticlockwiseAm.setInterpolator(lin);
        antiopenwiseAm = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
        antiopenwiseAm.setDuration(300);  
        anticlockwiseAm.setFillAfter(true);
        antiopenwiseAm.setInterpolator(lin);

        
        // mPullToRefreshListView设置可获取焦点
        mPullToRefreshListView.setFocusable(true);
        mPullToRefreshListView.setFocusableInTouchMode(true);
    
        // This is the row listener in force. List positions run one ahead of mTotalList indexes,
        // so row 1 maps to index 0; ID and BIZTYPE come from that same row.
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                     int postion, long id) {
                String idStr  = mTotalList.get(postion-1).get("ID");
                String biz_type = mTotalList.get(postion-1).get("BIZTYPE");
                toView(idStr,biz_type,postion);
            }
        }); 
    }   
    //去除快捷屏幕
    public void disApearFastView(){
    	// 0 is View.VISIBLE; the panel is hidden at once with GONE, and only the button is
    	// animated back.
    	if(officeMainLayout.getVisibility() == 0){
			officeMainLayout.setVisibility(View.GONE);
			mainTopOptBtn.startAnimation(antiopenwiseAm);
    	}
    }
    
    
    
    
    
    
    
    
	
	/**
	 * 根据日期把数据存到总list中
	 * @param brachList
	 * @param isCurrentDay  true:获取的当天的数据；false:获取前一天的数据
	 */
	public void brachToTotalList(List<Map<String,String>> brachList,boolean isCurrentDay){

		// Marks each incoming row map in place with "today" set to "yes" or "no"; removeTodayData
		// relies on every row carrying that key. Today's rows go above everything already held,
		// and older rows go at the bottom.
		if(isCurrentDay){
			//把当前天的数据存到最上头
			if(mTotalList.size()<1){
				for(int i=0;i<brachList.size();i++){
					Map<String,String> tmpMap = brachList.get(i);
					tmpMap.put("today", "yes");
					mTotalList.add(tmpMap);	
				}
			}else{
				// Reads the field mPullOrUp rather than the running task's own copy.
				if(mPullOrUp.equals("00A")){
					removeTodayData();
				}
				// Example: total [a(today), b(old)] and new [c, d] with "00A": a is removed,
				// leaving [b]; b is moved aside; c and d are added; b is put back, giving [c, d,
				// b].
				removeOld();
				for(int i=0;i<brachList.size();i++){
					Map<String,String> tmpMap = brachList.get(i);
					tmpMap.put("today", "yes");
					mTotalList.add(tmpMap);			
				}
				addOld();
			}
			
		}else{
			//把前一天的数据直接放到total的下方
			for(int i=0;i<brachList.size();i++){
				Map<String,String> tmpMap = brachList.get(i);
				tmpMap.put("today", "no");
				mTotalList.add(tmpMap);			
			}
		}
	}
    
    //删除当天的数据
  	public void removeTodayData(){
  		// Removes through the iterator, since removing from the list inside a for-each would throw
  		// ConcurrentModificationException; each row must have a "today" value.
  		if(mTotalList.size()>0){
  			Iterator<Map<String,String>> sListIterator = mTotalList.iterator();
  			while(sListIterator.hasNext()){
  				Map<String,String> oldMap = sListIterator.next();
  				if(oldMap.get("today").equals("yes")){
  					sListIterator.remove(); 
  				}
  			}
  		}
  	}
    //移除原来的数据
  	public void removeOld(){
  		// Moves every row into mTmpTotalList and empties mTotalList; addOld must follow to bring
  		// them back, and until then mTotalList holds only new rows.
  		for(int i=0;i<mTotalList.size();i++){
  			mTmpTotalList.add(mTotalList.get(i));
  		}
  		mTotalList.clear();
  	}
    
    //保持原来的数据的位置
  	public void addOld(){
  		// Appends the kept rows after whatever was added since removeOld, then empties
  		// mTmpTotalList for the next merge.
  		for(int i=0;i<mTmpTotalList.size();i++){
  			mTotalList.add(mTmpTotalList.get(i));
  		}
  		mTmpTotalList.clear();
  	}
	
    
    /**
     * postion is the list position; postion-1 is the mTotalList index, and it is sent as "postion"
     * so a REFRESH_OFFICE_LIST broadcast can name the same row. Biz types not matched below show a
     * toast and return without starting anything.
     */
    private void toView(String idStr,String biz_type,int postion){
        Intent intent = new Intent();
        if (biz_type.equals("1000")) {
        	intent.setClass(activity, MailViewActivity.class);
      	  	intent.putExtra("mailId", idStr);
      	  	intent.putExtra("postion", postion-1);
      	  	intent.putExtra("bIfFromHome", true);
        }else if (biz_type.equals("1100")) {
        	intent.setClass(activity, NoticeViewActivity.class);
    	  	intent.putExtra("noticeId", idStr);
    	  	intent.putExtra("titleName", mTotalList.get(postion-1).get("TITLE"));
    	  	intent.putExtra("postion", postion-1);
    	  	intent.putExtra("bIfFromHome", true);
        }else if (biz_type.equals("1300")) {
        	intent.setClass(activity, MeetingViewActivity.class);
    	  	intent.putExtra("meetingId", idStr);
    	  	intent.putExtra("postion", postion-1);
    	  	intent.putExtra("bIfFromHome", true);
        }else if (biz_type.equals("1600")) {
        	intent.setClass(activity, CollborateDealActivity.class);
        	String url =  mTotalList.get(postion-1).get("DETAILURL");
        	String title =  mTotalList.get(postion-1).get("TITLE");
        	// "currentTaskId=" is 14 characters long, so the task id is the 32 characters right
        	// after it.
        	String taskId =url.substring(url.indexOf("currentTaskId=")+14,url.indexOf("currentTaskId=")+14+32);
    		intent.putExtra("taskId", taskId);
    		intent.putExtra("docId", idStr);
    		// "typeName=" is 9 characters; everything after it to the end of the URL is used.
    		intent.putExtra("TEM_TYPE_NAME", url.substring(url.indexOf("typeName=")+9,url.length()));
    		// Takes the text between the first 《 and 》 of the title; a title without the marks is
    		// taken whole, as in the 1500 branch.
    		if(title.indexOf("《")>-1){
    			intent.putExtra("docTitle", title.substring(title.indexOf("《")+1, title.indexOf("》")));	
    		}else{
    			intent.putExtra("docTitle", title);
    		}
    		// Takes the text after "temType=" (8 characters) up to the first "&" anywhere in the
    		// URL.
    		intent.putExtra("docKind",url.substring(url.indexOf("temType=")+8,url.indexOf("&")));	
    		intent.putExtra("docType",Constants.DOC_TYPE_PADDING);	
    		intent.putExtra("bIfFromHome",true);	
        }else if (biz_type.equals("1500")) {
        	String type =  mTotalList.get(postion-1).get("type");
        	String url =  mTotalList.get(postion-1).get("DETAILURL");
        	String title =  mTotalList.get(postion-1).get("TITLE");
        	// Only "00A" and "00B" open the deal screen, with docKind DOC_KIND_IN for "00A" and
        	// DOC_KIND_OUT for "00B".
        	if(type.equals("00A")||type.equals("00B")){
        		// "taskId=" is 7 characters; the next 32 characters are the id.
        		String taskId =url.substring(url.indexOf("taskId=")+7,url.indexOf("taskId=")+7+32);
	            intent.setClass(activity, DocDealActivity.class);
	    		intent.putExtra("taskId", taskId);
	    		intent.putExtra("docId", idStr);
	    		if(title.indexOf("《")>-1){
	    			intent.putExtra("docTitle", title.substring(title.indexOf("《")+1, title.indexOf("》")));	
	    		}else{
	    			intent.putExtra("docTitle", title);
	    		}
	    		// The sender is everything after "docSender=" (10 characters); without that key an
	    		// empty name is sent.
	    		if(url.indexOf("docSender=")>-1){
	    			intent.putExtra("username", url.substring(url.indexOf("docSender=")+10,url.length()));	
	    		}else{
	    			intent.putExtra("username","");
	    		}
	    		intent.putExtra("docKind", type.equals("00A")?Constants.DOC_KIND_IN:Constants.DOC_KIND_OUT);	
	    		intent.putExtra("docType",Constants.DOC_TYPE_PADDING);	
	    		// The next 19 characters after "assignTime=" (11 characters) are taken, with each
	    		// "_" turned into a space; without the key the time is empty.
	    		if(url.indexOf("assignTime=")>-1){
	    			intent.putExtra("time", url.substring(url.indexOf("assignTime=")+11,url.indexOf("assignTime=")+11+19).replace("_", " "));
	    		}else{
	    			intent.putExtra("time","");
	    		}
	    		intent.putExtra("bIfFromHome",true);
        	}else if(type.equals("00C")){//跳到办结公文
        		
        		// Type "00C" opens the read-only screen with fixed docType "00D" and docKind
        		// "00U"; the row's ID is the same value as idStr.
        		intent.putExtra("postion", postion-1);
              	intent.putExtra("bIfFromHome", true);
              	String workDynmicId = mTotalList.get(postion-1).get("ID");
                
                intent.putExtra("docId",workDynmicId);
                intent.putExtra("docType", "00D");
                intent.putExtra("docKind", "00U");
                intent.setClass(activity,DocReadViewActivity.class);
        	}else{
        		// Any other type shows a toast and returns before startActivity.
        		showToast(activity, "该公文已删除或撤销……", Constants.TOAST_TYPE.INFO,0);
        		return;
        	}
        }else if (biz_type.equals("2300")) {
        	intent.setClass(activity, VoteViewActivity.class);
    	  	intent.putExtra("voteID", idStr);
    	  	intent.putExtra("postion", postion-1);
    	  	intent.putExtra("bIfFromHome", true);
        }else if (biz_type.equals("1800")) {//工作计划
        	intent.setClass(activity, WorkplanViewActivity.class);
	    	intent.putExtra("workplanId", idStr);
	  	  	intent.putExtra("postion", postion-1);
	  	    intent.putExtra("bIfFromHome", true);
        }else if(biz_type.equals("2700")){//日程
        	intent.setClass(activity, CalendarViewActivity.class);
    	  	intent.putExtra("calendarId", idStr);
    	  	intent.putExtra("postion", postion-1);
    	  	intent.putExtra("bIfFromHome", true);
        }else if(biz_type.equals("1900")){//报告
        	intent.setClass(activity, ReportViewActivity.class);
			// Report rows pass their id in a Bundle with blank subType and reportType.
			Bundle bundle=new Bundle();
			bundle.putString("reportId",idStr);
			bundle.putString("subType","");
			bundle.putString("reportType","");
			intent.putExtras(bundle);
      	  	intent.putExtra("bIfFromHome", true);
        }else if(biz_type.equals("1700")){//任务
        	// A missing parent_id and the value "-1" both become an empty parent id.
        	String parentIdValue = (mTotalList.get(postion-1).get("parent_id")==null?"":(mTotalList.get(postion-1).get("parent_id")));
        	parentIdValue = (parentIdValue.equals("-1")?"":parentIdValue);
        	intent.setClass(activity, MissionViewActivity.class);
			intent.putExtra("id",idStr);
	  	    intent.putExtra("parentId",parentIdValue);
	  	    intent.putExtra("postion", postion-1);
	  	    intent.putExtra("missionState","1");
          	intent.putExtra("type", "00A");
      	  	intent.putExtra("bIfFromHome", true);
        }else if(biz_type.equals("1900")){//工作报告
        	intent.setClass(activity, ReportViewActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("reportId",idStr);
			bundle.putString("subType","");
			bundle.putString("reportType","");
			intent.putExtras(bundle);
      	  	intent.putExtra("bIfFromHome", true);
        }else if(biz_type.equals("2400")){//问卷
        	String url =  mTotalList.get(postion-1).get("DETAILURL");
        	intent.setClass(activity, SurveyViewActivity.class);
    	  	intent.putExtra("surveyId", idStr);
    	  	intent.putExtra("postion", postion-1);
    	  	// The text between the first "/" and the first "!" decides the type:
    	  	// "my-attended-survey" gives "2", anything else "1", so "a/my-attended-survey!b"
    	  	// yields "2".
    	  	String surveyType = (url
    					.substring(
    							url.indexOf("/")+1,
    							url.indexOf("!"))
    							.toString()
    							.equals(
    									"my-attended-survey"))?"2":"1";
    	  	
    	  	intent.putExtra("surveyType", surveyType);
    	  	intent.putExtra("bIfFromHome", true);
        }else{
        	showToast(activity, "该功能正在开发中……", Constants.TOAST_TYPE.INFO,0);
        	return;
        }
        startActivity(intent);
    }
    
    
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	

	
    /**
     * The index is the same value toView sent as "postion". The default -1 and any index outside
     * mTotalList are ignored; otherwise that row is removed and the list redrawn.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
 
        	//判断是否是刷新列表的广播
        	if(intent.getAction().equals("com.bribetor.REFRESH_OFFICE_LIST")){
        		int postion = intent.getIntExtra("postion",-1);
        		
        		
        		if(postion>=0&&postion<mTotalList.size()){
    				if(mTotalList.get(postion) != null){
	        			mTotalList.remove(postion);
    				}
        			mListAdapter.notifyDataSetChanged();
        		}
        	}
        }
    };
    //注册广播
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.bribetor.REFRESH_OFFICE_LIST");
        //注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }
    
    //刷新待办列表
    public void refreshList(){
    	// The kind is set before the task is made, since the task copies it at construction; the
    	// "" argument is not read by doInBackground.
    	mPullOrUp = "00A";
  	  	new GetDataTask().execute("");
    }
    
    /**
     * 通过AsyncTask更新数据
     */
    private class GetDataTask extends AsyncTask<String, Integer,Boolean> {
    	// The kind asked for when the task is made, and its own reply: a pull while it loads
    	// starts a task of its own.
    	private final String pullOrUp = mPullOrUp;
    	/**
    	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
    	 * thread after the background work.
    	 */
    	private ResponseObject resInfo;
    	
        /**
         * Returns true only for a non-null response whose success code is 0. An exception sets an
         * error message, while a failed response leaves msg empty for onPostExecute to fill.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
            	msg = "";
            	mOfficeClient  = new OfficeClient();
      			// mPageNo is read when the request is sent, so a page still loading is not counted
      			// yet.
      			resInfo = mOfficeClient.getOfficeList(pullOrUp,String.valueOf(mPageNo));
      			if(resInfo!=null&&resInfo.getSuccess()==0){//成功！
      				return true;
      			}	
            } catch (Exception e) {
                e.printStackTrace();    
                msg = "获取列表失败!";
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	try {	
        		if (result) {
				//下拉时刷新当日数据
				if(pullOrUp.equals("00A")){
					mCurrentList = resInfo.getList("TODOLIST");
					//把当前天的数据存到最上头
					removeTodayData();
					brachToTotalList(mCurrentList,true);
				}else{
					mPreList = resInfo.getList("TODOLIST");
					brachToTotalList(mPreList,false);
					// The page advances after every successful older load, even one that returns
					// no rows.
					mPageNo++;
					if(mPreList.size()<1&&pullOrUp.equals("00B")){//上拉时提醒
						showToast(activity, "没有更多数据了", Constants.TOAST_TYPE.INFO, 0);
					}
				}
				mListAdapter.notifyDataSetChanged();
			} else {
				// Prefers the server's message with spaces removed, then the message from
				// doInBackground, and falls back to a generic failure text.
				if(resInfo!=null &&StringHelper.isNotBlank(resInfo.getMsg().replaceAll(" ", ""))) 
					msg = resInfo.getMsg().replaceAll(" ", "");
				if(StringHelper.isBlank(msg)) msg = "获取列表失败!";
				showToast(activity, msg, Constants.TOAST_TYPE.ALERT, 1);
			}
        	}catch (Exception e) {
                e.printStackTrace();    
                showToast(activity, "获取列表失败!", Constants.TOAST_TYPE.ALERT, 1);
            }finally{
            	// Runs after success, failure and exceptions alike, so the spinner stops and the
            	// pull indicator is reset every time.
            	mRotateIV.clearAnimation();
            	mRotateIV.setVisibility(View.GONE);
            	// The empty view and its pull hints show only when no rows are held.
            	if(mTotalList.size()>=1)
            		mNodataLL.setVisibility(View.GONE);	
            	else{
            		mNodataLL.setVisibility(View.VISIBLE);
            		mPullToRefreshTV.setVisibility(View.VISIBLE);
            		mUpToRefreshTV.setVisibility(View.VISIBLE);
            	}
            	mPullToRefreshListView.onRefreshComplete();
            }
        }
     
    }
    
}
