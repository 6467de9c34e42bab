/*
 * Runs the second step of activating the conference plan. On open, CodeTaskAsync calls
 * client.activate with an empty string to have a verification code sent. The user can also
 * re-request the code with CodeTask. When the user submits the code, ValidateTask sends it through
 * the same activate call. On success it stores the returned TOKEN in Cache.ECP_TOKEN and forwards
 * this screen's incoming extras to step 3. While the screen is open, an SMS receiver registered in
 * onCreate and unregistered in onDestroy fills the code box with the digits of a message from the
 * configured ECP number. The tasks share client, code, msg, resInfo and progressDialog.
 */
package com.bribetor.androidnma.activitypl.ecp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.EcpClient;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.ConfigurationHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;

public class ECPActivatePlanStep2Activity extends BaseActivity {
    private TextView step2PhoneTextView;// 电话指示
    private TextView step2PhoneNumTextView;// 电话号码
    private Button step2SwitchButton;
    private Button step2GainButton;// 获取
    private EditText step2ValidationEditText;// 验证码
    private LinearLayout showLL;
    /**
     * A single client instance, created in init, is used by all three tasks.
     */
    private EcpClient client;
    /**
     * Set in forClick just before ValidateTask starts, then read on the background thread by
     * ValidateTask.
     */
    private String code;
    /**
     * Failure text written by CodeTaskAsync and ValidateTask in doInBackground and shown in their
     * onPostExecute; CodeTask keeps its own copy instead.
     */
    private String msg;
    /**
     * Extras of the starting intent, possibly null, passed unchanged to step 3.
     */
    private Bundle bundle;
    public final static String ACTION_SYS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Created with the activity, so the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver receiver = new NmaSmsReceiver();
    /** ECP短信发送接入号码 */
    private String ecpNumber;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 窗口属性
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_ecp_activate_plan_step2);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        activity = this;

        bundle = getIntent().getExtras();
        // 初试化
        init();
        // Read before the receiver is registered, so the sender filter in onReceive has a value by
        // the time a message can arrive.
        ecpNumber = ConfigurationHelper.getPropertyByStr("ecp.number");
        // 注册广播接收器
        registerBrodcastReceiver();
        
        // The first code request fires automatically; its string argument is not read by
        // doInBackground.
        CodeTaskAsync ctAsync = new CodeTaskAsync();
        ctAsync.execute("");
    }

    private void init() {
    	client = new EcpClient();
    	TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
		tvtitlename.setText(this.getResources().getString(R.string.ecp_activate_plan_title));
    	Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
		ivback.setOnClickListener(new View.OnClickListener() {
							
					public void onClick(View arg0) {
						activity.finish();
					}
		});
        // 发送到
        step2PhoneTextView = (TextView) findViewById(R.id.ecp_activate_plan_step2_txt_phone);
        step2PhoneTextView.setText("验证码已经发送至 ");
        
        // 号码
        step2PhoneNumTextView = (TextView) findViewById(R.id.ecp_activate_plan_step2_txt_phone_num);
        
        // 获取
        step2GainButton = (Button) findViewById(R.id.ecp_activate_plan_step2_btn_gain);
        
        // 验证码框
        step2ValidationEditText = (EditText) findViewById(R.id.ecp_activate_plan_step2_edt);
        // 验证码发送成功后展示
        showLL = (LinearLayout) findViewById(R.id.ecp_activate_plan_step2_ll_inner);

        
        step2SwitchButton = (Button) findViewById(R.id.ecp_activate_plan_step2_btn_switch);
        // The switch-number button is shown only when an organisation phone is cached; otherwise
        // the layout's default visibility stays.
        if(StringHelper.isNotBlank(Cache.ECP_ORG_PHONE)) {
            step2SwitchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches button clicks by view id.
     */
    public void forClick(View view) {
        switch(view.getId()) {
        // 获取验证码
        case R.id.ecp_activate_plan_step2_btn_gain:
        	// A new task is built on each click because an AsyncTask instance can only be executed
        	// once.
        	CodeTask cTask = new CodeTask();
        	cTask.execute();
            break;
        
        // 激活电话会议
        case R.id.ecp_activate_plan_step2_btn_activate:
        	code = step2ValidationEditText.getText().toString();
            // Empty input and input shorter than 6 characters each get their own prompt. Anything
            // of 6 or more characters, digits or not, is sent for validation; for example,
            // "1234567" passes this check.
            if(code.equals("")) {
                showToast(activity, "请输入验证码!", Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
            } else if(code.length()<6) {
                showToast(activity, "请输入有效的6位验证码!", Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
            } else {
                ValidateTask vTask = new ValidateTask();
                vTask.execute();
            }
            break;
            
            
        // 切换号码
        case R.id.ecp_activate_plan_step2_btn_switch:
            // Leaves this step for the switch-user screen and flags the start as coming from step
            // 2, so that screen can tell where it was opened from.
            intent = new Intent(activity, ECPSwitchUserActivity.class);
            intent.putExtra("ifStep2", true);
            startActivity(intent);
            activity.finish();
            break;
        }
    }

    /**
    * 注册广播接收器
    */
   private void registerBrodcastReceiver(){
       IntentFilter filter = new IntentFilter();
       filter.addAction(ACTION_SYS_RECEIVED);
       // Maximum priority puts this receiver ahead of lower-priority receivers of the SMS
       // broadcast.
       filter.setPriority(Integer.MAX_VALUE);
       registerReceiver(receiver,filter);
   }
    
    
   /** 短信动态截获后处理接收器 */
    private class NmaSmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //获取Extras
                Bundle bundle = intent.getExtras();
                //获取短信
                Object pdus[] = (Object[]) bundle.get("pdus");
                if (pdus != null && pdus.length > 0) {
                    SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++) {
                        byte[] pdu = (byte[]) pdus[i];
                        messages[i] = SmsMessage.createFromPdu(pdu);

                        //获取来电号码
                        String sender = messages[i].getOriginatingAddress();
                        //只处理来自ECP接入号码的短信
                        if (sender.indexOf(ecpNumber)!=-1) {
                            //获取短信内容
                            String message = messages[i].getMessageBody();
                            // Keeps every digit in the body. "Code 123456, valid 5 min" becomes
                            // "1234565", so extra digits in the text end up in the code box. Only
                            // the first matching part is used; returning here skips any remaining
                            // parts.
                            step2ValidationEditText.setText(message.replaceAll("[^0-9]",""));
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "拦截短信校验码出错：", Constants.TOAST_TYPE.ALERT, Toast.LENGTH_SHORT);
            }
        }
    }
    
    /**
     * Runs the automatic request from onCreate; its steps match CodeTask except that it writes the
     * activity-level msg.
     */
    private class CodeTaskAsync extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = CustomProgressDialog.show(activity, "", "正在获取验证码，请稍候...");
        }
        @Override
        protected Boolean doInBackground(String... arg0) {
        	
            try {
                // An empty code asks the server to send a code rather than check one.
                resInfo = client.activate("");
                // A success value of 0 means the request worked; anything else takes the server's
                // message as the failure text.
                if(resInfo == null || resInfo.getSuccess() != 0) {
                	msg = resInfo.getMsg();
                	return false;
                } else {
                	return true;
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
                return false;
            }
            
        }
        @Override
        protected void onPostExecute(Boolean b) {
            try {
                // Reveals the input area, shows the cached user phone as the destination, and
                // makes the gain button unclickable so the code is not requested again.
                if(b) {
                	showLL.setVisibility(View.VISIBLE);
                	step2PhoneNumTextView.setText(Cache.ECP_USER_PHONE);
                	step2GainButton.setClickable(false);
                } else {
                	showToast(activity, msg, Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "获取验证码失败，请稍后重试！", Constants.TOAST_TYPE.ALERT, Toast.LENGTH_SHORT);
            } finally {
                // The dialog is dismissed on success, failure, or an exception in the UI update.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }   
    
    private class ValidateTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = CustomProgressDialog.show(activity, "", "正在激活，请稍候...");
        }
        @Override
        protected Boolean doInBackground(String... arg0) {
            
            try {
                // Sends the entered code; a success result carries the token.
                resInfo = client.activate(code);
                if(resInfo == null || resInfo.getSuccess() != 0) {
                    msg = resInfo.getMsg();
                    return false;
                }else {
                    // Later ECP screens can read the token from the shared cache.
                    Cache.ECP_TOKEN = resInfo.getString("TOKEN");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
                return false;
            }
            
        }
        @Override
        protected void onPostExecute(Boolean b) {
            
            try {
                if(b) {
                	// Clears the code, opens step 3 with the original extras when present, and
                	// closes this screen so back does not return to it.
                	step2ValidationEditText.setText("");
                	
                    intent = new Intent(activity, ECPActivatePlanStep3Activity.class);
                    if(bundle != null) {
                    	intent.putExtras(bundle);
                    }
                    startActivity(intent);
                    activity.finish();
                } else {
                	showToast(activity, msg, Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "激活电话会议失败，请稍后重试！", Constants.TOAST_TYPE.ALERT, Toast.LENGTH_SHORT);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
    

    
    private class CodeTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Shadows the activity field, so this task's failure text never overwrites the one used by
         * the other tasks.
         */
        private String msg = "";
        @Override
        protected void onPreExecute() {
            progressDialog = CustomProgressDialog.show(activity, "", "正在获取验证码，请稍候...");
        }
        @Override
        protected Boolean doInBackground(String... arg0) {
            
            try {
                resInfo = client.activate("");
                if(resInfo == null || resInfo.getSuccess() != 0) {
                    msg = resInfo.getMsg();
                    return false;
                } else {
                    return true;
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
                return false;
            }
            
        }
        @Override
        protected void onPostExecute(Boolean b) {
            
            try {
                if(b) {
                    showLL.setVisibility(View.VISIBLE);
                    step2PhoneNumTextView.setText(Cache.ECP_USER_PHONE);
                    step2GainButton.setClickable(false);
                } else {
                    showToast(activity, msg, Constants.TOAST_TYPE.INFO, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(activity, "获取验证码失败，请稍后重试！", Constants.TOAST_TYPE.ALERT, Toast.LENGTH_SHORT);
            } finally {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    } 
    
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Matches the registration done in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // Back only closes this screen; no result or navigation is set.
        this.finish();
    }
}
