/*
 * Lets the user browse the locally stored contact directory one level at a time and pick units or
 * people. It then either returns to the caller or, in export mode, writes the picks to the phone's
 * contacts. On start it asks ContactDbHelper whether the unit needs syncing, and polls that state
 * once a second through runnable and handler until the sync succeeds, fails or a countdown runs
 * out. It then loads the unit's root list with GetDataAsync. Each level opened through
 * refreshDataInterface is saved in allMap by org type and department code, and a breadcrumb node
 * tagged with the same code is added to mPathLL, so clicks and the back key can reopen the saved
 * cursor. Selections live in the shared Cache maps, which back() empties, and a text watcher swaps
 * the list for a keyword query shown as an extra breadcrumb node.
 */
package com.bribetor.androidnma.activitypl.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mission.ImageChangeInterface;
import com.bribetor.androidnma.adapter.ConDeptSelAdapter;
import com.bribetor.androidnma.adapter.MineCustomDialogListAdapter;
import com.bribetor.androidnma.client.ContactClient;
import com.bribetor.androidnma.db.ContactDbHelper;
import com.bribetor.androidnma.domain.ConDeptInfo;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.service.ContactService;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录选人选部门界面
 */
public class ConDeptSelActivity extends BaseActivity{
	/**
	 * Cursor behind the list now shown; each query replaces it, and onDestroy closes it along with
	 * the cursors saved in allMap.
	 */
	private Cursor mCursor;
	private ContactDbHelper mDbHelper;
	
	private TextView mTitleTV;
	private Button mSearchBTN;
	private View mSearchV;                   //搜索栏根节点
    private EditText mSearchET;              //搜索编辑框
    private ImageButton mClearIV;                //清除搜索编辑框按钮
    
	private LinearLayout mPathLL;            //联系人路径
	private HorizontalScrollView hScrollView;//路径水平滚动视图
	private ViewPager mViewPager;            //位于联系人路径和进度条下方
	
	@SuppressWarnings("unused")
	private Button finishButton;
	@SuppressWarnings("unused")
	private Button selectedButton;
	
	/**
	 * Request code for ConViewSelectedActivity; onActivityResult matches it to refresh the list or
	 * finish.
	 */
	private static final int REQUEST_SELECTED=827382;
	private ConDeptSelAdapter deptAdapter;
	private ConDeptInfo deptInfo;
	private ListView listView;
	private RelativeLayout unitRL;
	private TextView unitShowTextView;
	private Map<String, ConDeptInfo> singleMap;			//单个单位的信息
	/**
	 * Outer key is the org type as a string ("1" local, "2" combined, with 3 saved under "2"
	 * because dataSave folds it). Inner key is the department code that also serves as the
	 * breadcrumb tag. Each value keeps its cursor, so a breadcrumb click can redisplay a level
	 * without querying again.
	 */
	private Map<String, Map<String, ConDeptInfo>> allMap;//所有单位的信息
	private AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;
    private com.bribetor.components.AlertDialog mInDialog;
    
	private List<View> list = new ArrayList<View>();
	/**
	 * Several methods fold code 3 into 2 before using the type as an allMap key or in a branch.
	 */
	private int mOrgType = 1;               //mOrgType默认为1，即本单位
	private String mOrgId;		            //当前登录用户单位ID
	@SuppressWarnings("unused")
	private String mOrgName = "";                               //当前登录用户单位名字
	/**
	 * Set true by switchUnitType and false by queryUnitData; when true, GetDataAsync trims the
	 * breadcrumb before adding the newly loaded unit.
	 */
	private boolean bIfChooseOrgType = true;//是否选择单位类型
	private boolean bIfChooseMutiUnit;         //是否可选多个单位
	/**
	 * Countdown decremented once per sync poll, with polls one second apart. For example, a
	 * client.socketout of 30000 gives 30, so the runnable reports a timeout on about its thirtieth
	 * poll. queryUnitData resets it before polling again.
	 */
	private int mTotalMinutes = ConfigurationHelper.getPropertyByInt("client.socketout") / 1000;//同步通讯录的总时间,默认为客户端的读取超时
	/**
	 * When false, the search watcher ignores one text change and then sets it back to true. Code
	 * that clears the box itself sets it false first, so the clear neither reloads the list nor
	 * pops the breadcrumb.
	 */
	private boolean bIfSearch = true;
	/**
	 * Page index of mViewPager that removeOtherViews resets to 0.
	 */
	private int curState = 0;//当前页
	private boolean bIfExport;//是否属于导出操作
	private boolean bIflocalunit =true;//是否进入本单位
	
