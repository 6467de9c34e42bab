/*
 * Shows a password-recovery web page in a WebView while a progress dialog covers the load.
 * onCreate creates the dialog and calls initLayou, which sets up the top bar, configures the
 * WebView through initWebView, builds the page URL from the configured server address and loads
 * it. The Handler shows the dialog on message 0 and hides it on message 1, which is posted when
 * the page's progress reaches 100. JavaScript alerts from the page become the app's own modal
 * dialog.
 */
package com.bribetor.androidnma.activitypl.sys;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.components.AlertDialog;
import com.bribetor.components.CustomProgressDialog;
import com.bribetor.util.ConfigurationHelper;

/**
 * 密码遗忘/重置帮助
 */
@SuppressLint("SetJavaScriptEnabled")
public class FindPasswordActivity extends BaseActivity { 
	
	private static final String mPageName= "/findPassword.html";
	private WebView mWebView;	//帮助页面
	private String mUrl;		//页面URL

	/**
	 * Created with the activity, so handleMessage runs on the UI thread and WebView callbacks can
	 * post here rather than touch the dialog directly; 0 shows it, 1 dismisses it, and any other
	 * code is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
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
		setContentView(R.layout.common_single_web);
		activity = this;
		// The dialog must exist before message 0 is posted, because handleMessage calls show on
		// progressDialog.
		progressDialog = CustomProgressDialog.show(this, "", "\u6b63\u5728\u8f7d\u5165\u9875\u9762\uff0c\u8bf7\u7a0d\u5019...");
		handler.sendEmptyMessage(0);
		initLayou();
	}
	
	/**
	 * 初始化布局
	 */
	public void initLayou() { 
		String title = getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.sys_find_pwd_title);
		this.initCommonTopBar(title);  //初始化公共部分
		commonTopOptBtn.setVisibility(View.GONE);
		
		//加载页面
		mWebView = (WebView) findViewById(R.id.wvhelp);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); // 滚动条在WebView内侧显示
		
		initWebView(); //初始化WebChromeClient
		
		//获取APP配置的url前缀
		mUrl = ConfigurationHelper.getPropertyByStr("server.url");
		//去掉最后一个冒号及其后的端口部分
		mUrl = mUrl.substring(0,mUrl.lastIndexOf(":"));
		//拼装url
		mUrl += "/ioop-bcs-web";
		mUrl += mPageName;
		//加载路径
		mWebView.loadUrl(mUrl);
	}
	
	/**
	 * 设置页面WebView
	 */
	public void initWebView() {
		//获取webview的setting
		WebSettings webSettings = mWebView.getSettings();
		//允许执行javascript
		webSettings.setJavaScriptEnabled(true); 
		//设置缓存模式，LOAD_NO_CACHE不使用缓存，只从网络获取数据
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//解决js不能弹出dialog问题
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only the final update at 100 hides the dialog; lower progress values leave it
				// showing.
				if(newProgress == 100){
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, newProgress);
			}
			
			//解决JS中alert弹出框不能正常显示问题
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				//构建一个对话框来处理网页中的alert
				final AlertDialog dialog = new AlertDialog(activity);
				dialog.setTitle("\u6e29\u99a8\u63d0\u793a").setIcon(R.drawable.common_tips).setLeftBtnText("\u786e\u5b9a").setMsg(message).isCancelable(false)
				.isCancelableOnTouchOutside(false).setLeftBtnListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						result.confirm();
						dialog.dismiss();
					} 
				});
				// Returning true tells the WebView the alert is handled here, so the page's script
				// waits until result.confirm() runs; the dialog cannot be cancelled by back or an
				// outside touch, so its button is the only way to release it.
				return true;
			}
		});
	}
	
}
