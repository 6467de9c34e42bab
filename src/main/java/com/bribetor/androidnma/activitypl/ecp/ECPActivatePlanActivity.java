package com.bribetor.androidnma.activitypl.ecp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.EcpClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Constants;

/**
 * First activation screen: the activate button opens step 2 directly and closes this screen, so
 * back from step 2 does not return here.
 */
public class ECPActivatePlanActivity extends BaseActivity {

	private TextView step1TextView;
	private TextView step1TextView2;
	private String msg;
	private Bundle bundle;
	private EcpClient client;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_ecp_activate_plan_step1);
		activity = this;
		// Incoming extras are kept so CodeTaskAsync can pass them on to step 2.
		bundle = this.getIntent().getExtras();
		init();
	}

	private void init() {
		TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		tvtitlename.setText("激活");
		Button ivback = (Button)findViewById(R.id.common_top_panel_left_btn);
		ivback.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v){
						activity.finish();		
				}
				}
		  );
		client = new EcpClient();
		step1TextView = (TextView) findViewById(R.id.ecp_activate_plan_step1_txt);
		step1TextView2 = (TextView) findViewById(R.id.ecp_activate_plan_step1_txt2);
		step1TextView.setText("电话会议功能以固话、移动终端为载体,提供多人之间通过语音进行沟通和联系服务。");
		
		step1TextView2.setOnClickListener(new View.OnClickListener() {
			//step1TextView2按钮
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://ecp.189.cn/wap/ecpjs.html");  
                Intent it  = new Intent(Intent.ACTION_VIEW,uri);  
                startActivity(it);	
			}
		});
		
		msg = "";
	}
	
	public void forClick(View v){
		switch(v.getId()){
		//点击激活按钮
			case R.id.ecp_activate_plan_step1_btn:
				intent = new Intent(activity, ECPActivatePlanStep2Activity.class);
				startActivity(intent);
				// Finishing here removes this screen from the back stack once step 2 opens.
				activity.finish();
				break;
			}
	}
	@Override
	public void onBackPressed() {
		// Back always closes this screen.
		finish();
	}
	
	/**
	 * Requests a code with an empty argument; a getSuccess() of 0 counts as success and opens step
	 * 2 with the original extras.
	 */
	private class CodeTaskAsync extends AsyncTask<String, Integer, Boolean>{
		@Override
		protected void onPreExecute(){
			progressDialog = CustomProgressDialog.show(activity, "", "正在获取验证码，请稍候...");
		}
		@Override
		protected Boolean doInBackground(String... args) {
			try {
				// Same call the validation step uses, but with an empty code.
				resInfo = client.activate("");
				if(resInfo != null && resInfo.getSuccess() == 0){
					return true;
				}else{
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result){
			try{
				if(result){
					intent = new Intent(activity, ECPActivatePlanStep2Activity.class);
					if(bundle != null){
						intent.putExtras(bundle);
					}
					startActivity(intent);
					activity.finish();
				}else{
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			}catch(Exception e){
				e.printStackTrace();
				showToast(activity, "获取验证码失败，请稍后重试！", Constants.TOAST_TYPE.ALERT, 0);
			}finally{
				// Runs whether the branch succeeded, toasted or threw, so the dialog never stays
				// on screen.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}
	}
}
