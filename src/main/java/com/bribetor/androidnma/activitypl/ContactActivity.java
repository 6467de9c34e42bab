/*
 * Hosts the contact directory screen: a TabHost backed by a LocalActivityManager embeds three
 * child activities (department, name and combined views), and the host forwards its lifecycle
 * events to them. A top button toggles a sliding panel built from mMenuList by OptAnimation, and
 * the panel's disApear callback runs the chosen entry by its "type". The entry can sync the
 * current child, open an export picker, switch into combined mode or return to local-unit mode.
 * The radio group switches between the department and name tabs and then clicks the search button
 * itself, with mSwithFlag telling the search handler that the click came from a switch. back()
 * hands the back key to whichever child is current.
 */
package com.bribetor.androidnma.activitypl;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.contact.ConCombineActivity;
import com.bribetor.androidnma.activitypl.contact.ConDeptActivity;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.contact.ConNameActivity;
import com.bribetor.androidnma.activitypl.contact.ConNameSelActivity;
import com.bribetor.components.animation.IOptAnimation;
import com.bribetor.components.animation.OptAnimation;
import com.bribetor.util.AndroidHelper;
import com.bribetor.util.AsyncImageLoader;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
/**
 * 通讯录主页面
 */
public class ContactActivity extends BaseActivity{  
   
