/*
 * Fetches the approval template categories from CollborateClient in a background AsyncTask. When
 * the call succeeds, it adds one row per category to a vertical LinearLayout, each row holding the
 * category name and a MyGridView of its templates. onCreate inflates the layout, runs initGrid and
 * starts the task. onPostExecute builds the rows and stores each template's to-do count in
 * Cache.COL_MAP.
 */
package com.bribetor.androidnma.activitypl.collaborate;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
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

public class CollborateMainNewActivity extends BaseActivity {

	private CollborateClient mClient = new CollborateClient();
	private List<Map<String, String>> list;
	private LayoutInflater mInflater;
	private String msg = "";
	private LinearLayout mOutLL;
	private View mView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示Title
		setContentView(R.layout.app_collborate_main_new);

    	activity = this;
    	mOutLL = (LinearLayout) findViewById(R.id.collborate_main_ll);
		initGrid();
		// Started after initGrid, so the height and width given to each CollborateAdapter are read
		// after it has run.
		new GainCollborateListAsync().execute("");	
	}
	private class GainCollborateListAsync extends AsyncTask<String, Integer, Boolean> {
		
		@Override
		protected void onPreExecute() {
			progressDialog = CustomProgressDialog.show(CollborateMainNewActivity.this, "",
					"数据获取中,请稍候...", true);
		}
		
		protected Boolean doInBackground(String... types) {
			try {
				resInfo = mClient.getCollborateTemListNew();
				// True only for a non-null response with getSuccess() 0; a null response or any
				// other code returns false without setting msg.
				if (!(resInfo == null || resInfo.getSuccess() != 0)) {
					return true;
				}
			}catch (Exception e) {
				e.printStackTrace();
				// msg is set only when the call throws. onPostExecute shows it as an INFO toast;
				// otherwise it shows the generic ALERT.
				msg = "获取数据失败!";
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {
			
			try {
				if (result) {
			
					list = (List<Map<String, String>>) resInfo.getList("COLL_TEMTYPE_LIST");
					if(list!=null&&list.size()!=0){
						
						mInflater = LayoutInflater.from(activity);
					    int j = list.size();
					    for(int i = 0 ; i<j;i++){
					    	// Each category inflates a fresh row with no parent. mView keeps only
					    	// the latest row, which is attached to mOutLL at the end of the
					    	// iteration.
					    	mView = mInflater.inflate(R.layout.app_collborate_main_item, null);
					    	TextView tv = (TextView) mView.findViewById(R.id.collborate_main_item_txt);
					    	tv.setText(list.get(i).get("COLL_TEMTYPE_NAME"));
					    	// 查询Mk相应的网格数据
							List<CollborateModule> tmpList = new ArrayList<CollborateModule>();
							Object obj=	list.get(i).get("COLL_TEMTYPE_ITEMLIST");
							// The outer map is typed with String values, but this entry is cast to
							// a list of maps. Another type throws and drops to the catch, leaving
							// earlier rows in place.
							List<Map<String, String>> listli = (List<Map<String, String>>) obj;
							// An empty template list still adds the category title, with no grid.
							if(listli.size() >0 ){
								for(Map<String, String> map : listli) {
								  tmpList.add(new CollborateModule(map.get("DOCUMENT_TEM_TYPE"), map.get("DOCUMENT_TEM_NAME"), map.get("MOA_ICON")));
								  // 各模板的待办数, 网格的角标 (CollborateAdapter) 读它
								  Cache.COL_MAP.put(map.get("DOCUMENT_TEM_TYPE"), map.get("TODO_COUNT"));
								}
								MyGridView myGridView = (MyGridView) mView.findViewById(R.id.collborate_main_item_mygridview);
					            //设置其显示数据
					            
					            CollborateAdapter adapter = new CollborateAdapter(activity, tmpList,height,width);
					            myGridView.setAdapter(adapter);
							}
						    mOutLL.addView(mView);
					    }
					}else{
						// Shown when the response has no COLL_TEMTYPE_LIST or it is empty.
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
				// Runs in finally, so the dialog closes on every outcome, including a thrown
				// exception.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
