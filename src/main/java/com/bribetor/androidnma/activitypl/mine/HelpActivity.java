/*
 * Shows the help page at Cache.HELP_URL in a JavaScript-enabled WebView, with a progress dialog
 * covering the load. A handler on the UI thread shows the dialog for message 0 and dismisses it
 * for message 1. The WebChromeClient sends 1 once progress reaches 100. The back key destroys the
 * WebView and closes the screen.
 */
package com.bribetor.androidnma.activitypl.mine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.Cache;

public class HelpActivity extends BaseActivity {
	private WebView helpWV;
	private WebSettings webSettings;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					progressDialog.show();
					break;
				case 1:
					progressDialog.dismiss();
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mine_setting_help);
		this.initCommonTopBar("帮助");
		commonTopOptBtn = (Button)this.findViewById(R.id.common_top_panel_right_btn);
		commonTopOptBtn.setVisibility(View.INVISIBLE);
		helpWV = (WebView)findViewById(R.id.wvhelp);
		progressDialog = CustomProgressDialog.show(HelpActivity.this, "", "正在载入页面，请稍候...");
		handler.sendEmptyMessage(0);
		init();
	}
	/**
	 * 初始界面
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init(){
		try {
			webSettings = helpWV.getSettings();
			webSettings.setJavaScriptEnabled(true);
			helpWV.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Only the 100 percent report hides the dialog; intermediate progress values
					// leave it showing.
					if(progress==100) {
						handler.sendEmptyMessage(1);
					}
					super.onProgressChanged(view, progress);
				}
			});
			helpWV.loadUrl(Cache.HELP_URL);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Back closes the screen instead of stepping back through the WebView's history. The
			// repeat-count check ignores the auto-repeat events a held key produces.
			helpWV.setVisibility(View.GONE);
			helpWV.destroy();
			HelpActivity.this.finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