    private LayoutInflater mInflater;
    private Button mFastLaunchBT;
    //更多功能
    private LinearLayout mContainSVLL;
    private LinearLayout mSVInLL; 
    private View mFastLaunchSV;
    /**
     * Scratch map reused while building menu entries; each entry holds a display "name" and a
     * "type" key that disApear and removeMenu match on.
     */
    private Map<String,String> mFastLaunchMap;
    private TextView mTopTitleTV;
    private ImageView mOrgLogoIV;
    private RadioGroup mSwithRG;
    private View mSwithLineDeptV;
    private View mSwithLineNameV;
    private TabHost mSwithTH;
    private Button mSearchBT;
    /**
     * Set to true by the radio switch just before it clicks the search button, so the search
     * handler calls swithSearchLYState instead of btSearchLYState and then resets it to false.
     */
    private boolean mSwithFlag = false;
    Animation mAnimationTop = null;
    Animation mAnimationBottom = null;
    
    
    /**
     * Rotates the menu button from 0 to 45 degrees when the panel opens; the next field turns it
     * back from 45 to 0 when the panel closes.
     */
    private RotateAnimation anticlockwiseAm;//逆时针
    private RotateAnimation antiopenwiseAm;//顺时针
    /**
     * Entries handed to OptAnimation when the menu is opened; getData replaces this list with a
     * new default one, and the combine branch edits it in place.
     */
    private List<Map<String,String>> mMenuList = new ArrayList<Map<String,String>>();
    private OptAnimation optAnimation;
    
    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.contact_main);
         
        
        //1：创建LocalActivityManager 
        activityManager = new LocalActivityManager(this, true);
        // Restores the embedded child activities from the saved state; this must happen before
        // init calls TabHost.setup with the same manager.
        activityManager.dispatchCreate(savedInstanceState); 
               
        // Listeners and loaders below use this reference as their Context.
        activity = this;
        
        mTopTitleTV = (TextView) findViewById(R.id.top_title);
        //设置banner主标题为单位名称
        mTopTitleTV.setText(Cache.ORG_DISPLAY_NAME);
        
        //机构logo
        mOrgLogoIV = (ImageView) findViewById(R.id.org_logo_iv); 
        // Tags the view with the logo key; the async callback applies a drawable only while the
        // tag still equals that key.
        mOrgLogoIV.setTag(Cache.ORG_DEFAULT_LOGO);
        Drawable drawable = AsyncImageLoader.getInstance().loadLocalDrawable(Cache.ORG_DEFAULT_LOGO, mOrgLogoIV, 
        	new AsyncImageLoader.ImageCallback(){
				public void imageLoaded(Drawable imageDrawable,
						View imageView, String imageURI) {
					if ( imageDrawable != null && imageView != null &&
						 mOrgLogoIV.getTag().equals(Cache.ORG_DEFAULT_LOGO)) {
						((ImageView)imageView).setImageDrawable(imageDrawable);
					}
				}
        	}, true);
        // A drawable returned at once is set here; otherwise the image is left for the callback to
        // set.
        if ( drawable != null ) {
        	mOrgLogoIV.setImageDrawable(drawable);
        }
         
        
        // Tabs are added inside init, so the default tab can only be selected after it returns.
        init(); 
        //默认显示部门
        mSwithTH.setCurrentTabByTag(Constants.CONTACT_SWITH_DEPT);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Resume, pause and destroy are each forwarded so the tab activities follow the host;
        // isFinishing tells the manager whether to finish them too.
        activityManager.dispatchResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        activityManager.dispatchPause(isFinishing());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityManager.dispatchDestroy(isFinishing());
    }
    
    /**
     * 初始化事件
     * @return void
     */
    @SuppressWarnings("deprecation")
	public void init(){
    	// Builds the default menu entries before any click can hand mMenuList to OptAnimation.
    	getData();//获取更多功能菜单数据
    	mInflater = LayoutInflater.from(activity);
    	//动画对象
        mAnimationTop=AnimationUtils.loadAnimation(this,R.anim.opt_top_gradual);
        mAnimationBottom = AnimationUtils.loadAnimation(this,R.anim.opt_bottom_gradual); 
        
        // The menu view is inflated once and re-added on every click of the top button, which is
        // why that handler first empties the container.
        mFastLaunchSV = mInflater.inflate(R.layout.opt_animation_scroll, null);
        mSVInLL = (LinearLayout) mFastLaunchSV.findViewById(R.id.menu_main_ll);
        mSVInLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//菜单内容高度低于设备屏幕高度时，点击空白处关闭菜单
				if( mSVInLL.getHeight() < AndroidHelper.getEqumentHeight(activity) ){
		    		mContainSVLL.setVisibility(View.INVISIBLE);
		            mContainSVLL.startAnimation(mAnimationBottom);//开始动画，这里的动画是向下移动
				}  
			}
		});
        mContainSVLL = (LinearLayout) findViewById(R.id.contact_scroll_ll);
 
    	mFastLaunchBT = (Button) findViewById(R.id.top_opt_bt);
    	mFastLaunchBT.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View arg0) { 
					// An Android view can have only one parent, so the shared menu view is
					// detached before it is added again below.
					mContainSVLL.removeAllViews();
					// A new OptAnimation is built on each click with the screen width and the
					// current mMenuList.
					optAnimation  = new OptAnimation(mFastLaunchSV, activity, AndroidHelper.getEqumentWidth(activity), mMenuList,
						new IOptAnimation() {
							// First toggles the panel: hidden or gone becomes visible with the top
							// animation and a 45-degree turn; visible becomes invisible with the
							// bottom animation and a turn back.
							public void disApear(String type) { 
								if ( mContainSVLL.getVisibility() == View.INVISIBLE || 
										mContainSVLL.getVisibility() == View.GONE ){
					            	mContainSVLL.setVisibility(View.VISIBLE);//设置此布局处于显示状态
					            	mContainSVLL.startAnimation(mAnimationTop); 
					            	mFastLaunchBT.startAnimation(anticlockwiseAm);//快捷方式按钮效果
					            } else {
					            	mContainSVLL.setVisibility(View.INVISIBLE); //设置此布局处于隐藏状态
					            	mContainSVLL.startAnimation(mAnimationBottom);
					            	mFastLaunchBT.startAnimation(antiopenwiseAm);
					            } 
								// Sync is passed to whichever of the three child types is current;
								// any other current activity is ignored.
								if ( type.equals("async") ) {
									Activity currentActivity = activityManager.getCurrentActivity(); 
									if ( currentActivity instanceof ConDeptActivity ){//部门
										((ConDeptActivity)currentActivity).asyncContact();
									} else if ( currentActivity instanceof ConNameActivity ){//姓名
										((ConNameActivity)currentActivity).asyncContact();
									} else if ( currentActivity instanceof ConCombineActivity ){//组合
										((ConCombineActivity)currentActivity).asyncContact();
									} 
								} else if ( type.equals("export") ) {
									// The shared selection caches are emptied so picks from an
									// earlier export do not carry over.
									Cache.conUnitSel.clear();
									Cache.conPersonSel.clear();
									// The department tab opens the unit picker with the local-unit
									// flags; the name and combined tabs both open the name picker.
									if ( activityManager.getCurrentActivity() instanceof ConDeptActivity ){//部门
										intent = new Intent(activity, ConDeptSelActivity.class);
										intent.putExtra("bIfChooseMutiUnit", false);
										intent.putExtra("bIflocalunit", true);
									} else{
										intent=new Intent(activity, ConNameSelActivity.class);
									} 
									intent.putExtra("export", true); 
									startActivity(intent);
								} else if ( type.equals("combine") ) {//组合
									// Combined mode hides the tab switch and its underlines, shows
									// the combined tab, and swaps the menu: "combine" and "export"
									// are removed and a "local" entry labelled 本单位 is added.
									mSwithRG.setVisibility(View.GONE);//swith
									mSwithLineDeptV.setVisibility(View.GONE);
									mSwithLineNameV.setVisibility(View.GONE);
									mSwithTH.setCurrentTabByTag(Constants.CONTACT_SWITH_COMBINE);
									removeMenu("combine");
									removeMenu("export"); 
									
									mFastLaunchMap = new HashMap<String, String>();
									mFastLaunchMap.put("name", "本单位");
									mFastLaunchMap.put("type", "local");
									optAnimation.contactInit(); 
									mMenuList.add((HashMap<String, String>)mFastLaunchMap);
									 
								} else if ( type.equals("local") ) {//本单位
									// Leaves combined mode: restores the switch and the department
									// tab and rebuilds the default menu through getData.
									mSwithRG.setVisibility(View.VISIBLE);//swith
									mSwithLineDeptV.setVisibility(View.VISIBLE);
									mSwithLineNameV.setVisibility(View.VISIBLE);
									mSwithTH.setCurrentTabByTag(Constants.CONTACT_SWITH_DEPT);
									mMenuList.clear(); 
									getData();
									optAnimation.contactInit(); 
								} 
							}  

							public void toActivity(String type) { 
								
							}  
	    				} 
					); 
					optAnimation.contactInit(); 
					// The root of the inflated menu layout is a ScrollView.
					mContainSVLL.addView( (ScrollView)mFastLaunchSV );
					// Same toggle as in disApear: opening slides the panel in and turns the button
					// to 45 degrees, closing slides it out and turns it back.
					if ( mContainSVLL.getVisibility() == View.INVISIBLE || 
							mContainSVLL.getVisibility() == View.GONE ){
		            	mContainSVLL.setVisibility(View.VISIBLE);//添加视图后设置此布局为显示状态
		            	mContainSVLL.startAnimation(mAnimationTop);
		            	mFastLaunchBT.startAnimation(anticlockwiseAm);
		            } else {
		            	mContainSVLL.setVisibility(View.INVISIBLE); //设置此布局处于隐藏状态
		            	mContainSVLL.startAnimation(mAnimationBottom);
		            	mFastLaunchBT.startAnimation(antiopenwiseAm);
		            } 
					
				}
    	});
    	
    	LinearInterpolator lin=new LinearInterpolator();
        //以自身中心为轴旋转
        anticlockwiseAm = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, 0.5f,
        		Animation.RELATIVE_TO_SELF, 0.5f);
        anticlockwiseAm.setDuration(300);
        anticlockwiseAm.setFillAfter(true);
        anticlockwiseAm.setInterpolator(lin);
        antiopenwiseAm = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, 0.5f,  
                Animation.RELATIVE_TO_SELF, 0.5f);  
        antiopenwiseAm.setDuration(300);
        anticlockwiseAm.setFillAfter(true);
        antiopenwiseAm.setInterpolator(lin); 
        
        mSwithLineDeptV = (View) findViewById(R.id.contact_swith_line_dept_v);
        mSwithLineNameV = (View) findViewById(R.id.contact_swith_line_name_v);
        mSearchBT = (Button) findViewById(R.id.top_search_bt);//top
        mSwithRG = (RadioGroup) findViewById(R.id.contact_swith_rg);
        mSwithTH = (TabHost) findViewById(R.id.contact_swith_th);
        // Tabs whose content is an Intent need setup with the activity manager before addTab; the
        // manager must already have been created.
        mSwithTH.setup(activityManager); 
         
        //部门
        Intent intent = new Intent().setClass(this,ConDeptActivity.class);
        // Tag and indicator are the same constant, which setCurrentTabByTag elsewhere relies on.
        TabHost.TabSpec tabSpec = mSwithTH.newTabSpec(Constants.CONTACT_SWITH_DEPT)
      	.setIndicator(Constants.CONTACT_SWITH_DEPT).setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        mSwithTH.addTab(tabSpec);
        //姓名排序
        intent = new Intent().setClass(this,ConNameActivity.class);
        tabSpec = mSwithTH.newTabSpec(Constants.CONTACT_SWITH_NAME)
      	.setIndicator(Constants.CONTACT_SWITH_NAME).setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        mSwithTH.addTab(tabSpec);
        //组合
        intent = new Intent().setClass(this,ConCombineActivity.class);
        tabSpec = mSwithTH.newTabSpec(Constants.CONTACT_SWITH_COMBINE)
      	.setIndicator(Constants.CONTACT_SWITH_COMBINE).setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        mSwithTH.addTab(tabSpec);
        
        mSwithRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int selectId) { 
				// Must be set before performClick below, because that click runs the search
				// listener at once and it reads this flag.
				mSwithFlag = true;
				switch (selectId) {
					case R.id.contact_swith_dept_rb:
						mSwithTH.setCurrentTabByTag(Constants.CONTACT_SWITH_DEPT); 
						// The underline under the chosen option gets the selected colour and the
						// other gets the unselected colour.
						mSwithLineDeptV.setBackgroundColor(getResources().getColor(R.color.contact_swith_line_selected)); 
						mSwithLineNameV.setBackgroundColor(getResources().getColor(R.color.contact_swith_line_unselected)); 
						mSearchBT.performClick();
						break;
					case R.id.contact_swith_name_rb: 
						mSwithTH.setCurrentTabByTag(Constants.CONTACT_SWITH_NAME); 
						mSwithLineDeptV.setBackgroundColor(getResources().getColor(R.color.contact_swith_line_unselected)); 
						mSwithLineNameV.setBackgroundColor(getResources().getColor(R.color.contact_swith_line_selected)); 
						mSearchBT.performClick();
						break;
					default:
						break;
				}
			}
        });
        mSearchBT.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Search is dispatched on the current child's type; the combined tab always
				// toggles with btSearchLYState.
				Activity currentActivity = activityManager.getCurrentActivity();
				if ( currentActivity instanceof ConDeptActivity ){//部门
					if( !mSwithFlag ){
						((ConDeptActivity)currentActivity).btSearchLYState();
					} else {
						mSwithFlag = false;
						((ConDeptActivity)currentActivity).swithSearchLYState();
					}
				} else if ( currentActivity instanceof ConNameActivity ){//姓名
					if ( !mSwithFlag ){
						((ConNameActivity)currentActivity).btSearchLYState();
					} else {
						mSwithFlag = false;
						((ConNameActivity)currentActivity).swithSearchLYState();
					}
				} else if ( currentActivity instanceof ConCombineActivity ){//组合
					((ConCombineActivity)currentActivity).btSearchLYState();
				} 
			}
        });
        mContainSVLL.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Stops parent views from intercepting, so this container receives the whole touch
				// gesture.
				arg0.getParent().requestDisallowInterceptTouchEvent(true); 
				// ACTION_DOWN hides the panel and turns the button back, then falls through into
				// default and returns true; UP, MOVE and CANCEL break out and return false.
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN://按下
					mContainSVLL.setVisibility(View.INVISIBLE); //设置此布局处于隐藏状态
	            	mContainSVLL.startAnimation(mAnimationBottom);
	            	mFastLaunchBT.startAnimation(antiopenwiseAm);
				default:
					return true; 
				case MotionEvent.ACTION_UP: //松开事件发生
				case MotionEvent.ACTION_MOVE://拖动
				case MotionEvent.ACTION_CANCEL://拖动取消
					break;
				}
				return false;
			}
		});
    }
    
    /**
     * 获取更多功能菜单数据
     * @return void
     */
    @SuppressWarnings("unchecked")
	public void getData(){
    	// Each call builds a new list with two entries in order: export (导出), then async (同步).
    	mMenuList = new ArrayList<Map<String,String>>();
    	
    	mFastLaunchMap = new HashMap<String,String>();
    	mFastLaunchMap.put("name", "导出"); 
    	mFastLaunchMap.put("type", "export"); 
    	mMenuList.add((HashMap<String,String>)mFastLaunchMap);
    	
    	mFastLaunchMap = new HashMap<String,String>();
    	mFastLaunchMap.put("name", "同步"); 
    	mFastLaunchMap.put("type", "async"); 
    	mMenuList.add((HashMap<String,String>)mFastLaunchMap);
    	
    	
    	//如果拥有相关单位
    	if( "true".equals(Cache.IS_HAVE_RELATIVEORG) ){
    	}
    	
    }

    /**
     * 使更多功能消失
     * @return void
     */
    public void disApearFastView(){
    	// Runs only while the panel is visible; it is set to GONE without the slide, but the
    	// button still turns back.
    	if( mContainSVLL.getVisibility() == View.VISIBLE ){
    		mContainSVLL.setVisibility(View.GONE); 
    		mFastLaunchBT.startAnimation(antiopenwiseAm);
    	}
    }
    
    public void removeMenu( String type ){
    	// Deletes entries whose "type" equals the argument; every entry must carry a "type" key,
    	// or get("type") returns null and equals throws.
    	for( int i = 0; i < mMenuList.size(); i++ ){
    		if ( mMenuList.get(i).get("type").equals(type) ){
    			mMenuList.remove(i);
    		}
    	}
    }
    
    
	public void back() {
    	// Department and combined tabs handle back themselves; the name tab calls exit(); with any
    	// other current activity nothing happens.
    	Activity currentActivity = activityManager.getCurrentActivity();  
		if ( currentActivity instanceof ConDeptActivity ){//部门  
			((ConDeptActivity)currentActivity).backPressed();
		} else if ( currentActivity instanceof ConNameActivity ){//姓名
			exit();
		} else if ( currentActivity instanceof ConCombineActivity ){//组合
			((ConCombineActivity)currentActivity).backPressed();
		}  
	}
    
    /**
     * Created in onCreate and used by the tab host and every dispatch above; it is null until
     * then.
     */
    public LocalActivityManager activityManager;
    
}
