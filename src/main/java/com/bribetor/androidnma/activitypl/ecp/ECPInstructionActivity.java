/*
 * Shows a fee explanation page inside a WebView with a loading dialog that stays up until the page
 * reports full progress, then sends the user on if they agree. The handler shows the dialog on
 * message 0 and dismisses it on message 1; onCreate posts the first and the page's progress
 * callback posts the second. On agreement the next screen depends on shared values in Cache: an
 * account marked with the ORG prefix or a non-blank token leads to meeting step two, otherwise to
 * plan activation, and any extras this screen received are passed along.
 */
package com.bribetor.androidnma.activitypl.ecp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;

/**
 * 电话会议 -- 资费说明
 */
public class ECPInstructionActivity extends BaseActivity {
	
	private TextView contentTextView;
	private WebView webView;
	private WebSettings webSettings;
	private Bundle bundle;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressDialog.show();
				break;
			case 1:
				progressDialog.dismiss();
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_ecp_instruction);
		activity = this;
		bundle = getIntent().getExtras();
		// The dialog must exist before message 0 is handled and before the page starts loading,
		// since both the handler and the progress callback use it.
		progressDialog = CustomProgressDialog.show(this, "", "正在载入页面，请稍候...");
		handler.sendEmptyMessage(0);
		init();
	}
	
	
	private void init() {
		// 页面标题初始化
	       TextView tvtitlename = (TextView) findViewById(R.id.common_top_panel_middle_tv);
	       tvtitlename.setText("资费说明");
		// 标题返回
		Button ivback = (Button) findViewById(R.id.common_top_panel_left_btn);
		ivback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		contentTextView=(TextView)findViewById(R.id.ecp_instruction_txt);
		contentTextView.setText(StringHelper.ToDBC(contentTextView.getText().toString()));
		webView=(WebView)findViewById(R.id.ecp_instruction_webview);
		webSettings=webView.getSettings();
		webView.setWebChromeClient(new WebChromeClient() {  
            @Override  
            public void onProgressChanged(WebView view, int newProgress){  
                // Only the final progress value of 100 closes the dialog; intermediate updates
                // leave it showing.
                if (newProgress == 100) {
					handler.sendEmptyMessage(1);
				}
                super.onProgressChanged(view, newProgress);
            }  
        });
		webView.loadUrl("http://www.meeting-portal.example/ecpjs.html");
	}

	/**
	 * 同意资费说明
	 * 
	 * @param view
	 */
	public void forClick(View view) {
		switch (view.getId()) {
		case R.id.ecp_instruction_btn_agree:
			
			Intent intent=new Intent();
			Class<?> activitClass;
			// ECPSwitchUserActivity writes either "ORG_" plus a number or "USER" into this value,
			// so the prefix test separates organisation accounts from the personal one.
			if (Cache.ECP_ORG_OR_USER.startsWith("ORG")) {
				activitClass=ECPApplyMeetingStep2Activity.class;
			} else {
				if (StringHelper.isNotBlank(Cache.ECP_TOKEN)) {
					activitClass=ECPApplyMeetingStep2Activity.class;
				} else {
					activitClass=ECPActivatePlanActivity.class;
				}
			}
			intent.setClass(this, activitClass);
			// Forwarding the received extras lets the next screen see whatever the caller sent
			// here.
			if (bundle!=null) {
				intent.putExtras(bundle);
			}
			startActivity(intent);
			// Finishing removes this screen, so going back from the next one skips the fee page.
			finish();
			break;
		case R.id.ecp_instruction_btn_cancel:
			this.finish();
			break;
		default:
			break;
		}
	}
}