	private ImageChangeInterface imageChangeInterface = new ImageChangeInterface(){
		@Override
		public void changeImage() {
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		allMap = new HashMap<String, Map<String, ConDeptInfo>>();
		setContentView(R.layout.contact_dept_sel);
		activity = this;
		// Extras: bIfChooseMutiUnit allows the combined-unit toggle, bIflocalunit false opens the
		// combined view after loading, and export routes the finish button to the export dialog.
		bIfChooseMutiUnit = getIntent().getBooleanExtra("bIfChooseMutiUnit", false);
		bIflocalunit = getIntent().getBooleanExtra("bIflocalunit",true);
		//获取部门导出标记
		bIfExport = getIntent().getBooleanExtra("export", false);
		init();
	}
	
	private void init(){
		//标题
		mTitleTV =  (TextView)findViewById(R.id.top_opeartion_tv);
		mTitleTV.setText("待选人员");
		//合并单位按钮
		commonTopOptBtn = (Button)findViewById(R.id.top_opt_bt);
        
		// The relative-org flag is read from the NMA_CACHE preferences only when the cached value
		// is blank. The toggle button shows only when the flag is "true" and choosing multiple
		// units is allowed.
		if(StringHelper.isBlank(Cache.IS_HAVE_RELATIVEORG)){
	      //读取是否存在关联单位
		  Map<String,String> map= SharedPreferenceHelper.getParams(activity, "NMA_CACHE");
	      Cache.IS_HAVE_RELATIVEORG=map.get(Constants.IS_HAVE_RELATIVEORG); 
		}
        if( Cache.IS_HAVE_RELATIVEORG != null && Cache.IS_HAVE_RELATIVEORG.equals("true")){
        	if(bIfChooseMutiUnit){
            	commonTopOptBtn.setVisibility(View.VISIBLE);
            }else{
            	commonTopOptBtn.setVisibility(View.GONE);
            }
        }else{
        	commonTopOptBtn.setVisibility(View.GONE);
        }
		commonTopOptBtn.setBackgroundResource(R.drawable.contact_top_combine_normal);
        commonTopOptBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles between local (1) and combined (2); switchUnitType then rebuilds the
				// breadcrumb and list for the new type, reusing saved local data when there is
				// some.
				if(mOrgType == 2){//如果原来是combine，则切换到本单位
					mOrgType = 1;
					v.setBackgroundResource(R.drawable.contact_top_combine_normal);
				}else{//如果不是combine，则切换到combine
					mOrgType = 2;
					v.setBackgroundResource(R.drawable.contact_top_local_normal);
				}
				switchUnitType();
			}
        });
        //搜索按钮
        mSearchBTN = (Button)findViewById(R.id.top_search_bt);
        mSearchBTN.setVisibility(View.GONE);
        //"搜索"按钮
        mSearchBTN.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btSearchLYState();
			}
		});

        //返回按钮
		commonTopBackBtn = (Button)findViewById(R.id.common_top_panel_left_btn);
		commonTopBackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//-------------------------搜索栏-------------------------------------
        //搜索栏根节点
        mSearchV =  findViewById(R.id.contact_search_v);
        //搜索框
        mSearchET = (EditText)findViewById(R.id.common_search_et);
        //清除按钮
        mClearIV = (ImageButton)findViewById(R.id.common_search_clear_ib);
        //文字变化侦听
        mSearchET.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Last breadcrumb node; a "查询结果" label there means a search result is already
				// shown, so another query does not add a second result node.
				TextView tv = (TextView)mPathLL.getChildAt(mPathLL.getChildCount() - 1);
				if (!TextUtils.isEmpty(s.toString()) && bIfSearch){//单位状态下不允许搜索
					// In the combined view, a search needs at least five breadcrumb children (org,
					// arrow, unit, arrow, department). With fewer, the user is told to open a
					// department, and the last node and its arrow are dropped when more than one
					// child exists.
					if(mOrgType == 2 && mPathLL.getChildCount() < 5){
						showToast(activity, "请在具体部门下执行搜索操作!", Constants.TOAST_TYPE.INFO,0);
						if(mPathLL.getChildCount() > 1){
							removeLastView();
						}
						return;
					}
					// Searches persons of mOrgId by keyword and shows them; the "search" tag makes
					// the breadcrumb click handler ignore the result node.
					mCursor = mDbHelper.queryPersonByKey(mOrgId,s.toString());
					if(mCursor!=null){
						if(tv != null && !tv.getText().equals("查询结果")){
							addSeperateTextView();
							addDeptTextView("查询结果", "search");
						}
						deptAdapter = new ConDeptSelAdapter(ConDeptSelActivity.this, mCursor,refreshDataInterface,mDbHelper,listView);
						listView.setAdapter(deptAdapter);
					}
				}else if(bIfSearch){
					if(tv != null && tv.getText().equals("查询结果")){
						// Clearing the box after a search removes the result node and its arrow.
						// It then clicks the new last node, so that node's listener shows its
						// saved cursor again.
						removeLastView();
						((TextView)mPathLL.getChildAt(mPathLL.getChildCount() - 1)).performClick();
					}else{
						// Otherwise the root list is reloaded from the database: the combined list
						// for type 2, or the local unit's top level. When no unit row exists, it
						// falls back to Cache.ORG_ID and type 1.
						if(mOrgType == 2){
							mCursor = mDbHelper.getOtherUnitData(mOrgType + "");
						}else{
							mOrgType = mDbHelper.getOrgType(mOrgId);
							Cursor tmp = mDbHelper.getUnitByOrgId(mOrgId,mOrgType);
							if(tmp.getCount()> 0){
								if(tmp.moveToNext()){
									String org_id = tmp.getString(tmp.getColumnIndex("org_id"));
									mOrgName = tmp.getString(tmp.getColumnIndex("org_name"));
									mCursor = mDbHelper.queryDataByOrgId(org_id,"","-1",mOrgName,mOrgType);
								}
								tmp.close();
							}else{//如果没有通讯录则只显示主单位
								tmp.close();
								mOrgId = Cache.ORG_ID;
								mOrgType = 1;
							}
						}
						deptAdapter = new ConDeptSelAdapter(activity, mCursor,refreshDataInterface,mDbHelper,listView);
						listView.setAdapter(deptAdapter);
					}
				}
				// Leaves bIfSearch true whatever its previous value, re-enabling the watcher after
				// a suppressed change.
				bIfSearch = !bIfSearch?true:bIfSearch;//开启搜索
			}
        });
        
        //搜索清除侦听
        mClearIV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSearchET.setText("");
			}
        });
        
        // The breadcrumb bar is the one page of mViewPager, built here from its own layout and
        // added to the pager's page list.
        View view = View.inflate(activity, R.layout.contact_dept_path,null);
        hScrollView = (HorizontalScrollView) view.findViewById(R.id.con_dept_path_hsv);
        mPathLL = (LinearLayout) view.findViewById(R.id.con_dept_path_inner_ll);
        list.add(view);
        
        // The database is opened once here; onResume and the sync runnable reopen it if it was
        // closed.
        mDbHelper = new ContactDbHelper(activity);
        mDbHelper.open();
        
        commonTopBackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}
		});
				
        mOrgId = Cache.ORG_ID;
        mViewPager = (ViewPager) findViewById(R.id.con_dept_sel_viewpager);
    	mViewPager.setAdapter(new MyAdapter(list));
    	// Returning true consumes every touch on the pager, so it cannot be swiped.
    	mViewPager.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
    	});
    	mViewPager.setCurrentItem(0);
    	
		//布局容器
		listView = (ListView)findViewById(R.id.list);
		
		finishButton = (Button)findViewById(R.id.con_dept_sel_finish);
		finishButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In export mode, picks are counted across both Cache maps, units and persons.
				// With none selected a toast is shown; otherwise the three-option export dialog
				// opens and a long click is fired on this button.
				if(bIfExport){
					//获取所有选中人员联系卡
					int size = 0;
					for(Map.Entry<String, LinkedHashMap<String, Contact>> c: Cache.conUnitSel.entrySet()){
						size = size + c.getValue().size();
					}
					for(Map.Entry<String, LinkedHashMap<String, Contact>> c: Cache.conPersonSel.entrySet()){
						size = size + c.getValue().size();
					}
					if(size == 0){
						showToast(activity, "您还没有选择任何人员!", Constants.TOAST_TYPE.INFO,0);
					}else{
						initCustomDialog(activity);
						finishButton.performLongClick();
					}
				}else{
					setResult(RESULT_OK);
					activity.finish();
				}
				
			}
		});
		//查看已选中的按钮
		selectedButton = (Button)findViewById(R.id.con_dept_sel_selected);
		// Opens ConViewSelectedActivity only when at least one unit or person is selected; its
		// result comes back through onActivityResult with REQUEST_SELECTED.
		selectedButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				//获取所有选中人员联系卡
				int size = 0;
				for(Map.Entry<String, LinkedHashMap<String, Contact>> c: Cache.conUnitSel.entrySet()){
					size = size + c.getValue().size();
				}
				for(Map.Entry<String, LinkedHashMap<String, Contact>> c: Cache.conPersonSel.entrySet()){
					size = size + c.getValue().size();
				}
				if(size == 0){
					showToast(activity, "您还没有选择人员!", Constants.TOAST_TYPE.INFO,0);
				}else{
					intent = new Intent(activity, ConViewSelectedActivity.class);
					startActivityForResult(intent,REQUEST_SELECTED);
				}
			}
		});
		
        // ifNeedSync gives "" while a sync is pending, "false" when it failed, and other values
        // otherwise. The pending case shows a progress dialog and starts polling. The failed case
        // still loads local data if the unit has departments and persons. The remaining case loads
        // the local unit, or switches to the combined view when bIflocalunit is false.
        String s = mDbHelper.ifNeedSync(mOrgId);
        if(s.equals("")){
        	progressDialog = CustomProgressDialog.show(ConDeptSelActivity.this, "", "正在同步通讯录,请稍候...", false);
        	handler.postAtTime(runnable, 1000);
        } else if(s.equals("false")){
			showToast(activity, "通讯录同步失败!", Constants.TOAST_TYPE.ALERT, 0);
			if(mDbHelper.bIfHasDeptAndPersonByOrgId(mOrgId) && bIflocalunit){//本单位
				new GetDataAsync().execute("");
			}
		}else{
			if(bIflocalunit){
				new GetDataAsync().execute("");
			}else{
				mOrgType = 2;
				switchUnitType();
			}
		}
	}
	
	/**
	 * Cancels the picker: both selection maps in Cache are emptied before returning
	 * RESULT_CANCELED, so nothing chosen here reaches the caller.
	 */
	private void back() {
		Cache.conUnitSel.clear();
		Cache.conPersonSel.clear();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://0:同步中
				handler.postDelayed(runnable, 1000);
				break;
			case 1://1:同步失败
				if(mDialog != null)
					mDialog.dismiss();
				if(progressDialog != null)
					progressDialog.dismiss();
				showToast(activity, "通讯录同步失败!", Constants.TOAST_TYPE.ALERT, 0);
				if(mDbHelper.bIfHasDeptAndPersonByOrgId(mOrgId)){
					new GetDataAsync().execute("");
				}
				break;
			case 2://2:同步完成
				if(mDialog != null)
					mDialog.dismiss();
				new GetDataAsync().execute("");
				break;
			case 3://3:同步超时
				if(mDialog != null)
					mDialog.dismiss();
				if(progressDialog != null)
					progressDialog.dismiss();
				showToast(activity, "连接超时,通讯录同步失败!", Constants.TOAST_TYPE.ALERT, 0);
				if(mDbHelper.bIfHasDeptAndPersonByOrgId(mOrgId)){//本单位
					new GetDataAsync().execute("");
				}
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the selected-items screen returns OK in export mode, the finish button's long
		// click is fired again to continue the export if picks remain; otherwise the list is
		// redrawn. Outside export mode the picker closes with RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			//来自确认人员（界面）的结果
			case REQUEST_SELECTED:
				if(bIfExport){
					//获取所有选中人员联系卡
					int size = 0;
					for(Map.Entry<String, LinkedHashMap<String, Contact>> c: Cache.conUnitSel.entrySet()){
						size = size + c.getValue().size();
					}
					for(Map.Entry<String, LinkedHashMap<String, Contact>> c: Cache.conPersonSel.entrySet()){
						size = size + c.getValue().size();
					}
					if(size != 0){
						registerForContextMenu(finishButton);
						finishButton.performLongClick();
					}else{
						deptAdapter.notifyDataSetChanged();
					}
				}else{
					setResult(RESULT_OK);
					finish();
				}
			}
		} else if(resultCode == RESULT_CANCELED) {
			// On cancel the list is redrawn; the null check covers the case where no list was ever
			// loaded.
			switch (requestCode) {
			//来自确认人员（界面）的结果
			case REQUEST_SELECTED:
				if(deptAdapter != null)
					deptAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
		if(mDbHelper == null)
			mDbHelper = new ContactDbHelper(this);
		if(!mDbHelper.bIfDBOpen())
			mDbHelper.open();
	}
	
	protected void onStop() {
		super.onStop();
	}
	protected void onDestroy() {
		// Pending polls are removed first so runnable cannot reach the database during teardown.
		// Then every cursor saved in allMap and the current cursor are closed unless already
		// closed.
		handler.removeCallbacksAndMessages(null);
		for(Map<String, ConDeptInfo> m : allMap.values()){
			for(ConDeptInfo info : m.values()){
				Cursor c = info.getCursor();
				if(c != null && !c.isClosed())
					c.close();
			}
		}
		if(mCursor != null && !mCursor.isClosed())
			mCursor.close();
		super.onDestroy();
	}
	
	Runnable runnable = new Runnable(){
		@Override
		public void run() {
			// A new Message has what == 0, so a sync state other than "", "false" or "true" counts
			// as still syncing and polling continues.
			Message msg = new Message();
			if(mDbHelper == null)
				mDbHelper = new ContactDbHelper(ConDeptSelActivity.this);
			if(!mDbHelper.bIfDBOpen())
				mDbHelper.open();
			String s = mDbHelper.ifNeedSync(mOrgId);
			// The countdown is checked before the sync state, so once it falls below 1 a timeout
			// (3) is reported even if the sync has just finished.
			--mTotalMinutes;
			if(mTotalMinutes < 1){
				msg.what = 3;
			}else if(s.equals("")){
				msg.what = 0;
			} else if(s.equals("false")){
				msg.what = 1;
			}  else if(s.equals("true")){
				msg.what = 2;
			} 
			handler.sendMessage(msg);
		}
	};
	
	private ConRefreshDataInterface refreshDataInterface=new ConRefreshDataInterface(){
		@Override
		public void queryUnitData(String orgId, String orgName, int orgType) {
			mOrgId = orgId;
			bIfChooseOrgType = false;
			int tmpOrgType = mDbHelper.getOrgType(orgId);
			if(!mDbHelper.ifNeedSync(orgId).equals("true")  && tmpOrgType != 0 && tmpOrgType != 2){
				//启动服务
				Intent intent = new Intent(ConDeptSelActivity.this, ContactService.class);
				intent.putExtra("org_id", orgId);
				startService(intent);
				progressDialog = CustomProgressDialog.show(ConDeptSelActivity.this, "", "正在同步通讯录,请稍候...", false);
				mTotalMinutes = ConfigurationHelper.getPropertyByInt("client.socketout") / 1000;
				handler.postDelayed(runnable, 1000);
			}else{
				new GetDataAsync().execute("");
			}
		}
		
		@Override
		public void queryAllPersons(String deptId,String parDeptId, String deptName){
			mCursor  = mDbHelper.queryDeptPerson(deptId,parDeptId);
			deptAdapter = new ConDeptSelAdapter(ConDeptSelActivity.this, mCursor,refreshDataInterface,mDbHelper,listView);
			listView.setAdapter(deptAdapter);
			dataSave(parDeptId+"x", "", deptName, deptId,mCursor);
			addAllView(deptName,parDeptId+"x");
		}
		
		@Override
		public void refreshData(String deptId,String lastId, String curId, String deptName) {
			mCursor = mDbHelper.queryDataByOrgId(deptId,curId,lastId,deptName,mOrgType);
			deptAdapter = new ConDeptSelAdapter(ConDeptSelActivity.this, mCursor,refreshDataInterface,mDbHelper,listView);
			listView.setAdapter(deptAdapter);
			dataSave(curId, lastId, deptName, deptId,mCursor);
			addAllView(deptName,curId);
		}
	};
	
	/**
	 * Saves a level in allMap. Type 3 is rewritten to 2 here, which changes mOrgType for the
	 * caller as well, and an entry with the same code is replaced.
	 */
	private void dataSave(String deptCode,String deptParId,String deptName,String orgId,Cursor cursor) {
		deptInfo = new ConDeptInfo(deptCode, deptParId, deptName, orgId,cursor);
		if(mOrgType == 3){
			mOrgType = 2;
		}
		if(allMap.get(mOrgType + "") == null){
			singleMap = new HashMap<String, ConDeptInfo>();
			singleMap.put(deptCode, deptInfo);
			allMap.put(mOrgType+"", singleMap);
		}
		else{
			allMap.get(mOrgType + "").put(deptCode, deptInfo);
		}
	}



	/**
	 * Loads the root level of mOrgId on a worker thread and shows it; the background step writes
	 * mOrgId, mOrgName and mCursor directly.
	 */
	private class GetDataAsync extends AsyncTask<String, Integer, Boolean> {
		String org_id;
		String par_dept_id;
		String org_name;

		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = CustomProgressDialog.show(activity, "", "正在获取通讯录,请稍候...",true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean b = true;
			try {
				// In the combined view the type comes from getOrgTypeHasPID, otherwise from
				// getOrgType. The unit row then supplies the id and name for the root query, with
				// "-1" as the parent.
				if(mOrgType==2){
			    	mOrgType=mDbHelper.getOrgTypeHasPID(mOrgId);
				}
				else{
					mOrgType=mDbHelper.getOrgType(mOrgId);
				}

				Cursor tmp = mDbHelper.getUnitByOrgId(mOrgId,mOrgType);
				if(tmp.moveToNext()){
					mOrgId = org_id = tmp.getString(tmp.getColumnIndex("org_id"));
					par_dept_id = "-1";
					mOrgName = org_name = tmp.getString(tmp.getColumnIndex("org_name"));
					mCursor = mDbHelper.queryDataByOrgId(org_id,"","-1",org_name,mOrgType);
				}
				tmp.close();
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result == true) {
					// 将获取数据放进ViewPager下的listview
					if(mCursor != null && mCursor.getCount() > 0){
						if(bIfChooseOrgType){
							removeViewsByOrgType();
						}
						// dataSave turns type 3 into 2, so the branches below see 1, 2 or another
						// code. Type 1 clears the breadcrumb. Type 2 trims it to its first three
						// children (unless the unit's own type is 3) and appends the unit. Any
						// other code appends the unit with an empty tag.
						dataSave(org_id, par_dept_id, org_name,org_id,mCursor);
						
						if(mOrgType == 1){
							removeAll();
						}else if(mOrgType == 2){
							mOrgType = mDbHelper.getOrgTypeHasPID(mOrgId);
							if(mOrgType != 3){
								removeViewsByOrgType();
							}
							mOrgType = 2;
							addAllView(org_name, org_id);
						}else{
							addAllView(org_name,"");
						}
						
						deptAdapter = new ConDeptSelAdapter(ConDeptSelActivity.this, mCursor, refreshDataInterface,mDbHelper,listView);
						listView.setAdapter(deptAdapter);
					}else if(mCursor == null){
						showToast(activity, "获取通讯录数据失败!", Constants.TOAST_TYPE.ALERT,0);
					}
				} else {
					showToast(activity, "获取通讯录数据失败!", Constants.TOAST_TYPE.ALERT, 0);
				}
			}catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取通讯录数据失败!", Constants.TOAST_TYPE.ALERT, 1);
			}finally {
				// The progress dialog is dismissed on every outcome, including exceptions.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Breadcrumb children alternate between name and arrow, so count - 3 is the previous name
		// node. For example, Org > A > B has 5 children, and clicking index 2 (A) cuts the path
		// back to A. With two or fewer children the picker is cancelled.
		int count = mPathLL.getChildCount();
		if(count > 2){
			// A search result node is left for the click to remove, and the box is cleared with
			// the watcher suppressed so the path is not popped a second time.
			if(((TextView)mPathLL.getChildAt(count - 1)).getText().toString().equals("查询结果")){
				bIfSearch = false;
				mSearchET.setText("");
			}
			((TextView)mPathLL.getChildAt(count - 2 - 1)).performClick();
		}else
			back();
	}
	/**
	 * 保存路径和显示隐藏ViewPager
	 * @param deptName
	 * @param deptCode
	 */
	private void addAllView(String deptName,String deptCode){
		// The first call seeds the breadcrumb with the current org's name, tagged mOrgId, so every
		// later level has a root to return to.
		if (mPathLL.getChildCount() <= 0) {
			addDeptTextView(mOrgName, mOrgId);// 第一个textview是当前单位的名字
			mPathLL.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.VISIBLE);
		}
		// Earlier nodes are greyed before the new node is added in the current colour.
		changePathViewColor();
		addSeperateTextView();// 增添分隔符
		addDeptTextView(deptName, deptCode);
		// Posted so the scroll runs after the new node is laid out; scrolling to x 800 moves
		// toward the right end, where the node was added.
		hScrollView.post(new Runnable() {
			public void run() {
				hScrollView.smoothScrollTo(800, 0); 
			}
		});
	}

	private void changePathViewColor() {
		for ( int i = 0; i < mPathLL.getChildCount(); i++) {
			TextView textView = (TextView) mPathLL.getChildAt(i);
			// Arrows are inflated without a tag, so the tag check recolours only department nodes.
			if(textView.getTag() != null)//分隔符没有tag
				textView.setTextColor(getResources().getColor(R.color.contact_dept_path_notcur));
		}
	}
	
	private void addDeptTextView(String deptName, String deptCode) {
		TextView textView = new TextView(activity);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setText(deptName);
		textView.setTag(deptCode);
		textView.setTextColor(getResources().getColor(R.color.bg_con_dept_path_cur));//当前路径的颜色
		// Clicking a node reopens its level from the allMap cursor saved under its tag and removes
		// the nodes after it; a "search" node does nothing here.
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code = v.getTag().toString();
				if(mOrgType == 3){//如果是部门选择需要改成Combine
					mOrgType = 2;
				}
				if(!code.equals("search")){
					// The tag must match a key saved by dataSave under the current type, or the
					// inner get returns null.
					deptAdapter = new ConDeptSelAdapter(ConDeptSelActivity.this,
							allMap.get(mOrgType == 3 ? "2" : (mOrgType + "")).get(code).getCursor(),refreshDataInterface,mDbHelper,listView);
					listView.setAdapter(deptAdapter);
					removeOtherViews(v);
				}
			}
		});
		mPathLL.addView(textView);
		// The pager is shown once the path goes past the root: more than two children in the
		// combined view, more than three for the local unit.
		if(mOrgType == 3) mOrgType = 2;
		if (mOrgType == 2 && mPathLL.getChildCount() > 2)// 联合单位
			mViewPager.setVisibility(View.VISIBLE);
		else if(mOrgType == 1 && mPathLL.getChildCount() > 3)//本单位
			mViewPager.setVisibility(View.VISIBLE);
	}

	/**
	 * 删除被点击路径节点之后的所有节点
	 * 如果不在该路径上则不需要删除
	 * 
	 * @param v
	 */
	private void removeOtherViews(View v) {
		// Finds v among the nodes. If it is found and is not the only child, every child after it
		// is removed; a v not in the path leaves the path as it is.
		int count = mPathLL.getChildCount();
		View vv;
		boolean bIfExist = false;
		int i;
		for ( i = 0; i < count; i++) {
			vv = mPathLL.getChildAt(i);
			if (vv == v){
				bIfExist = true;
				break;
			}
		}
		if (bIfExist && 1 != count) {//如果在该路径上，则需要删除后面的路径
			for ( int j = count - 1; j > i; j--) {
				mPathLL.removeViewAt(j);
			}
		}
		if (mPathLL.getChildCount() == 1){//如果切换回了第一层，则需要隐藏掉viewpager
			mViewPager.setVisibility(View.GONE);
		}
		((TextView)v).setTextColor(getResources().getColor(R.color.bg_con_dept_path_cur));
		// Back at a single node, with the pager on page 1 and the view not local, the search box
		// is cleared with the watcher suppressed and the pager returns to page 0.
		if(mPathLL.getChildCount() == 1 && mViewPager.getCurrentItem() == 1 && mOrgType != 1){
			bIfSearch = false;
			mSearchET.setText("");
			curState = 0;
			mViewPager.setCurrentItem(curState);
		}
	}
	
	/**
	 * 删除所有节点
	 */
	private void removeAll() {
		mPathLL.removeAllViews();
	}
	
	/**
	 * 删除最后一个节点及其分隔符
	 * 为了处理查询结果
	 */
	private void removeLastView() {
		// Removes the last two children, the node and its arrow; for example, 5 children gives j =
		// 2, so indices 4 and 3 are removed.
		int count = mPathLL.getChildCount();
		int i;
		int j;
		for (j = count - 1 - 2, i = count - 1; i > j; i--) {
			mPathLL.removeViewAt(i);
		}
		if (mPathLL.getChildCount() == 1){//如果切换回了第一层，则需要隐藏掉viewpager
			mViewPager.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据mOrgType来删除多余的层
	 * mOrgType等于1时，删除所有；
	 * mOrgType等于2或3时，删除前三个元素之后的所有元素
	 */
	private void removeViewsByOrgType() {
		// For combined types the loop keeps indices 0 to 2 (root, arrow and first level); for
		// example, 7 children lose indices 6, 5, 4 and 3.
		int i, j, count;
		switch (mOrgType) {
		case 1:
			removeAll();
			break;
		case 3:
		case 2:
			count = mPathLL.getChildCount();
			for (i = count - 1,j=2; i > j; i--) {	
				mPathLL.removeViewAt(i);
			}
			break;
		}
	}
	
	/**
	 * 联系人路径之间的分隔符
	 */
	private void addSeperateTextView() {
		TextView textView = (TextView) View.inflate(activity, R.layout.contact_dept_path_arrow, null);
		mPathLL.addView(textView);
	}
	
	/**
	 * Builds the export choice dialog. Choices 0 and 1 first call getUserIdAndNameByDeptId for
	 * each contact of each selected unit, using the unit's map key and the contact's department
	 * code; they then pass the person selections to exportBook. Choice 2 only redraws the list and
	 * closes the dialog.
	 */
	public void initCustomDialog(Context context)
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add("覆盖手机联系人");
		list.add("不覆盖已有手机联系人");
		list.add("取消操作");
		ListView view = new ListView(context);
		MineCustomDialogListAdapter adapter = new MineCustomDialogListAdapter(context, list);
		view.setAdapter(adapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				switch(arg2)
				{
				case 0://覆盖
					// Overwrite goes through a second dialog. Its right button exports with false
					// as the flag, shows a progress toast and closes the picker with
					// RESULT_CANCELED.
					if(!Cache.conUnitSel.isEmpty()){//单位不为空
						for(Map.Entry<String, LinkedHashMap<String, Contact>> c: Cache.conUnitSel.entrySet()){
							String orgId = c.getKey();
							for(Map.Entry<String, Contact> cc: c.getValue().entrySet()){
								getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
							}
						}
						
					}
					mInDialog = new com.bribetor.components.AlertDialog(ConDeptSelActivity.this.activity);
					mInDialog.setTitle("提示").
				    setIcon(R.drawable.common_tips).
				    setMsg("覆盖联系人操作将会覆盖手机通讯录中同名的联系人，您确定要进行此操作吗？").
				    setLeftBtnText("取消").
					setRightBtnText("确定").
				    setLeftBtnListener(new View.OnClickListener(){
				    	public void onClick(View v) {
				    		mInDialog.dismiss();
				    	}
				    }).
				    setRightBtnListener(new View.OnClickListener(){
				    	public void onClick(View v) {
			    			ContactClient contactClient = new ContactClient();
							contactClient.exportBook(ConDeptSelActivity.this, Cache.conPersonSel,false,"UNIT");
							showToast(activity, "正在导出,请稍后查看!", Constants.TOAST_TYPE.INFO, 0);
							activity.setResult(RESULT_CANCELED);
							activity.finish();
				    		mInDialog.dismiss();
					    } 
				    });
					mDialog.dismiss();
						break;
				case 1://不覆盖
						if(!Cache.conUnitSel.isEmpty()){//单位不为空
							for(Map.Entry<String, LinkedHashMap<String, Contact>> c: Cache.conUnitSel.entrySet()){
								String orgId = c.getKey();
								for(Map.Entry<String, Contact> cc: c.getValue().entrySet()){
									getUserIdAndNameByDeptId(orgId, cc.getValue().getDeptCode());
								}
							}
							
						}
						// Keep-existing exports at once with true as the flag.
						ContactClient contactClient1 = new ContactClient();
						contactClient1.exportBook(ConDeptSelActivity.this.activity,Cache.conPersonSel,true,"UNIT");
						showToast(activity, "正在导出,请稍后查看!", Constants.TOAST_TYPE.INFO, 0);
						activity.setResult(RESULT_CANCELED);
						activity.finish();
					mDialog.dismiss();
					
					break;
				case 2://取消操作
					deptAdapter.notifyDataSetChanged();
					mDialog.dismiss();
					break;
				}
			}
		});
		// mDialog is kept in a field so the item handler and the sync handler can dismiss it.
		mBuilder = new AlertDialog.Builder(activity);
		mDialog = mBuilder.create();
		mDialog.setView(view, 0, 0, 0, 0);
		mDialog.show();
	}

	/**
	 * 点击联合部门或当前部门进行数据源的切换
	 */
	private void switchUnitType() {
		// The saved map is read before anything is cleared. Saved data is reused only for the
		// local type; the combined type is queried again each time.
		Map<String, ConDeptInfo> map = allMap.get((mOrgType + ""));
		removeAll();
		mViewPager.setVisibility(View.GONE);
		String appendStr;
		Cursor tmp = null;
		bIfChooseOrgType = true;
		if (map != null && mOrgType == 1) {// 本单位已有保存的数据
			if(mOrgType == 1){
				mOrgId = Cache.ORG_ID;
			}
			// The local root is saved under the org id, so Cache.ORG_ID serves as the key to get
			// it back.
			mOrgId = map.get(mOrgId).getOrgId();
			appendStr = (mOrgType == 1) ? map.get(mOrgId).getDeptName() : "关联单位";
			addDeptTextView(appendStr,(mOrgType == 1) ? map.get(mOrgId).getDeptCode():(mOrgType+"x"));
			deptAdapter = new ConDeptSelAdapter(this, map.get((mOrgType == 1) ? mOrgId : (mOrgType+"x")).getCursor(),refreshDataInterface,mDbHelper,listView);
			listView.setAdapter(deptAdapter);
		} else {
			switch (mOrgType) {
			case 1:
				mOrgId = Cache.ORG_ID;
				tmp = mDbHelper.getDataFromUnitAll(mOrgType + "");
				if (tmp.moveToNext()) {
					String org_id = tmp.getString(tmp
							.getColumnIndex("org_id"));
					String dept_code = tmp.getString(tmp
							.getColumnIndex("org_code"));
					String dept_name = tmp.getString(tmp
							.getColumnIndex("org_name"));
					mCursor = mDbHelper.queryDataByOrgId(org_id, dept_code, "-1",dept_name, mOrgType);
				} else {
					showToast(activity, "通讯录获取失败!", Constants.TOAST_TYPE.ALERT, 0);
				}
				break;
			case 3:
			case 2:
				mCursor = mDbHelper.getOtherUnitData(mOrgType + "");
				break;
			}
			if(tmp != null)
				tmp.close();
			// The root node is labelled "关联单位" for type 2 and with mOrgName otherwise. It is
			// tagged and saved under mOrgId for type 1, or the type plus "x" otherwise (for
			// example "2x"), so a later click on it finds this cursor.
			appendStr = (mOrgType == 1) ? mOrgName : (mOrgType == 2? "关联单位" :mOrgName);
			addDeptTextView(appendStr,(mOrgType == 1) ? mOrgId : (mOrgType+"x"));
			dataSave((mOrgType == 1) ? mOrgId : (mOrgType+"x"),"-1",appendStr,"",mCursor);
			deptAdapter = new ConDeptSelAdapter(this, mCursor,refreshDataInterface,mDbHelper,listView);
			listView.setAdapter(deptAdapter);
		}
		
		// Clears the search box with bIfSearch false, so the watcher does not reload for the
		// cleared text.
		if (mSearchET != null) {
			bIfSearch = false;
			mSearchET.setText("");
		}
	}
	
	//搜索栏状态控制方法
	public void setSearchLYState( boolean visible)
    {
    	// True shows the search bar if it was gone and otherwise leaves it alone; false hides it.
    	if(visible)
    	{
    		if(mSearchV.getVisibility() == View.GONE)
    		{
    			mSearchV.setVisibility(View.VISIBLE);
    		}
    	}
    	else
    		mSearchV.setVisibility(View.GONE);   		

    }
    
    public void btSearchLYState()
    {
    	// Does nothing until the breadcrumb has at least one node.
    	if(mPathLL.getChildCount() > 0)
    	{
    		//针对显示隐藏控制
    		mPathLL.setVisibility(View.VISIBLE);
    		mViewPager.setVisibility(View.VISIBLE);
    	}
    }
    
    //获取屏幕宽度
    public int getScren(){
    	// Fallback width returned if the display query throws.
    	int width = 225;
        try {
			Display d = getWindowManager().getDefaultDisplay();
			getWindow().getAttributes();
			width = d.getWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return width;
    }
    
    //---------------------------------------------
    private class MyAdapter extends PagerAdapter {
		private List<View> mList;
		public MyAdapter(List<View> list) {
			mList = list;
		}
		public int getCount() {
			return mList.size();
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView(mList.get(position));
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mList.get(position), 0);
			View view = mList.get(position);
			return mList.get(position);
		}
    }
}
