/*
 * Loads the approval template categories from CollborateClient in a background AsyncTask and
 * builds one row per category: a title plus a MyGridView of that category's templates, stacked in
 * a vertical LinearLayout. onCreate sets up the header and the back button, then starts the task.
 * onPostExecute fills the layout and records each template's to-do count in Cache.COL_MAP. The
 * back button and the Back key both go through back(), which opens OfficeActivity before closing
 * when the from extra is widget.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.OfficeActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.CollborateAdapter;
import com.bribetor.androidnma.client.CollborateClient;
import com.bribetor.androidnma.domain.CollborateModule;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.components.MyGridView;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 工作协同主界面
 * 
 */
public class CollborateMainActivity extends BaseActivity {

	/**
	 * Points at the most recently created instance; it is assigned in onCreate.
	 */
	public static Activity MAIN_ACTIVITY;
	private CollborateClient mClient = new CollborateClient();
	private List<Map<String, String>> list;
	private LayoutInflater mInflater;
	private Button mBackBtn;			//返回按钮
	private String msg = "";
	private LinearLayout mOutLL;
	private View view;
	/**
	 * Holds the from extra, which is null when the caller sent none; back() treats null like any
	 * value other than widget.
	 */
	private String  from  = "" ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示Title
		setContentView(R.layout.app_collborate_main_new);

    	activity = this;
		mOutLL = (LinearLayout) findViewById(R.id.collborate_main_ll);
		MAIN_ACTIVITY = this;
		// Clears CollborateListActivity's static B_IF_FRESH flag each time this screen is created.
		CollborateListActivity.B_IF_FRESH = false;
		
		//网格的高度和列宽度
		initGrid();
		TextView textView = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		textView.setText("审批");
		// getStringExtra gives null when there is no from extra, so back() checks it with
		// isNotBlank before comparing.
		from = this.getIntent().getStringExtra("from");
		findViewById(R.id.common_top_panel_right_btn).setVisibility(View.GONE);
        mBackBtn = (Button) this.findViewById(R.id.common_top_panel_left_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				back() ;
			}
        	
        });
		
		// Started after initGrid has run, so the height and width handed to each CollborateAdapter
		// in onPostExecute are read afterwards.
		new GainCollborateListAsync().execute("");	
	}
	private class GainCollborateListAsync extends AsyncTask<String, Integer, Boolean> {
		
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(activity, "",
					"数据获取中,请稍候...", true);
		}
		
		protected Boolean doInBackground(String... types) {
			try {
				resInfo = mClient.getCollborateTemListNew();
				// Success needs a non-null response whose getSuccess() is 0. For example,
				// getSuccess() 1 returns false with msg still empty, so onPostExecute shows the
				// generic ALERT toast.
				if (!(resInfo == null || resInfo.getSuccess() != 0)) {
					return true;
				}
			}catch (Exception e) {
				e.printStackTrace();
				// msg is set only here, so a non-blank msg in onPostExecute means the request
				// threw.
				msg = "获取数据失败!";
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {
			
			try {
				if (result) {
			
					// resInfo was written in doInBackground, which AsyncTask completes before
					// running this method on the UI thread.
					list = (List<Map<String, String>>) resInfo.getList("COLL_TEMTYPE_LIST");
					if(list!=null&&list.size()!=0){
						
						mInflater = LayoutInflater.from(activity);
					    int j = list.size();
					    for(int i = 0 ; i<j;i++){
					    	// Inflated with no parent and added to mOutLL at the end of the
					    	// iteration, so each category becomes a new row below the previous
					    	// one.
					    	view = mInflater.inflate(R.layout.app_collborate_main_item, null);
					    	TextView tv = (TextView) view.findViewById(R.id.collborate_main_item_txt);
					    	tv.setText(list.get(i).get("COLL_TEMTYPE_NAME"));
					    	// 查询Mk相应的网格数据
							List<CollborateModule> tmpList = new ArrayList<CollborateModule>();
							// The map is typed with String values, yet this entry is read as
							// Object and cast to a list of maps. Any other type throws, falls to
							// the catch below with the failure toast, and leaves rows already
							// added.
							Object obj=	list.get(i).get("COLL_TEMTYPE_ITEMLIST");
							List<Map<String, String>> listli = (List<Map<String, String>>) obj;
							// A category with an empty template list still gets its title row,
							// only without a grid.
							if(listli.size() >0 ){
								for(Map<String, String> map : listli) {
								  // Each template becomes one grid cell. Cache.COL_MAP is keyed by
								  // template type, so a type listed under two categories keeps the
								  // later count.
								  tmpList.add(new CollborateModule(map.get("DOCUMENT_TEM_TYPE"), map.get("DOCUMENT_TEM_NAME"), map.get("MOA_ICON")));
								  // 各模板的待办数, 网格的角标 (CollborateAdapter) 读它
								  Cache.COL_MAP.put(map.get("DOCUMENT_TEM_TYPE"), map.get("TODO_COUNT"));
								}
								MyGridView myGridView = (MyGridView) view.findViewById(R.id.collborate_main_item_mygridview);
					            //设置其显示数据
					            
					            CollborateAdapter adapter = new CollborateAdapter(activity, tmpList,height,width);
					            myGridView.setAdapter(adapter);
							}
						    mOutLL.addView(view);
					    }
					}else{
						// Reached when the response has no COLL_TEMTYPE_LIST or the list is empty;
						// the layout stays empty.
						showToast(activity, "暂无审批分类!", Constants.TOAST_TYPE.ALERT,0);
					}
				} else {
					if (StringHelper.isNotBlank(msg)) {
						showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
					} else {
						showToast(activity, "获取数据失败!", Constants.TOAST_TYPE.ALERT,0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "获取数据失败!", Constants.TOAST_TYPE.ALERT, 0);
			} finally {
				// Runs in finally so the dialog closes on success, on failure and on a thrown
				// exception.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	/**
	 * 关闭或返回
	 */
	private void back(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only the exact value widget opens OfficeActivity first; blank, null or any other
				// value just finishes.
				if(StringHelper.isNotBlank(from) &&  from.equals("widget")){
					startActivity(new Intent(CollborateMainActivity.this, OfficeActivity.class)) ;
				}
				finish();
			}
		});
	}
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        boolean flag = true;  
          
        // Only the first Back event (repeat count 0) calls back() and is consumed; repeats from a
        // held key and all other keys go to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)  
        {  
            {  
                back();  
                flag = true;                  
            }  
        }else{  
            flag = super.onKeyDown(keyCode, event);  
        }  
        return flag;  
    } 
}
