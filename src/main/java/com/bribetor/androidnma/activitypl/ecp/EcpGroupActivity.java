/*
 * Shows the conference-call groups fetched from the server as a checkable list and returns the
 * chosen groups to the caller. onCreate builds the layout, reads how many participants the caller
 * already has, and starts AsyncGroupList. AsyncGroupList fetches the groups off the main thread,
 * then puts an EcpGroupAdapter on the list. The right top button reads the adapter's checked
 * entries and enforces a 25-person cap that counts the existing participants. It then finishes
 * with RESULT_OK and the selection under "groupList".
 */
package com.bribetor.androidnma.activitypl.ecp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.adapter.EcpGroupAdapter;
import com.bribetor.androidnma.client.EcpClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @description 群组
 */
public class EcpGroupActivity extends BaseActivity{
	private ListView listView;
	private EcpClient client;
	private Button topBtnBack;
	private Button topBtnFin;
	private EcpGroupAdapter adapter;
	private List<Map<String, Object>> groupList;
	/**
	 * Number of participants the caller already has, read from the "size" extra (0 when absent)
	 * and counted against the 25-person cap.
	 */
	private int size;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.app_ecp_group_list);
        this.activity = this;
        this.client=new EcpClient();
        initLayout();
        this.size = this.getIntent().getIntExtra("size", 0);
        new AsyncGroupList().execute("");
    }
	
	/**
	 * 初始化页面数据
	 */
	private void initLayout(){
		TextView title = (TextView)findViewById(R.id.common_top_panel_middle_tv);
		title.setText("电话会议群组");
		
		topBtnBack = (Button)findViewById(R.id.common_top_panel_left_btn);
		topBtnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		topBtnFin = (Button)findViewById(R.id.common_top_panel_right_btn);
		topBtnFin.setBackgroundResource(R.drawable.icon_ecp_unit_person);
		topBtnFin.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// adapter stays null until a fetch succeeds, so pressing the button
						// earlier, or after a failed fetch, shows the "select a group" toast.
						List checkList = adapter!=null?adapter.getCheckUser():null;
						if(checkList!=null&&checkList.size()>0){
							// The cap adds existing participants to checked groups: with size 20,
							// three checked pass (23) while six checked (26) are rejected.
							if(size+checkList.size()>25){
								showToast(activity, "电话会议参会人员不能超过25人!",Constants.TOAST_TYPE.INFO,0);
							}else{
								intent = new Intent();
					            //数据是使用Intent返回
					            intent.putParcelableArrayListExtra("groupList", (ArrayList) checkList);
					            //设置返回数据
					            setResult(RESULT_OK, intent);
					            //关闭Activity
					            finish();
							}
							
						}else{
							showToast(activity, "请选择群组！",Constants.TOAST_TYPE.INFO,0);
						}
					}
				});
		
		listView = (ListView)findViewById(R.id.ecp_group_list);
	}
	
	/**
	 * 异步获取群组列表
	 */
	private class AsyncGroupList extends AsyncTask<String, Integer, Boolean> {
		private String msg="";
		@Override  
        protected void onPreExecute() {
            super.onPreExecute();
          
            progressDialog = CustomProgressDialog.show(activity, "", "正在获取电话会议群组，请稍候...", true);
        }
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// A getSuccess() of 0 means success and the list is read from the
				// CONFERENCE_GROUP_LIST key; otherwise the server message is kept in msg, and any
				// exception also leaves the result false.
				if((resInfo=client.getGroup())!=null){
					if(resInfo!=null&&resInfo.getSuccess()==0){
						groupList = resInfo.getList3("CONFERENCE_GROUP_LIST");
						return true;
					}else{
						msg=resInfo.getMsg();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try{
				if(result){
					// onPostExecute runs on the main thread, so the adapter is attached to the
					// list view here rather than in doInBackground.
					adapter = new EcpGroupAdapter(activity,groupList);
					listView.setAdapter(adapter);
					
				}else{
					showToast(activity, "获取数据失败！",Constants.TOAST_TYPE.ALERT,0);
				}
	        } catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismissed in finally so the progress dialog closes whether the adapter setup
				// succeeds, fails or throws.
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
			}
		}
	}
}
