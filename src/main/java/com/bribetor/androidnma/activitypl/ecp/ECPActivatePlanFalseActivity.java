package com.bribetor.androidnma.activitypl.ecp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.EcpClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;

/**
 * Three-step activation shown on one screen: ll1..ll3 are toggled by switchLayout, and step holds
 * the visible one (1 to 3).
 */
public class ECPActivatePlanFalseActivity extends BaseActivity {
	private Button step2GainButton;
	private String code;
	private String ecpNumber;
	private LinearLayout ll1;
	private LinearLayout ll2;
	private LinearLayout ll3;
	/**
	 * Starts at 0 because onCreate pre-increments it to 1 before the first switchLayout.
	 */
	private int step = 0;
	/**
	 * A value of 60 means no countdown is running; forClick treats any other value as "still
	 * counting".
	 */
	private int totalCount = 60;
	private EditText step2ValidationEditText;
	private TextView step1TextView;
	private TextView step2PhoneTextView;
	private BroadcastReceiver receiver = new NmaSmsReceiver();
	private static final String ACTION_SYS_RECEIVED  = "android.provider.Telephony.SMS_RECEIVED";
	private EcpClient client;
	/**
	 * Each tick relabels the button. At 0 it resets totalCount to 60 and re-enables the button;
	 * otherwise it schedules the next decrement a second later. Because runnable decrements before
	 * posting, the first label shows 59.
	 */
	private Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
               case 1:  
            		step2GainButton.setText("再次获取("+totalCount+"秒)");
            		if(totalCount==0){
							totalCount=60;
	            		    step2GainButton.setEnabled(true);
	            		    step2GainButton.setText("再次获取");
	            		    step2GainButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_blue_btn));
	            		    step2GainButton.setClickable(true);
            		}else
            		{
            			// The delay goes through a separate Handler, then runnable is reposted on
            			// this one, so every decrement and relabel stays on the main thread.
            			new Handler().postDelayed(new Runnable() {
    						public void run() {
    							handler.post(runnable);
    						}
    					}, 1000);
            		}
                    break;  
                default:  
                    break;  
            }  
            super.handleMessage(msg);  
        }  
    };  
    
    // 倒计时减一秒并通知handler刷新按钮
    private Runnable runnable = new Runnable() {  
        public void run() {  
        		totalCount--;
        		Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
        }  
    }; 
    
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_ecp_activate_plan);
		activity = this;
		init();
		// Pre-increment: shows layout 1 and leaves step at 1.
		switchLayout(++step);
		client = new EcpClient();
		ecpNumber = ConfigurationHelper.getPropertyByStr("ecp.number");
		registerBrodcastReceiver();
	}

	private void init() {
		TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		tvtitlename.setText(getResources().getString(R.string.ecp_activate_plan_title));		
		ll1 = (LinearLayout) findViewById(R.id.ecp_activate_plan_step1_ll);
		ll2 = (LinearLayout) findViewById(R.id.ecp_activate_plan_step2_ll);
		ll3 = (LinearLayout) findViewById(R.id.ecp_activate_plan_step3_ll);
		step1TextView = (TextView) findViewById(R.id.ecp_activate_plan_step1_txt);
		step1TextView.setText(Html.fromHtml(getResources().getString(R.string.ecp_activate_plan_step1_txt)));
		step2PhoneTextView = (TextView) findViewById(R.id.ecp_activate_plan_step2_txt_phone);
		step2GainButton = (Button) findViewById(R.id.ecp_activate_plan_step2_btn_gain);
		step2ValidationEditText = (EditText) findViewById(R.id.ecp_activate_plan_step2_edt);
	}
	
	private void switchLayout(int step){
		switch (step) {
		case 1:
			ll1.setVisibility(View.VISIBLE);
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.GONE);
			break;
		case 2:
			ll1.setVisibility(View.GONE);
			ll2.setVisibility(View.VISIBLE);
			ll3.setVisibility(View.GONE);
			break;
		case 3:	
			ll1.setVisibility(View.GONE);
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.VISIBLE);
			break;
		}
	}
	public void forClick(View v){
		switch (v.getId()) {
		case R.id.ecp_activate_plan_step1_btn:				
			// Blocks a new code request while the countdown is still running.
			if(totalCount!=60){
				// 倒计时未结束时不再请求验证码
				showToast(activity, "请在"+totalCount+"秒后再请求验证码!", Constants.TOAST_TYPE.INFO, 0);
				return;
			}else{
				// Requesting again from step 2 stays on step 2 instead of moving on.
				if (step != 2) {
					switchLayout(++step);
				}
				new CodeTask().execute(new String[0]);
			}
			break;
		case R.id.ecp_activate_plan_step2_btn_activate:			
			//激活			
			code = step2ValidationEditText.getText().toString();
			// Empty input and codes shorter than 4 characters are rejected; longer input is sent
			// as it is.
			if(code.equals("")){
				showToast(activity, "请输入验证码!", Constants.TOAST_TYPE.INFO, 0);
				return;
			}else if(code.length() < 4){
				showToast(activity, "请输入有效的4位验证码!", Constants.TOAST_TYPE.INFO, 0);
				return;
			}
			new ValidateTask().execute(new String[0]);
			break;
		case R.id.ecp_activate_plan_step2_btn_gain:
			//再次获取验证码
					   
				step2GainButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_blue_btn));
			    step2GainButton.setClickable(false);
			  				
				new CodeTask().execute(new String[0]);
			
			break;
		// Opens the meeting screen without finishing this one.
		case R.id.ecp_activate_plan_step3_btn:		//完成
			Intent intent = new Intent(activity, ECPApplyMeetingFalseActivity.class);
			startActivity(intent);
			break;
		}
	}
	@Override
	public void onBackPressed() {
		// Back walks the layouts back one step; only at step 1 does it close the screen.
		if (step != 1) {
			switchLayout(--step);
		}else{
			activity.finish();
		}
	}
	private class ValidateTask extends AsyncTask<String, Integer, Boolean>{
		/**
		 * Each task keeps its own message so an error from one task never shows up in another.
		 */
		private String msg = "";
		@Override
		protected void onPreExecute(){
			progressDialog = CustomProgressDialog.show(activity, "", "正在激活，请稍候...");
		}
		@Override
		protected Boolean doInBackground(String... args) {
			try {
				resInfo = client.activate(code);
				if(resInfo != null && resInfo.getSuccess() == 0){
					// The token is written to Cache only when activation succeeds.
					Cache.ECP_TOKEN = resInfo.getString("TOKEN");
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
					// Clears the entered code before moving on to step 3.
					step2ValidationEditText.setText("");
					switchLayout(++step);	
				}else{
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			}catch(Exception e){
				e.printStackTrace();
				showToast(activity, "激活电话会议失败，请稍后重试！", Constants.TOAST_TYPE.ALERT, 0);
			}finally{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}
	}
	
	private class CodeTask extends AsyncTask<String, Integer, Boolean>{
		private String msg = "";
		@Override
		protected void onPreExecute(){
			progressDialog = CustomProgressDialog.show(activity, "", "正在获取验证码，请稍候...");
		}
		@Override
		protected Boolean doInBackground(String... args) {
			try {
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
					// The countdown starts only after the server accepts the request; a failure
					// leaves totalCount at 60, so the user can ask again at once.
					handler.post(runnable);
					step2PhoneTextView.setText("验证码已经发送至：\r\n" + Cache.ECP_USER_PHONE);
					step2GainButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_blue_btn));
				    step2GainButton.setClickable(false);
				}else{
					step2GainButton.setClickable(true);
					showToast(activity, msg, Constants.TOAST_TYPE.INFO, 0);
				}
			}catch(Exception e){
				e.printStackTrace();
				showToast(activity, "获取验证码失败，请稍后重试！", Constants.TOAST_TYPE.ALERT, 0);
			}finally{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				
			}
		}
	}
	private class NmaSmsReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try {				
				Bundle bundle = intent.getExtras();
				// "pdus" is the standard extra of SMS_RECEIVED; if it is missing or empty, nothing
				// is done.
				Object[] pdus = (Object[]) bundle.get("pdus");
				if(pdus == null || pdus.length <= 0){
					return;
				}
				SmsMessage[] messages = new SmsMessage[pdus.length];
				for(int i = 0 ; i < pdus.length ; i ++){
					byte[] pdu = (byte[]) pdus[i];
					messages[i] = SmsMessage.createFromPdu(pdu);		
					String sender = messages[i].getOriginatingAddress();
					if(sender.indexOf(ecpNumber) != -1){
						// Ends the ordered broadcast for lower-priority receivers and puts the
						// first matching message body into the code field.
						abortBroadcast();
						String message = messages[i].getMessageBody();
						step2ValidationEditText.setText(message);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(activity, "拦截短信校验码出错：", Constants.TOAST_TYPE.ALERT, 0);
			}
		}
	}
	private void registerBrodcastReceiver(){
		IntentFilter  filter = new IntentFilter();
		filter.addAction(ACTION_SYS_RECEIVED);
		// The highest possible priority places this receiver ahead of lower-priority receivers of
		// the ordered broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(receiver,filter); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(receiver);
	}
}
